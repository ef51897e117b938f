/*
 * Registers the epnswipeit native module with React Native. Each call to createNativeModules
 * builds one new RNEpnswipeitModule on the given context, and no view managers are offered.
 */
package com.syneno.epnswipeit;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a React Native app adds to its packages to reach RNEpnswipeitModule from JS.
 */
public class RNEpnswipeitPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Host takes element 0 of this list as its module.
        return Arrays.<NativeModule>asList(new RNEpnswipeitModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
