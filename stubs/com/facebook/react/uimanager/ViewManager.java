// Stand-in for React Native's UI manager: makes the native views of one JS component name.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** A new view whose id is its React tag. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }
}
