/*
 * Checks the engine's drawing and its record store against real Android pixels and files: the
 * drawing test reads the back buffer's Bitmap pixel by pixel, and the store test round-trips a
 * count through SmsSender.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.api.a.a_2;
import android.api.graphics.Graphics;
import android.api.graphics.Image;
import android.graphics.Bitmap;

import com.wanfeng.kjysblzs.Demo;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric rasterise for real, so getPixel returns what was drawn
 * rather than blank values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {

    @Before
    public void setUp() {
        Demo.context = RuntimeEnvironment.getApplication();
    }

    /** The stick knob image, drawn plain and mirrored, and a line of text land in the 640x384 back buffer. */
    @Test
    public void drawsAnAssetImageAndTextIntoTheBackBuffer() {
        Image knob = ResourceLoader.loadImage("/UI/UI17.png");
        Image buffer = Image.a(640, 384);
        Graphics g = buffer.a();
        Bitmap src = knob.a;
        Bitmap out = buffer.a;
        int w = src.getWidth();
        int h = src.getHeight();

        g.drawImage(knob, 10, 20);
        // Transform 2 is checked below as a left-right flip: buffer column 100 + x must equal
        // source column w - 1 - x.
        g.drawRegion(knob, 0, 0, w, h, 2, 100, 20);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                assertEquals(src.getPixel(x, y), out.getPixel(10 + x, 20 + y));
                assertEquals(src.getPixel(w - 1 - x, y), out.getPixel(100 + x, 20 + y));
            }
        }

        g.a(a_2.a(a_2.j, a_2.g));
        g.setColor(0xFF0000);
        g.drawString("HP 100", 200, 100);
        int red = 0;
        for (int y = 0; y < 384; y++) {
            for (int x = 0; x < 640; x++) {
                // getPixel returns ARGB, so the opaque form of the 0xFF0000 colour is 0xFFFF0000;
                // every such pixel must lie in the box right of and below the text's anchor at
                // 200, 100.
                if (out.getPixel(x, y) == 0xFFFF0000) {
                    assertTrue(x >= 200 && x < 300 && y >= 100 && y < 100 + 2 * a_2.g);
                    red++;
                }
            }
        }
        assertTrue(red > 20);
    }

    /** SmsSender's "Bank" record comes back after its store was closed and opened again, also when overwritten. */
    @Test
    public void savedCountIsReadBackFromTheStore() {
        SmsSender.saveCount(5);
        // Clearing the in-memory count first means the 5 can only come back from the store.
        SmsSender.setSentCount(0);
        SmsSender.loadCount();
        assertEquals(5, SmsSender.getSentCount());

        SmsSender.saveCount(6);
        SmsSender.loadCount();
        assertEquals(6, SmsSender.getSentCount());
        assertTrue(new File(Demo.context.getFilesDir(), "Bank").exists());
    }
}
