/*
 * A parcelable item with no fields. Writing stores nothing, and reading builds a fresh, empty
 * item.
 */
package com.telvinia.theft.stick.city.pistol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The item that an audio broadcast hands to InterstitialHelperBase.AudioServiceReceiver.
 */
public class AudioItem implements Parcelable {

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Reads nothing from the parcel, matching writeToParcel, which writes nothing.
            return new AudioItem();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because the item holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
