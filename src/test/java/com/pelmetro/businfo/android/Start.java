/*
 * Builds the main activity through its setup lifecycle, lets the looper idle, draws the window's
 * decor view into an ARGB bitmap and saves it as a PNG. NATIVE graphics mode makes Canvas draw
 * real pixels into the bitmap.
 */
package com.pelmetro.businfo.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app, launches the start screen (MainActivity) and writes a
 * screenshot of it to target/start-screen.png. Run: see README.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        provideSpeechRecognizer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(1500);
        View root = controller.get().getWindow().getDecorView().getRootView();
        // Each side is at least 1, since createBitmap rejects a zero width or height, as a view
        // with no layout would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a missing target folder
        // makes the stream fail to open.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen written to target/start-screen.png");
    }
}
