/*
 * After the superclass inserts a child, sets its style width and height to the modal host size
 * taken from the themed context, so every added child is sized to the host.
 */
package com.ixvizo.smarthome.rn2native.translucentModal;

import android.graphics.Point;

import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ReactShadowNodeImpl;

/**
 * 透明modal的shadow node, 添加子节点时将其宽高设为modal宿主的大小.
 */
public class TranslucentModalHostShadowNode extends LayoutShadowNode {
    @Override
    public void addChildAt(ReactShadowNodeImpl child, int i) {
        super.addChildAt(child, i);

        Point sHostSize = TranslucentModalHostHelper.getModalHostSize(getThemedContext());
        child.setStyleWidth(sHostSize.x);
        child.setStyleHeight(sHostSize.y);
    }
}
