/*
 * Runs as a test to bring up one activity the way a device launch would, then reports what it
 * shows. The target comes either from the package manager's resolution of the MAIN/LAUNCHER intent
 * or from a class name given in a system property. Real service binding is switched on only while
 * the activity is set up and services are run. The visible texts are printed by walking the view
 * tree, and the decor view is drawn into a bitmap that is written as a PNG.
 */
package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: opens the app's launcher activity (or the one named by -Dlaunch.activity) as the
 * device would, prints the texts on screen and writes a screenshot to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("launch.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
            assertNotNull("no launcher activity in the manifest", launcher);
            intent = main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        } else {
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            // A leading dot means relative to the app package: '.Audio593160' becomes
            // com.mivorio.dev850235.app1031699.Audio593160, and any other name is used as is.
            intent = new Intent().setClassName(packageName, name.startsWith(".") ? packageName + name : name);
        }
        // As the device would: the app's services are really bound, and started ones run.
        System.setProperty("robolectric.bindRealServices", "true");
        // Loading by name with asSubclass makes a property that names a non-activity class fail
        // here with ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity;
        try {
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // ServiceRunner is run until idle and then the main looper is drained, so work posted
            // back to the main thread is applied before the screen is read.
            new ServiceRunner().runUntilIdle();
            ShadowLooper.idleMainLooper();
        } finally {
            // Cleared in finally so the property does not carry over into later tests in the same
            // JVM, even when setup throws.
            System.clearProperty("robolectric.bindRealServices");
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + ": texts on screen");
        printTexts(root);
        // Each size is clamped to at least 1 because createBitmap rejects zero, which a view that
        // was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", type.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getPath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
