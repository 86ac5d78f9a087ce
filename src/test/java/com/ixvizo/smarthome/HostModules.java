package com.ixvizo.smarthome;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * For the start command, until OPRN2NativePackage (which registers the rn2native modules) is in the
 * build: a module of rn2native that no package registered is created on the app's React context at
 * its first JS call. After a call, the module's worker threads are given time to finish it.
 */
public final class HostModules {
    private HostModules() {
    }

    public static void register(ReactContext context, String moduleName) {
        CatalystInstance instance = context.getCatalystInstance();
        if (instance.getNativeModule(moduleName) != null) return;
        try {
            Class<?> cls = Class.forName("com.ixvizo.smarthome.rn2native." + moduleName);
            List<NativeModule> modules = new ArrayList<>(instance.getNativeModules());
            modules.add((NativeModule) cls.getConstructor(ReactApplicationContext.class).newInstance(context));
            context.initializeWithInstance(new CatalystInstance(modules));
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            // not a module of rn2native: the JS call reports it
        }
    }

    /** Waits for what the module's ExecutorService fields were given so far. */
    public static void drainWorkers(ReactContext context, String moduleName) {
        NativeModule module = context.getCatalystInstance().getNativeModule(moduleName);
        if (module == null) return;
        for (Field field : module.getClass().getDeclaredFields()) {
            if (!ExecutorService.class.isAssignableFrom(field.getType())) continue;
            try {
                field.setAccessible(true);
                ((ExecutorService) field.get(module)).submit(() -> { }).get(5, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // a worker still busy after 5 s: its results show at a later command
            }
        }
    }
}
