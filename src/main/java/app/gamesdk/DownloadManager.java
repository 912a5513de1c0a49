/*
 * Queues downloads with Android's system DownloadManager and saves them in the public Downloads
 * folder. downloadApk also registers a receiver that waits for that one download to finish. It
 * then unregisters itself and opens the package installer on the downloaded file.
 */
package app.gamesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

/**
 * Hands downloads to Android's own DownloadManager; a finished .apk is offered for install.
 */
public class DownloadManager {
    /**
     * Created on first use and not synchronized; the first caller's context is kept as its
     * application context.
     */
    private static DownloadManager instance;
    private final Context context;
    private final android.app.DownloadManager system;

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
        this.system = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    public long downloadFile(String url, String name) {
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
        request.setTitle(name);
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved under name in the public Downloads folder, and its notification stays
        // after completion.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        // The id returned by enqueue identifies this download in completion broadcasts.
        return system.enqueue(request);
    }

    public long downloadApk(String url, String name) {
        final long id = downloadFile(url, name);
        // Each call registers a new receiver that captures this download's id.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The broadcast fires for every finished download, so other ids are ignored; a
                // missing extra reads -1 and is ignored as well.
                if (intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) {
                    return;
                }
                // The receiver unregisters when its own download completes, so it acts only once.
                context.unregisterReceiver(this);
                // A null URI, for example after a failed download, means no installer is started.
                Uri apk = system.getUriForDownloadedFile(id);
                if (apk != null) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(apk, "application/vnd.android.package-archive");
                    // NEW_TASK is needed because this starts from the application context; the
                    // read grant lets the installer open the file URI.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(install);
                }
            }
        }, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        return id;
    }
}
