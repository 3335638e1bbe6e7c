/*
 * Declares an accessibility service whose two callbacks are empty, so it reacts to no events and
 * no interrupts.
 */
package com.misaro.speedreadwithspritzapp;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class MyAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}

}
