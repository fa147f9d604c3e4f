/*
 * Draws text with the bitmap font loaded in setUp into a 640x384 Image, then reads the ARGB pixels
 * of its Bitmap. The checks cover the Messages text box, the reveal of TextPager's paged text,
 * colour tags and paragraph colour. TextPager keeps reveal and paging state between calls, so each
 * test sets auto paging before drawing.
 */
package game.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.api.graphics.Image;
import android.graphics.Bitmap;
import app.core.BitmapFont;
import app.core.TextPager;

import com.wanfeng.kjysblzs.Demo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTableTest {

    @Before
    public void setUp() {
        // The Robolectric application is put in Demo.context before the font loads.
        Demo.context = RuntimeEnvironment.getApplication();
        BitmapFont.loadFont("/font/font.bin");
    }

    /** A task message built from the text table, as TaskManager builds it, shows in the purchase text box with the shipped font. */
    @Test
    public void aTableTextShowsInTheTextBox() {
        // Builds the text as TaskManager does: table text 132 followed by task 0's first text.
        String text = SpriteTable.texts[132] + SpriteTable.taskTexts[0][0][0];
        Image buffer = Image.a(640, 384);
        Messages box = new Messages();
        box.resetText();
        box.showText(buffer.a(), text);

        Bitmap out = buffer.a;
        // The box's expected centred left edge. Here >> binds looser than -, so this is 170 +
        // ((300 - width) >> 1). A width of 100 gives 170 + 100 = 270.
        int left = 170 + (300 - BitmapFont.stringWidth(text) >> 1);
        int right = -1;
        for (int y = 0; y < 384; y++) {
            for (int x = 0; x < 640; x++) {
                // Every pixel in the text colour must lie right of the left edge and inside the
                // line at y 150. `right` tracks the farthest lit x.
                if (out.getPixel(x, y) == 0xFFEDFFA4) {
                    assertTrue(x >= left && y >= 150 && y < 150 + BitmapFont.lineHeight);
                    right = Math.max(right, x);
                }
            }
        }
        // Every character has a glyph, so the lit pixels reach into the last character's cell.
        assertTrue(right >= left + BitmapFont.stringWidth(text) - BitmapFont.spaceWidth);
    }

    /** Paged text is revealed a character a call; an ordinary letter n is no line end. */
    @Test
    public void aPagedLineWithAnNIsRevealedOneCharacterPerCall() {
        Image buffer = Image.a(640, 384);
        TextPager.setAutoPaging(false);
        // Drawn twice with auto paging off, so two calls show only two of the three characters.
        // The page must not yet be complete.
        TextPager.drawPagedText(buffer.a(), "Ann", 0xFFFFFF, 0, 0, 600, 80);
        TextPager.drawPagedText(buffer.a(), "Ann", 0xFFFFFF, 0, 0, 600, 80);
        assertFalse(TextPager.isPageComplete());
    }

    /** A colour tag on a later line of one-page text leaves the earlier lines in the text's colour. */
    @Test
    public void aLaterColourTagLeavesTheEarlierLineOfOnePageTextInTheTextColour() {
        Image buffer = Image.a(640, 384);
        TextPager.setAutoPaging(true);
        // '|' ends the first line, and the colour tag sits before "C" on the second. The text
        // colour is green.
        TextPager.drawPagedText(buffer.a(), "A|B0xFF0000C", 0x00FF00, 0, 0, 600, -1);
        // The second line's first cell, as wide as 'B' and drawn before the tag, must have green
        // pixels and no red.
        assertLit(buffer.a, 0, BitmapFont.lineHeight, BitmapFont.charWidth('B'), 0xFF00FF00, 0xFFFF0000);
    }

    /** A paragraph is drawn in the colour its caller gives. */
    @Test
    public void aParagraphIsDrawnInTheGivenColour() {
        Image buffer = Image.a(640, 384);
        TextPager.drawParagraph(buffer.a(), "AB", 0x00FF00, 0, 0, 600, 100);
        // Two space widths cover "AB". The pixels there must include the given green and none in
        // the default text colour 0xFFEDFFA4.
        assertLit(buffer.a, 0, 0, 2 * BitmapFont.spaceWidth, 0xFF00FF00, 0xFFEDFFA4);
    }

    /** The line at y, width w from x, has pixels in colour and none in other. */
    private static void assertLit(Bitmap out, int x, int y, int w, int colour, int other) {
        // Counts pixels equal to colour across the line's cells while asserting that none equals
        // other. Colours carry full alpha because getPixel returns ARGB.
        int lit = 0;
        for (int j = y; j < y + BitmapFont.lineHeight; j++) {
            for (int i = x; i < x + w; i++) {
                assertNotEquals(other, out.getPixel(i, j));
                lit += out.getPixel(i, j) == colour ? 1 : 0;
            }
        }
        assertTrue(lit > 0);
    }
}
