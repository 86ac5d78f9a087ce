/*
 * React Native package that hands the bridge its native view manager and the list of JS-callable
 * modules for this app. React Native calls createViewManagers and createNativeModules when it
 * builds a React context. Every module receives that same context.
 */
package com.ixvizo.smarthome.rn2native;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ixvizo.hud.RNOPHudManager;

import java.util.ArrayList;
import java.util.List;

public class OPRN2NativePackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        // OPLaunchViewManager is the only view manager this package supplies.
        List<ViewManager> viewManagers = new ArrayList<>();
        viewManagers.add(new OPLaunchViewManager());
        return viewManagers;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        // A new instance of each module is created per call, so modules never span two React
        // contexts. JS finds each module by the name from its getName, so those names must differ
        // from one another.
        List<NativeModule> nativeModules = new ArrayList<>();
        //RN跳转原生页面
        nativeModules.add(new OPRN2NativeModule(reactContext));
        //原生反馈相关
        nativeModules.add(new OPFeedBackRN2NativeModule(reactContext));
        //OTA
        nativeModules.add(new OPRNOTA2NativeModule(reactContext));
        //萤石云
        nativeModules.add(new OPRNEZ2NativeModule(reactContext));
        //地图
        nativeModules.add(new OPRN2MapNativeModule(reactContext));
        //推送
        nativeModules.add(new OPRNPushNativeModule(reactContext));
        //自动发现
        nativeModules.add(new OPAutoFindRN2NativeModule(reactContext));
        //BLE2APConfig
        nativeModules.add(new OPBLE2APConfigRN2NativeModule(reactContext));
        //hud
        nativeModules.add(new RNOPHudManager(reactContext));
        //sigmesh
        nativeModules.add(new OPSigmeshRN2NativeModule(reactContext));
        //qr code
        nativeModules.add(new OPQRCodeRN2NativeModule(reactContext));
        //登录
        nativeModules.add(new OPRNLogin2NativeModule(reactContext));
        //APM
        nativeModules.add(new OPAPMRN2NativeModule(reactContext));
        return nativeModules;
    }
}
