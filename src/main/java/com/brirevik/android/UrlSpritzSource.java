/*
 * Describes content fetched from a URL, with an optional selector type and selector string that
 * pick part of the page, an optional locale, and cache settings. The three shorter constructors
 * pass null for what they leave out and delegate to the full one. writeToParcel and the Parcel
 * constructor must keep the same order: URL, selector type name, selector, locale.
 */
package com.brirevik.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevik.android.sdk.caching.ContentCacheEntry;
import com.brirevik.android.util.ParcelUtil;
import com.obnebex.api.common.model.Content;

import java.util.Locale;

/**
 * SpritzSource from HTTP HREF URL
 */
public class UrlSpritzSource implements SpritzSource, ContentCacheEntry {
    private final Locale locale;
    private String cacheId;
    /**
     * Defaults to DOWNLOAD_ONLY; it and cacheId are not parcelled, so an unparcelled copy has the
     * defaults again.
     */
    private CachePolicy cachePolicy = CachePolicy.DOWNLOAD_ONLY;
    private final Content.SelectorType selectorType;
    private final String selector;
	private final String url;

    public static Parcelable.Creator<UrlSpritzSource> CREATOR
            = new Parcelable.Creator<UrlSpritzSource>()
    {
        public UrlSpritzSource createFromParcel(Parcel parcel)
        {
            return new UrlSpritzSource(parcel);
        }

        public UrlSpritzSource[] newArray(int size)
        {
            return new UrlSpritzSource[size];
        }
    };

    public UrlSpritzSource(String url) {
        // Both selector fields and the locale stay null, and writeToParcel handles a null selector
        // type.
        this(url, null, null, null);
    }

    public UrlSpritzSource(String url, Locale contentLocale) {
        this(url, null, null, contentLocale);
    }

    public UrlSpritzSource(String url, Content.SelectorType selectorType, String selector) {
        this(url, selectorType, selector, null);
    }

    public UrlSpritzSource(String url, Content.SelectorType selectorType, String selector, Locale contentLocale) {
        this.url = url;
        this.selector = selector;
        this.selectorType = selectorType;
        this.locale = contentLocale;
    }

    /**
	 * Parcelable constructor
	 * @param source Parcel containing SpritzSource contents
	 */
	public UrlSpritzSource(Parcel source)
	{
		this.url = source.readString();
        // writeToParcel stores null when no selector type was given
        String selectorTypeName = source.readString();
        // valueOf looks a constant up by its name, so this round trip holds while the selector
        // type's toString returns that name, as an enum's does by default.
        this.selectorType = selectorTypeName == null ? null : Content.SelectorType.valueOf(selectorTypeName);
        this.selector = source.readString();
        this.locale = ParcelUtil.localeFromString(source.readString());
	}

	@Override
	public Object getContent() {
		return url;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

    public String getSelector() {
        return selector;
    }

    public Content.SelectorType getSelectorType() {
        return selectorType;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Each field is written as a string, even when null.
        dest.writeString(url);
        dest.writeString(selectorType == null ? null : selectorType.toString());
        dest.writeString(selector);
        dest.writeString(ParcelUtil.localeToString(locale));
    }

	@Override
	public void setCachePolicy(CachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
	}

	@Override
	public CachePolicy getCachePolicy() {
		return cachePolicy;
	}

	@Override
	public String getCacheId() {
		// With no id set, the id comes from the URL's hash, so the same URL always maps to the
		// same id; for example "a" gives 97, so "97". The URL must be non-null here.
		return cacheId != null ? cacheId : Integer.toString(getContent().hashCode());
	}

	@Override
	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

}
