/*
 * Robolectric tests of the app's native side, driven as React Native would drive it. VersionModule
 * is taken from MainApplication's package list, and then each behaviour is checked against
 * Android's shadows: version info, the update download through UpdateService and DownloadManager,
 * the check made on a finished archive, and the hand-off in WXEntryActivity. setUp gives the app a
 * mounted external store and an installed signature, and the archive checks compare against that
 * signature. Host plays the platform parts that the shadows do not carry out by themselves.
 */
package com.quavelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.quavelin.version.UpdateService;
import com.quavelin.version.VersionModule;
import com.quavelin.wxapi.WXEntryActivity;
import com.theweflex.react.WeChatModule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * In completedDownloadInstallsOnlyAMatchingArchive, an archive signed with this value opens
     * the installer, and one signed with any other value does not.
     */
    private static final Signature INSTALLED = new Signature("0a0b0c");

    private Application app;
    private VersionModule module;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The download destination lies on external storage, which is marked as mounted here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This gives the installed package a signature list, so that a downloaded archive's
        // signatures have something to be compared with.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {INSTALLED};
        module = Host.versionModule(app);
    }

    @Test
    public void versionInfoGivesTheManifestVersion() throws Exception {
        Object[] result = new Object[1];
        // The callback receives the JSON text as its first argument, and the one-element array
        // lets the lambda hand that text out.
        module.getVersionInfo(args -> result[0] = args[0]);

        JSONObject info = new JSONObject((String) result[0]);
        // The expected values are the version code and name from the manifest that Robolectric
        // loads.
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
    }

    @Test
    public void updateEnqueuesTheDownloadAndDeletesAStaleApk() throws Exception {
        module.update();
        // update() must have asked for UpdateService; Host fails otherwise, and it starts the
        // service with start id 1.
        ServiceController<UpdateService> service = Host.startRequestedService(app);

        DownloadManager.Request request = Host.lastRequest(app);
        Uri address = shadowOf(request).getUri();
        assertEquals("203.0.113.10", address.getHost());
        assertTrue(address.getPath().startsWith("/download/apk/"));
        // The file goes straight into the public Downloads directory and has an .apk name.
        File destination = Host.destination(request);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                destination.getParentFile());
        assertTrue(destination.getName().endsWith(".apk"));
        assertEquals("Quavelin", shadowOf(request).getTitle().toString());

        // A file left at the destination must be deleted by a second start, with id 2, and the
        // last request must still point at that same destination.
        destination.getParentFile().mkdirs();
        assertTrue(destination.createNewFile());
        service.startCommand(0, 2);
        assertFalse(destination.exists());
        assertEquals(destination, Host.destination(Host.lastRequest(app)));

        // The second start keeps one receiver, and destroying the service releases it.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertEquals(1, shadowOf(app).getReceiversForIntent(complete).size());
        service.destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(complete).size());
    }

    @Test
    public void completedDownloadInstallsOnlyAMatchingArchive() throws Exception {
        // Finished, this package, installed signatures: the installer opens.
        ServiceController<UpdateService> service = startUpdate();
        // The archive at the download destination reads as this package, signed with the installed
        // signature.
        Host.registerArchive(app, app.getPackageName(), INSTALLED);
        Host.finishDownload(app, DownloadManager.STATUS_SUCCESSFUL);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(Host.destination(Host.lastRequest(app))), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer is started from a service rather than an activity, so Android requires the
        // new-task flag.
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertStoppedBySelf(service);

        // Other signatures, or another package: no installer.
        String[][] archives = {{app.getPackageName(), "0d0e0f"}, {"com.other", "0a0b0c"}};
        for (String[] archive : archives) {
            service = startUpdate();
            Host.registerArchive(app, archive[0], new Signature(archive[1]));
            Host.finishDownload(app, DownloadManager.STATUS_SUCCESSFUL);
            assertNull(shadowOf(app).getNextStartedActivity());
            // Both rejected archives give the same toast, and the service still stops itself.
            assertEquals("update error", ShadowToast.getTextOfLatestToast());
            assertStoppedBySelf(service);
        }

        // A download that did not finish.
        service = startUpdate();
        // A failed status gives a toast different from the one for a rejected archive, and still
        // opens no installer.
        Host.finishDownload(app, DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("download fail", ShadowToast.getTextOfLatestToast());
        assertStoppedBySelf(service);
    }

    @Test
    public void weChatIntentIsHandedOnWithoutAScreen() {
        Intent intent = new Intent(app, WXEntryActivity.class).putExtra("_wxapi_command_type", 1);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();

        // The activity passes on its own intent object, not an equal copy, and finishes without
        // staying on screen.
        assertSame(activity.getIntent(), WeChatModule.lastIntent);
        assertEquals(1, WeChatModule.lastIntent.getIntExtra("_wxapi_command_type", 0));
        assertTrue(activity.isFinishing());
    }

    /** Android destroys a service that stopped itself, which unregisters its receiver. */
    private static void assertStoppedBySelf(ServiceController<UpdateService> service) {
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service here means a later start does not meet this service's receiver
        // still registered.
        service.destroy();
    }

    /**
     * Each call requests and starts a new UpdateService, whose download then becomes lastRequest
     * for the checks that follow.
     */
    private ServiceController<UpdateService> startUpdate() {
        module.update();
        return Host.startRequestedService(app);
    }
}
