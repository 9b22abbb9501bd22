package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper for the four Audio screens: shows a screen as the system would, with AudioService
 * and AudioCacheService really bound through a {@link ServiceRunner}.
 *
 * <pre>
 * new ScreenHarness(Audio593164.class)           external storage mounted; under Robolectric every
 *                                                media source plays 10 s and an asset's descriptor
 *                                                is known by its offset ("asset@" + offset); both
 *                                                services bound; the screen built with setup() and
 *                                                run until idle
 * new ScreenHarness(Audio593164.class, intent)   the same, the screen started with that intent
 * RINGTONE .. DELETE  the context-menu groups, the same numbers in all four screens
 * activity()       the screen (the new instance after recreate())
 * runner()         the ServiceRunner; audioService(), cacheService(): the bound instances
 * idle()           runner().runUntilIdle();  waitFor(cond): runner().waitFor(cond)
 * list()           the RecyclerView R.id.recycler
 * row(i)           row i's view (scrolled to, the list laid out first)
 * text(id)         the text of the screen's TextView id; text(view, id): of one inside view;
 *                  dialogText(id): of one in the latest dialog
 * click(id)        clicks the screen's view id, then idle()
 * tap(i)           clicks row i, then idle()
 * contextMenu(i)   row i's context menu as the screen fills it
 * item(menu, g)    the first item of group g in a menu, or null
 * select(i, g)     selects row i's context-menu item of group g (fails when absent), then idle()
 * showTrackInfo(i) selects row i's TRACK_INFO item, waits until the screen's showingTrackInfo is
 *                  set and asserts that the latest dialog shows
 * dialogButton(b)  clicks button b (DialogInterface.BUTTON_...) of the latest AlertDialog, then idle()
 * setWriteSettingsAllowed(a)  allows or refuses the app's WRITE_SETTINGS app-op
 * setSoundThroughPermissions(i, g, setting)  with WRITE_SETTINGS refused, selects row i's item of
 *                  set-as-sound group g, agrees to open the settings screen (asserted), returns from
 *                  it allowed, grants the storage permission it then asks (asserted) and waits until
 *                  Settings.System setting is set
 * optionsMenu()    a new options menu, created and prepared by the screen
 * option(id)       selects that options-menu item (fails when absent), then idle()
 * recreate()       a configuration change (rotation), then idle()
 * close()          pauses, stops and destroys the screen; forgets the cache map of "audio_cache.dat"
 *                  held in memory (AudioCacheService.putCache(name, null))
 * </pre>
 */
final class ScreenHarness {

    /**
     * The menu group ids the four screens use. Select and item lookups match on these numbers, so
     * they must stay equal to the screens' groups.
     */
    static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
    static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, QUEUE = 15,
            PAUSE = 16, STOP = 17, RESET_POSITION = 18, DELETE = 19;

    private final ServiceRunner runner = new ServiceRunner();
    private final AudioService audioService;
    private final AudioCacheService cacheService;
    private final ActivityController<? extends Activity> controller;

    ScreenHarness(Class<? extends Activity> screen) {
        this(screen, null);
    }

    ScreenHarness(Class<? extends Activity> screen, Intent intent) {
        // Set before the services and the screen are created, so both see storage mounted from
        // their first call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 10000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Asset descriptors are told apart by their offset, so each asset is its own source for
        // the shadow player.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        audioService = runner.bind(AudioService.class);
        cacheService = runner.bind(AudioCacheService.class);
        // ServiceRunner.bind sets Robolectric's one default binding, so with two bound classes
        // every bindService would reach the last one: map the screens' bind intents one by one.
        mapBinding(audioService, "com.mivorio.dev850235.app1031699.audio.action.START");
        mapBinding(audioService, "com.mivorio.dev850235.app1031699.audio.action.PLAY");
        mapBinding(cacheService, "com.mivorio.dev850235.app1031699.AudioCache.action.START");
        controller = intent == null ? Robolectric.buildActivity(screen) : Robolectric.buildActivity(screen, intent);
        // setup() takes the screen through create, start and resume. The idle that follows
        // delivers its service starts and bindings.
        controller.setup();
        idle();
    }

    private static void mapBinding(Service service, String action) {
        Application app = RuntimeEnvironment.getApplication();
        // The intent has both the action and the explicit component, the same pair the screens
        // bind with, so the mapping matches their bindService calls.
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    Activity activity() {
        return controller.get();
    }

    ServiceRunner runner() {
        return runner;
    }

    AudioService audioService() {
        return audioService;
    }

    AudioCacheService cacheService() {
        return cacheService;
    }

    void idle() {
        runner.runUntilIdle();
    }

    void waitFor(BooleanSupplier condition) {
        runner.waitFor(condition);
    }

    RecyclerView list() {
        return (RecyclerView) activity().findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        // Before its first layout the list is 0 by 0, so 480 by 800 is used. Without the measure
        // and layout, scrollToPosition has no effect and no view holder exists for the row.
        int width = list.getWidth() > 0 ? list.getWidth() : 480;
        int height = list.getHeight() > 0 ? list.getHeight() : 800;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the position is beyond the adapter or was not laid out.
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    String text(int id) {
        return text(activity().getWindow().getDecorView(), id);
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    void click(int id) {
        activity().findViewById(id).performClick();
        idle();
    }

    void tap(int position) {
        row(position).performClick();
        idle();
    }

    ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        // The row fills the menu through the context-menu listener the screen registered on it.
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Only the first item of the group is returned, and null when the group is absent.
     */
    static MenuItem item(Menu menu, int groupId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void select(int position, int groupId) {
        MenuItem item = item(contextMenu(position), groupId);
        assertNotNull("no context-menu item of group " + groupId + " for row " + position, item);
        activity().onContextItemSelected(item);
        idle();
    }

    void showTrackInfo(int position) {
        select(position, TRACK_INFO);
        // The dialog can appear only after background work, so one idle pass is not enough; wait
        // for the screen's flag.
        waitFor(this::showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The screen's own field showingTrackInfo (each of the four screens declares it). */
    private boolean showingTrackInfo() {
        try {
            // Looks only at fields declared on the screen's own class. A field inherited from a
            // superclass ends in an AssertionError.
            Field field = activity().getClass().getDeclaredField("showingTrackInfo");
            field.setAccessible(true);
            return field.getBoolean(activity());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    void setWriteSettingsAllowed(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) activity().getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED is the refused state. The mode is keyed by this process's uid and the
        // screen's package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void setSoundThroughPermissions(int position, int groupId, String setting) {
        // Refused first, so the screen has to ask to open the settings screen.
        setWriteSettingsAllowed(false);
        select(position, groupId);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Allowed before the result is delivered, so the mode is already granted when the screen
        // handles its return.
        setWriteSettingsAllowed(true);
        shadowOf(activity()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granted in the shadow before the callback, so any permission check made while handling
        // the result passes.
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The setting is written after further service work, so wait for it instead of reading it
        // right away.
        waitFor(() -> Settings.System.getString(activity().getContentResolver(), setting) != null);
    }

    Menu optionsMenu() {
        // A new menu each call, so the items reflect the screen's current state after
        // onPrepareOptionsMenu.
        MenuBuilder menu = new MenuBuilder(activity());
        activity().onCreateOptionsMenu(menu);
        activity().onPrepareOptionsMenu(menu);
        return menu;
    }

    void option(int itemId) {
        MenuItem item = optionsMenu().findItem(itemId);
        assertNotNull("no options-menu item " + itemId, item);
        activity().onOptionsItemSelected(item);
        idle();
    }

    void recreate() {
        // The controller then holds the new instance, which activity() returns.
        controller.recreate();
        idle();
    }

    void close() {
        controller.pause().stop().destroy();
        // The cache map is static and outlives the screen. Without clearing it, the next harness
        // in the same JVM would see this test's entries instead of reading the file.
        AudioCacheService.putCache("audio_cache.dat", null);
    }
}
