/*
 * Serializable container adding duration, plain text and raw word count to the two data streams of
 * SpritzTextContainerV2. The streams live in the fields sd0 and sd1, which the overridden
 * accessors read and write directly. getStream and setStream address those same fields by index,
 * so both routes always see the same lists.
 */
package com.brirevik.api.client.model;

import com.obnebex.engine.codec.SpritzTextContainerV2;

import java.io.Serializable;
import java.util.List;

public class AndroidSpritzTextContainerV2 extends SpritzTextContainerV2 implements Serializable {

    private float duration;
    private String plainText;
    private int rawWordCount;
    private List<Object> sd0;
    private List<Object> sd1;

    public AndroidSpritzTextContainerV2() {
    }

    /**
     * Takes the list references returned by the source container's getSd0 and getSd1 without
     * copying their contents. plainText is left null here and must be set through setPlainText.
     */
    public AndroidSpritzTextContainerV2(SpritzTextContainerV2 container, float duration, int rawWordCount) {
        this.sd0 = container.getSd0();
        this.sd1 = container.getSd1();
        this.duration = duration;
        this.rawWordCount = rawWordCount;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public int getRawWordCount() {
        return rawWordCount;
    }

    public void setRawWordCount(int rawWordCount) {
        this.rawWordCount = rawWordCount;
    }

    @Override
    public List<Object> getSd0() {
        return sd0;
    }

    @Override
    public void setSd0(List<Object> sd0) {
        this.sd0 = sd0;
    }

    @Override
    public List<Object> getSd1() {
        return sd1;
    }

    @Override
    public void setSd1(List<Object> sd1) {
        this.sd1 = sd1;
    }

    @Override
    public List<Object> getStream(int index) {
        List<Object> stream;

        // Index 0 maps to sd0 and 1 to sd1. Any other value, for example 2 or -1, throws
        // IllegalArgumentException instead of returning null.
        switch (index) {

        case 0:
            stream = sd0;
            break;

        case 1:
            stream = sd1;
            break;

        default:
            throw new IllegalArgumentException("Invalid stream: " + index);
        }

        return stream;
    }

    @Override
    public void setStream(int index, List<Object> stream) {
        // Uses the same index mapping as getStream, so setStream(1, list) followed by getStream(1)
        // returns that list.
        switch (index) {

        case 0:
            this.sd0 = stream;
            break;

        case 1:
            this.sd1 = stream;
            break;

        default:
            throw new IllegalArgumentException("Invalid stream: " + index);
        }
    }

}
