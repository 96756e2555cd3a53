/*
 * Exposes to React Native a module named VersionModule with two JavaScript-callable methods:
 * update starts UpdateService, and getVersionInfo passes the app's version code and version name
 * to a callback as a JSON string. The static helpers read the running package's PackageInfo. They
 * fall back to 0 or an empty string when the context is null or the lookup throws.
 */
package com.quavelin.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionModule extends ReactContextBaseJavaModule {
    /**
     * Set once from the React application context; update and getVersionInfo both read it.
     */
    private Context context;

    public VersionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    /**
     * Fire-and-forget: nothing is reported back to JavaScript, and a null context does nothing.
     */
    @ReactMethod
    public void update() {
        Log.e("v","update");
        if (context != null){
            Log.e("v","Intent intent = new Intent(context, UpdateService.class);");
            Intent intent = new Intent(context, UpdateService.class);
            context.startService(intent);
            Log.e("v","启动完成");
        }
    }

    public static int getVersionCode(Context context) {
        int verCode = 0;
        if(context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                if(packageInfo != null) {
                    verCode = packageInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return verCode;
    }

    public static String getVersionName(Context context) {
        String verName = "";
        if(context != null){
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                if(packageInfo != null) {
                    verName = packageInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }

        }
        return verName;
    }

    /**
     * The callback gets a string such as {"versionCode":3,"versionName":"1.2"}, which JavaScript
     * must parse; a JSONException is printed and the callback still runs with whatever was added.
     */
    @ReactMethod
    public void getVersionInfo(Callback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionCode", getVersionCode(context));
            jsonObject.put("versionName", getVersionName(context));
        }catch (JSONException e){
            e.printStackTrace();
        }

        callback.invoke(jsonObject.toString());
    }

    /**
     * JavaScript finds this module under this name in NativeModules.
     */
    @Override
    public String getName() {
        return "VersionModule";
    }
}
