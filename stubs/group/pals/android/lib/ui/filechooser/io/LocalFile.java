/*
 * Parcels only the absolute path; unparcelling builds a new LocalFile from it.
 */
package group.pals.android.lib.ui.filechooser.io;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/** Stand-in for android-filechooser's LocalFile: a File that travels in intents. */
public class LocalFile extends File implements Parcelable {

    public LocalFile(String path) {
        super(path);
    }

    public LocalFile(File file) {
        super(file.getAbsolutePath());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAbsolutePath());
    }

    public static final Creator<LocalFile> CREATOR = new Creator<LocalFile>() {
        @Override
        public LocalFile createFromParcel(Parcel in) {
            return new LocalFile(in.readString());
        }

        @Override
        public LocalFile[] newArray(int size) {
            return new LocalFile[size];
        }
    };
}
