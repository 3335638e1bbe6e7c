/*
 * Plain holder for a user's reading speed and ramp-up list, with no checks on either value.
 */
package com.brirevik.android.sdk;

import java.util.List;

class SpritzUserSettings {
    private List<Integer> rampUp;
    private int speed;

    public List<Integer> getRampUp() {
        return rampUp;
    }

    public void setRampUp(List<Integer> rampUp) {
        this.rampUp = rampUp;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
