/*
 * Robolectric tests that render or measure the app's custom views inside a plain Activity and
 * check one Glide registration. Each test builds its view from an attribute set and drives it
 * through the framework call it reacts to: dispatching window insets, setEnabled, measure, or
 * detaching from the window. It then checks the visible outcome. Pixel checks go through pixel(),
 * which lays the tree out at 100x100 and draws it with native graphics into a bitmap, so colours
 * come back as real ARGB ints.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own set-up Activity
     * and no view state carries over between tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Each ScrimInsets layout paints its insetForeground over the inset edges only, once insets arrive. */
    @Test
    public void scrimIsDrawnOverInsets() {
        // One attribute set feeds all three layouts; the opaque red it names equals Color.RED,
        // which the pixel checks compare against.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)};
        for (ViewGroup layout : layouts) {
            FrameLayout parent = new FrameLayout(activity);
            parent.addView(layout, new FrameLayout.LayoutParams(100, 100));
            // Before any insets are dispatched nothing is painted, so the top strip reads as fully
            // transparent 0.
            assertEquals(0, pixel(parent, 50, 5));
            // The insets arrive as the window hands them down: 10 on top, 20 at the bottom.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build());
            // With 10 on top and 20 at the bottom of a 100-high view, y=5 lies in the top inset
            // and y=85 in the bottom one (80 to 100), while y=50 is content and must stay
            // unpainted.
            assertEquals(Color.RED, pixel(parent, 50, 5));
            assertEquals(Color.RED, pixel(parent, 50, 85));
            assertEquals(0, pixel(parent, 50, 50));
        }
    }

    /** The tint from the attribute is applied at once and follows the view's state. */
    @Test
    public void tintFollowsState() {
        // The tint is a colour state list, so the expected enabled and disabled colours are read
        // from the two resources it resolves to for those states.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build());
        int enabled = activity.getResources().getColor(R.color.primary_text_default_material_light);
        int disabled = activity.getResources().getColor(R.color.primary_text_disabled_material_light);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Re-enabling checks that the filter switches back, not only that it changes once.
        view.setEnabled(true);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /** The size follows the drawable's ratio along the fitted axes, capped by a scaled ancestor. */
    @Test
    public void sizeFollowsDrawableRatio() {
        // A 600x400 drawable gives the 3:2 ratio that every case below derives its size from.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(600, 400);

        AspectRatioImageView byWidth = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "fitWidth").build());
        byWidth.setImageDrawable(drawable);
        // fitWidth with an exact width of 300 derives the height as 300 * 400 / 600 = 200, well
        // under the AT_MOST 1000.
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(200, byWidth.getMeasuredHeight());

        // Both axes inside an ancestor of 400x1000 whose width counts at 0.5: 200 wide, 133 high.
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "fitWidth|fitHeight")
                .addAttribute(R.attr.parentId, "@id/podcast_pref_content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        capped.setImageDrawable(drawable);
        // The ancestor is looked up by the parentId attribute; its 400-wide layout params give a
        // width cap of 400 * 0.5 = 200, and the height follows as 200 * 400 / 600 = 133.3,
        // truncated to 133.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.podcast_pref_content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        // The extra FrameLayout sits between them, so the lookup must climb past the direct parent
        // to find the ancestor by id.
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        middle.addView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(133, capped.getMeasuredHeight());

        // In a vertically scrolling parent the height is UNSPECIFIED (size 0): the width decides.
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The test expects the same 200x133: the ancestor cap still wins over the exact 300, and
        // the zero size of the UNSPECIFIED height must not act as a limit.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(133, capped.getMeasuredHeight());
    }

    /** Detaching from the window drops the adapter, which then holds no observer of the view. */
    @Test
    public void adapterIsDroppedOnDetach() {
        // The layoutManager attribute names the class by its full name, which the RecyclerView
        // constructor instantiates.
        DetachingRecyclerView list = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.layoutManager, LinearLayoutManager.class.getName()).build());
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        // Three items with an empty bind are enough, since the test only watches whether the
        // adapter has observers.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        // setContentView attaches the list to the window and gives it the parent it is later
        // removed from.
        activity.setContentView(list);
        assertSame(adapter, list.getAdapter());
        // setAdapter registers the RecyclerView's data observer on the adapter, so hasObservers is
        // true while the list is attached.
        assertTrue(adapter.hasObservers());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing it from its parent detaches it from the window; both the view's reference to
        // the adapter and its registration must then be gone.
        assertNull(list.getAdapter());
        assertFalse(adapter.hasObservers());
    }

    /** Glide finds GlideConfiguration through the manifest. */
    @Test
    public void glideModuleIsRegistered() {
        // ManifestParser collects the application's meta-data entries whose value is GlideModule;
        // exactly one must be present, and it must be the app's GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    /**
     * Measures and lays the view out at exactly 100x100 on every call, so any state changed since
     * the last call is laid out again before drawing. Returns the ARGB int at (x, y), which is 0
     * where nothing was painted.
     */
    private static int pixel(View view, int x, int y) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
