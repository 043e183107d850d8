/*
 * Checks the app's reusable UI pieces inside a real activity created by Robolectric: a preferences
 * fragment hosted in it, the measuring done by the aspect-ratio image view, the recycler view that
 * drops its adapter, and the Glide configuration found through the manifest. Each check attaches
 * the piece to the activity, or measures it directly, without drawing anything.
 */
package com.mivorio.dev601399.app1014738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** The controls made for other code. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity; setup
     * takes it through create, start and resume.
     */
    private final Website766633 host = Robolectric.buildActivity(Website766633.class).setup().get();

    @Test
    public void anActivityHostsThePreferenceScreen()
    {
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
        // The fragment builds its list view even though no preference screen has been set.
        assertNull(fragment.getPreferenceScreen());
    }

    @Test
    public void aspectRatioImageViewKeepsTheRatioWithinItsReferencedAncestor()
    {
        FrameLayout card = new FrameLayout(host);
        card.setId(R.id.contentAdLayout);
        // This 400x400 card is the ancestor that the image's referenceView names.
        card.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView image = new AspectRatioImageView(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, "width|height").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").addAttribute(R.attr.referenceView, "@id/contentAdLayout").build());
        image.setImageDrawable(new BitmapDrawable(host.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        card.addView(image);

        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        image.measure(exactly300, exactly300);
        int drawableWidth = image.getDrawable().getIntrinsicWidth();
        int drawableHeight = image.getDrawable().getIntrinsicHeight();
        assertEquals(200, image.getMeasuredWidth());
        // For the 200x100 bitmap this comes to 100 at unit density; the intrinsic sizes are read
        // rather than assumed, because density can scale them.
        assertEquals(200 * drawableHeight / drawableWidth, image.getMeasuredHeight());

        // In a scrolling list the height is UNSPECIFIED (size 0): the width decides.
        image.measure(exactly300, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(200 * drawableHeight / drawableWidth, image.getMeasuredHeight());

        // No ancestor carries the reference: the walk ends at the window's root, with no cap.
        card.setId(View.NO_ID);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(card);
        image.measure(exactly300, exactly300);
        // With no cap, the exact 300 width offered is kept.
        assertEquals(300, image.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow()
    {
        DetachingRecyclerView list = new DetachingRecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        // The listeners do nothing, since only attaching and detaching are tested.
        list.setAdapter(new PlaylistAdapter(host, position -> { }, (menu, position) -> { },
                AudioServiceTest.threeTracks("p"), R.layout.audio_list_row_audio592652));
        ViewGroup content = host.findViewById(android.R.id.content);
        content.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list from the window is what clears the adapter that was set before.
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifestAndDecodesArgb8888() throws Exception
    {
        List<GlideModule> modules = new ManifestParser(host).parse();
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(host);
        modules.get(0).applyOptions(host, builder);
        // The builder keeps the format in a private field, read here by reflection, so the field
        // name must match the Glide version in use.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
