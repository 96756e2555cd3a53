/*
 * Test helper that does the parts of React Native, DownloadManager and the package manager that
 * Robolectric's shadows leave to the caller. versionModule finds the module as the bridge would,
 * and startRequestedService turns the recorded startService intent into a running service.
 * lastRequest and destination read the newest enqueued download. registerArchive and
 * finishDownload act on that download, so they only work after something has been enqueued.
 */
package com.quavelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.quavelin.version.UpdateService;
import com.quavelin.version.VersionModule;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/** Does the host's part, as React Native and Android would, for the tests and StartExample. */
final class Host {

    /** Takes VersionModule from MainApplication's package list, by its name. */
    @SuppressWarnings("unchecked")
    static VersionModule versionModule(Application app) throws Exception {
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // getPackages is protected on ReactNativeHost, so it is reached by reflection on the class
        // that declares it.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        // One context is shared by every package that is asked for modules.
        ReactApplicationContext context = new ReactApplicationContext(app);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            // React Native asks a TurboReactPackage for its modules one by one by name.
            List<NativeModule> modules = reactPackage instanceof TurboReactPackage
                    ? Collections.singletonList(reactPackage.getModule("VersionModule", context))
                    : reactPackage.createNativeModules(context);
            for (NativeModule module : modules) {
                // getModule may return null for a name the package does not provide, so null is
                // skipped, and modules are matched by the name they report.
                if (module != null && module.getName().equals("VersionModule")) {
                    return (VersionModule) module;
                }
            }
        }
        // This is reached when no package yields a module reporting that name.
        throw new AssertionError("VersionModule is not registered");
    }

    /** Starts the service that the last startService call asked for. */
    static ServiceController<UpdateService> startRequestedService(Application app) {
        // getNextStartedService removes the intent it returns, so each call consumes one start
        // request.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null || !UpdateService.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("UpdateService was not started: " + intent);
        }
        // This builds a new service from that intent and delivers one start with flags 0 and start
        // id 1.
        return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
    }

    static DownloadManager.Request lastRequest(Context context) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request at the last index is the most recent enqueue, and every later helper acts on
        // it.
        return shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
    }

    static File destination(DownloadManager.Request request) {
        // The destination is a file URI, and its path names the file on disk.
        return new File(shadowOf(request).getDestination().getPath());
    }

    /** What the package manager reads from the archive at the last request's destination. */
    static void registerArchive(Context context, String packageName, Signature signature) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[] {signature};
        // The entry is keyed by the absolute path, so only a lookup of that exact path sees this
        // package info.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(
                destination(lastRequest(context)).getAbsolutePath(), archive);
    }

    /** DownloadManager's part: the file at the destination, the status, the broadcast. */
    static void finishDownload(Context context, int status) throws Exception {
        DownloadManager.Request request = lastRequest(context);
        File file = destination(request);
        // The file must exist before the broadcast, and its parent directories may not exist yet.
        file.getParentFile().mkdirs();
        file.createNewFile();
        shadowOf(request).setStatus(status);
        // The broadcast carries the request's id so that the receiver can match it to its
        // download.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        // Running the main looper until it is idle delivers the broadcast, so the receiver's work
        // is done before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
