// Stand-in for React Native's UI manager: makes the native views of one JS component name, sets
// their props through the @ReactProp setters and runs the commands JS sends them.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** A new view whose id is its React tag. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    /** Each prop present goes to its @ReactProp setter (null gives the setter's default); then onAfterUpdateTransaction. */
    public void updateProperties(T view, ReadableMap props) {
        Map<String, Object> values = props.toHashMap();
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !props.hasKey(prop.name())) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[1];
            Object value = values.get(prop.name());
            Object arg;
            if (type == boolean.class) {
                arg = value == null ? prop.defaultBoolean() : (Boolean) value;
            } else if (type == int.class) {
                arg = value == null ? prop.defaultInt() : ((Double) value).intValue();
            } else if (type == float.class) {
                arg = value == null ? prop.defaultFloat() : ((Double) value).floatValue();
            } else if (type == double.class) {
                arg = value == null ? prop.defaultDouble() : (Double) value;
            } else if (type == ReadableArray.class) {
                arg = props.getArray(prop.name());
            } else if (type == ReadableMap.class) {
                arg = props.getMap(prop.name());
            } else {
                arg = props.getString(prop.name());
            }
            try {
                method.invoke(this, view, arg);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Error while updating property '" + prop.name() + "' of a view managed by: "
                        + getName(), e.getCause());
            }
        }
        onAfterUpdateTransaction(view);
    }

    /** Called after a batch of props has been set on the view. */
    protected void onAfterUpdateTransaction(T view) {
    }

    /** A command JS sent to the view (by name, with its arguments). */
    public void receiveCommand(T root, String commandId, ReadableArray args) {
    }

    /** Event names the views send, each mapped to {registrationName: JS prop}. */
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
