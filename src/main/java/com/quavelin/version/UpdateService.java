/*
 * Downloads an APK with the system DownloadManager and, once a download completes, opens the
 * package installer for it if the file carries the running app's package name and signatures.
 * onStartCommand sets the URL, deletes any earlier copy at the target path and calls
 * initDownManager, which registers the completion receiver and enqueues the request. The inner
 * receiver reads the finished download's id and asks the shared manager for its URI. It then
 * installs or shows a toast, and stops the service so that onDestroy unregisters the receiver.
 */
package com.quavelin.version;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.quavelin.R;

import java.io.File;
import java.util.Arrays;

public class UpdateService extends Service {

    /**
     * Assigned in onStartCommand just before initDownManager parses it into the request URI.
     */
    private String downloadurl;
    /**
     * Shared with the inner receiver, which uses it to turn a completed download id into a file
     * URI.
     */
    private DownloadManager manager;
    private DownloadCompleteReceiver receiver;
    /**
     * Destination directory for the request; onStartCommand and install build the path from
     * Environment.DIRECTORY_DOWNLOADS directly, so this must stay equal to it or install will look
     * in the wrong place.
     */
    private String DOWNLOADPATH = Environment.DIRECTORY_DOWNLOADS;
    /**
     * The same file name is used for the download destination, the delete before each start and
     * the install check.
     */
    private String apkName = "甘肃交通.apk";

    /**
     * Gets the manager, registers the completion receiver at most once, then enqueues a download
     * of downloadurl that shows in notifications and the downloads UI; any exception thrown here
     * is caught by onStartCommand and shown as a toast.
     */
    private void initDownManager() {
        Log.e("v","initDownManager");
        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);//获取下载管理器
        if (receiver == null) {// one receiver for the service's life; onDestroy unregisters it
            receiver = new DownloadCompleteReceiver();//创建广播接受者
            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));//注册广播
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadurl));//网络请求
        //配置下载属性
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);//允许在移动网络和WiFi下下载
        request.setAllowedOverRoaming(false);//设置在漫游网络下不可下载
        // The MIME type is looked up from the file extension at the end of the URL.
        request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downloadurl)));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE); //下载过程中显示notification
        request.setVisibleInDownloadsUi(true);//设置在系统下载页面显示
        // Fixed target path; install later opens exactly this file, and onStartCommand deletes it
        // beforehand so a leftover copy is not installed.
        request.setDestinationInExternalPublicDir(DOWNLOADPATH, apkName);
        request.setTitle(getResources().getString(R.string.app_name));

        // The returned id is not kept; the receiver takes the id from the broadcast instead.
        manager.enqueue(request);//将请求添加入队列开始下载
    }

    /**
     * Every start replaces the URL, removes the old file and enqueues a fresh download;
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("v", "onStartCommand");
        downloadurl = "http://203.0.113.10:80/download/apk/甘肃交通1.0.apk";//获取下载url
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),apkName);
        if (file.exists()){
            file.delete();
        }

        try {
            initDownManager();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "download fail initDownManager", Toast.LENGTH_SHORT).show();
        }
        return Service.START_NOT_STICKY;

    }

    /**
     * Started-only service: binding returns null, so clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e("v","onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("v","onDestroy");
        // receiver stays null if initDownManager never reached registration, and unregistering a
        // receiver that was never registered would throw.
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onDestroy();
    }

    //广播接受者，接收下载状态
    class DownloadCompleteReceiver extends BroadcastReceiver {

        /**
         * Handles each ACTION_DOWNLOAD_COMPLETE broadcast; a null URI from getUriForDownloadedFile
         * means the download did not succeed, so it shows a toast instead of installing, and
         * either way it stops the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("v","onReceive");
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                //检查下载状态
                long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                if (manager.getUriForDownloadedFile(downloadApkId) != null){
                    install(context);
                }else{
                    Toast.makeText(context, "download fail", Toast.LENGTH_SHORT).show();
                }
                // Stopping triggers onDestroy, which unregisters this receiver.
                UpdateService.this.stopSelf();
            }
        }

        //下载到本地后执行安装
        public void install(Context context) {
            // Starts the system installer for the downloaded file only when it exists and passes
            // isSignedLikeInstalledApp; otherwise shows an error toast.
            Log.e("v","install");
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),apkName);
            if (file.exists() && isSignedLikeInstalledApp(context, file)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // 由于没有在Activity环境下启动Activity,设置下面的标签
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");

                context.startActivity(intent);
            } else {
                Toast.makeText(context, "update error", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Returns true only when the archive parses, declares at least one signature, has the
         * running app's package name, and its signature array equals the installed app's element
         * by element in the same order; a failed lookup returns false. For example, an APK with
         * the same package name but a different signing key gives unequal arrays and false.
         */
        private boolean isSignedLikeInstalledApp(Context context, File file) {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            try {
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
