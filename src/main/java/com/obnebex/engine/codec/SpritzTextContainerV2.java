/*
 * Two-stream container in which stream 0 and stream 1 are held in sd0 and sd1; the named getters
 * and setters and the numbered getStream and setStream read and write the same two fields.
 */
package com.obnebex.engine.codec;

import java.util.List;

public class SpritzTextContainerV2 extends SpritzTextContainer {

    /**
     * getStreamCount reports 2 whether or not sd1 was set, so getStream(1) can return null for
     * containers filled only through sd0.
     */
    public static final int STREAM_COUNT = 2;
    public static final String FORMAT_ID = "V2";

    private List<Object> sd0;
    private List<Object> sd1;

    public List<Object> getSd0() {
        return sd0;
    }

    public void setSd0(List<Object> sd0) {
        this.sd0 = sd0;
    }

    public List<Object> getSd1() {
        return sd1;
    }

    public void setSd1(List<Object> sd1) {
        this.sd1 = sd1;
    }

    @Override
    public int getStreamCount() {
        return STREAM_COUNT;
    }

    @Override
    public List<Object> getStream(int streamNumber) {
        List<Object> stream;
        // Any stream number other than 0 or 1 throws IllegalArgumentException.
        switch (streamNumber) {
            case 0:
                stream = sd0;
                break;
            case 1:
                stream = sd1;
                break;
            default:
                throw new IllegalArgumentException("Invalid stream: " + streamNumber);
        }
        return stream;
    }

    /**
     * The list is stored by reference, so later changes to it are seen through this container.
     */
    public void setStream(int streamNumber, List<Object> stream) {
        switch (streamNumber) {
            case 0:
                sd0 = stream;
                break;
            case 1:
                sd1 = stream;
                break;
            default:
                throw new IllegalArgumentException("Invalid stream: " + streamNumber);
        }
    }

    @Override
    protected String initFormatId() {
        return FORMAT_ID;
    }
}
