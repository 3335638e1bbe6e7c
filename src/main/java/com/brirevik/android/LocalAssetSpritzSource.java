/*
 * Tags a file name as an Android asset by reporting the "asset" type, and leaves storage,
 * parcelling and caching to LocalSpritzSource and UrlSpritzSource, where the name travels as the
 * URL.
 */
package com.brirevik.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnebex.api.common.model.Content;

import java.util.Locale;

/**
 * For content in an Android asset
 */
public class LocalAssetSpritzSource extends LocalSpritzSource {

    /**
     * type handle for associated local file
     */
    protected static final String localSourceType = "asset";

    /**
     * The type is not written to the parcel, so rebuilding through this creator, and not the base
     * one, is what keeps the "asset" answer after unparcelling.
     */
    public static Parcelable.Creator<LocalAssetSpritzSource> CREATOR
            = new Parcelable.Creator<LocalAssetSpritzSource>()
    {
        public LocalAssetSpritzSource createFromParcel(Parcel parcel)
        {
            return new LocalAssetSpritzSource(parcel);
        }

        public LocalAssetSpritzSource[] newArray(int size)
        {
            return new LocalAssetSpritzSource[size];
        }
    };


    public LocalAssetSpritzSource(String fileName) {
        super(fileName);
    }

    public LocalAssetSpritzSource(String fileName, Locale contentLocale) {
        super(fileName, contentLocale);
    }

    public LocalAssetSpritzSource(String fileName, Content.SelectorType selectorType, String selector) {
        super(fileName, selectorType, selector);
    }

    public LocalAssetSpritzSource(String fileName, Content.SelectorType selectorType, String selector, Locale contentLocale) {
        super(fileName, selectorType, selector, contentLocale);
    }

    /**
     * Parcelable constructor
     * @param source Parcel containing SpritzSource contents
     */
    public LocalAssetSpritzSource(Parcel source)
    {
        super(source);
    }

    @Override
    public String getLocalSourceType() {
        // Overrides the base lookup so callers see "asset" here, not "unspecified".
        return localSourceType;
    }
}
