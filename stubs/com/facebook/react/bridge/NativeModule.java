// Stand-in for React Native's bridge: a module JS can call, registered by a ReactPackage.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called once when the React instance that created the module is destroyed. */
    void onCatalystInstanceDestroy();
}
