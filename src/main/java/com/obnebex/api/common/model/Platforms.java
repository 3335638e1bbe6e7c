/*
 * Plain set of yes/no flags for ten named platforms, including two web variants, plus a free-text
 * other value; every flag reads false and other reads null until set.
 */
package com.obnebex.api.common.model;

/**
 * Uses the same names as DesiredPlatforms for its six common flags but declares no common type
 * with it, so moving values between the two means copying each flag.
 */
public class Platforms {

    private String other;

    /**
     * Each flag is independent: any combination, including all false or all true, is stored as
     * given, and nothing relates a flag to the other text.
     */
    private boolean iOS;
    private boolean android;
    private boolean blackberryOS;
    private boolean firefoxOS;
    private boolean windowsPhone;
    private boolean webDesktop;
    private boolean webMobile;
    private boolean kindle;
    private boolean nook;
    private boolean tizen;

    /**
     * Under JavaBeans naming, getiOS and setiOS map to a property named iOS that matches the
     * field, whereas a getIOS spelling would map to IOS.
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

    public boolean getBlackberryOS() {
        return blackberryOS;
    }

    public void setBlackberryOS(boolean blackberryOS) {
        this.blackberryOS = blackberryOS;
    }

    public boolean getFirefoxOS() {
        return firefoxOS;
    }

    public void setFirefoxOS(boolean firefoxOS) {
        this.firefoxOS = firefoxOS;
    }

    public boolean getWindowsPhone() {
        return windowsPhone;
    }

    public void setWindowsPhone(boolean windowsPhone) {
        this.windowsPhone = windowsPhone;
    }

    public boolean getWebDesktop() {
        return webDesktop;
    }

    public void setWebDesktop(boolean webDesktop) {
        this.webDesktop = webDesktop;
    }

    public boolean getWebMobile() {
        return webMobile;
    }

    public void setWebMobile(boolean webMobile) {
        this.webMobile = webMobile;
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
