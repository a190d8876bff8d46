/*
 * Holds one action's name, url, cover and lock flag, and implements Parcelable so instances can be
 * passed in Intents and Bundles.
 */
package com.tallezo.videochat.Helpers.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class ActionDataModel implements Parcelable {
    public String name;
    public String url;
    public String cover;
    public boolean isLocked;

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    protected ActionDataModel(Parcel in) {
        name = in.readString();
        url = in.readString();
        cover = in.readString();
        isLocked = in.readByte() != 0;
    }

    public static final Creator<ActionDataModel> CREATOR = new Creator<ActionDataModel>() {
        @Override
        public ActionDataModel createFromParcel(Parcel in) {
            return new ActionDataModel(in);
        }

        @Override
        public ActionDataModel[] newArray(int size) {
            return new ActionDataModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(url);
        parcel.writeString(cover);
        // The flag travels as one byte, 1 or 0; the reader treats any nonzero byte as true.
        parcel.writeByte((byte) (isLocked ? 1 : 0));
    }
}
