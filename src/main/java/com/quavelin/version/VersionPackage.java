/*
 * Each call to createNativeModules builds a new VersionModule over the context it is given and
 * returns it alone in an immutable list.
 */
package com.quavelin.version;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers VersionModule with React Native; it has no view managers.
 */
public class VersionPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new VersionModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list, not null, is what the bridge iterates over.
        return Collections.emptyList();
    }
}
