package andoird.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved page index, where -1 means none was stored.
 */
public class AndroidView$SavedState extends View.BaseSavedState {
    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    int savedPage = -1;

    AndroidView$SavedState(Parcel parcel, byte b) {
        this(parcel);
    }

    private AndroidView$SavedState(Parcel parcel) {
        super(parcel);
        // Must read in the same order writeToParcel writes: super fields first, then the page.
        savedPage = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(savedPage);
    }
}
