// Stand-in for React Native's UI manager: a layout node of the shadow tree (children and style size).
package com.facebook.react.uimanager;

import java.util.ArrayList;
import java.util.List;

public class ReactShadowNodeImpl {
    private final List<ReactShadowNodeImpl> mChildren = new ArrayList<>();
    private ThemedReactContext mThemedContext;
    private float mStyleWidth = Float.NaN;
    private float mStyleHeight = Float.NaN;

    public void addChildAt(ReactShadowNodeImpl child, int i) {
        mChildren.add(i, child);
    }

    public final ThemedReactContext getThemedContext() {
        return mThemedContext;
    }

    public void setThemedContext(ThemedReactContext themedContext) {
        mThemedContext = themedContext;
    }

    public void setStyleWidth(float widthPx) {
        mStyleWidth = widthPx;
    }

    public void setStyleHeight(float heightPx) {
        mStyleHeight = heightPx;
    }
}
