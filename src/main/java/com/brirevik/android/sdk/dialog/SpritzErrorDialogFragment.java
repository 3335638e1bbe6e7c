/*
 * Shows an error alert whose title, message and button label come from fragment arguments, falling
 * back to "Error", "An error occurred" and "OK" when a value is absent. Callers fill a Builder,
 * and its create call hands the collected Bundle to a new fragment as its arguments.
 * onCreateDialog then reads those arguments back and builds an AlertDialog with a single neutral
 * button.
 */
package com.brirevik.android.sdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.brirevik.android.util.DefaultDialogInterfaceOnClickListener;

public class SpritzErrorDialogFragment extends DialogFragment {

   private static final String ARG_TITLE = "title";

   private static final String ARG_MESSAGE = "message";

   private static final String ARG_BUTTON = "button";

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Relies on arguments set through Builder.create; any missing key reads as null and gets its
      // default below.
      Bundle args = getArguments();
      String title = args.getString(ARG_TITLE);
      String message = args.getString(ARG_MESSAGE);
      String button = args.getString(ARG_BUTTON);
      if (title == null) {
         title = "Error";
      }
      if (message == null) {
         message = "An error occurred";
      }
      if (button == null) {
         button = "OK";
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(title);
      builder.setMessage(message);
      builder.setNeutralButton(button, DefaultDialogInterfaceOnClickListener.getInstance());
      // Create the AlertDialog object and return it
      return builder.create();
   }

   public static class Builder {

      /**
       * Holds values under the same keys onCreateDialog reads; a setter that is never called
       * leaves its key absent, so the default applies.
       */
      private Bundle args;

      public Builder() {
         args = new Bundle();
      }

      public void setTitle(String title) {
         args.putString(ARG_TITLE, title);
      }

      public void setMessage(String message) {
         args.putString(ARG_MESSAGE, message);
      }

      public void setButton(String button) {
         args.putString(ARG_BUTTON, button);
      }

      public SpritzErrorDialogFragment create() {
         SpritzErrorDialogFragment dialogFragment = new SpritzErrorDialogFragment();
         dialogFragment.setArguments(args);
         return dialogFragment;
      }
   }

}
