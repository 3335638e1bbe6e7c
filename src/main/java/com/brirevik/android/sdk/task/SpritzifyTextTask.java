/*
 * Sends plain text to the API for processing and wraps the result as a playable container. The
 * constructor rejects null text and captures the logged-in user's id. run executes the API task of
 * the same name through the executor, keeps the server's plain text hash as the text's id, and
 * copies the result into an AndroidSpritzTextContainerV2. Results and failures are read from the
 * getters after run.
 */
package com.brirevik.android.sdk.task;

import com.brirevik.android.sdk.SpritzApiExecutor;
import com.brirevik.android.sdk.SpritzSDK;
import com.brirevik.android.sdk.SpritzUser;
import com.brirevik.api.client.model.AndroidSpritzTextContainerV2;
import com.obnebex.api.common.model.SpritzifiedText;
import com.obnebex.engine.codec.SpritzTextContainer;
import com.obnebex.engine.codec.SpritzTextContainerV2;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SpritzifyTextTask implements Runnable {

   /**
    * Shared by all instances, giving ids 0, 1, 2 and so on in creation order.
    */
   private static final AtomicInteger instanceCounter = new AtomicInteger();

   private final int id;

   private final Locale locale;

   private final String userId;

   private final SpritzApiExecutor executor;

   private final String plainText;

   private Throwable throwable;

   private SpritzTextContainer spritzTextContainer;

   private String plainTextHash;

   public SpritzifyTextTask(SpritzApiExecutor executor, String plainText, Locale locale) {
      if (plainText == null) {
         throw new IllegalArgumentException("The plainText argument must not be null");
      }
      this.executor = executor;
      this.plainText = plainText;
      this.locale = locale;
      this.id = instanceCounter.getAndIncrement();
      SpritzSDK sdk = SpritzSDK.getInstance();
      SpritzUser loggedInUser = sdk.getLoggedInUser();
      if (loggedInUser == null) {
         userId = null;
      } else {
         userId = loggedInUser.getUserId();
      }
   }

   public int getId() {
      return id;
   }

   public String getSpritzifiedTextId() {
      return plainTextHash;
   }

   public SpritzTextContainer getSpritzText() {
      return spritzTextContainer;
   }

   public Throwable getThrowable() {
      return throwable;
   }

   public void run() {
      try {
         // Fully qualified because the API task has the same simple name as this class.
         com.brirevik.api.client.task.content.SpritzifyTextTask task =
               new com.brirevik.api.client.task.content.SpritzifyTextTask(userId, plainText,
                     locale);
         executor.execute(task);
         SpritzifiedText spritzifiedText = task.getSpritizifedText();

         // Stored before the format check, so the hash is available even for a format not handled
         // below.
         this.plainTextHash = spritzifiedText.getPlainTextHash();

         // Only the V2 format produces a container; for any other format, spritzTextContainer
         // stays null and no throwable is set, so callers check getSpritzText for null as well.
         if (spritzifiedText.getSd0().equals(SpritzTextContainerV2.FORMAT_ID)) {
            AndroidSpritzTextContainerV2 spritzTextContainerv2 = new AndroidSpritzTextContainerV2();
            spritzTextContainerv2.setSd0((List) spritzifiedText.getSd1());
            spritzTextContainerv2.setSd1((List) spritzifiedText.getSd2());
            spritzTextContainerv2.setDuration(spritzifiedText.getDuration());
            // Uses the local plainText rather than text returned by the server.
            spritzTextContainerv2.setPlainText(plainText);
            spritzTextContainerv2.setRawWordCount(spritzifiedText.getRawWordCount());
            this.spritzTextContainer = spritzTextContainerv2;
         }
         
      } catch (Throwable t) {
         this.throwable = t;
      }
   }

}
