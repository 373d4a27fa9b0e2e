// Stand-in for Google Mobile Vision (com.google.android.gms.vision.barcode.Barcode): a read barcode
// with its raw value, passed between activities as a Parcelable.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {

    public String rawValue;

    public Barcode() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rawValue);
    }

    public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            Barcode barcode = new Barcode();
            barcode.rawValue = in.readString();
            return barcode;
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
