/*
 * Makes a track the device's default ringtone, notification or alarm sound on IntentService's
 * worker thread. onHandleIntent reads the track, the asset folder and the RingtoneManager type
 * from the intent. setSound picks the public folder for that type, copies the track there from an
 * asset, the shared cache file or a download, in that order of preference, and registers the copy
 * in MediaStore. It then sets the copy as the default sound for the type. Any failure, whether a
 * false result or an IOException or RuntimeException, ends in a local ERROR broadcast that carries
 * a message, and success ends in RINGTONE_SET carrying the type.
 */
package com.mivorio.dev850235.app1031699;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track (bundled asset,
 * cached file or downloaded URL) is copied to the public Ringtones / Notifications / Alarms folder,
 * added to MediaStore and set through RingtoneManager; then RINGTONE_SET or ERROR is broadcast
 * locally. Public, like every component the manifest declares, so the system can create it.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespaces this service's extras and broadcast actions; the error-message key is outside it.
     */
    private static final String PREFIX = "com.mivorio.dev850235.app1031699.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev850235.app1031699.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type becomes -1, which setSound rejects, so the request ends in ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        boolean set;
        try {
            // Short-circuits on a missing item or uri, so setSound always receives a non-null uri.
            set = item != null && item.uri != null && setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A local receiver matches this broadcast only if its filter lists CATEGORY_DEFAULT, since
        // every category of an intent must appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (set) {
            // The type tells the receiver which of the three sounds was set.
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        } else {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_set_sound));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Returns false when the type or the track cannot be used. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // For example, TYPE_NOTIFICATION maps to Environment.DIRECTORY_NOTIFICATIONS, and any
        // other value stops here with false before anything is written.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // The name gives both the copy's extension and the fallback title.
        String name = Playlist.PlaylistExpander.lastSegment(item.uri);
        String extension = extensionOf(name);
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // isDirectory is checked again after mkdirs fails because the folder may have been created
        // by someone else in between, which is not an error.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create " + dir);
        }
        // An existing file with the same safe title and extension is overwritten.
        File target = new File(dir, safeTitle(item.title, name) + "." + extension);

        AudioCacheMap cache = AudioCacheService.getCache(AudioService.SHARED_CACHE_FILE);
        if (item.isAsset()) {
            // The asset path joins a non-empty folder and the uri: folder "a" and uri "b.wav" give
            // "a/b.wav", and an empty folder gives just "b.wav".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            copy(getAssets().open(path), target);
        } else if (cache != null && cache.hasFile(item.uri)) {
            copy(new FileInputStream(cache.getFilePath(item.uri)), target);
        } else if (item.isDownloadable()) {
            // The ProgressCallback ignores the total size, returns false on every progress call
            // and asks for 8192-byte buffers.
            FileTransfer.download(item.uri, target, "audio/*", Collections.singletonList("text/html"),
                    new FileTransfer.ProgressCallback() {
                        @Override
                        public void setTotalBytes(long total) {
                        }

                        @Override
                        public boolean onProgress(long bytesSoFar) {
                            return false;
                        }

                        @Override
                        public int getBufferSize() {
                            return 8192;
                        }
                    });
        } else {
            // A track that is neither an asset, nor cached, nor downloadable cannot be set, and
            // nothing has been copied yet.
            return false;
        }

        String path = target.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, the one matching type, and IS_MUSIC is false for
        // every copy.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The content uri is chosen from the path, so the row goes to the media table for the
        // volume the file is on.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        Uri soundUri = null;
        try {
            // A row left by an earlier copy to the same path would make the insert fail.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            // insert can return null or throw, and both cases fall back to the plain file uri
            // below.
            soundUri = resolver.insert(contentUri, values);
        } catch (RuntimeException e) {
            soundUri = null;
        }
        if (soundUri == null) {
            soundUri = Uri.fromFile(target);
        }
        // The system default for this type now points at the MediaStore row, or at the file itself
        // when no row could be made.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Closes both streams on every path and deletes a partly written target when reading or
     * writing fails, then rethrows. Ownership of in passes to this method.
     */
    private static void copy(InputStream in, File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            target.delete();
            throw e;
        } finally {
            in.close();
        }
    }

    /** Lower-case extension of a file name, "audio" when it has none. */
    private static String extensionOf(String name) {
        // Takes the text after the last dot, lower-cased: "Tone.WAV" gives "wav". No dot, or a
        // result that is not 1 to 8 letters or digits, gives "audio"; for example "x.mp3?id=1"
        // fails the pattern.
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        return extension.matches("[a-z0-9]{1,8}") ? extension : "audio";
    }

    /** The title (else the file name without extension) as a file name: no separators, at most 64 chars. */
    private static String safeTitle(String title, String name) {
        // A title that is null or blank falls back to the name without its extension: "tone.wav"
        // gives "tone".
        String s = title;
        if (s == null || s.trim().length() == 0) {
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps a leading-dot name whole: ".wav" stays ".wav", and its leading dot is
            // stripped below to give "wav".
            s = dot > 0 ? name.substring(0, dot) : name;
        }
        // Characters not allowed in file names and control characters become "_", then the result
        // is trimmed and leading dots are removed: " a/b:c " gives "a_b_c", and "..x" gives "x".
        s = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim().replaceAll("^\\.+", "");
        if (s.length() > 64) {
            // The cut can leave trailing spaces, so the result is trimmed again and may end up
            // shorter than 64.
            s = s.substring(0, 64).trim();
        }
        // A title made only of dots, for example, ends up empty and is named "sound".
        return s.length() > 0 ? s : "sound";
    }
}
