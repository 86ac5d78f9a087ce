/*
 * A top-level entry of the feedback classification picker, holding its second-level choices; the
 * fields have getters only.
 */
package com.ixvizo.questionfeedback.entity;

import com.ixvizo.questionfeedback.view.pickerview.PickerView;

import java.util.List;

/**
 * A problem classification with its sub-classifications, as listed by the server.
 */
public class ClassifyEntity implements PickerView.PickerItem {
    private int id;
    private String name;
    /**
     * Null until filled; check it before listing sub-classifications.
     */
    private List<SmallClassifyEntity> subs;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SmallClassifyEntity> getSubs() {
        return subs;
    }

    /**
     * The picker shows the name as the item's text.
     */
    @Override
    public String getText() {
        return name;
    }
}
