/*
 * Looks up the newest processed version of a page or selection and turns it into a playable text
 * container. run first saves a Content record built from the url, locale and selector through
 * SaveContentTask. It then asks for that content's versions, newest first and one per page, and
 * converts the first one into an AndroidSpritzTextContainerV2. The constructor captures the
 * logged-in user's id, and every call goes through the same executor with it. Outcomes stay in
 * fields for the caller to read after run.
 */
package com.brirevik.android.sdk.task;

import com.brirevik.android.sdk.SpritzApiExecutor;
import com.brirevik.android.sdk.SpritzSDK;
import com.brirevik.android.sdk.SpritzUser;
import com.brirevik.api.client.model.AndroidSpritzTextContainerV2;
import com.brirevik.api.client.task.content.FindContentVersionsByContentIdTask;
import com.brirevik.api.client.task.content.SaveContentTask;
import com.obnebex.api.client.model.Pageable;
import com.obnebex.api.client.model.Sort;
import com.obnebex.api.common.model.Content;
import com.obnebex.api.common.model.ContentVersion;
import com.obnebex.engine.codec.SpritzTextContainer;
import com.obnebex.engine.codec.SpritzTextContainerV2;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentFetchTask implements Runnable {

   private static final Logger logger = LoggerFactory.getLogger(ContentFetchTask.class);

   /**
    * Counts across all instances, giving ids 0, 1, 2 and so on in construction order.
    */
   private static final AtomicInteger instanceCounter = new AtomicInteger();

   private final int id;

   private final Locale locale;

   private final String userId;

   private final SpritzApiExecutor executor;

   private final String url;

   private final Content.SelectorType selectorType;

   private final String selector;

   private Throwable throwable;

   private SpritzTextContainer spritzTextContainer;

   private Content content;

   private ContentVersion contentVersion;

   public ContentFetchTask(SpritzApiExecutor executor, String url, Content.SelectorType selectorType, String selector, Locale locale) {
      this.executor = executor;
      this.url = url;
      this.selectorType = selectorType;
      this.selector = selector;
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

   public SpritzTextContainer getSpritzText() {
      return spritzTextContainer;
   }

   /**
    * Only valid once run has saved the content; before that, or if the save failed, content is
    * null and this throws a NullPointerException.
    */
   public String getContentId() {
      return content.getId();
   }

   public String getContentVersionId() {
      // Null-safe, returning null when no version was found.
      return contentVersion == null ? null : contentVersion.getId();
   }

   public Throwable getThrowable() {
      return throwable;
   }

   protected Content getContent() {
      // The method returns the Content that the save task reports, not this local object, and that
      // returned id is what the version lookup uses.
      Content content = new Content();
      content.setUrl(url);
      content.setLocale(locale);
      content.setSelectorType(selectorType);
      content.setSelector(selector);

      SaveContentTask saveContentTask = new SaveContentTask(userId, content);
      executor.execute(saveContentTask);
      return saveContentTask.getContent();
   }

   protected ContentVersion getContentVersion(Content content) {
      // Requests page 0 with size 1, sorted by lastRetrievedDate descending, so the single result
      // is the most recently retrieved version.
      FindContentVersionsByContentIdTask findVersionsTask = new FindContentVersionsByContentIdTask(userId, content.getId(), true, true, 0,
            1, new Sort("lastRetrievedDate", Sort.Direction.DESC));
      executor.execute(findVersionsTask);
      Pageable<ContentVersion> contentVersionPage = findVersionsTask.getContentVersions();
      // An empty page means no version exists; this is raised as an error naming the content id
      // and url.
      if (contentVersionPage.getContent().isEmpty()) {
         throw new RuntimeException("Server did not return a result or error for content " + content.getId() + " (" + content.getUrl() + ")");
      }
      ContentVersion contentVersion = contentVersionPage.getContent().get(0);
      if (logger.isInfoEnabled()) {
         logger.info("Successfully retrieved contentVersion " + contentVersion.getId() + " created on " + contentVersion.getCreatedDate());
      }
      return contentVersion;
   }

   public void run() {
      try {
         this.content = getContent();
         this.contentVersion = getContentVersion(content);
         // Only the V2 format is accepted; the version's sd1 and sd2 move into the container's sd0
         // and sd1.
         if (contentVersion.getSd0().equals(SpritzTextContainerV2.FORMAT_ID)) {
            AndroidSpritzTextContainerV2 spritzTextContainerv2 = new AndroidSpritzTextContainerV2();
            spritzTextContainerv2.setSd0((List) contentVersion.getSd1());
            spritzTextContainerv2.setSd1((List) contentVersion.getSd2());
            spritzTextContainerv2.setDuration(contentVersion.getDuration());
            spritzTextContainerv2.setPlainText(contentVersion.getPlainText());
            spritzTextContainerv2.setRawWordCount(contentVersion.getRawWordCount());
            this.spritzTextContainer = spritzTextContainerv2;
         } else {
            throw new RuntimeException("Unsupported Format");
         }
      } catch (Throwable t) {
         this.throwable = t;
      }
   }
}
