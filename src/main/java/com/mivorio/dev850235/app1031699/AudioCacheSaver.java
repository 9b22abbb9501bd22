package com.mivorio.dev850235.app1031699;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a registered cache map to its private file off the main thread. Started as a foreground
 * service, so it goes to the foreground before its request is queued.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start, before the intent is queued, so the service is in the foreground
        // even while requests wait.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        // The channel id must match the one AudioCacheService creates, or the notification has no
        // channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to name + ".tmp" and renames that onto the private file, so a failed write
     * leaves the old file; the temporary file is removed on failure.
     */
    static void writeFile(Context context, String name, AudioCacheMap map) throws IOException {
        String tmpName = name + ".tmp";
        try {
            OutputStream out = context.openFileOutput(tmpName, Context.MODE_PRIVATE);
            try {
                map.write(out);
            }
            finally {
                out.close();
            }
            // A false rename counts as failure, and the temporary file is deleted below.
            if (!context.getFileStreamPath(tmpName).renameTo(context.getFileStreamPath(name))) {
                throw new IOException("Unable to replace " + name);
            }
        }
        catch (IOException e) {
            // Removes the partial temporary file; the old file under name is left as it was.
            context.getFileStreamPath(tmpName).delete();
            throw e;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FILENAME");
        String result = "ERROR";
        // An unregistered name yields ERROR with no write attempted.
        AudioCacheMap map = AudioCacheService.getCache(name);
        if (map != null) {
            // The saver and the updater may write the same file; one write at a time.
            synchronized (AudioCacheSaver.class) {
                try {
                    writeFile(this, name, map);
                    result = "SAVED";
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev850235.app1031699.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev850235.app1031699.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Leaves the foreground after each request; the next start command enters it again.
        stopForeground(true);
    }
}
