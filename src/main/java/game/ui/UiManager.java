/*
 * Builds screens of UI elements from text layout files and keeps the images those elements use
 * loaded while they are needed. loadUI reads /ui_data/<name>.txt line by line. It evaluates F
 * assignments and IF skips against the named integer variables in ifNames and ifValues, and turns
 * each element line into a UiButton. Each button gets the caller's caption and the current
 * loadDepth as its owner id, then joins the shared elements list. Images are loaded on first use
 * and counted through ImageRef.retain; releaseElement gives those counts back by element type, and
 * unloadUIFile and clearUI then call ImageRef.releaseUnused. The constructor must run before any
 * static method, because it creates the elements list, and ready is false while the list is being
 * rebuilt.
 */
package game.ui;

import app.core.ResourceLoader;
import app.core.TextPager;
import java.util.Vector;

public final class UiManager
{
    /**
     * Every element created by loadUI and not yet removed, in load order; updateElements,
     * findElement, initUI and the unload paths all walk it front to back, so an element loaded
     * earlier is met first.
     */
    static Vector elements;
    /**
     * False while loadUI, unloadUIFile or clearUI changes the list, and true once they finish; if
     * a layout line throws during loadUI, the flag stays false.
     */
    public static boolean ready;
    /**
     * Indexed by the image number in a layout line and filled lazily from /UI/UI<n>.png, with
     * users counted under ImageRef category 0; the array must already exist and be long enough for
     * every index a layout file names.
     */
    static android.api.graphics.Image[] uiImages;
    /**
     * Two images per index: slot 0 comes from button<n>_1.png and slot 1 from button<n>_2.png, and
     * one ImageRef count in category 1 covers both.
     */
    static android.api.graphics.Image[][] buttonImages;
    /**
     * Filled lazily from /button_rect/button_rect<n>.png and counted under ImageRef category 4.
     */
    static android.api.graphics.Image[] buttonRectImages;
    /**
     * Two images per index, item<n>_1.png and item<n>_2.png, counted together under ImageRef
     * category 2.
     */
    static android.api.graphics.Image[][] itemImages;
    /**
     * Filled lazily from /buttonclip/button<n>.png and counted under ImageRef category 5.
     */
    static android.api.graphics.Image[] buttonClipImages;
    /**
     * Filled lazily from /button/zoombutton<n>.png and counted under ImageRef category 6.
     */
    static android.api.graphics.Image[] zoomButtonImages;
    /**
     * Nesting count of loaded files: loadUI with raiseDepth adds one, unloadUIFile with lowerDepth
     * takes one, and clearUI resets it to zero. Each element keeps the value from its load as its
     * owner id, so a file loaded on top of another gives its elements a larger id.
     */
    static int loadDepth;
    /**
     * Variable names used by F and IF lines and by ButtonPoint and Button_Rect fields. ifValues
     * holds each value at the same index, so it must be at least as long as ifNames.
     */
    static String[] ifNames;
    static int[] ifValues;

    /**
     * Replaces the shared list with a new empty Vector (capacity 1, growing by 1). Building a
     * second UiManager drops every element held so far without giving back their image counts.
     */
    public UiManager() {
        elements = new Vector(1, 1);
    }

    /**
     * A negative index returns -1, the same value getIfValueByName gives for an unknown name, so
     * an IF on a missing variable compares -1 against its number. An index past the end of
     * ifValues throws.
     */
    static int getIfValue(final int index) {
        if (index < 0) {
            return -1;
        }
        return UiManager.ifValues[index];
    }

    /**
     * Finds the slot by linear search and then reads it. An unknown name is printed to standard
     * output and yields -1 instead of throwing.
     */
    static int getIfValueByName(final String name) {
        final int indexOfIfName = indexOfIfName(name);
        if (indexOfIfName < 0) {
            System.out.println("ERR not look for IfName:" + name);
            return -1;
        }
        return getIfValue(indexOfIfName);
    }

    static void updateElements() {
        // Gives each element one round of click handling, in list order. The size is read again on
        // every pass, so elements appended by a handler are handled in the same call.
        for (int i = 0; i < UiManager.elements.size(); ++i) {
            ((UiButton)UiManager.elements.elementAt(i)).handleClick();
        }
    }

    /**
     * releaseElement runs before reset, while the element still holds the type and indices it was
     * loaded with. Unlike unloadUIFile and clearUI, this does not call ImageRef.releaseUnused, so
     * images whose counts dropped are only freed by a later call that does.
     */
    static void removeElement(final UiButton uiButton) {
        releaseElement(uiButton);
        uiButton.reset();
        UiManager.elements.removeElement(uiButton);
    }

    /**
     * Only stores under a name that already exists; ifNames is not extended here, so an F line
     * naming an unknown variable is printed to standard output and has no effect.
     */
    static void setIfValue(final String name, final int value) {
        final int indexOfIfName = indexOfIfName(name);
        if (indexOfIfName < 0) {
            System.out.println("ERR not look for IfName:" + name);
            return;
        }
        UiManager.ifValues[indexOfIfName] = value;
    }

    /**
     * Parses one layout file and appends an element for each element line. The first text line
     * must hold the count as Number:<n>#, and the next n lines are read. Each line starts with a
     * keyword before its first colon and carries comma-separated fields between '<keyword>:' and
     * '#'. raiseDepth adds one to loadDepth before any element is created, so this file's elements
     * get an owner id one above those already loaded. A missing file is printed to standard output
     * and changes nothing.
     */
    static void loadUI(final String fileName, final String caption, final boolean raiseDepth) {
        final String text = ResourceLoader.loadUtf8Text("/ui_data/" + fileName + ".txt");
        if (text != null) {
            if (raiseDepth) {
                ++UiManager.loadDepth;
            }
            // ready goes false only once the file is found. A NumberFormatException or index error
            // on any line leaves it false and keeps the elements created before that line in the
            // list.
            UiManager.ready = false;
            final String[] splitByDelimiter = TextPager.splitByDelimiter(text, "\n");
            final int count = Integer.parseInt(TextPager.substringBetween(splitByDelimiter[0], "Number:", "#"));
            final String[][] array = new String[count][];
            int i = 0;
            while (i < count) {
                // The keyword is the text before the first ':' (char code 58). A line with no
                // colon makes substring throw, and a keyword that matches no branch below leaves
                // the line without effect.
                final String substring = splitByDelimiter[i + 1].substring(0, splitByDelimiter[i + 1].indexOf(58));
                // An F line without '=' is ignored; 'F:level=2#' stores 2 under the existing name
                // level, which later IF lines in this or any other file can test.
                if (substring.equals("F")) {
                    final String substringBetween = TextPager.substringBetween(splitByDelimiter[i + 1], "F:", "#");
                    if (substringBetween.indexOf("=") != -1) {
                        final String[] splitByDelimiter2 = TextPager.splitByDelimiter(substringBetween, "=");
                        setIfValue(splitByDelimiter2[0], Integer.parseInt(splitByDelimiter2[1]));
                    }
                }
                else if (substring.equals("IF")) {
                    // when the condition does not hold, the given number of following lines is skipped
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "IF:", "#"), ",");
                    // Operators are tested longest first because '!=', '<=' and '>=' contain '=',
                    // '<' or '>'. Testing '<' first would split 'lv<=3' into 'lv' and '=3', and
                    // parsing '=3' would throw. For 'IF:lv>=3,2#' with lv at 1, the '>=' branch
                    // sees 1 < 3 and adds 2 to i, and with the loop's own ++i the next two lines
                    // are passed over.
                    if (array[i][0].indexOf("!=") != -1) {
                        final String[] splitByDelimiter3 = TextPager.splitByDelimiter(array[i][0], "!=");
                        final int ifValue = getIfValueByName(splitByDelimiter3[0]);
                        final int int2 = Integer.parseInt(splitByDelimiter3[1]);
                        final int int3 = Integer.parseInt(array[i][1]);
                        // Skips when the value equals the number, so the guarded lines run only
                        // while it differs.
                        if (ifValue == int2) {
                            i += int3;
                        }
                    }
                    else if (array[i][0].indexOf("<=") != -1) {
                        final String[] splitByDelimiter4 = TextPager.splitByDelimiter(array[i][0], "<=");
                        final int ifValue2 = getIfValueByName(splitByDelimiter4[0]);
                        final int int4 = Integer.parseInt(splitByDelimiter4[1]);
                        final int int5 = Integer.parseInt(array[i][1]);
                        // Skips when the value is above the limit, the negation of '<='.
                        if (ifValue2 > int4) {
                            i += int5;
                        }
                    }
                    else if (array[i][0].indexOf(">=") != -1) {
                        final String[] splitByDelimiter5 = TextPager.splitByDelimiter(array[i][0], ">=");
                        final int ifValue3 = getIfValueByName(splitByDelimiter5[0]);
                        final int int6 = Integer.parseInt(splitByDelimiter5[1]);
                        final int int7 = Integer.parseInt(array[i][1]);
                        // Skips when the value is below the limit, the negation of '>='.
                        if (ifValue3 < int6) {
                            i += int7;
                        }
                    }
                    else if (array[i][0].indexOf("<") != -1) {
                        final String[] splitByDelimiter6 = TextPager.splitByDelimiter(array[i][0], "<");
                        final int ifValue4 = getIfValueByName(splitByDelimiter6[0]);
                        final int int8 = Integer.parseInt(splitByDelimiter6[1]);
                        final int int9 = Integer.parseInt(array[i][1]);
                        // Skips when the value is at or above the limit, the negation of '<'.
                        if (ifValue4 >= int8) {
                            i += int9;
                        }
                    }
                    else if (array[i][0].indexOf(">") != -1) {
                        final String[] splitByDelimiter7 = TextPager.splitByDelimiter(array[i][0], ">");
                        final int ifValue5 = getIfValueByName(splitByDelimiter7[0]);
                        final int int10 = Integer.parseInt(splitByDelimiter7[1]);
                        final int int11 = Integer.parseInt(array[i][1]);
                        // Skips when the value is at or below the limit, the negation of '>'.
                        if (ifValue5 <= int10) {
                            i += int11;
                        }
                    }
                    else if (array[i][0].indexOf("=") != -1) {
                        final String[] splitByDelimiter8 = TextPager.splitByDelimiter(array[i][0], "=");
                        final int int12 = Integer.parseInt(splitByDelimiter8[1]);
                        final int ifValue6 = getIfValueByName(splitByDelimiter8[0]);
                        final int int13 = Integer.parseInt(array[i][1]);
                        if (ifValue6 != int12) {
                            i += int13;
                        }
                    }
                }
                else if (substring.equals("Image")) {
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "Image:", "#"), ",");
                    // Field 0 is the action name and field 3 picks the /UI image, loaded and
                    // counted before the button exists. Fields 1, 2 and 5 go to setupImageButton,
                    // and field 4 must still be a number because it is parsed.
                    final String s5 = array[i][0];
                    final int int14 = Integer.parseInt(array[i][1]);
                    final int int15 = Integer.parseInt(array[i][2]);
                    final int int16 = Integer.parseInt(array[i][3]);
                    Integer.parseInt(array[i][4]);
                    final int int17 = Integer.parseInt(array[i][5]);
                    // This retain is given back by releaseElement when the element is removed by
                    // removeElement, unloadUIFile or clearUI.
                    loadUIImage(int16);
                    UiButton uiButton = new UiButton();
                    uiButton.setCaption(caption);
                    uiButton.setupImageButton(s5, int16, int14, int15, int17);
                    uiButton.setVisible(true);
                    // The owner id is the nesting depth at load time, and refreshElementsById
                    // later matches on it.
                    uiButton.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton);
                }
                else if (substring.equals("MoreIconImage")) {
                    // Same fields as Image plus a numeric field 6, and all of them go to
                    // setupRepeatImage.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "MoreIconImage:", "#"), ",");
                    final String s6 = array[i][0];
                    final int int18 = Integer.parseInt(array[i][1]);
                    final int int19 = Integer.parseInt(array[i][2]);
                    final int int20 = Integer.parseInt(array[i][3]);
                    Integer.parseInt(array[i][4]);
                    final int int21 = Integer.parseInt(array[i][5]);
                    final int int22 = Integer.parseInt(array[i][6]);
                    loadUIImage(int20);
                    UiButton uiButton2 = new UiButton();
                    uiButton2.setCaption(caption);
                    uiButton2.setupRepeatImage(s6, int20, int18, int19, int21, int22);
                    uiButton2.setVisible(true);
                    uiButton2.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton2);
                }
                else if (substring.equals("MoveImageBlack")) {
                    // Same fields as Image plus numeric fields 6 and 7, passed to
                    // setupFallingImage.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "MoveImageBlack:", "#"), ",");
                    final String s7 = array[i][0];
                    final int int23 = Integer.parseInt(array[i][1]);
                    final int int24 = Integer.parseInt(array[i][2]);
                    final int int25 = Integer.parseInt(array[i][3]);
                    Integer.parseInt(array[i][4]);
                    final int int26 = Integer.parseInt(array[i][5]);
                    final int int27 = Integer.parseInt(array[i][6]);
                    final int int28 = Integer.parseInt(array[i][7]);
                    loadUIImage(int25);
                    UiButton uiButton3 = new UiButton();
                    uiButton3.setCaption(caption);
                    uiButton3.setupFallingImage(s7, int25, int23, int24, int26, int27, int28);
                    uiButton3.setVisible(true);
                    uiButton3.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton3);
                }
                else if (substring.equals("ChangeImage")) {
                    // Same fields as MoreIconImage, passed to setupTransformedImage.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "ChangeImage:", "#"), ",");
                    final String s8 = array[i][0];
                    final int int29 = Integer.parseInt(array[i][1]);
                    final int int30 = Integer.parseInt(array[i][2]);
                    final int int31 = Integer.parseInt(array[i][3]);
                    Integer.parseInt(array[i][4]);
                    final int int32 = Integer.parseInt(array[i][5]);
                    final int int33 = Integer.parseInt(array[i][6]);
                    loadUIImage(int31);
                    UiButton uiButton4 = new UiButton();
                    uiButton4.setCaption(caption);
                    uiButton4.setupTransformedImage(s8, int31, int29, int30, int32, int33);
                    uiButton4.setVisible(true);
                    uiButton4.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton4);
                }
                else if (substring.equals("ImageSudotu")) {
                    // Here the image index is field 7, not field 3, and the other eight numbers
                    // all go to setupNineSlice in field order.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "ImageSudotu:", "#"), ",");
                    final String s9 = array[i][0];
                    final int int34 = Integer.parseInt(array[i][1]);
                    final int int35 = Integer.parseInt(array[i][2]);
                    final int int36 = Integer.parseInt(array[i][3]);
                    final int int37 = Integer.parseInt(array[i][4]);
                    final int int38 = Integer.parseInt(array[i][5]);
                    final int int39 = Integer.parseInt(array[i][6]);
                    final int int40 = Integer.parseInt(array[i][7]);
                    final int int41 = Integer.parseInt(array[i][8]);
                    loadUIImage(int40);
                    UiButton uiButton5 = new UiButton();
                    uiButton5.setCaption(caption);
                    uiButton5.setupNineSlice(s9, int40, int34, int35, int36, int37, int38, int39, int41);
                    uiButton5.setVisible(true);
                    uiButton5.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton5);
                }
                else if (substring.equals("ImageModule")) {
                    // Image index is field 3 again, and all nine numbers after the name go to
                    // setupClippedImage.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "ImageModule:", "#"), ",");
                    final String s10 = array[i][0];
                    final int int42 = Integer.parseInt(array[i][1]);
                    final int int43 = Integer.parseInt(array[i][2]);
                    final int int44 = Integer.parseInt(array[i][3]);
                    final int int45 = Integer.parseInt(array[i][4]);
                    final int int46 = Integer.parseInt(array[i][5]);
                    final int int47 = Integer.parseInt(array[i][6]);
                    final int int48 = Integer.parseInt(array[i][7]);
                    final int int49 = Integer.parseInt(array[i][8]);
                    final int int50 = Integer.parseInt(array[i][9]);
                    loadUIImage(int44);
                    UiButton uiButton6 = new UiButton();
                    uiButton6.setCaption(caption);
                    uiButton6.setupClippedImage(s10, int44, int42, int43, int45, int46, int47, int48, int49, int50);
                    uiButton6.setVisible(true);
                    uiButton6.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton6);
                }
                else if (substring.equals("RectButton")) {
                    // No image is loaded or counted for this kind, and fields 1 and 2 are each
                    // passed twice to setupPanel. Like the clickable kinds below, it is activated,
                    // which the image kinds above are not.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "RectButton:", "#"), ",");
                    final String s11 = array[i][0];
                    final int int51 = Integer.parseInt(array[i][1]);
                    final int int52 = Integer.parseInt(array[i][2]);
                    final int int53 = Integer.parseInt(array[i][3]);
                    final int int54 = Integer.parseInt(array[i][4]);
                    final int int55 = Integer.parseInt(array[i][5]);
                    UiButton uiButton7 = new UiButton();
                    uiButton7.setCaption(caption);
                    uiButton7.setupPanel(s11, int51, int52, int51, int52, int53, int54, int55);
                    uiButton7.setVisible(true);
                    uiButton7.activate();
                    uiButton7.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton7);
                }
                else if (substring.equals("Button")) {
                    // Field 3 picks a button image pair (category 1) and field 4 an item image
                    // pair (category 2); a negative index in either skips loading and counting
                    // that pair.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "Button:", "#"), ",");
                    final String s12 = array[i][0];
                    final int int56 = Integer.parseInt(array[i][1]);
                    final int int57 = Integer.parseInt(array[i][2]);
                    final int int58 = Integer.parseInt(array[i][3]);
                    final int int59 = Integer.parseInt(array[i][4]);
                    final int int60 = Integer.parseInt(array[i][5]);
                    loadButtonImages(int58);
                    loadItemImages(int59);
                    UiButton uiButton8 = new UiButton();
                    uiButton8.setCaption(caption);
                    uiButton8.setupTwoImage(s12, int58, int59, int56, int57, int60);
                    uiButton8.setVisible(true);
                    uiButton8.activate();
                    uiButton8.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton8);
                }
                else if (substring.equals("ZoomButton_TwoImage")) {
                    // Loads the same pair kinds as Button, but builds the element with
                    // setupZoomButton.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "ZoomButton_TwoImage:", "#"), ",");
                    final String s13 = array[i][0];
                    final int int61 = Integer.parseInt(array[i][1]);
                    final int int62 = Integer.parseInt(array[i][2]);
                    final int int63 = Integer.parseInt(array[i][3]);
                    final int int64 = Integer.parseInt(array[i][4]);
                    final int int65 = Integer.parseInt(array[i][5]);
                    loadButtonImages(int63);
                    loadItemImages(int64);
                    UiButton uiButton9 = new UiButton();
                    uiButton9.setCaption(caption);
                    uiButton9.setupZoomButton(s13, int63, int64, int61, int62, int65);
                    uiButton9.setVisible(true);
                    uiButton9.activate();
                    uiButton9.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton9);
                }
                else if (substring.equals("ZoomButton_OneImage")) {
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "ZoomButton_OneImage:", "#"), ",");
                    final String s14 = array[i][0];
                    final int int66 = Integer.parseInt(array[i][1]);
                    final int int67 = Integer.parseInt(array[i][2]);
                    final int int68 = Integer.parseInt(array[i][3]);
                    final int int69 = Integer.parseInt(array[i][4]);
                    final int int70 = Integer.parseInt(array[i][5]);
                    // A single zoom image replaces the button pair here, loaded inline and counted
                    // under category 6, and a negative field 3 skips it.
                    if (int68 >= 0) {
                        if (UiManager.zoomButtonImages[int68] == null) {
                            UiManager.zoomButtonImages[int68] = ResourceLoader.loadImage("/button/zoombutton" + int68 + ".png");
                        }
                        ImageRef.retain(6, int68);
                    }
                    loadItemImages(int69);
                    UiButton uiButton10 = new UiButton();
                    uiButton10.setCaption(caption);
                    uiButton10.setupOneImageZoomButton(s14, int68, int69, int66, int67, int70);
                    uiButton10.setVisible(true);
                    uiButton10.activate();
                    uiButton10.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton10);
                }
                else if (substring.equals("ButtonPoint")) {
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "ButtonPoint:", "#"), ",");
                    final String s15 = array[i][0];
                    final int int71 = Integer.parseInt(array[i][1]);
                    final int int72 = Integer.parseInt(array[i][2]);
                    final int int73 = Integer.parseInt(array[i][3]);
                    final int int74 = Integer.parseInt(array[i][4]);
                    final int int75 = Integer.parseInt(array[i][5]);
                    // The variable name in field 6 is turned into its ifNames index here, so the
                    // button gets the slot, not the name. An unknown name passes -1 with no
                    // message, unlike getIfValueByName.
                    final int indexOfIfName7 = indexOfIfName(array[i][6]);
                    final int int76 = Integer.parseInt(array[i][7]);
                    final int int77 = Integer.parseInt(array[i][8]);
                    loadButtonImages(int73);
                    loadItemImages(int74);
                    UiButton uiButton11 = new UiButton();
                    uiButton11.setCaption(caption);
                    uiButton11.setupSlidingButton(s15, int73, int74, int71, int72, int75, indexOfIfName7, int76, int77);
                    uiButton11.setVisible(true);
                    uiButton11.activate();
                    uiButton11.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton11);
                }
                else if (substring.equals("Button_Rect")) {
                    // Like Button, with a third image from /button_rect/ chosen by field 5
                    // (category 4) and a variable name in field 7 resolved to its index.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "Button_Rect:", "#"), ",");
                    final String s16 = array[i][0];
                    final int int78 = Integer.parseInt(array[i][1]);
                    final int int79 = Integer.parseInt(array[i][2]);
                    final int int80 = Integer.parseInt(array[i][3]);
                    final int int81 = Integer.parseInt(array[i][4]);
                    final int int82 = Integer.parseInt(array[i][5]);
                    final int int83 = Integer.parseInt(array[i][6]);
                    final int indexOfIfName8 = indexOfIfName(array[i][7]);
                    final int int84 = Integer.parseInt(array[i][8]);
                    loadButtonImages(int80);
                    if (int82 >= 0) {
                        if (UiManager.buttonRectImages[int82] == null) {
                            UiManager.buttonRectImages[int82] = ResourceLoader.loadImage("/button_rect/button_rect" + int82 + ".png");
                        }
                        ImageRef.retain(4, int82);
                    }
                    loadItemImages(int81);
                    UiButton uiButton12 = new UiButton();
                    uiButton12.setCaption(caption);
                    uiButton12.setupCheckedImage(s16, int80, int81, int82, int78, int79, int83, indexOfIfName8, int84);
                    uiButton12.setVisible(true);
                    uiButton12.activate();
                    uiButton12.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton12);
                }
                else if (substring.equals("ButtonClip")) {
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "ButtonClip:", "#"), ",");
                    final String s17 = array[i][0];
                    final int int85 = Integer.parseInt(array[i][1]);
                    final int int86 = Integer.parseInt(array[i][2]);
                    final int int87 = Integer.parseInt(array[i][3]);
                    final int int88 = Integer.parseInt(array[i][4]);
                    final int int89 = Integer.parseInt(array[i][5]);
                    final int int90 = Integer.parseInt(array[i][6]);
                    final int int91 = Integer.parseInt(array[i][7]);
                    final int int92 = Integer.parseInt(array[i][8]);
                    final int int93 = Integer.parseInt(array[i][9]);
                    final int int94 = Integer.parseInt(array[i][10]);
                    final int int95 = Integer.parseInt(array[i][11]);
                    // Field 3 picks a /buttonclip/ image counted under category 5; field 4 is
                    // passed beside it without loading anything.
                    if (int87 >= 0) {
                        if (UiManager.buttonClipImages[int87] == null) {
                            UiManager.buttonClipImages[int87] = ResourceLoader.loadImage("/buttonclip/button" + int87 + ".png");
                        }
                        ImageRef.retain(5, int87);
                    }
                    UiButton uiButton13 = new UiButton();
                    uiButton13.setCaption(caption);
                    uiButton13.setupAnimatedClickable(s17, int87, int88, int85, int86, int89, int90, int91, int92, int93, int94, int95);
                    uiButton13.setVisible(true);
                    uiButton13.activate();
                    uiButton13.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton13);
                }
                else if (substring.equals("FillRect")) {
                    // This kind has no action name: four decimal fields come first, then two hex
                    // fields and one decimal field.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "FillRect:", "#"), ",");
                    final int int96 = Integer.parseInt(array[i][0]);
                    final int int97 = Integer.parseInt(array[i][1]);
                    final int int98 = Integer.parseInt(array[i][2]);
                    final int int99 = Integer.parseInt(array[i][3]);
                    final int int100 = Integer.parseInt(array[i][4], 16);
                    // Fields 'FF0000' and '80' give 0xFF0000 | 0x80 << 24 = 0x80FF0000. Hex fields
                    // must carry no '0x' or '#' prefix, since parseInt with radix 16 rejects them.
                    final int int101 = Integer.parseInt(array[i][5], 16);
                    final int int102 = Integer.parseInt(array[i][6]);
                    UiButton uiButton14 = new UiButton();
                    uiButton14.setCaption(caption);
                    // the sixth field is the alpha byte of the fill colour
                    uiButton14.setupFillRect(int96, int97, int98, int99, int100 | int101 << 24, int102);
                    uiButton14.setVisible(true);
                    uiButton14.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton14);
                }
                else if (substring.equals("ShowNumber")) {
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "ShowNumber:", "#"), ",");
                    final String s18 = array[i][0];
                    final int int103 = Integer.parseInt(array[i][1]);
                    final int int104 = Integer.parseInt(array[i][2]);
                    final int int105 = Integer.parseInt(array[i][3]);
                    final int int106 = Integer.parseInt(array[i][4]);
                    final int int107 = Integer.parseInt(array[i][5]);
                    final int int108 = Integer.parseInt(array[i][6]);
                    final int int109 = Integer.parseInt(array[i][7]);
                    // The image index is field 1 for this kind, and all seven numbers go to
                    // setupNumber.
                    loadUIImage(int103);
                    UiButton uiButton15 = new UiButton();
                    uiButton15.setCaption(caption);
                    uiButton15.setupNumber(s18, int103, int104, int105, int106, int107, int108, int109);
                    uiButton15.setVisible(true);
                    uiButton15.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton15);
                }
                else if (substring.equals("About")) {
                    // The text kinds About, DrawText, Help and TextWord have no action name and
                    // load no image here; field 4 is read as hex.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "About:", "#"), ",");
                    final int int110 = Integer.parseInt(array[i][0]);
                    final int int111 = Integer.parseInt(array[i][1]);
                    final int int112 = Integer.parseInt(array[i][2]);
                    final int int113 = Integer.parseInt(array[i][3]);
                    final int int114 = Integer.parseInt(array[i][4], 16);
                    final int int115 = Integer.parseInt(array[i][5]);
                    UiButton uiButton16 = new UiButton();
                    uiButton16.setCaption(caption);
                    uiButton16.setupSecondaryText(int110, int111, int112, int113, int114, int115);
                    uiButton16.setVisible(true);
                    uiButton16.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton16);
                }
                else if (substring.equals("DrawText")) {
                    // Same fields as About plus a decimal field 6, passed to setupPagedLabel.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "DrawText:", "#"), ",");
                    final int int116 = Integer.parseInt(array[i][0]);
                    final int int117 = Integer.parseInt(array[i][1]);
                    final int int118 = Integer.parseInt(array[i][2]);
                    final int int119 = Integer.parseInt(array[i][3]);
                    final int int120 = Integer.parseInt(array[i][4], 16);
                    final int int121 = Integer.parseInt(array[i][5]);
                    final int int122 = Integer.parseInt(array[i][6]);
                    UiButton uiButton17 = new UiButton();
                    uiButton17.setCaption(caption);
                    uiButton17.setupPagedLabel(int116, int117, int118, int119, int120, int121, int122);
                    uiButton17.setVisible(true);
                    uiButton17.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton17);
                }
                else if (substring.equals("Help")) {
                    // Same fields as About, passed to setupPrimaryText.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "Help:", "#"), ",");
                    final int int123 = Integer.parseInt(array[i][0]);
                    final int int124 = Integer.parseInt(array[i][1]);
                    final int int125 = Integer.parseInt(array[i][2]);
                    final int int126 = Integer.parseInt(array[i][3]);
                    final int int127 = Integer.parseInt(array[i][4], 16);
                    final int int128 = Integer.parseInt(array[i][5]);
                    UiButton uiButton18 = new UiButton();
                    uiButton18.setCaption(caption);
                    uiButton18.setupPrimaryText(int123, int124, int125, int126, int127, int128);
                    uiButton18.setVisible(true);
                    uiButton18.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton18);
                }
                else if (substring.equals("TextWord")) {
                    // Same fields as DrawText, passed to setupLabelText.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "TextWord:", "#"), ",");
                    final int int129 = Integer.parseInt(array[i][0]);
                    final int int130 = Integer.parseInt(array[i][1]);
                    final int int131 = Integer.parseInt(array[i][2]);
                    final int int132 = Integer.parseInt(array[i][3]);
                    final int int133 = Integer.parseInt(array[i][4], 16);
                    final int int134 = Integer.parseInt(array[i][5]);
                    final int int135 = Integer.parseInt(array[i][6]);
                    UiButton uiButton19 = new UiButton();
                    uiButton19.setCaption(caption);
                    uiButton19.setupLabelText(int129, int130, int131, int132, int133, int134, int135);
                    uiButton19.setVisible(true);
                    uiButton19.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton19);
                }
                else if (substring.equals("LoadIconImage")) {
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "LoadIconImage:", "#"), ",");
                    final String s19 = array[i][0];
                    final int int136 = Integer.parseInt(array[i][1]);
                    final int int137 = Integer.parseInt(array[i][2]);
                    loadUIImage(int136);
                    UiButton uiButton20 = new UiButton();
                    uiButton20.setCaption(caption);
                    // Only three fields, and unlike the other kinds, no setVisible(true) or
                    // activate call is made here.
                    uiButton20.setupSimpleButton(s19, int136, int137);
                    uiButton20.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton20);
                }
                else if (substring.equals("Actor")) {
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "Actor:", "#"), ",");
                    final String s20 = array[i][0];
                    final int int138 = Integer.parseInt(array[i][1]);
                    // Fields 2 to 12 fill the eleven slots, each cut to a short; a value outside
                    // the short range wraps, so 40000 becomes -25536.
                    final short[] array2 = new short[11];
                    for (int j = 0; j < array2.length; ++j) {
                        array2[j] = (short)Integer.parseInt(array[i][j + 2]);
                    }
                    final UiButton uiButton21 = new UiButton();
                    uiButton21.setCaption(caption);
                    // The current list size is the index this element will take when it is
                    // appended below, since nothing else is added in between.
                    uiButton21.setupAnimation(s20, array2, UiManager.elements.size(), int138);
                    // Actor images can only be loaded after setup, because the sprite sheet index
                    // is read from the element's animator.
                    loadActorImages(uiButton21.getAnimator().type);
                    uiButton21.setVisible(true);
                    uiButton21.activate();
                    uiButton21.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton21);
                }
                else if (substring.equals("ActorButton")) {
                    // Same fields and loading as Actor; only the setup call differs.
                    array[i] = TextPager.splitByDelimiter(TextPager.substringBetween(splitByDelimiter[i + 1], "ActorButton:", "#"), ",");
                    final String s21 = array[i][0];
                    final int int139 = Integer.parseInt(array[i][1]);
                    final short[] array3 = new short[11];
                    for (int k = 0; k < array3.length; ++k) {
                        array3[k] = (short)Integer.parseInt(array[i][k + 2]);
                    }
                    final UiButton uiButton22 = new UiButton();
                    uiButton22.setCaption(caption);
                    uiButton22.setupAnimationClick(s21, array3, UiManager.elements.size(), int139);
                    loadActorImages(uiButton22.getAnimator().type);
                    uiButton22.setVisible(true);
                    uiButton22.activate();
                    uiButton22.setOwnerId(UiManager.loadDepth);
                    UiManager.elements.addElement(uiButton22);
                }
                // Runs for every line, including an IF line that has already added its skip.
                ++i;
            }
            UiManager.ready = true;
            return;
        }
        // Reached only when the loader returned null; loadDepth and ready are left as they were.
        System.out.println("not find Flie :" + fileName + ".txt");
    }

    /**
     * Removes every element with this caption. It gives back their image counts, then frees
     * images that are no longer counted.
     */
    static void unloadUIFile(final String caption, final boolean lowerDepth) {
        UiManager.ready = false;
        // Matches are gathered first because removing from the Vector while walking it by index
        // would shift the next element into the current slot and skip it. The array is sized for
        // the case where every element matches.
        final UiButton[] array = new UiButton[UiManager.elements.size()];
        int n = 0;
        for (int i = 0; i < UiManager.elements.size(); ++i) {
            final UiButton uiButton = (UiButton)UiManager.elements.elementAt(i);
            if (uiButton.getCaption().equals(caption)) {
                array[n++] = uiButton;
            }
        }
        for (int j = 0; j < n; ++j) {
            // Same order as removeElement: counts go back, then reset, then removal from the list.
            releaseElement(array[j]);
            array[j].reset();
            UiManager.elements.removeElement(array[j]);
        }
        // Depth drops once per call however many elements matched, including none.
        if (lowerDepth) {
            --UiManager.loadDepth;
        }
        // Runs once, after every matching element has given back its counts.
        ImageRef.releaseUnused();
        UiManager.ready = true;
        // System.gc is only a request for the JVM to collect the objects just dropped.
        System.gc();
    }

    static void clearUI() {
        UiManager.ready = false;
        // Walking by index is fine here because nothing leaves the list inside the loop; the whole
        // list is emptied once afterwards.
        for (int i = 0; i < UiManager.elements.size(); ++i) {
            final UiButton uiButton = (UiButton)UiManager.elements.elementAt(i);
            releaseElement(uiButton);
            uiButton.reset();
        }
        UiManager.elements.removeAllElements();
        // Resetting to zero means the next load that raises depth gives its elements owner id 1.
        UiManager.loadDepth = 0;
        ImageRef.releaseUnused();
        UiManager.ready = true;
        System.gc();
    }

    /**
     * Moves every element owned by ownerId over to GameScreen.activeOwnerId. The scan stops early if a
     * load or unload clears ready.
     */
    static void refreshElementsById(final int ownerId) {
        for (int i = 0; i < UiManager.elements.size() && UiManager.ready; ++i) {
            final UiButton uiButton = (UiButton)UiManager.elements.elementAt(i);
            if (ownerId == uiButton.getOwnerId()) {
                // Ids are rewritten in place, so a second call with the same ownerId finds nothing
                // unless GameScreen.activeOwnerId equals it.
                uiButton.setOwnerId(GameScreen.activeOwnerId);
            }
        }
    }

    /**
     * Gives back the ImageRef counts an element took when it was loaded, chosen by element type.
     * Category numbers match the loaders: 0 /UI images, 1 button pairs, 2 item pairs, 3 actor
     * tiles, 4 button_rect, 5 buttonclip and 6 zoom buttons. A type in no case releases nothing,
     * and any change to what loadUI retains for a kind needs the same change here or the counts
     * drift.
     */
    private static void releaseElement(final UiButton uiButton) {
        switch (uiButton.getType()) {
            case 0:
            case 3:
            case 4:
            case 8:
            case 12:
            case 13:
            case 15:
            case 17: {
                ImageRef.release(0, uiButton.imageIndex);
                break;
            }
            case 1:
            case 14:
            case 16: {
                ImageRef.release(1, uiButton.groupIndex);
                ImageRef.release(2, uiButton.overlayIndex);
                break;
            }
            case 9:
            case 10: {
                // Tiles are released only when the sheet exists and is loaded, the same test
                // loadActorImages makes before retaining, so both sides walk the same tileIds.
                final SpriteSheet spriteSheet = GameScreen.spriteSheets[uiButton.getAnimator().type];
                if (spriteSheet != null && spriteSheet.loaded) {
                    for (int i = 0; i < spriteSheet.tileIds.length; ++i) {
                        ImageRef.release(3, spriteSheet.tileIds[i]);
                    }
                    break;
                }
                break;
            }
            case 11: {
                ImageRef.release(1, uiButton.groupIndex);
                ImageRef.release(2, uiButton.overlayIndex);
                ImageRef.release(4, uiButton.highlightIndex);
                break;
            }
            case 19: {
                ImageRef.release(5, uiButton.groupIndex);
                break;
            }
            case 20: {
                ImageRef.release(6, uiButton.groupIndex);
                ImageRef.release(2, uiButton.overlayIndex);
                break;
            }
        }
    }

    /**
     * Loads the file only if no element already has name as its caption. The file name doubles as the
     * caption, which is the key unloadUIFile matches on.
     */
    static void initUI(final String name) {
        boolean found = false;
        for (int i = 0; i < UiManager.elements.size(); ++i) {
            if (((UiButton)UiManager.elements.elementAt(i)).getCaption().equals(name)) {
                found = true;
                break;
            }
        }
        // A second call with the same name does nothing while the first load's elements remain, so
        // depth is raised once per loaded file.
        if (!found) {
            System.out.println("InitUI :" + name);
            loadUI(name, name, true);
        }
    }

    /**
     * Linear search that returns the first element whose action name equals actionName, or null.
     * If two files define the same name, the one loaded earlier wins.
     */
    static UiButton findElement(final String actionName) {
        for (int i = 0; i < UiManager.elements.size(); ++i) {
            final UiButton uiButton = (UiButton)UiManager.elements.elementAt(i);
            if (uiButton.getActionName().equals(actionName)) {
                return uiButton;
            }
        }
        return null;
    }

    /**
     * A negative index means no image and skips both loading and counting. Loaded images are
     * reused, but retain runs on every call, so each element using pair n holds its own count, and
     * releaseElement gives one back per element.
     */
    private static void loadButtonImages(final int n) {
        if (n >= 0) {
            if (UiManager.buttonImages[n][0] == null) {
                UiManager.buttonImages[n][0] = ResourceLoader.loadImage("/button/button" + n + "_1.png");
            }
            if (UiManager.buttonImages[n][1] == null) {
                UiManager.buttonImages[n][1] = ResourceLoader.loadImage("/button/button" + n + "_2.png");
            }
            ImageRef.retain(1, n);
        }
    }

    /**
     * Works like loadButtonImages for the item<n>_1 and item<n>_2 pair, counted under category 2.
     */
    private static void loadItemImages(final int n) {
        if (n >= 0) {
            if (UiManager.itemImages[n][0] == null) {
                UiManager.itemImages[n][0] = ResourceLoader.loadImage("/button/item" + n + "_1.png");
            }
            if (UiManager.itemImages[n][1] == null) {
                UiManager.itemImages[n][1] = ResourceLoader.loadImage("/button/item" + n + "_2.png");
            }
            ImageRef.retain(2, n);
        }
    }

    /**
     * Short form that always lowers loadDepth, pairing with initUI, which always raises it.
     */
    static void unloadUI(final String caption) {
        unloadUIFile(caption, true);
    }

    /**
     * Linear search in which the first of any duplicate names wins; -1 means absent, and
     * getIfValue maps that to -1.
     */
    private static int indexOfIfName(final String name) {
        for (int i = 0; i < UiManager.ifNames.length; ++i) {
            if (UiManager.ifNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For n = 7 the path is /UI/UI7.png. The count goes up even when the image was already loaded,
     * so each user holds one count.
     */
    private static void loadUIImage(final int n) {
        if (n >= 0) {
            if (UiManager.uiImages[n] == null) {
                UiManager.uiImages[n] = ResourceLoader.loadImage("/UI/UI" + n + ".png");
            }
            ImageRef.retain(0, n);
        }
    }

    /**
     * Loads and counts each tile image of the sheet under category 3, keyed by tile id in
     * GameScreen.actorImages, so tile 12 reads /actor/12.png. A missing or unloaded sheet leaves
     * nothing loaded or counted.
     */
    private static void loadActorImages(final int sheetIndex) {
        final SpriteSheet spriteSheet = GameScreen.spriteSheets[sheetIndex];
        if (spriteSheet != null && spriteSheet.loaded) {
            for (int i = 0; i < spriteSheet.tileIds.length; ++i) {
                final short tileId = spriteSheet.tileIds[i];
                if (GameScreen.actorImages[tileId] == null) {
                    GameScreen.actorImages[tileId] = ResourceLoader.loadImage("/actor/" + tileId + ".png");
                }
                ImageRef.retain(3, tileId);
            }
        }
    }
}
