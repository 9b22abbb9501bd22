/*
 * Checks SetRingtoneService under Robolectric. Each case starts the service with an asset
 * AudioItem, a folder and a sound type, runs it to completion with a ServiceRunner, and inspects
 * the single local broadcast it sends. A stub provider registered under MediaStore's authority
 * records the rows the service inserts. That lets the tests check the copied file's path, its
 * flags and the resulting default sound URI. One test sets the ringtone, notification and alarm in
 * turn; the other uses a track that cannot be read and expects an error broadcast.
 */
package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's action and extra names.
     */
    private static final String P = "com.mivorio.dev850235.app1031699.SetRingtoneService.";
    /**
     * Asset folder the service reads the track from; setSound passes it alongside the item.
     */
    private static final String FOLDER = "Audio593164/playlist_1031699_850235_593164";

    /** Stands in for the MediaStore provider Robolectric lacks: keeps the inserted rows. */
    public static class MediaStoreStub extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; onCreate clears it, so each
         * test starts with no rows.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { rows.clear(); return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The n-th insert gets id n, counting from 1, which the first test relies on when it
            // builds the expected URI with i + 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resolver calls on MediaStore URIs reach the stub; setUp registers a fresh instance per
        // test.
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // With the category on the filter, broadcasts that carry CATEGORY_DEFAULT still match;
        // intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver collects both success and error broadcasts sent through
        // LocalBroadcastManager, so setSound can assert on whichever arrives.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent setSound(String uri, int type) {
        // Cleared per call so the exactly-one check below counts only this call's broadcast.
        broadcasts.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The title "Bell" becomes the copy's file name, checked below as "Bell.wav".
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Bell", "", AudioItem.Type.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        app.startService(intent);
        // The service is started, handled and, if it stops itself, destroyed before the broadcasts
        // are checked.
        new ServiceRunner().runUntilIdle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void setsEachDefaultSoundFromABundledAsset() {
        // Parallel arrays: index i pairs a sound type with the public directory it is copied to
        // and the MediaStore flag expected set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            Intent broadcast = setSound("track1.wav", types[i]);
            assertEquals(P + "RINGTONE_SET", broadcast.getAction());
            assertEquals(types[i], broadcast.getIntExtra(P + "RINGTONE_TYPE", -1));

            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "Bell.wav");
            // The copy must be exactly 8044 bytes, the size of the bundled track, showing the
            // whole asset was written.
            assertEquals(8044, copy.length());
            // Rows persist across the loop within one test, so the i-th call's insert is
            // rows.get(i).
            ContentValues row = MediaStoreStub.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
            assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
            // Expected URI is the content URI for the copy's path with the stub's id i + 1; for
            // the alarm, i = 2, that is id 3.
            Uri rowUri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), i + 1);
            assertEquals(rowUri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void broadcastsErrorForATrackItCannotRead() {
        // The folder has no such file, so the service answers with ERROR instead of RINGTONE_SET.
        Intent broadcast = setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", broadcast.getAction());
        assertEquals(app.getString(R.string.error_unable_to_set_sound),
                broadcast.getStringExtra("com.mivorio.dev850235.app1031699.extra.ERROR_MESSAGE"));
        // A failed attempt must leave the default alarm unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
