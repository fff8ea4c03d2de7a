/*
 * Checks that Glide, as the app sets it up, decodes a JPEG into an ARGB_8888 bitmap. A red 16 by
 * 16 bitmap is compressed to JPEG bytes and loaded through Glide into a target that stores the
 * result, and the test waits for that result before checking its config.
 */
package com.welsatix.acc;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {
    @Test
    public void glideDecodesTheAppsImagesAsArgb8888() throws Exception {
        AppHost host = new AppHost();
        // A JPEG has no alpha, which Glide's default decodes as RGB_565.
        Bitmap image = Bitmap.createBitmap(16, 16, Bitmap.Config.RGB_565);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A one-element array lets the anonymous target store the bitmap where the runUntil lambda
        // can read it.
        Bitmap[] loaded = new Bitmap[1];
        Glide.with(host.app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                loaded[0] = resource;
            }
        });
        host.runUntil(() -> loaded[0] != null);
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}
