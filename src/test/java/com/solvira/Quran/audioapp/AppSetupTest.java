/*
 * Checks two pieces of app setup under Robolectric. One test checks that a DetachingRecyclerView
 * clears its adapter once it is removed from an attached parent. The other checks that Glide,
 * reading the app manifest, finds exactly one module, GlideConfiguration, and ends up preferring
 * ARGB_8888 decoding.
 */
package com.solvira.Quran.audioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSetupTest {

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // A set-up Activity gives the view a window, so adding it to the content root attaches it.
        // A view that is never attached would give no detach to test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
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
                // Two items keep the adapter from being empty; no assertion depends on the count.
                return 2;
            }
        };
        view.setAdapter(adapter);
        root.addView(view);
        assertTrue(view.isAttachedToWindow());
        assertSame(adapter, view.getAdapter());

        // Removing the view from the attached root detaches it from the window, which is the event
        // the view is expected to answer by dropping its adapter.
        root.removeView(view);

        assertNull(view.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() {
        // ManifestParser reads the module entries declared in the application's manifest, and
        // exactly one must be found.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // decodeFormat is a private field of the Glide instance, so it is read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
