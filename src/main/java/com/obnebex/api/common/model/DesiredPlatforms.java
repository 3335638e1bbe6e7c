/*
 * Plain set of yes/no flags for six named platforms plus a free-text other value. Every flag reads
 * false until set, and no supertype is shared with Platforms, which declares ten flags.
 */
package com.obnebex.api.common.model;

public class DesiredPlatforms {

    /**
     * Null until set; nothing checks it against the flags below.
     */
    private String other;
    private boolean iOS;
    private boolean android;
    private boolean windowsPhone;
    private boolean kindle;
    private boolean nook;
    private boolean tizen;

    /**
     * Under JavaBeans naming, getiOS and setiOS yield a property named iOS that matches the field;
     * a getIOS spelling would yield IOS.
     */
    public boolean getiOS() {
        return iOS;
    }

    public void setiOS(boolean iOS) {
        this.iOS = iOS;
    }

    public boolean getAndroid() {
        return android;
    }

    public void setAndroid(boolean android) {
        this.android = android;
    }

    public boolean getWindowsPhone() {
        return windowsPhone;
    }

    public void setWindowsPhone(boolean windowsPhone) {
        this.windowsPhone = windowsPhone;
    }

    public boolean getKindle() {
        return kindle;
    }

    public void setKindle(boolean kindle) {
        this.kindle = kindle;
    }

    public boolean getNook() {
        return nook;
    }

    public void setNook(boolean nook) {
        this.nook = nook;
    }

    public boolean getTizen() {
        return tizen;
    }

    public void setTizen(boolean tizen) {
        this.tizen = tizen;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }
}
