/*
 * Two screens are launched through one path: launch builds the screen with Robolectric, checks the
 * title its support action bar shows, then hands it to capture. capture draws the window's decor
 * view into a bitmap and writes it as a PNG named after the screen's class. The fixed qualifiers
 * give every run the same 360 by 640 dp xhdpi window, and native graphics mode makes the drawing
 * produce real pixels, so captures from different runs can be compared.
 */
package com.mivorio.dev601399.app1014738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts each launcher screen as Android does (the application from the manifest, then the
 * screen), prints its title and writes a PNG of what it shows to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest
{
    static File capture(Activity activity, String name) throws Exception
    {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must have been laid out
        // first; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // mkdirs creates target/screens on the first capture and does nothing once it exists; its
        // result is ignored, so a failure shows only when the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // The quality value 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void launch(Class<? extends AppCompatActivity> screen, String title) throws Exception
    {
        Host host = new Host();
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the action bar exists and the window is attached before the title is read and the view
        // drawn.
        AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        CharSequence shown = activity.getSupportActionBar().getTitle();
        System.out.println(screen.getSimpleName() + " title: " + shown);
        // String.valueOf turns a null title into the text "null", so a missing title fails this
        // comparison instead of throwing.
        assertEquals(title, String.valueOf(shown));
        File png = capture(activity, screen.getSimpleName());
        System.out.println(screen.getSimpleName() + " screen: " + png.getAbsolutePath());
        // A non-empty file shows only that a PNG was written, not what it shows.
        assertTrue(png.length() > 0);
    }

    @Test
    public void audioScreen() throws Exception
    {
        launch(Audio592652.class, "Audio");
    }

    @Test
    public void webScreen() throws Exception
    {
        launch(Website766633.class, "Website");
    }
}
