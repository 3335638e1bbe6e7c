/*
 * Holds a text string and its locale as content that can also be cached. Only the text and the
 * locale go through a parcel, so the cache policy and cache id return to their defaults in an
 * unparcelled copy.
 */
package com.brirevik.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevik.android.sdk.caching.ContentCacheEntry;
import com.brirevik.android.util.ParcelUtil;

import java.util.Locale;

public class SimpleSpritzSource implements SpritzSource, ContentCacheEntry {
	private String content;
	private Locale locale;
	/**
	 * Starts as DOWNLOAD_ONLY until setCachePolicy is called; this value is not parcelled.
	 */
	private CachePolicy cachePolicy = CachePolicy.DOWNLOAD_ONLY;
	private String cacheId;

    public static Parcelable.Creator<SimpleSpritzSource> CREATOR
            = new Parcelable.Creator<SimpleSpritzSource>()
    {
        public SimpleSpritzSource createFromParcel(Parcel parcel)
        {
            return new SimpleSpritzSource(parcel);
        }

        public SimpleSpritzSource[] newArray(int size)
        {
            return new SimpleSpritzSource[size];
        }
    };

	/**
	 * Parcelable constructor
	 * @param source Parcel containing SpritzSource contents
	 */
	public SimpleSpritzSource(Parcel source)
	{
		this.content = source.readString();
		// Must read in the same order writeToParcel writes: text first, then the locale string.
		this.locale = ParcelUtil.localeFromString(source.readString());
	}

	public SimpleSpritzSource(String content, Locale locale) {
		this.content = content;
		this.locale = locale;
	}
	
	@Override
	public Object getContent() {
		return content;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
		dest.writeString(content);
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
		// Without a set id, the id is the string's hash, so equal texts share an id; for example
		// "ab" gives 97*31+98 = 3105, so "3105". Content must be non-null here, or the hashCode
		// call throws NullPointerException.
		return cacheId != null ? cacheId : Integer.toString(getContent().hashCode());
	}

	@Override
	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

}
