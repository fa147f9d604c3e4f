/*
 * Lays out text for the bitmap font and shows it page by page with a typewriter effect. wrapText
 * breaks a string into lines that fit a pixel width and honours inline markup: "0x" plus six hex
 * digits switches colour, '^' restores the base colour, '|' and newline force breaks, and a form
 * feed adds a page-break marker line. paginate then groups those lines into pages. drawPagedText
 * builds the pages lazily into static state on its first call after setAutoPaging, and each later
 * call reveals one more character. isPageComplete, revealPage, nextPage and advance read and move
 * that same state, so drawPagedText must have built the pages first.
 */
package app.core;

import android.api.graphics.Graphics;
import java.util.Vector;

public final class TextPager {

    /**
     * Pages of wrapped lines for the current paged text; null means the next drawPagedText
     * rebuilds them.
     */
    private static String[][] pages;
    /**
     * Number of characters of line lineIndex revealed so far, markup characters included.
     */
    private static int charOffset;
    /**
     * Number of lines on the current page already fully revealed.
     */
    private static byte lineIndex;
    private static byte pageIndex;
    private static boolean autoPaging;
    private static String[] lines;
    public static byte scrollPos;
    /**
     * Colour tag ("0x" plus six characters) active at the current wrap position. wrapText puts it
     * in front of each new line so the colour carries across breaks.
     */
    static String tagPrefix;
    static boolean ready;

    static {
        tagPrefix = null;
        ready = false;
    }

    /**
     * Example: text "a[b]c" with start "[" and end "]" gives startIndex 1, from 2 and to 3, and
     * returns "b". A missing start, a missing end, or an end directly after start (to == from)
     * returns null.
     */
    public static String substringBetween(String text, String start, String end) {
        int startIndex = text.indexOf(start);
        int from = startIndex + start.length();
        int to = text.indexOf(end, from);
        return (startIndex != -1 && to > from) ? text.substring(from, to) : null;
    }

    public static void clearLines() {
        lines = null;
    }

    /**
     * Four copies in colour 0, offset one pixel up, down, left and right, form a dark outline
     * under the final copy.
     */
    public static void drawOutlined(Graphics output, String text, int centerX, int lineY) {
        Effects.resetClip(output);
        Effects.drawText(output, text, 0, centerX + 1, lineY, 20);
        Effects.drawText(output, text, 0, centerX - 1, lineY, 20);
        Effects.drawText(output, text, 0, centerX, lineY + 1, 20);
        Effects.drawText(output, text, 0, centerX, lineY - 1, 20);
        Effects.drawText(output, text, 0xE8D75F, centerX, lineY, 20);
    }

    public static void drawLines(Graphics output, String text, int color, int x, int y, int width) {
        // The wrap is computed once and cached. Later calls draw the cached lines even if text or
        // width changes, until clearLines is called.
        if (lines == null) {
            lines = wrapText(text, width);
        }
        byte totalLineCount = (byte) lines.length;
        for (int i = 0; i < lines.length; i++) {
            if (i < totalLineCount) {
                // The shift applies after the subtraction, so each line is offset by half its
                // spare width: a width of 200 and a 120-pixel line put it at x + 40.
                int centeredX = x + (width - BitmapFont.stringWidth(lines[i]) >> 1);
                Effects.drawText(output, lines[i], color, centeredX,
                        y + BitmapFont.lineHeight * i, 20);
            }
        }
    }

    public static void drawCaptions(Graphics output, String leftText, String rightText) {
        if (leftText != null) {
            // Captions sit one line above the bottom of a 384-pixel-high area, the left one at x 3
            // and the right one ending 2 pixels before x 640. Each gets drawCentered's one-pixel
            // outline.
            drawCentered(output, leftText, 3, 384 - BitmapFont.lineHeight, 0xEDFFA4, 0x611700, 20);
        }
        if (rightText != null) {
            int rightX = 640 - BitmapFont.stringWidth(rightText) - 2;
            drawCentered(output, rightText, rightX, 384 - BitmapFont.lineHeight, 0xEDFFA4, 0x611700, 20);
        }
    }

    /**
     * Clearing pages forces the next drawPagedText to rebuild the pages and reset the reveal.
     * enable makes that rebuild show its first page whole at once.
     */
    public static void setAutoPaging(boolean enable) {
        pages = null;
        autoPaging = enable;
    }

    public static int[] drawPagedText(Graphics output, String text, int textColor, int startX, int startY, int blockWidth, int maxHeight) {
        if (pages == null) {
            tagPrefix = null;
            // maxHeight -1 means no height limit. A first pagination counts the non-marker lines,
            // and paginating again with that count as the page size puts everything on one page
            // unless page-break markers split it.
            if (maxHeight == -1) {
                String[][] tempPages = paginate(wrapText(text, blockWidth), 80 / BitmapFont.lineHeight);
                int totalLines = 0;
                for (int i = 0; i < tempPages.length; i++) {
                    for (int j = 0; j < tempPages[i].length; j++) {
                        totalLines++;
                    }
                }
                pages = paginate(wrapText(text, blockWidth), totalLines);
            } else {
                pages = paginate(wrapText(text, blockWidth), maxHeight / BitmapFont.lineHeight);
            }
            pageIndex = 0;
            lineIndex = 0;
            charOffset = 0;
            if (autoPaging) {
                revealPage();
            }
            autoPaging = false;
            scrollPos = 0;
        }
        int charsToDraw = charOffset;
        // The returned size is the block width and the height of every line on the current page,
        // whether revealed yet or not.
        int[] textSize = {blockWidth, BitmapFont.lineHeight * pages[pageIndex].length};
        Effects.resetClip(output);
        output.a(BitmapFont.paint);
        output.a(textColor);
        for (int i = 0; i < pages[pageIndex].length; i++) {
            if (i < lineIndex) {
                drawWrappedLine(output, pages[pageIndex][i], startX, startY + BitmapFont.lineHeight * i, textColor, -1);
            }
        }
        // the current line is revealed one character per call
        if (lineIndex < pages[pageIndex].length) {
            if (charsToDraw > 0) {
                drawWrappedLine(output, pages[pageIndex][lineIndex], startX, startY + BitmapFont.lineHeight * lineIndex, textColor, charsToDraw);
            }
            // Trace for the line "ab": with charOffset 0, none of it is drawn and charOffset
            // becomes 1. The next call draws "a" and sets it to 2. The call after that draws "ab",
            // finds the end, and moves to the next line with charOffset 0.
            if (charsToDraw < pages[pageIndex][lineIndex].length()) {
                if (pages[pageIndex][lineIndex].charAt(charsToDraw) == '0') {
                    if (charsToDraw + 1 <= pages[pageIndex][lineIndex].length() - 1) {
                        if (pages[pageIndex][lineIndex].charAt(charsToDraw + 1) == 'x') {
                            // skip over an inline colour tag
                            charOffset += 9;
                            return textSize;
                        }
                    }
                    // A '0' not followed by 'x' is ordinary text and is revealed like any other
                    // character.
                    charOffset++;
                    return textSize;
                }
                if (pages[pageIndex][lineIndex].charAt(charsToDraw) == '^') {
                    // '^' is revealed together with the character that follows it.
                    charOffset += 2;
                    return textSize;
                }
                if (pages[pageIndex][lineIndex].charAt(charsToDraw) != '\n') {
                    charOffset++;
                    return textSize;
                }
            }
            // Reaching the end of the line, or a newline character, moves on to the next line with
            // nothing of it revealed.
            charOffset = 0;
            lineIndex++;
        }
        return textSize;
    }

    /**
     * Example: "a,b" with "," gives ["a","b"], "a," gives ["a",""] and empty input gives [""].
     * Adjacent delimiters produce empty parts.
     */
    public static final String[] splitByDelimiter(String input, String delimiter) {
        Vector parts = new Vector();
        int inputLength = input.length();
        int partStart = 0;
        int i = 0;
        while (i <= inputLength) {
            if (delimiter.length() + i > inputLength) {
                parts.addElement(input.substring(partStart));
                break;
            }
            if (input.substring(i, delimiter.length() + i).equals(delimiter)) {
                parts.addElement(input.substring(partStart, i));
                partStart = (i += delimiter.length());
            } else {
                i++;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static final String[] wrapText(String input, int maxWidth) {
        if (input == null) {
            return null;
        }
        tagPrefix = null;
        // Widths below one full cell are raised to it, so every line can hold at least one
        // character of any kind.
        if (maxWidth < BitmapFont.charWidth('\u54c8')) {
            maxWidth = BitmapFont.charWidth('\u54c8');
        }
        Vector lines = new Vector();
        int currentWidth = 0;
        int charIdx = 0;
        String working = input;
        while (working.length() > charIdx) {
            char curChar = working.charAt(charIdx);
            // Backspace (8) and carriage return (13) are removed, and tab (9) becomes two
            // ideographic spaces. Newline (10) and '|' (124) end the line and are dropped. Form
            // feed (12) is removed and adds the page-break marker line that paginate looks for.
            if (curChar == 8) {
                StringBuffer sb = new StringBuffer(working);
                sb.deleteCharAt(charIdx);
                working = sb.toString();
            } else if (curChar == 9) {
                StringBuffer sb = new StringBuffer(working);
                sb.deleteCharAt(charIdx);
                sb.insert(charIdx, "\u3000\u3000");
                working = sb.toString();
            } else if (curChar == 10) {
                lines.addElement(working.substring(0, charIdx));
                // Scanning restarts at index 0 of the remaining text with width 0, after any
                // carried colour tag has been put in front.
                working = working.substring(charIdx + 1);
                if (tagPrefix != null) {
                    StringBuffer sb = new StringBuffer(working);
                    sb.insert(0, tagPrefix);
                    working = sb.toString();
                }
                currentWidth = 0;
                charIdx = 0;
            } else if (curChar == 12) {
                StringBuffer sb = new StringBuffer(working);
                sb.deleteCharAt(charIdx);
                working = sb.toString();
                lines.addElement("下一页");
            } else if (curChar == 13) {
                StringBuffer sb = new StringBuffer(working);
                sb.deleteCharAt(charIdx);
                working = sb.toString();
            } else if (curChar == 124) {
                lines.addElement(working.substring(0, charIdx));
                working = working.substring(charIdx + 1);
                if (tagPrefix != null) {
                    StringBuffer sb = new StringBuffer(working);
                    sb.insert(0, tagPrefix);
                    working = sb.toString();
                }
                currentWidth = 0;
                charIdx = 0;
            } else if (BitmapFont.charWidth(curChar) + currentWidth > maxWidth) {
                lines.addElement(working.substring(0, charIdx));
                working = working.substring(charIdx);
                if (tagPrefix != null) {
                    StringBuffer sb = new StringBuffer(working);
                    sb.insert(0, tagPrefix);
                    working = sb.toString();
                }
                currentWidth = 0;
                charIdx = 0;
            } else if (curChar == '^') {
                tagPrefix = null;
                charIdx++;
            } else if (curChar == '0') {
                if (charIdx + 1 <= working.length() - 1) {
                    if (working.charAt(charIdx + 1) == 'x') {
                        // remember the active colour tag so it carries over to the next line
                        tagPrefix = "0x" + working.charAt(charIdx + 2) + working.charAt(charIdx + 3)
                                + working.charAt(charIdx + 4) + working.charAt(charIdx + 5)
                                + working.charAt(charIdx + 6) + working.charAt(charIdx + 7);
                        // The eight tag characters are skipped without adding any width.
                        charIdx += 8;
                    } else {
                        currentWidth += BitmapFont.charWidth(curChar);
                        charIdx++;
                    }
                } else {
                    currentWidth += BitmapFont.charWidth(curChar);
                    charIdx++;
                }
            } else {
                currentWidth += BitmapFont.charWidth(curChar);
                charIdx++;
            }
        }
        // The remaining text always becomes the last line, so the result has at least one element
        // for non-null input.
        lines.addElement(working);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Makes two passes under the same rules: the first counts pages to size the array, and the
     * second fills it. A page closes when it reaches linesPerPage lines, at the last line, or at a
     * marker line while it holds at least one line. Markers are never stored, and a marker on an
     * empty page is ignored. With linesPerPage 2, [a, b, c] gives [a, b] and [c], and [a, marker,
     * b] gives [a] and [b].
     */
    private static String[][] paginate(String[] allLines, int linesPerPage) {
        int pageCount = 0;
        int currentLines = 0;
        for (int i = 0; i < allLines.length; i++) {
            if (allLines[i].equals("下一页")) {
                if (currentLines == 0) continue;
            } else {
                currentLines++;
                if (currentLines % linesPerPage != 0 && i != allLines.length - 1) continue;
            }
            pageCount++;
            currentLines = 0;
        }
        // Even when no page closed, the array still gets one slot.
        int finalPageCount = pageCount == 0 ? 1 : pageCount;
        Vector pageVector = new Vector();
        String[][] resultPages = new String[finalPageCount][];
        int pageNum = 0;
        int lineCount = 0;
        for (int i = 0; i < allLines.length; i++) {
            if (allLines[i].equals("下一页")) {
                if (lineCount == 0) continue;
            } else {
                lineCount++;
                pageVector.addElement(allLines[i]);
                if (lineCount % linesPerPage != 0 && i != allLines.length - 1) continue;
            }
            resultPages[pageNum] = new String[pageVector.size()];
            pageVector.copyInto(resultPages[pageNum]);
            pageVector.removeAllElements();
            pageNum++;
            lineCount = 0;
        }
        return resultPages;
    }

    /**
     * Marks every line of the current page as revealed, so the next draw shows the page whole.
     */
    public static void revealPage() {
        lineIndex = (byte) pages[pageIndex].length;
    }

    /**
     * endPos limits how many characters are processed; a negative or too-large value means the
     * whole line.
     */
    private static void drawWrappedLine(Graphics output, String text, int x, int y, int baseColor, int endPos) {
        int xPos = 0;
        int len = text.length();
        if (endPos < 0 || endPos >= len) {
            endPos = len;
        }
        for (int i = 0; i < endPos; i++) {
            // A tag is recognised only when more than two characters remain before endPos. Its six
            // hex digits become the colour, and i jumps to the tag's last character before the
            // loop's increment.
            if (i < endPos - 2 && text.substring(i, i + 2).equals("0x")) {
                output.a(Integer.parseInt(text.substring(i + 2, i + 2 + 6), 16));
                i += 7;
            } else if (text.charAt(i) == '^') {
                output.a(baseColor);
            } else {
                // Each visible character is drawn on its own, at x + xPos in the colour currently
                // set on output, and xPos then grows by its font width.
                Effects.drawTextColored(output, text, output.a(), x + xPos, y, i);
                xPos += BitmapFont.charWidth(text.charAt(i));
            }
        }
    }

    public static void drawCentered(Graphics output, String label, int x, int y, int primaryColor, int accentColor, int anchor) {
        // x -1 centres the label on a 640-pixel width, so a 100-pixel label starts at 270. A
        // negative accentColor skips the one-pixel outline.
        int startX = x == -1 ? (640 - BitmapFont.stringWidth(label)) / 2 : x;
        Effects.resetClip(output);
        if (accentColor >= 0) {
            Effects.drawText(output, label, accentColor, startX + 1, y, anchor);
            Effects.drawText(output, label, accentColor, startX - 1, y, anchor);
            Effects.drawText(output, label, accentColor, startX, y + 1, anchor);
            Effects.drawText(output, label, accentColor, startX, y - 1, anchor);
        }
        Effects.drawText(output, label, primaryColor, startX, y, anchor);
    }

    /**
     * Wraps the paragraph afresh on every call and clips drawing to the given box.
     */
    public static void drawParagraph(Graphics output, String paragraph, int color, int x, int y, int width, int height) {
        Effects.clipTo(output, x, y, width, height);
        output.a(color);
        String[] lines = wrapText(paragraph, width);
        for (int i = 0; i < lines.length; i++) {
            if ((BitmapFont.lineHeight + 1) * (i + 1) < height) {
                Effects.drawTextCentered(output, lines[i], color, x, y + (BitmapFont.lineHeight + 1) * i, 20);
            }
        }
    }

    public static boolean isPageComplete() {
        return lineIndex >= pages[pageIndex].length;
    }

    /**
     * Moves to the next page only if one exists, resetting the reveal; on the last page it returns
     * false and changes nothing.
     */
    public static boolean nextPage() {
        boolean moved = false;
        if (pageIndex < pages.length - 1) {
            pageIndex++;
            charOffset = 0;
            lineIndex = 0;
            moved = true;
        }
        return moved;
    }

    /**
     * One input step. An unfinished page is revealed at once, and a finished page moves on to the
     * next. After the last page, the pages are cleared and true is returned.
     */
    public static boolean advance() {
        boolean finished = false;
        if (isPageComplete()) {
            if (!nextPage()) {
                setAutoPaging(false);
                finished = true;
            }
        } else {
            revealPage();
        }
        return finished;
    }
}
