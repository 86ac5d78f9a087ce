/*
 * A second-level choice under a ClassifyEntity; the fields have getters only.
 */
package com.ixvizo.questionfeedback.entity;

import com.ixvizo.questionfeedback.view.pickerview.PickerView;

/**
 * A sub-classification of a problem classification.
 */
public class SmallClassifyEntity implements PickerView.PickerItem {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The picker shows the name as the item's text.
     */
    @Override
    public String getText() {
        return name;
    }
}
