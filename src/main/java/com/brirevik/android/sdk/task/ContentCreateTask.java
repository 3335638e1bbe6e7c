/*
 * Turns retrieved page data into a playable text container by submitting it to the API as a new
 * version of an existing content item. The constructor captures the logged-in user's id at that
 * moment. run submits through the shared executor, then copies the returned version's fields into
 * an AndroidSpritzTextContainerV2. Results and any failure are kept in fields, so a caller runs
 * the task and then reads getThrowable, getContentVersionId and getSpritzText.
 */
package com.brirevik.android.sdk.task;

import com.brirevik.android.sdk.SpritzApiExecutor;
import com.brirevik.android.sdk.SpritzSDK;
import com.brirevik.android.sdk.SpritzUser;
import com.brirevik.api.client.model.AndroidSpritzTextContainerV2;
import com.brirevik.api.client.task.content.SubmitContentVersionDataTask;
import com.obnebex.api.common.model.ContentVersion;
import com.obnebex.api.common.util.net.RetrievedContent;
import com.obnebex.engine.codec.SpritzTextContainer;
import com.obnebex.engine.codec.SpritzTextContainerV2;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentCreateTask implements Runnable {

   private static final Logger logger = LoggerFactory.getLogger(ContentCreateTask.class);

   /**
    * Shared by every instance, so ids count 0, 1, 2 and so on in construction order within the
    * process.
    */
   private static final AtomicInteger instanceCounter = new AtomicInteger();

   private final int id;

   private final String userId;

   private final SpritzApiExecutor executor;

   private final String url;

   private final RetrievedContent retrievedData;

   private final Date retrievedDate;

   private String contentId;

   private String contentVersionId;

   private Throwable throwable;

   private SpritzTextContainer spritzText;

   private ContentVersion contentVersion;

   public ContentCreateTask(SpritzApiExecutor executor, String url, Date retrievedDate, RetrievedContent retrievedData, String contentId) {
      this.executor = executor;
      this.contentId = contentId;
      this.url = url;
      this.retrievedDate = retrievedDate;
      this.retrievedData = retrievedData;
      this.id = instanceCounter.getAndIncrement();
      SpritzSDK sdk = SpritzSDK.getInstance();
      SpritzUser loggedInUser = sdk.getLoggedInUser();
      // With no logged-in user, the submission goes out with a null user id.
      if (loggedInUser == null) {
         userId = null;
      } else {
         userId = loggedInUser.getUserId();
      }
   }

   public String getContentVersionId() {
      return contentVersionId;
   }

   public int getId() {
      return id;
   }

   public SpritzTextContainer getSpritzText() {
      return spritzText;
   }

   public Throwable getThrowable() {
      return throwable;
   }

   @SuppressWarnings("deprecation")
   protected ContentVersion createContentVersion() {
      // Passes the stored user, content id, retrieval date and data with two fixed flags; the
      // version is read from the task right after execute returns.
      SubmitContentVersionDataTask submitTask = new SubmitContentVersionDataTask(userId, contentId, retrievedDate, retrievedData, false, true);
      executor.execute(submitTask);
      ContentVersion contentVersion = submitTask.getContentVersion();
      if (logger.isInfoEnabled()) {
         logger.info("Successfully created contentVersion " + contentVersion.getId());
      }
      return contentVersion;
   }

   public void run() {
      try {
         this.contentVersion = createContentVersion();
         // Set before the format check, so the version id stays available even when the format is
         // rejected below.
         this.contentVersionId = contentVersion.getId();
         // Only the V2 format id is accepted; the version's sd1 and sd2 lists become the
         // container's sd0 and sd1, shifted by one because sd0 carries the format id.
         if (contentVersion.getSd0().equals(SpritzTextContainerV2.FORMAT_ID)) {
            AndroidSpritzTextContainerV2 spritzTextContainerV2 = new AndroidSpritzTextContainerV2();
            spritzTextContainerV2.setSd0((List) contentVersion.getSd1());
            spritzTextContainerV2.setSd1((List) contentVersion.getSd2());
            spritzTextContainerV2.setPlainText(contentVersion.getPlainText());
            spritzTextContainerV2.setDuration(contentVersion.getDuration());
            spritzTextContainerV2.setRawWordCount(contentVersion.getRawWordCount());
            this.spritzText = spritzTextContainerV2;
         } else {
            throw new RuntimeException("Unsupported format: " + contentVersion.getSd0());
         }
      } catch (Throwable t) {
         this.throwable = t;
      }
   }

}
