/*
 * Each construction swaps the shared static entries for a new, empty, one-step-growing vector.
 */
package game.ui;

import java.util.Vector;

public final class EntryList {

    static Vector entries;

    public EntryList() {
        entries = new Vector(1, 1);
    }

}
