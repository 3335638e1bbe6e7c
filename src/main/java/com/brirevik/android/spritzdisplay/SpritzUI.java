/*
 * Lets a display report whether it is uninitialized, created or running.
 */
package com.brirevik.android.spritzdisplay;

public interface SpritzUI {

    public static enum UIState {
        uninitialized,
        created,
        running
    }

    UIState getUIState();
}
