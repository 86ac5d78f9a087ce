/*
 * A job choice in the feedback picker; the fields have getters only.
 */
package com.ixvizo.questionfeedback.entity;

import com.ixvizo.questionfeedback.view.pickerview.PickerView;

/**
 * The reporter's job, as listed by the server.
 */
public class JobEntity implements PickerView.PickerItem {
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
