/*
 * Contract for a view that is set up, fed text, and destroyed, reporting the end of a wait and its
 * destruction to one listener.
 */
package com.misaro.speedreadwithspritzapp.Interfaces;

public interface SpritzViewInterface {
    void setOnSpritzListener(OnSpritzListener listener);

    void initializeView();

    void sendText(String text);

    void destroyView();

    interface OnSpritzListener {
        void endWait();

        void destroyed();
    }
}
