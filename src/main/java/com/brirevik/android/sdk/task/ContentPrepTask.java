/*
 * Builds an AndroidSpritzText in the background, either from raw text or from an already processed
 * container, and records an id for the content. With a Reader and locale, it loads the text while
 * hashing it and uses the hex digest as the version id. With a container wrapper, it reuses the
 * wrapper's id and container. doInBackground calls run and stores any failure, which callers read
 * with getThrowable alongside getSpritzText and getContentVersionId.
 */
package com.brirevik.android.sdk.task;

import android.os.AsyncTask;

import com.brirevik.android.util.HashingReaderWrapper;
import com.brirevik.android.util.StringUtil;
import com.brirevik.api.client.model.AndroidSpritzText;
import com.brirevik.api.client.model.AndroidSpritzTextContainerV2;
import com.brirevik.api.client.model.AndroidSpritzTextContainerWrapper;
import com.obnebex.engine.codec.SpritzTextContainer;

import java.io.Reader;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ContentPrepTask extends AsyncTask<Void, Void, Void> {

   private static final AtomicInteger instanceCounter = new AtomicInteger();

   private final int id;

   private final Locale locale;

   private final Reader reader;

   private final AndroidSpritzTextContainerWrapper containerWrapper;

   private String contentVersionId;

   private AndroidSpritzText spritzText;

   private Throwable throwable;

   public ContentPrepTask(Reader reader, Locale locale) {
      this.reader = reader;
      this.locale = locale;
      // A null wrapper is what selects the reader path in run.
      this.containerWrapper = null;
      this.id = instanceCounter.getAndIncrement();
   }

   public ContentPrepTask(AndroidSpritzTextContainerWrapper containerWrapper){
     this.reader = null;
     this.locale = null;
     this.containerWrapper = containerWrapper;
     this.id = instanceCounter.getAndIncrement();
   }


   public String getContentVersionId() {
      return contentVersionId;
   }
   
   public int getId() {
      return id;
   }
   
   public Throwable getThrowable() {
      return this.throwable;
   }
   
   public AndroidSpritzText getSpritzText() {
      return spritzText;
   }

   public void run() {
      AndroidSpritzText st = new AndroidSpritzText();
      if (containerWrapper == null){
         // The wrapper hashes the text as load reads it, as UTF-8 under SHA-256, so identical text
         // yields the same id.
         HashingReaderWrapper wrapper = new HashingReaderWrapper(reader, "UTF-8", "SHA-256");
         st.load(wrapper, locale);
         // Taken after load so the digest covers everything load consumed.
         byte[] hash = wrapper.digest();
         contentVersionId = StringUtil.hexEncode(hash);
      } else {
         contentVersionId = containerWrapper.getContentVersionId();
         SpritzTextContainer container = containerWrapper.getSpritzTextContainer();
         if (container instanceof AndroidSpritzTextContainerV2){
            // Use the right version of load depending on the container version
           st.load((AndroidSpritzTextContainerV2)container);
         } else {
           st.load(container);
         }
      }
      // Assigned only after loading finishes, so a failed load leaves spritzText null.
      spritzText = st;
   }
   
   protected Void doInBackground(Void... params) {
      try {
         run();
      } catch (Throwable t) {
         this.throwable = t;
      }
      return null;
   }

}
