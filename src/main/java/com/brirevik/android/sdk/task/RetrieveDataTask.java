/*
 * Downloads the given url with URLUtil when run, keeping either the retrieved content or the
 * failure for the caller to read afterwards.
 */
package com.brirevik.android.sdk.task;

import com.obnebex.api.common.util.net.RetrievedContent;
import com.obnebex.api.common.util.net.URLUtil;

public class RetrieveDataTask implements Runnable {

   private final String url;

   private RetrievedContent content;

   private Throwable throwable;

   public RetrieveDataTask(String url) {
      this.url = url;
   }

   public RetrievedContent getContent() {
      return content;
   }

   public Throwable getThrowable() {
      return this.throwable;
   }

   public void run() {
      try {
         content = URLUtil.retrieve(url);
      } catch (Throwable t) {
         this.throwable = t;
      }
   }

}
