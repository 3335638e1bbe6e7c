/*
 * A do-nothing dialog click listener, shared through one instance that is created on the first
 * getInstance call.
 */
package com.brirevik.android.util;

import android.content.DialogInterface;

public class DefaultDialogInterfaceOnClickListener implements  DialogInterface.OnClickListener {

    private static DefaultDialogInterfaceOnClickListener INSTANCE;

    public static DefaultDialogInterfaceOnClickListener getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new DefaultDialogInterfaceOnClickListener();
        }

        return INSTANCE;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //do nothing by default
    }
}
