package game.ui;

import static org.junit.Assert.assertTrue;

import android.api.graphics.Image;
import android.graphics.Bitmap;
import app.core.BitmapFont;

import com.wanfeng.kjysblzs.Demo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTableTest {

    /** A task message built from the text table, as TaskManager builds it, shows in the purchase text box with the shipped font. */
    @Test
    public void aTableTextShowsInTheTextBox() {
        Demo.context = RuntimeEnvironment.getApplication();
        BitmapFont.loadFont("/font/font.bin");
        String text = SpriteTable.texts[132] + SpriteTable.taskTexts[0][0][0];
        Image buffer = Image.a(640, 384);
        Messages box = new Messages();
        box.resetText();
        box.showText(buffer.a(), text);

        Bitmap out = buffer.a;
        int left = 170 + (300 - BitmapFont.stringWidth(text) >> 1);
        int right = -1;
        for (int y = 0; y < 384; y++) {
            for (int x = 0; x < 640; x++) {
                if (out.getPixel(x, y) == 0xFFEDFFA4) {
                    assertTrue(x >= left && y >= 150 && y < 150 + BitmapFont.lineHeight);
                    right = Math.max(right, x);
                }
            }
        }
        // Every character has a glyph, so the lit pixels reach into the last character's cell.
        assertTrue(right >= left + BitmapFont.stringWidth(text) - BitmapFont.spaceWidth);
    }
}
