package com.brirevik.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnebex.api.common.model.Content;

import java.util.Locale;

/**
 * SpritzSource class for content from the local file system
 */
public class LocalSpritzSource extends UrlSpritzSource {

    /**
     * type handle for associated local file
     */
    private static final String localSourceType = "unspecified";

    public static Parcelable.Creator<LocalSpritzSource> CREATOR
            = new Parcelable.Creator<LocalSpritzSource>()
    {
        public LocalSpritzSource createFromParcel(Parcel parcel)
        {
            return new LocalSpritzSource(parcel);
        }

        public LocalSpritzSource[] newArray(int size)
        {
            return new LocalSpritzSource[size];
        }
    };

    /**
     * Constructor
     * @param fileName Name of the file
     */
    public LocalSpritzSource(String fileName) {
        // The file name is stored as the url, so getContent and the default cache id are both
        // based on it.
        super(fileName);
    }

    /**
     * Constructor
     * @param fileName Name of the file
     * @param contentLocale Locale of the content
     */
    public LocalSpritzSource(String fileName, Locale contentLocale) {
        super(fileName, contentLocale);
    }

    /**
     * Constructor
     * @param fileName Name of the file
     * @param selectorType Type of selector used to specify content in the HTML source
     * @param selector The selector string that specifies content in the HTML source
     */
    public LocalSpritzSource(String fileName, Content.SelectorType selectorType, String selector) {
        super(fileName, selectorType, selector);
    }

    /**
     * Constructor
     * @param fileName Name of the file
     * @param selectorType Type of selector used to specify content in the HTML source
     * @param selector The selector string that specifies content in the HTML source
     * @param contentLocale Locale of the content
     */
    public LocalSpritzSource(String fileName, Content.SelectorType selectorType, String selector, Locale contentLocale) {
        super(fileName, selectorType, selector, contentLocale);
    }

    /**
     * Parcelable constructor
     * @param source Parcel containing SpritzSource contents
     */
    public LocalSpritzSource(Parcel source)
    {
        // Reads the fields in the order UrlSpritzSource writes them. The local source type is not
        // in the parcel and comes only from the concrete class.
        super(source);
    }

    /**
     * Returns "unspecified". Subclasses override this method, because hiding the static field
     * alone would not change what it returns.
     */
    public String getLocalSourceType() {
        return localSourceType;
    }

}
