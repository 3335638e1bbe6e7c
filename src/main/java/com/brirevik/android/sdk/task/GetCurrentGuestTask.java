/*
 * Fetches the current guest from the API in the background, but first checks for an active network
 * when the app is able to. isOnline consults ConnectivityManager only if the app's manifest
 * requests ACCESS_NETWORK_STATE; otherwise it assumes the device is online. The guest or the
 * failure is stored for the caller to read once the task finishes.
 */
package com.brirevik.android.sdk.task;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.brirevik.android.sdk.SpritzApiExecutor;
import com.obnebex.api.common.model.Guest;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCurrentGuestTask extends AsyncTask<Void, Void, Void> {

   private static final Logger logger = LoggerFactory.getLogger(GetCurrentGuestTask.class);

   private final Context context;

   /**
    * Shared by all instances, giving ids 0, 1, 2 and so on in creation order.
    */
   private static final AtomicInteger instanceCounter = new AtomicInteger();

   private final int id;

   private final SpritzApiExecutor executor;

   private Throwable throwable;

   private Guest guest;

   public GetCurrentGuestTask(Context context, SpritzApiExecutor executor) {
      this.context = context;
      this.executor = executor;
      this.id = instanceCounter.getAndIncrement();
   }

   public Guest getGuest() {
      return guest;
   }

   public int getId() {
      return id;
   }

   public Throwable getThrowable() {
      return this.throwable;
   }

   protected Void doInBackground(Void... params) {
      try {

         if (isOnline()) {
            // Fully qualified because the API task shares this class's simple name.
            com.brirevik.api.client.task.guest.GetCurrentGuestTask task = new com.brirevik.api.client.task.guest.GetCurrentGuestTask();
            executor.execute(task);
            this.guest = task.getGuest();
         } else {
            throw new IllegalStateException("Unable to get information about the current guest, no network connection");
         }

      } catch (Throwable t) {
         this.throwable = t;
      }
      return null;
   }

   private boolean hasPermission(String permission) {
      // Checks the permissions the package requests, not whether they were granted; any lookup
      // failure is logged and returns false.
      boolean result = false;
      try {
         PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_PERMISSIONS);
         if (info.requestedPermissions != null) {
            for (String p : info.requestedPermissions) {
               if (p.equals(permission)) {
                  result=true;
                  break;
               }
            }
         }
      } catch (Exception e) {
         logger.error("Unable to obtain package permissions", e);
      }
      return result;
   }

   private boolean isOnline() {
      // Starts true, so without the permission the request is attempted and any network error
      // surfaces from the API call instead.
      boolean online = true;
      if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
         ConnectivityManager cm =
               (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo netInfo = cm.getActiveNetworkInfo();
         // No active network info counts as offline, while a network that is still connecting
         // counts as online.
         if (netInfo == null) {
            online = false;
         } else {
            online = netInfo.isConnectedOrConnecting();
         }
      }
      return online;
   }

}
