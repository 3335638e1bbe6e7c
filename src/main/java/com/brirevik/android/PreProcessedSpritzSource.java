package com.brirevik.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevik.api.client.model.AndroidSpritzTextContainerV2;
import com.obnebex.common.util.LocaleUtil;
import com.obnebex.engine.codec.SpritzTextContainer;
import com.obnebex.engine.codec.SpritzTextContainerV2;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * pre-processed content
 */
public class PreProcessedSpritzSource implements SpritzSource, Serializable {
    private Locale locale;

    /**
     * Only the Parcel constructor assigns mediaCount, and writeToParcel carries it on unchanged.
     */
    private int mediaCount;

    private String contentVersionId;

    private SpritzTextContainer content;

    public static Parcelable.Creator<PreProcessedSpritzSource> CREATOR
            = new Parcelable.Creator<PreProcessedSpritzSource>()
    {
        public PreProcessedSpritzSource createFromParcel(Parcel parcel)
        {
            return new PreProcessedSpritzSource(parcel);
        }

        public PreProcessedSpritzSource[] newArray(int size)
        {
            return new PreProcessedSpritzSource[size];
        }
    };

    /**
     * Leaves every field null or zero. writeToParcel dereferences content, so content must be set
     * before this object is parcelled.
     */
    public PreProcessedSpritzSource() {}

    public PreProcessedSpritzSource(String contentVersionId, SpritzTextContainer content) {
        this.contentVersionId = contentVersionId;
        this.content = content;
    }

    /**
     * Field order must match writeToParcel: locale string, mediaCount, contentVersionId, then the
     * content block.
     */
    public PreProcessedSpritzSource(Parcel source)
    {
        this.locale = LocaleUtil.parseLocale(source.readString());
        this.mediaCount = source.readInt();
        this.contentVersionId = source.readString();
        this.content = readContent(source);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public Object getContent() {
        return content;
    }

    public String getContentVersionId() {
        return contentVersionId;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A missing locale is written as a null string, not as text.
        dest.writeString(locale == null ? null : locale.toString());
        dest.writeInt(mediaCount);
        dest.writeString(contentVersionId);
        writeContent(content, dest);
    }

    /**
     * Expects a format id first, then two lists put into streams 0 and 1 of a new V2 container,
     * then its duration and plain text. Any other format id throws.
     */
    private SpritzTextContainer readContent(Parcel source) {
        String formatId = source.readString();
        if ( ! formatId.equals(SpritzTextContainerV2.FORMAT_ID))
            throw new RuntimeException("Unsupported SpritzTextContainer format: " + formatId);

        AndroidSpritzTextContainerV2 result = new AndroidSpritzTextContainerV2();

        ClassLoader cl = getClass().getClassLoader();

        for (int i=0; i < SpritzTextContainerV2.STREAM_COUNT; ++i) {
            @SuppressWarnings("unchecked") // came from the container so it should be the correct type
            List<Object> stream = source.readArrayList(cl);

            result.setStream(i, stream);
        }
        result.setDuration(source.readFloat());
        result.setPlainText(source.readString());

        return result;
    }

    /**
     * Writes the format id, then each stream as a list, then the duration and plain text the reader
     * times and shows the words by. readContent accepts only "V2" followed by exactly two streams.
     */
    private void writeContent(SpritzTextContainer content, Parcel dest) {
        dest.writeString(content.getFormatId());

        for (int i=0; i < content.getStreamCount(); ++i) {
            List<Object> stream = content.getStream(i);

            dest.writeList(stream);
        }
        AndroidSpritzTextContainerV2 timed = content instanceof AndroidSpritzTextContainerV2 ? (AndroidSpritzTextContainerV2) content : new AndroidSpritzTextContainerV2();
        dest.writeFloat(timed.getDuration());
        dest.writeString(timed.getPlainText());
    }
}
