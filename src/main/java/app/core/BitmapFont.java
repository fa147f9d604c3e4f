/*
 * Loads a square monochrome bitmap font from an asset and draws text by expanding each glyph's
 * bits into a block of ARGB pixels. loadFont fills the static charset, glyphData and glyphSize
 * that drawGlyph reads, and it sets lineHeight and spaceWidth from the glyph size, so it must run
 * before any drawing or measuring. Every width comes from charWidth, and stringWidth, drawString
 * and drawStringAligned all move the pen by that amount.
 */
package app.core;

import android.api.a.a_2;
import android.api.graphics.Graphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class BitmapFont {

    public static final a_2 paint = a_2.a(a_2.j, a_2.g);
    public static int lineHeight;
    public static int spaceWidth;
    private static byte[][] glyphData;
    private static String charset;
    private static int glyphSize;

    /**
     * Printable ASCII (33 to 126) takes half a cell. Anything else, including the space at 32 and
     * CJK characters, takes a full glyphSize cell. With glyphSize 16, 'A' measures 8 and a CJK
     * character measures 16.
     */
    public static int charWidth(char ch) {
        return ch >= 33 && ch <= 126 ? spaceWidth / 2 : spaceWidth;
    }

    private static void drawGlyph(Graphics gl, char ch, int x, int y) {
        // A character missing from the loaded charset draws nothing, but callers still advance by
        // its charWidth.
        int index = charset.indexOf(ch);
        if (index != -1) {
            int[] argbBuffer = new int[glyphSize * glyphSize];
            // Adding -16777216 sets the top alpha byte to 0xFF, which turns the current 0xRRGGBB
            // colour into an opaque ARGB value.
            int fgColor = gl.a() + -16777216;
            int pixelArrayPtr = 0;
            int pixelPtr = 0;
            // glyph bitmaps are packed eight pixels per byte, most significant bit first
            for (int rowCount = 0; rowCount < glyphSize; rowCount++) {
                for (int colCount = 0; colCount < glyphSize; colCount++) {
                    // pixelPtr counts across the whole glyph rather than per row, so the bits run
                    // on from one row into the next. With glyphSize 12, row 0 uses byte 0 and half
                    // of byte 1.
                    byte mask = (byte) (128 >> pixelPtr % 8);
                    byte maskedGlyph = (byte) (mask & glyphData[index][pixelArrayPtr]);
                    if (maskedGlyph != 0) {
                        argbBuffer[pixelPtr] = fgColor;
                    } else {
                        // 0xFFFFFF has a zero alpha byte, so unset bits let the background show
                        // through.
                        argbBuffer[pixelPtr] = 0xFFFFFF;
                    }
                    pixelPtr++;
                    if (pixelPtr % 8 == 0) {
                        pixelArrayPtr++;
                    }
                }
            }
            Effects.drawPixels(gl, x, y, glyphSize, glyphSize, argbBuffer);
        }
    }

    public static void drawString(Graphics gl, String str, int offset, int x, int y) {
        int xOffset = 0;
        // The loop covers only index offset, so exactly one character, str.charAt(offset), is
        // drawn at x.
        for (int i = offset; i < offset + 1; i++) {
            char ch = str.charAt(i);
            drawGlyph(gl, ch, x + xOffset, y);
            xOffset += charWidth(ch);
        }
    }

    /**
     * The asset holds an int glyph size, then a modified-UTF-8 charset string, then
     * glyphSize*glyphSize/8 packed bytes for each charset character, in charset order.
     */
    public static void loadFont(String path) {
        byte[] rawData = readFontData(path);
        if (rawData != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(rawData);
            DataInputStream dis = new DataInputStream(bis);
            try {
                glyphSize = dis.readInt();
                charset = dis.readUTF();
                glyphData = new byte[charset.length()][];
                for (int i = 0; i < charset.length(); i++) {
                    glyphData[i] = new byte[glyphSize * glyphSize / 8];
                    dis.read(glyphData[i]);
                }
            } catch (Exception e) {
            }
            // These assignments run even when parsing failed part way, using whatever glyphSize
            // was read. If the asset could not be read at all, the previous font state is kept.
            lineHeight = glyphSize;
            spaceWidth = glyphSize;
        }
    }

    public static int stringWidth(String str) {
        int width = 0;
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                width += charWidth(str.charAt(i));
            }
        }
        return width;
    }

    /**
     * Style bits: 1 centres on xR, 2 centres on yR, 8 right-aligns and 32 bottom-aligns, and the
     * adjustments add up. A 40-pixel string with style 1 and xR 100 starts at x 80.
     */
    public static void drawStringAligned(Graphics gl, String str, int xR, int yR, int style) {
        if ((style & 1) != 0) {
            xR -= stringWidth(str) / 2;
        }
        if ((style & 2) != 0) {
            yR -= lineHeight / 2;
        }
        int x = (style & 8) != 0 ? xR - stringWidth(str) : xR;
        int y = (style & 32) != 0 ? yR - lineHeight : yR;
        int offset = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            drawGlyph(gl, ch, x + offset, y);
            offset += charWidth(ch);
        }
    }

    /**
     * Returns null, after printing the path, if opening or reading throws.
     */
    private static byte[] readFontData(String path) {
        byte[] data = null;
        try {
            InputStream input = ResourceLoader.openAsset(path);
            int fileSize = input.available();
            // when the stream cannot report its size, count the bytes and reopen it
            if (input != null && fileSize == 0) {
                while (true) {
                    int val = input.read();
                    if (val == -1) break;
                    fileSize++;
                }
                input.close();
                input = ResourceLoader.openAsset(path);
            }
            data = new byte[fileSize];
            input.read(data);
            input.close();
        } catch (Exception e) {
            System.out.println("读取字体资源出错:  " + path);
        }
        return data;
    }
}
