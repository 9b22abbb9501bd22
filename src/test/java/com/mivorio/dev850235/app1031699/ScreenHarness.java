package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helper for the four Audio screens: shows a screen as the system would, with AudioService
 * and AudioCacheService really bound through a {@link ServiceRunner}.
 *
 * <pre>
 * new ScreenHarness(Audio593164.class)           external storage mounted; both services bound;
 * new ScreenHarness(Audio593164.class, intent)   the screen built with setup() (with that intent)
 *                                                and run until idle
 * activity()       the screen (the new instance after recreate())
 * runner()         the ServiceRunner; audioService(), cacheService(): the bound instances
 * idle()           runner().runUntilIdle();  waitFor(cond): runner().waitFor(cond)
 * list()           the RecyclerView R.id.recycler
 * row(i)           row i's view (the list laid out first)
 * tap(i)           clicks row i, then idle()
 * contextMenu(i)   row i's context menu as the screen fills it
 * item(menu, g)    the first item of group g in a menu, or null
 * select(i, g)     selects row i's context-menu item of group g (fails when absent), then idle()
 * optionsMenu()    a new options menu, created and prepared by the screen
 * option(id)       selects that options-menu item (fails when absent), then idle()
 * recreate()       a configuration change (rotation), then idle()
 * close()          pauses, stops and destroys the screen
 * </pre>
 */
final class ScreenHarness {

    private final ServiceRunner runner = new ServiceRunner();
    private final AudioService audioService;
    private final AudioCacheService cacheService;
    private final ActivityController<? extends Activity> controller;

    ScreenHarness(Class<? extends Activity> screen) {
        this(screen, null);
    }

    ScreenHarness(Class<? extends Activity> screen, Intent intent) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audioService = runner.bind(AudioService.class);
        cacheService = runner.bind(AudioCacheService.class);
        // ServiceRunner.bind sets Robolectric's one default binding, so with two bound classes
        // every bindService would reach the last one: map the screens' bind intents one by one.
        mapBinding(audioService, "com.mivorio.dev850235.app1031699.audio.action.START");
        mapBinding(audioService, "com.mivorio.dev850235.app1031699.audio.action.PLAY");
        mapBinding(cacheService, "com.mivorio.dev850235.app1031699.AudioCache.action.START");
        controller = intent == null ? Robolectric.buildActivity(screen) : Robolectric.buildActivity(screen, intent);
        controller.setup();
        idle();
    }

    private static void mapBinding(Service service, String action) {
        Application app = RuntimeEnvironment.getApplication();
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
        int width = list.getWidth() > 0 ? list.getWidth() : 480;
        int height = list.getHeight() > 0 ? list.getHeight() : 800;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    void tap(int position) {
        row(position).performClick();
        idle();
    }

    ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        return menu;
    }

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

    Menu optionsMenu() {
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
        controller.recreate();
        idle();
    }

    void close() {
        controller.pause().stop().destroy();
    }
}
