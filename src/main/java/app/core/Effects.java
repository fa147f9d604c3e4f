/*
 * Draws rectangles, lines, arcs, images, digit strips and text onto a Graphics, and runs animated
 * screen transitions. Every coordinate is shifted by GameScreen.offsetX/offsetY, so callers work
 * in play-area coordinates. Transitions share static state. selectPreset picks a row of presets,
 * then startPreset or playReverse copies that row through setTransition into active, forward and
 * presetParams, and zeroes frame. After that, updateEffect must be called once per drawn frame; it
 * paints the current step and advances frame until it returns false. Most helpers reset the clip
 * first, while clipTo narrows it and drawPixels, drawLine and drawFilledRect keep whatever clip is
 * in force.
 */
package app.core;

import android.api.graphics.Graphics;
import android.api.graphics.Image;
import game.ui.GameScreen;

public final class Effects {
    /**
     * Centre of each mode-9 particle in 8.8 fixed point, one row of {x, y} per particle (step
     * rows); allocated lazily by updateEffect and set to null when that effect ends.
     */
    static int[][] particlePos;
    /**
     * Start angle in degrees of each mode-9 particle's pie slice.
     */
    static int[] particleAngles;
    /**
     * Per-frame velocity {dx, dy} of each mode-9 particle in 8.8 fixed point.
     */
    static int[][] particleSpeeds;
    static int useCustomSize = 0;
    static int pendingCount = 0;
    static int cycleCount = 0;
    public static int fullCircle = 360;
    public static short[] sineTable = null;
    /**
     * True while a transition runs; set by setTransition and written back by updateEffect after
     * each frame.
     */
    private static boolean active = false;
    /**
     * Direction of the transition: startPreset sets it true and playReverse sets it false, which
     * makes most modes grow shapes instead of shrinking them.
     */
    private static boolean forward = true;
    // mode, x, y, width, height, color, speed, step, extra
    private static int[] presetParams = new int[]{0, 0, 0, 240, 320, 0, 1, 20, 120, 180};
    /**
     * Each row holds the mode, color, speed and step passed to setTransition; a row of any other
     * length has a fifth value that goes into presetParams[8]. For example, {7, 0, 20, 0} is the
     * alpha fade in black with speed 20.
     */
    private static int[][] presets = new int[][]{{0, 0, 2, 20}, {1, 0, 2, 20}, {2, 0, 2, 20}, {3, 0, 2, 20}, {4, 0, 2, 40}, {5, 0, 2, 40}, {6, 0, 2, 40}, {7, 0, 20, 0}, {8, 0, 10, 4}, {8, 0, 8, 6}};
    /**
     * -1 means no row is chosen; startPreset needs a real index, so selectPreset must run before
     * it.
     */
    private static int presetIndex = -1;
    /**
     * Frame counter of the running transition, shared by every mode and stepTransition; it
     * restarts at 0 when a transition starts and when one finishes.
     */
    static int frame = 0;

    public static final void startPreset() {
        if (presets[presetIndex].length == 4) {
            setTransition(true, presets[presetIndex][0], presets[presetIndex][1], presets[presetIndex][2], presets[presetIndex][3]);
        } else {
            setTransition(true, presets[presetIndex][0], presets[presetIndex][1], presets[presetIndex][2], presets[presetIndex][3], presets[presetIndex][4]);
        }
        // Restarting frame makes the new transition begin at its first step; clearing presetIndex
        // means the next start needs a fresh selection, and playReverse would then pick a random
        // row.
        frame = 0;
        presetIndex = -1;
    }

    public static final void selectPreset(int preset) {
        // A negative argument picks a row through MathUtil.randomBelow(presets.length); a
        // non-negative value is stored without a range check.
        presetIndex = preset < 0 ? MathUtil.randomBelow(presets.length) : preset;
    }

    /**
     * Resets the clip to the whole play area: 640x384 or the Animator custom size, at the screen
     * offset. Helpers call it first to undo a clip left by clipTo.
     */
    public static final void resetClip(Graphics g) {
        int x = GameScreen.offsetX;
        int y = GameScreen.offsetY;
        if (Image.useCustomSize) {
            g.setClip(x, y, Image.customWidth, Image.customHeight);
        } else {
            g.setClip(x, y, 640, 384);
        }
    }

    /**
     * Always fills 640x384 from the play-area origin, even when the clip uses the custom size.
     */
    public static final void fillScreenColor(Graphics g, int color) {
        Effects.resetClip(g);
        Effects.drawFilledRect(g, 0, 0, 640, 384, color);
    }

    /**
     * The clip is reset before clipRect so the new clip intersects the whole play area instead of
     * an earlier clipTo rectangle; without this, successive clips would only shrink.
     */
    public static final void clipTo(Graphics g, int x, int y, int w, int h) {
        int clipX = GameScreen.offsetX + x;
        int clipY = GameScreen.offsetY + y;
        Effects.resetClip(g);
        g.clipRect(clipX, clipY, w, h);
    }

    /**
     * Splits the packed colour into channels. For example, 0x80FF0000 gives a=128, r=255, green=0,
     * blue=0; the unsigned shift keeps alpha at 0..255 even when the top bit is set.
     */
    public static final void fillRectArgb(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {return;}
        Effects.resetClip(g);
        int a = (argb & ~0xffffff) >>> 24;
        int r = (argb & 0xff0000) >> 16;
        int green = (argb & 0xff00) >> 8;
        int blue = argb & 0xff;
        if (w > 0 && h > 0) {
            g.fillRectArgb(x + GameScreen.offsetX, y + GameScreen.offsetY, w, h, a, r, green, blue);
        }
    }

    /**
     * Angles are in degrees as fillArc takes them; the current clip is left as it is.
     */
    private static void fillPieSlice(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle, int color) {
        x = GameScreen.offsetX + x;
        y = GameScreen.offsetY + y;
        g.setColor(color);
        g.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    /**
     * Does not reset the clip, so any clip set by clipTo applies.
     */
    public static final void drawPixels(Graphics g, int x, int y, int w, int h, int[] pixels) {
        // The pixels are read row by row with a scan length of w, so the array must hold at least
        // w*h values.
        g.drawRgb(pixels, w, x + GameScreen.offsetX, y + GameScreen.offsetY, w, h);
    }

    public static final void drawImage(Graphics g, Image img, int x, int y) {
        if (img == null) {return;}
        Effects.resetClip(g);
        Effects.drawImageAt(g, img, x, y);
    }

    public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        x1 = GameScreen.offsetX + x1;
        y1 = GameScreen.offsetY + y1;
        x2 = GameScreen.offsetX + x2;
        y2 = GameScreen.offsetY + y2;
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Colour i fills a rectangle inset by i pixels on every side, so later colours sit inside
     * earlier ones as a border. x == -1 centres the box in 640 pixels: width 200 gives x =
     * (640-200) >> 1 = 220. The clip stays on the box afterwards.
     */
    public static final void drawConcentricRects(Graphics g, int x, int y, int width, int height, int[] colors) {
        if (colors == null) {return;}
        if (x == -1) {x = 640 - width >> 1;}
        Effects.clipTo(g, x, y, width, height);
        for (int i = 0; i < colors.length; ++i) {
            Effects.drawFilledRect(g, x + i, y + i, width - i * 2, height - i * 2, colors[i]);
        }
    }

    /**
     * Draws at the top-left point after offsetting, without touching the clip.
     */
    private static void drawImageAt(Graphics g, Image img, int x, int y) {
        g.drawImage(img, GameScreen.offsetX + x, GameScreen.offsetY + y);
    }

    /**
     * Anchor 3 centres the image on (x, y), and anchor 33 centres it horizontally with its bottom
     * edge on y; other values draw from the top-left. For example, a 40x20 image with anchor 33 at
     * (100, 100) is drawn from (80, 80).
     */
    public static final void drawImageAnchored(Graphics g, Image img, int x, int y, int anchor) {
        if (img == null) {return;}
        switch (anchor) {
            case 3: {
                x -= img.a.getWidth() / 2;
                y -= img.a.getHeight() / 2;
                break;
            }
            case 33: {
                x -= img.a.getWidth() / 2;
                y -= img.a.getHeight();
                break;
            }
        }
        Effects.drawImage(g, img, x, y);
    }

    public static final void drawImageTransformed(Graphics g, Image img, int x, int y, int transform) {
        if (img == null) {return;}
        Effects.resetClip(g);
        Effects.drawRotatedImage(g, img, x, y, transform, 0, 0, img.a.getWidth(), img.a.getHeight());
    }

    /**
     * Shows the w x h window of img that starts at (srcX, srcY). It does this by drawing the whole
     * image shifted left and up by the source offset, inside a clip on the target box, then resets
     * the clip.
     */
    public static final void drawImageAtOffset(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        Effects.clipTo(g, x, y, w, h);
        Effects.drawImageAt(g, img, x - srcX, y - srcY);
        Effects.resetClip(g);
    }

    public static final void drawNumber(Graphics g, Image img, int value, int x, int y, int digitW, int digitH, int align, int maxValue) {
        Effects.drawNumber(g, img, value, x, y, digitW, digitH, align, maxValue, digitW);
    }

    /**
     * The image is a 3x3 sheet of tileW x tileH tiles, numbered 1..9 row by row (index 0 of the
     * offset tables is not used): 5 is the centre, 2 and 8 the top and bottom edges, 4 and 6 the
     * sides, and 1, 3, 7, 9 the corners. Centre tiles go down first, then edges, then corners, so
     * the later tiles cover centre tiles that overshoot.
     */
    public static final void drawNineSlice(Graphics g, Image img, int x, int y, int width, int height, int tileW, int tileH) {
        if (width < tileW || height < tileH) {
            System.out.println("DrawImageGroup ERR:width or height for smail 16px");
            return;
        }
        int[] offsetX = new int[]{0, 0, tileW, tileW * 2, 0, tileW, tileW * 2, 0, tileW, tileW * 2};
        int[] offsetY = new int[]{0, 0, 0, 0, tileH, tileH, tileH, tileH * 2, tileH * 2, tileH * 2};
        int innerW = width - tileW * 2;
        // Rounds up. With width 50 and tileW 16, innerW is 18 and repeatX is 2, so tiles cover
        // x+16..x+48 and the right edge drawn at x+34 hides the overshoot. When width is below
        // 2*tileW, innerW is negative and the counts come out as 0, so only the corners are drawn.
        int repeatX = innerW / tileW + (innerW % tileW > 0 ? 1 : 0);
        int innerH = height - tileH * 2;
        int repeatY = innerH / tileH + (innerH % tileH > 0 ? 1 : 0);
        for (int col = 1; col <= repeatX; ++col) {
            for (int row = 1; row <= repeatY; ++row) {
                Effects.drawImageAtOffset(g, img, x + col * tileW, y + row * tileH, tileW, tileH, offsetX[5], offsetY[5]);
            }
        }
        for (int col = 1; col <= repeatX; ++col) {
            Effects.drawImageAtOffset(g, img, x + tileW * col, y + 0, tileW, tileH, offsetX[2], offsetY[2]);
            Effects.drawImageAtOffset(g, img, x + tileW * col, y + height - tileH, tileW, tileH, offsetX[8], offsetY[8]);
        }
        for (int col = 1; col <= repeatY; ++col) {
            Effects.drawImageAtOffset(g, img, x + 0, y + col * tileH, tileW, tileH, offsetX[4], offsetY[4]);
            Effects.drawImageAtOffset(g, img, x + width - tileW, y + col * tileH, tileW, tileH, offsetX[6], offsetY[6]);
        }
        int[] corners = new int[]{1, 3, 7, 9};
        int[] offsetX2 = new int[]{0, width - tileW, 0, width - tileW};
        int[] offsetY2 = new int[]{0, 0, height - tileH, height - tileH};
        for (int i = 0; i < 4; ++i) {
            Effects.drawImageAtOffset(g, img, x + offsetX2[i], y + offsetY2[i], tileW, tileH, offsetX[corners[i]], offsetY[corners[i]]);
        }
    }

    /**
     * Draws the source region of size w x h at (srcX, srcY), transformed, into a clip on the
     * target box, then restores the full clip.
     */
    public static final void drawImageClipped(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY, int transform) {
        Effects.clipTo(g, x, y, w, h);
        Effects.drawRotatedImage(g, img, x, y, transform, srcX, srcY, w, h);
        Effects.resetClip(g);
    }

    /**
     * Draws up to eight decimal digits from a strip image in which glyph d starts at srcX =
     * d*digitW; values of more than eight digits keep only the low eight. A negative value, or a
     * value above maxValue when maxValue >= 0, shows glyph 14 five times, because the trimming
     * below stops at digits[4].
     */
    public static final void drawNumber(Graphics g, Image img, int value, int x, int y, int digitW, int digitH, int align, int maxValue, int spacing) {
        int[] digits = new int[8];
        if (maxValue >= 0 && value > maxValue || value < 0) {
            digits[7] = 0;
            digits[6] = 0;
            digits[5] = 0;
            digits[4] = 14;
            digits[3] = 14;
            digits[2] = 14;
            digits[1] = 14;
            digits[0] = 14;
        } else {
            digits[7] = value / 10000000 % 10;
            digits[6] = value / 1000000 % 10;
            digits[5] = value / 100000 % 10;
            digits[4] = value / 10000 % 10;
            digits[3] = value / 1000 % 10;
            digits[2] = value / 100 % 10;
            digits[1] = value / 10 % 10;
            digits[0] = value % 10;
        }
        int digitCount = 8;
        // Drops leading zeros but keeps at least one digit, so 0 prints as a single "0"; 305
        // leaves digitCount at 3.
        while (digitCount > 1 && digits[digitCount - 1] <= 0) {
            --digitCount;
        }
        // Align 1 ends the number at x, align 2 centres it, and align 3 shifts it left by a third
        // and raises it by digitH. For example, 305 with spacing 10 and align 2 starts at x-15;
        // any other value starts at x.
        switch (align) {
            case 1: {
                x -= digitCount * spacing;
                break;
            }
            case 2: {
                x -= digitCount * spacing / 2;
                break;
            }
            case 3: {
                x -= digitCount * spacing / 3;
                y -= digitH;
                break;
            }
        }
        for (int i = 0; i < digitCount; ++i) {
            // digitCount-1-i walks from the most significant digit, so the number reads left to
            // right.
            Effects.drawImageClipped(g, img, x + i * spacing, y, digitW, digitH, digits[digitCount - 1 - i] * digitW, 0, 0);
        }
        // Leaves the clip set to the full 640x384 area at the play-area origin.
        Effects.clipTo(g, 0, 0, 640, 384);
    }

    /**
     * With transform 0 the whole image is drawn at (x-anchorX, y-anchorY) and the source rectangle
     * is ignored; otherwise only the source region is drawn at (x, y), with no anchor shift.
     */
    public static final void drawImageOrRect(Graphics g, Image img, int x, int y, int transform, int anchorX, int anchorY, int srcX, int srcY, int srcW, int srcH) {
        if (transform == 0) {
            Effects.drawImageAt(g, img, x - anchorX, y - anchorY);
        } else {
            Effects.drawRotatedImage(g, img, x, y, transform, srcX, srcY, srcW, srcH);
        }
    }

    public static final void drawText(Graphics g, String text, int color, int x, int y, int anchor) {
        Effects.resetClip(g);
        Effects.drawTextCentered(g, text, color, x, y, anchor);
    }

    /**
     * Each transition covers the full 640x384 area from (0, 0). This four-value form leaves
     * presetParams[8] at its previous value.
     */
    private static void setTransition(boolean fwd, int mode, int color, int speed, int step) {
        active = true;
        forward = fwd;
        presetParams[0] = mode;
        presetParams[1] = 0;
        presetParams[2] = 0;
        presetParams[3] = 640;
        presetParams[4] = 384;
        presetParams[5] = color;
        presetParams[6] = speed;
        presetParams[7] = step;
    }

    private static void setTransition(boolean fwd, int mode, int color, int speed, int step, int segmentSize) {
        active = true;
        forward = fwd;
        presetParams[0] = mode;
        presetParams[1] = 0;
        presetParams[2] = 0;
        presetParams[3] = 640;
        presetParams[4] = 384;
        presetParams[5] = color;
        presetParams[6] = speed;
        presetParams[7] = step;
        presetParams[8] = segmentSize;
    }

    private static boolean stepTransition(Graphics g, int x, int y, int width, int height, int direction, int step, int speed, int color, boolean fwd, boolean running) {
        if (!running) {return running;}
        // One extra line on each axis makes the grid reach the right and bottom edges when the
        // size is not a multiple of step.
        int across = width / step + 1;
        int innerCount = height / step + 1;
        int outerCount;
        if (direction == 1) {
            outerCount = height / step + 1;
            innerCount = across;
        } else {
            outerCount = across;
        }
        Effects.clipTo(g, x, y, width, height);
        if (fwd) {
            int half = step / 2;
            for (int r = 0; r < outerCount; ++r) {
                for (int c = 0; c < innerCount; ++c) {
                    int radius = step - (frame - r) * speed;
                    if (direction == 0) {
                        Effects.drawFilledRect(g, x + half + r * step - radius / 2, y + half + c * step - radius / 2, radius, radius, color);
                        continue;
                    }
                    if (direction != 1) {continue;}
                    Effects.drawFilledRect(g, x + half + c * step - radius / 2, y + half + r * step - radius / 2, radius, radius, color);
                }
            }
        } else {
            int endX = width - step / 2;
            int endY = height - step / 2;
            for (int r = 0; r < outerCount; ++r) {
                int radius = (frame - r) * speed;
                for (int c = 0; c < innerCount; ++c) {
                    if (direction == 0) {
                        Effects.drawFilledRect(g, x + endX - r * step - radius / 2, y + endY - c * step - radius / 2, radius, radius, color);
                        continue;
                    }
                    if (direction != 1) {continue;}
                    Effects.drawFilledRect(g, x + endX - c * step - radius / 2, y + endY - r * step - radius / 2, radius, radius, color);
                }
            }
        }
        // Ends once the last line on both axes has run for step/speed frames. For example, 640x384
        // with step 40 gives 17 columns and 10 rows; with direction 0 and speed 2, the effect
        // finishes when frame reaches 37. frame is then zeroed for the next transition.
        if ((frame - outerCount) * speed >= step && (frame - innerCount) * speed >= step) {
            frame = 0;
            running = false;
        } else {
            ++frame;
        }
        return running;
    }

    // Sine of 0..88 degrees in 1/256 units
    private static short lookupSine(int index) {
        short[] sineLookupTable = new short[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255};
        // The table is rebuilt on every call. Callers multiply the result by speed, so the product
        // is a velocity component in the same 8.8 fixed point as speed << 8 on the axes.
        return sineLookupTable[(byte)index];
    }

    /**
     * Picks a random row when none is selected and starts it backwards. Unlike startPreset, it
     * keeps presetIndex, so a later startPreset replays the same row forwards.
     */
    public static final void playReverse() {
        if (presetIndex < 0) {Effects.selectPreset(-1);}
        if (presets[presetIndex].length == 4) {
            Effects.setTransition(false, presets[presetIndex][0], presets[presetIndex][1], presets[presetIndex][2], presets[presetIndex][3]);
        } else {
            Effects.setTransition(false, presets[presetIndex][0], presets[presetIndex][1], presets[presetIndex][2], presets[presetIndex][3], presets[presetIndex][4]);
        }
        frame = 0;
    }

    /**
     * Widths or heights of zero or less draw nothing; the transitions rely on this for shapes that
     * have shrunk away or not yet started. The clip is not reset, so a caller's clipTo applies.
     */
    public static final void drawFilledRect(Graphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) {return;}
        x = GameScreen.offsetX + x;
        y = GameScreen.offsetY + y;
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    private static void drawRotatedImage(Graphics g, Image img, int x, int y, int transform, int srcX, int srcY, int srcW, int srcH) {
        // Maps this code's transform numbers to drawRegion modes by swapping 1 with 2, 4 with 5
        // and 6 with 7, and leaving 3 as it is; 0 and any unlisted value use mode 0.
        int mode = 0;
        switch (transform) {
            case 1: {
                mode = 2;
                break;
            }
            case 2: {
                mode = 1;
                break;
            }
            case 3: {
                mode = 3;
                break;
            }
            case 4: {
                mode = 5;
                break;
            }
            case 5: {
                mode = 4;
                break;
            }
            case 6: {
                mode = 7;
                break;
            }
            case 7: {
                mode = 6;
                break;
            }
        }
        g.drawRegion(img, srcX, srcY, srcW, srcH, mode, x + GameScreen.offsetX, y + GameScreen.offsetY);
    }

    public static final void drawTextColored(Graphics g, String text, int color, int x, int y, int charIndex) {
        Effects.resetClip(g);
        g.setColor(color);
        BitmapFont.drawString(g, text, charIndex, x, y);
    }

    /**
     * Unlike drawText, this keeps the current clip.
     */
    public static final void drawTextCentered(Graphics g, String text, int color, int x, int y, int anchor) {
        g.setColor(color);
        BitmapFont.drawStringAligned(g, text, x, y, anchor);
    }

    public static boolean updateEffect(Graphics g) {
        // Works on local copies of the shared state; each case only advances frame or ends the
        // run, and the result is written back to active at the end. When no transition is active,
        // every mode returns false without drawing.
        boolean active2 = active;
        boolean fwd = forward;
        int mode = presetParams[0];
        int fillX = presetParams[1];
        int fillY = presetParams[2];
        int fillW = presetParams[3];
        int fillH = presetParams[4];
        int color = presetParams[5];
        int speed = presetParams[6];
        int step = presetParams[7];
        int extra = presetParams[8];
        switch (mode) {
            case 0: {
                int i;
                if (!active2) break;
                // Horizontal bands, one per step rows. For example, 384/20 gives 19 bands, so the
                // last 4 rows of the area get no band. Going forward, each band's height shrinks
                // from step by speed per frame; in reverse it grows from 0.
                int cols = fillH / step;
                int size = fwd ? step - frame * speed : frame * speed;
                Effects.clipTo(g, fillX, fillY, fillW, fillH);
                for (i = 0; i < cols; ++i) {
                    Effects.drawFilledRect(g, fillX, fillY + i * step, fillW, size, color);
                }
                // With step 20 and speed 2, frame counts 0..9, and the call at frame 10 draws the
                // final state and ends the run.
                if (frame * speed < step) {
                    ++frame;
                    break;
                }
                frame = 0;
                active2 = false;
                break;
            }
            case 1: {
                int i;
                if (!active2) break;
                // The same as mode 0 with vertical bands: the width changes and the height spans
                // the area.
                int rows = fillW / step;
                int size = fwd ? step - frame * speed : frame * speed;
                Effects.clipTo(g, fillX, fillY, fillW, fillH);
                for (i = 0; i < rows; ++i) {
                    Effects.drawFilledRect(g, fillX + i * step, fillY, size, fillH, color);
                }
                if (frame * speed < step) {
                    ++frame;
                    break;
                }
                frame = 0;
                active2 = false;
                break;
            }
            case 2: {
                int i;
                if (!active2) break;
                // Bands shrink or grow around their own centres, and band i starts i frames after
                // band 0. In reverse, band 0 is centred half a step above the bottom, so the bands
                // fill upwards.
                int rows = fillH / step;
                Effects.clipTo(g, fillX, fillY, fillW, fillH);
                if (fwd) {
                    int half = step / 2;
                    for (i = 0; i < rows; ++i) {
                        int rectH = step - (frame - i) * speed;
                        Effects.drawFilledRect(g, 0, i * step + half - rectH / 2, fillW, rectH, color);
                    }
                } else {
                    int bottom = fillH - step / 2;
                    for (i = 0; i < rows; ++i) {
                        int rectH = (frame - i) * speed;
                        Effects.drawFilledRect(g, 0, bottom - i * step - rectH / 2, fillW, rectH, color);
                    }
                }
                // The run ends once the last band has had step/speed frames after its start delay
                // of rows frames.
                if ((frame - rows) * speed < step) {
                    ++frame;
                    break;
                }
                frame = 0;
                active2 = false;
                break;
            }
            case 3: {
                int i;
                if (!active2) break;
                // Mode 2 turned sideways: staggered vertical strips, which fill in from the right
                // edge in reverse.
                int rows = fillW / step;
                Effects.clipTo(g, fillX, fillY, fillW, fillH);
                if (fwd) {
                    int half = step / 2;
                    for (i = 0; i < rows; ++i) {
                        int rectW = step - (frame - i) * speed;
                        Effects.drawFilledRect(g, fillX + half + i * step - rectW / 2, fillY, rectW, fillH, color);
                    }
                } else {
                    int right = fillW - step / 2;
                    for (i = 0; i < rows; ++i) {
                        int rectW = (frame - i) * speed;
                        Effects.drawFilledRect(g, fillX + right - i * step - rectW / 2, fillY, rectW, fillH, color);
                    }
                }
                if ((frame - rows) * speed < step) {
                    ++frame;
                    break;
                }
                frame = 0;
                active2 = false;
                break;
            }
            case 4: {
                int i;
                if (!active2) break;
                int cols = fillW / step;
                int rows = fillH / step;
                // Centres the grid: 384/40 gives 9 rows covering 360 pixels, so offY = 12 and the
                // lines sit evenly inside the area.
                int offX = -(cols * step - fillW) / 2;
                int offY = -(rows * step - fillH) / 2;
                // The line width is kept even so each line stays centred on its grid point;
                // forward odd widths round up and reverse widths round down. For example, reverse
                // with speed 2 at frame 3 gives 6.
                int lineW = fwd ? step - frame * speed : frame * speed / 2 * 2;
                if (fwd && lineW % 2 == 1) {++lineW;}
                Effects.clipTo(g, fillX, fillY, fillW, fillH);
                // cols+1 vertical and rows+1 horizontal lines, so both outer edges of the grid get
                // a line.
                for (i = 0; i < cols + 1; ++i) {
                    Effects.drawFilledRect(g, fillX + offX + i * step - lineW / 2, fillY, lineW, fillH, color);
                }
                for (i = 0; i < rows + 1; ++i) {
                    Effects.drawFilledRect(g, fillX, fillY + offY + i * step - lineW / 2, fillW, lineW, color);
                }
                if ((frame - cols) * speed < step) {
                    ++frame;
                    break;
                }
                frame = 0;
                active2 = false;
                break;
            }
            case 5: {
                active2 = Effects.stepTransition(g, fillX, fillY, fillW, fillH, 0, step, speed, color, fwd, active2);
                break;
            }
            case 6: {
                active2 = Effects.stepTransition(g, fillX, fillY, fillW, fillH, 1, step, speed, color, fwd, active2);
                break;
            }
            case 7: {
                int alpha;
                if (!active2) break;
                if (fwd) {
                    // The integer step 255/speed sets the fade rate. With speed 20 the step is 12:
                    // forward alpha goes 240, 228, ... down to 0 at frame 20, and reverse goes 15
                    // up to 255.
                    alpha = (speed - frame) * (255 / speed);
                } else {
                    alpha = 255 - (speed - frame) * (255 / speed);
                }
                if (alpha < 0) {alpha = 0;}
                if (alpha > 255) {alpha = 255;}
                Effects.clipTo(g, fillX, fillY, fillW, fillH);
                Effects.fillRectArgb(g, fillX, fillY, fillW, fillH, color | alpha << 24);
                // The last call draws the fully clear or fully opaque fill and then ends the run.
                if (alpha < 255 && alpha > 0) {
                    ++frame;
                    break;
                }
                frame = 0;
                active2 = false;
                break;
            }
            case 8: {
                int i;
                if (!active2) break;
                Effects.clipTo(g, fillX, fillY, fillW, fillH);
                // The circle's radius of half the width plus half the height is at least the
                // half-diagonal, so the slices cover the whole area from its centre.
                int radius = fillH / 2 + fillW / 2;
                int rotation = frame * speed;
                for (i = 0; i < step; ++i) {
                    if (fwd) {
                        // step slices start 360/step degrees apart from 90. Going forward each
                        // slice's sweep shrinks by rotation degrees per frame; in reverse a wedge
                        // of rotation degrees grows back from the slice's end.
                        Effects.fillPieSlice(g, fillX + (fillW / 2 - radius), fillY + (fillH / 2 - radius), radius * 2, radius * 2, 360 / step * i + 90, 360 / step - rotation, color);
                        continue;
                    }
                    Effects.fillPieSlice(g, fillX + (fillW / 2 - radius), fillY + (fillH / 2 - radius), radius * 2, radius * 2, 360 / step * i + 90 - rotation, rotation, color);
                }
                // Adding 360 % step lets the run continue past the rounded slice width. For
                // example, step 7 gives slices of 51 degrees and an end threshold of 54; the
                // preset {8, 0, 10, 4} ends at frame 9.
                if (frame * speed < 360 / step + 360 % step) {
                    ++frame;
                    break;
                }
                frame = 0;
                active2 = false;
                break;
            }
            case 9: {
                if (!active2) break;
                int i2;
                int max = fillW > fillH ? fillW : fillH;
                // Frames needed for a particle to travel half the larger side: 640 wide with speed
                // 2 gives 161.
                int maxFrame = max / 2 / speed + 1;
                if (particleSpeeds == null) {
                    particleSpeeds = new int[step][2];
                }
                if (particlePos == null) {
                    particlePos = new int[step][2];
                }
                if (particleAngles == null) {particleAngles = new int[step];}
                // Positions are rebuilt from the centre every frame by applying the velocity
                // moveSteps times, so nothing carries over between frames; reverse counts down
                // from maxFrame so the particles come back in.
                int moveSteps = fwd ? frame : maxFrame - frame;
                for (int i3 = 0; i3 < step; ++i3) {
                    particlePos[i3][0] = fillW / 2 << 8;
                    particlePos[i3][1] = fillH / 2 << 8;
                }
                int angleStep = 360 / step;
                // Spins the whole set 10 degrees per frame; adding 360 before the modulo keeps the
                // angle non-negative.
                int rotation = frame * 10 % 360;
                // Each particle moves outward along its own angle, in 8.8 fixed point
                for (i2 = 0; i2 < step; ++i2) {
                    int angle = ((i2 + 1) * angleStep - rotation + 360) % 360;
                    int down;
                    switch (angle %= 360) {
                        // The axis directions use exact speed << 8. Screen y grows downwards, so
                        // 90 degrees moves up and 270 moves down.
                        case 0: {
                            particleSpeeds[i2][0] = speed << 8;
                            particleSpeeds[i2][1] = 0;
                            break;
                        }
                        case 90: {
                            particleSpeeds[i2][0] = 0;
                            particleSpeeds[i2][1] = -speed << 8;
                            break;
                        }
                        case 180: {
                            particleSpeeds[i2][0] = -speed << 8;
                            particleSpeeds[i2][1] = 0;
                            break;
                        }
                        case 270: {
                            particleSpeeds[i2][0] = 0;
                            particleSpeeds[i2][1] = speed << 8;
                            break;
                        }
                        default: {
                            // Each quadrant folds its angle to 0..90 from the nearest horizontal
                            // axis and sets the signs; cosine is read as the sine of 90 minus the
                            // angle.
                            if (angle > 0 && angle < 90) {
                                particleSpeeds[i2][0] = Effects.lookupSine(90 - angle) * speed;
                                particleSpeeds[i2][1] = -(Effects.lookupSine(angle) * speed);
                                break;
                            }
                            if (angle > 90 && angle < 180) {
                                down = 180 - angle;
                                particleSpeeds[i2][0] = -(Effects.lookupSine(90 - down) * speed);
                                particleSpeeds[i2][1] = -(Effects.lookupSine(down) * speed);
                                break;
                            }
                            if (angle > 180 && angle < 270) {
                                down = angle - 180;
                                particleSpeeds[i2][0] = -(Effects.lookupSine(90 - down) * speed);
                                particleSpeeds[i2][1] = Effects.lookupSine(down) * speed;
                                break;
                            }
                            if (angle <= 270 || angle >= 360) break;
                            down = 360 - angle;
                            particleSpeeds[i2][0] = Effects.lookupSine(90 - down) * speed;
                            particleSpeeds[i2][1] = Effects.lookupSine(down) * speed;
                        }
                    }
                    // Starts the slice half of extra degrees before the particle's direction, so
                    // its arc of extra degrees is centred on the way it moves.
                    particleAngles[i2] = ((i2 + 1) * angleStep - rotation + 360 - extra / 2) % 360;
                }
                Effects.clipTo(g, 0, 0, fillW, fillH);
                for (i2 = 0; i2 < step; ++i2) {
                    for (int i4 = 0; i4 < moveSteps; ++i4) {
                        particlePos[i2][0] = particlePos[i2][0] + particleSpeeds[i2][0];
                        particlePos[i2][1] = particlePos[i2][1] + particleSpeeds[i2][1];
                    }
                }
                for (i2 = 0; i2 < step; ++i2) {
                    // Each particle draws a pie slice of radius max centred on its position, which
                    // is converted back from 8.8 to whole pixels.
                    Effects.fillPieSlice(g, (particlePos[i2][0] >> 8) - max, (particlePos[i2][1] >> 8) - max, max * 2, max * 2, particleAngles[i2], extra, color);
                }
                if (frame < maxFrame) {
                    ++frame;
                    break;
                }
                frame = 0;
                // Dropping the arrays makes the next mode-9 run allocate new ones sized to its own
                // step.
                particleSpeeds = null;
                particlePos = null;
                particleAngles = null;
                active2 = false;
                break;
            }
        }
        // Stores the result so that, once a mode finishes, later calls draw nothing until a new
        // transition is started.
        active = active2;
        return active2;
    }
}
