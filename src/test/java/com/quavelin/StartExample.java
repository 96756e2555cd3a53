/*
 * Runs the app end to end in one Robolectric pass and prints what each step yields instead of
 * asserting it. The steps are the version module's info, the enqueued update download, what a
 * matching finished archive starts, the WXEntryActivity hand-off, and a write to the store that
 * keeps local and external copies.
 */
package com.quavelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;

import com.quavelin.version.VersionModule;
import com.quavelin.wxapi.WXEntryActivity;
import com.ta.utdid2.b.a.c;
import com.theweflex.react.WeChatModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The app started as its users run it: Robolectric boots MainApplication from the manifest, and
 * this class does the host's part (React Native, DownloadManager, WeChat), printing each result.
 * Run by the README's start command; surefire's default patterns leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // This fails with an AssertionError if no registered package provides the module.
        VersionModule module = Host.versionModule(app);
        System.out.println("application: " + app.getClass().getName() + ", module: " + module.getName());
        // The callback prints the JSON text it receives as its first argument.
        module.getVersionInfo(args -> System.out.println("getVersionInfo -> " + args[0]));

        module.update();
        Host.startRequestedService(app);
        // Once the service has run its first start, the request read here is the newest one.
        DownloadManager.Request request = Host.lastRequest(app);
        System.out.println("update() enqueued " + shadowOf(request).getUri()
                + " -> " + shadowOf(request).getDestination()
                + ", titled \"" + shadowOf(request).getTitle() + "\"");

        // The installed app's signature, and a downloaded archive of this package signed alike.
        Signature signature = new Signature("0a0b0c");
        // The installed signature is set only here, after update() and before the archive check
        // that compares against it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {signature};
        Host.registerArchive(app, app.getPackageName(), signature);
        Host.finishDownload(app, DownloadManager.STATUS_SUCCESSFUL);
        Intent installer = shadowOf(app).getNextStartedActivity();
        // This prints the installer intent if one was started, and otherwise the latest toast.
        System.out.println("download complete -> "
                + (installer != null ? installer + ", data " + installer.getData()
                        : "toast " + ShadowToast.getTextOfLatestToast()));

        Intent weChat = new Intent(app, WXEntryActivity.class).putExtra("_wxapi_command_type", 1);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, weChat).create().get();
        System.out.println("WXEntryActivity handed on " + WeChatModule.lastIntent
                + (WeChatModule.lastIntent == activity.getIntent() ? " (its own intent)" : "")
                + ", finishing: " + activity.isFinishing());

        // This is built as the storage tests build it; its external copy is the file ids/device
        // under external storage.
        c store = new c(app, "ids", "device", true, false);
        store.putString("id", "device-1");
        // The commit result, the value read back and whether the external file now exists are
        // printed together.
        System.out.println("storage commit: " + store.commit() + ", getString(\"id\") -> "
                + store.getString("id") + ", external copy: "
                + new File(Environment.getExternalStorageDirectory(), "ids/device").exists());
    }
}
