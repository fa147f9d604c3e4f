/*
 * Serves as AndroidView.SavedState's CREATOR, letting the platform restore one saved state from a
 * Parcel or allocate a typed array of them.
 */
package andoird.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds AndroidView.SavedState through its package-private constructor.
 */
final class SavedStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new AndroidView.SavedState(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AndroidView.SavedState[size];
    }
}
