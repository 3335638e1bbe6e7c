/*
 * Wraps an encoded byte array as a source that has no locale. ParcelUtil writes and reads the
 * array, and getContent hands back the same array the constructor got.
 */
package com.brirevik.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevik.android.util.ParcelUtil;

import java.io.Serializable;
import java.util.Locale;

/**
 * SpritzSource class for using Spritz encoded binary data
 */
public class SerializedSpritzSource implements SpritzSource, Serializable {
    /**
     * Not copied in or out, so changes made by the caller through getContent or the constructor
     * argument show up here.
     */
    private final byte[] data;

    public static Parcelable.Creator<SerializedSpritzSource> CREATOR
            = new Parcelable.Creator<SerializedSpritzSource>()
    {
        public SerializedSpritzSource createFromParcel(Parcel parcel)
        {
            return new SerializedSpritzSource(parcel);
        }

        public SerializedSpritzSource[] newArray(int size)
        {
            return new SerializedSpritzSource[size];
        }
    };

    public SerializedSpritzSource(byte[] data) {
        this.data = data;
    }

    public SerializedSpritzSource(Parcel source)
    {
        this.data = ParcelUtil.readByteArray(source);
    }

    @Override
    public Object getContent() {
        return data;
    }

    @Override
    public Locale getLocale() {
        // Always null, since the bytes carry no separate locale field here.
        return null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        ParcelUtil.writeByteArray(data, dest);
    }
}
