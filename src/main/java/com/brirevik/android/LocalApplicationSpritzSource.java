/*
 * Marks a file name as content stored in the directory of another application by reporting the
 * "appdir" type. All state and the parcel layout come from LocalSpritzSource and UrlSpritzSource,
 * which keep the file name as the URL.
 */
package com.brirevik.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnebex.api.common.model.Content;

import java.util.Locale;

/**
 * For content in the context directory of another application
 */
public class LocalApplicationSpritzSource extends LocalSpritzSource {
    /**
     * type handle for associated local file
     */
    protected static final String localSourceType = "appdir";

    /**
     * The parcel holds only the four UrlSpritzSource strings and not the type, so this class's own
     * creator is what makes an unparcelled copy report "appdir" again instead of the base
     * "unspecified".
     */
    public static Parcelable.Creator<LocalApplicationSpritzSource> CREATOR
            = new Parcelable.Creator<LocalApplicationSpritzSource>()
    {
        public LocalApplicationSpritzSource createFromParcel(Parcel parcel)
        {
            return new LocalApplicationSpritzSource(parcel);
        }

        public LocalApplicationSpritzSource[] newArray(int size)
        {
            return new LocalApplicationSpritzSource[size];
        }
    };

    public LocalApplicationSpritzSource(String fileName) {
        super(fileName);
    }

    public LocalApplicationSpritzSource(String fileName, Locale contentLocale) {
        super(fileName, contentLocale);
    }

    public LocalApplicationSpritzSource(String fileName, Content.SelectorType selectorType, String selector) {
        super(fileName, selectorType, selector);
    }

    public LocalApplicationSpritzSource(String fileName, Content.SelectorType selectorType, String selector, Locale contentLocale) {
        super(fileName, selectorType, selector, contentLocale);
    }

    /**
     * Parcelable constructor
     * @param source Parcel containing SpritzSource contents
     */
    public LocalApplicationSpritzSource(Parcel source)
    {
        super(source);
    }

    @Override
    public String getLocalSourceType() {
        // Reads this class's own static constant; the same-named constant in LocalSpritzSource is
        // private, so each class answers with its own value.
        return localSourceType;
    }

}
