/*
 * Checks the app's views and its image-loading setup under Robolectric, which runs Android
 * framework classes on the JVM without a device. Each test builds its own views, either inflated
 * from app layouts or constructed from attribute sets built with Robolectric. It then measures or
 * lays them out with exact MeasureSpecs and asserts on the resulting sizes, offsets or state.
 * Private fields of the Glide builder and the sliding panel are read by reflection, so renaming
 * either field breaks these tests. The nested adapter and holder and the two static helpers at the
 * end supply minimal rows, drawables with fixed intrinsic sizes and exact measure specs.
 */
package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesInFullColour() throws Exception {
        List<GlideModule> modules = new ManifestParser(context).parse();
        // Exactly one module must be declared in the manifest, because the next lines use index 0
        // and nothing else.
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // decodeFormat is private in GlideBuilder, so it is read by reflection; if the library
        // renames it, getDeclaredField throws NoSuchFieldException and the test fails.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }

    @Test
    public void rowArtworkTakesItsHeightFromItsWidth() {
        View row = LayoutInflater.from(context).inflate(R.layout.audio_list_row_audio593164, null);
        View artwork = row.findViewById(R.id.artwork);
        // Both specs are EXACTLY, yet the expected height is 96 and not 10, so the offered height
        // must be overridden by the width.
        artwork.measure(exactly(96), exactly(10));
        assertEquals(96, artwork.getMeasuredHeight());
    }

    @Test
    public void artworkFitsBothSidesAndHonoursTheAncestorLimit() {
        AttributeSet both = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(context, both);
        view.setImageDrawable(drawable(200, 100));
        // A 200x100 image in a 300x300 box, fitted on both sides, keeps the width at 300 and gets
        // a height of 300 * 100 / 200 = 150.
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.music_controls);
        // The ancestor is never measured; only its 400x400 layout params and its id, which
        // parentId refers to, are set.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AttributeSet limited = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width")
                .addAttribute(R.attr.parentId, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView child = new AspectRatioImageView(context, limited);
        child.setImageDrawable(drawable(100, 100));
        ancestor.addView(child);
        child.measure(exactly(300), exactly(300));
        // The square image is offered 300 but is expected to end at 200, which equals widthRatio
        // 0.5 times the ancestor's 400.
        assertEquals(200, child.getMeasuredHeight());
    }

    @Test
    public void dividerOffsetsLeaveTheFirstRowAndCheckTheOrientation() {
        // setup takes the activity through create, start and resume, so the list set as its
        // content view below is attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new Holder(new TextView(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three rows give a first, a middle and a last position, and each one is checked
                // for its own offsets.
                return 3;
            }
        });
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        activity.setContentView(list);
        // Measuring and laying out by hand creates the child views that getChildAt returns below.
        list.measure(exactly(300), exactly(600));
        list.layout(0, 0, 300, 600);
        // Expected offsets are computed from the same resources, so the test does not depend on
        // their pixel values.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = activity.getResources().getDrawable(R.drawable.list_divider, activity.getTheme())
                .getIntrinsicHeight();
        Rect first = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(0), list, new RecyclerView.State());
        // The first row gets no offset at all.
        assertEquals(new Rect(0, 0, 0, 0), first);
        Rect second = new Rect();
        decoration.getItemOffsets(second, list.getChildAt(1), list, new RecyclerView.State());
        // A middle row reserves room above it for the divider, with padding on both sides of the
        // divider.
        assertEquals(new Rect(0, divider + 2 * padding, 0, 0), second);
        Rect last = new Rect();
        decoration.getItemOffsets(last, list.getChildAt(2), list, new RecyclerView.State());
        // The last row has the divider and one padding above it, and one padding below.
        assertEquals(new Rect(0, divider + padding, 0, padding), last);
        try {
            // 5 is neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1).
            new SelectiveDividerItemDecoration(activity, null, 5);
            // This line runs only if the constructor accepted the bad orientation without
            // throwing.
            throw new AssertionError("orientation 5 accepted");
        } catch (IllegalArgumentException expected) {
            // only the two linear orientations are valid
        }
    }

    @Test
    public void slidingPanelFadesWithItsStyledDurationAndEndsGone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before inflating because the test expects the fade duration to come
        // from styling.
        activity.setTheme(R.style.AppTheme);
        SlidingPanel panel = (SlidingPanel) LayoutInflater.from(activity).inflate(R.layout.music_controls, null);
        activity.setContentView(panel);
        Field field;
        try {
            // fadeAnimation is private, so a rename in SlidingPanel surfaces here as a
            // ReflectiveOperationException.
            field = SlidingPanel.class.getDeclaredField("fadeAnimation");
            field.setAccessible(true);
            android.view.animation.Animation fade = (android.view.animation.Animation) field.get(panel);
            assertEquals(300, fade.getDuration());
            panel.startAnimation(fade);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Advancing the main looper by one second takes the 300 ms animation past its end; the
        // panel must be GONE once the fade finishes.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        View main = LayoutInflater.from(activity).inflate(R.layout.audio_main, null);
        activity.setContentView(main);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlainAdapter());
        assertTrue(list.getAdapter() != null);
        ((ViewGroup) main).removeView(list);
        assertNull(list.getAdapter());
    }

    /**
     * A single row is enough, since this adapter's test checks only that it is attached and then
     * dropped.
     */
    private static final class PlainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new Holder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }

    /**
     * Every row in both adapters uses this holder, and it reports itself selectable, so the
     * decoration test covers selectable rows only.
     */
    private static final class Holder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.SelectableViewHolder {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    /**
     * A ShapeDrawable with no shape is used only for its intrinsic size, which is what the
     * aspect-ratio measurement reads.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * An EXACTLY spec offers the view this exact size, so the assertions show how the view
     * overrides it.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }
}
