/*
 * Holds an output path and a Status and can travel in a Parcel. writeToParcel writes the path and
 * then the status name as two strings, and the Parcel constructor reads them in the same order, so
 * the two must change together.
 */
package media.converter.base.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of one conversion: where its output went and how it ended.
 */
public class ConvertProcess implements Parcelable {

    public enum Status { SUCCESS, CANCEL, FAIL }

    public String outputPath;
    public Status status;

    public ConvertProcess(String outputPath, Status status) {
        this.outputPath = outputPath;
        this.status = status;
    }

    protected ConvertProcess(Parcel in) {
        outputPath = in.readString();
        String statusName = in.readString();
        // A null status travels as a null string and comes back as null. A name that is not in
        // Status makes valueOf throw IllegalArgumentException.
        status = statusName == null ? null : Status.valueOf(statusName);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(outputPath);
        dest.writeString(status == null ? null : status.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConvertProcess> CREATOR = new Creator<ConvertProcess>() {
        @Override
        public ConvertProcess createFromParcel(Parcel in) {
            return new ConvertProcess(in);
        }

        @Override
        public ConvertProcess[] newArray(int size) {
            return new ConvertProcess[size];
        }
    };
}
