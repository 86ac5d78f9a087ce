// Stand-in for React Native's bridge: one running React instance. It holds the native modules the
// packages created (looked up by class or JS name) and hands out the JS modules, whose calls go to
// JSStandIn. There is no JS engine: the JS side is JSStandIn.
package com.facebook.react.bridge;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CatalystInstance {
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final Map<Class<?>, Object> mJSModules = new LinkedHashMap<>();
    private boolean mDestroyed;

    public CatalystInstance(Collection<NativeModule> modules) {
        for (NativeModule module : modules) {
            if (mModules.put(module.getName(), module) != null) {
                throw new IllegalStateException("Native module " + module.getName() + " tried to override an existing module");
            }
        }
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : mModules.values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public NativeModule getNativeModule(String moduleName) {
        return mModules.get(moduleName);
    }

    public Collection<NativeModule> getNativeModules() {
        return new ArrayList<>(mModules.values());
    }

    /** JS sees a module by the simple name of its interface; Object methods are answered locally. */
    public synchronized <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        Object proxy = mJSModules.get(jsInterface);
        if (proxy == null) {
            proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                    (p, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            switch (method.getName()) {
                                case "equals": return p == args[0];
                                case "hashCode": return System.identityHashCode(p);
                                default: return jsInterface.getSimpleName() + " (JS module)";
                            }
                        }
                        Object[] values = args == null ? new Object[0] : args.clone();
                        for (int i = 0; i < values.length; i++) {
                            values[i] = Arguments.toJS(values[i]);
                        }
                        JSStandIn.deliver(jsInterface.getSimpleName(), method.getName(), values);
                        return null;
                    });
            mJSModules.put(jsInterface, proxy);
        }
        return jsInterface.cast(proxy);
    }

    public void destroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        for (NativeModule module : mModules.values()) {
            module.onCatalystInstanceDestroy();
        }
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }
}
