/*
 * Reads a bundled asset or a file in the app's files directory, named by a uri, into memory and
 * wraps it as RetrievedContent. LocalUriUtil splits the uri into a source type and a local path.
 * "asset" opens the path through the asset manager, and "appdir" opens it as a file under the
 * app's files directory. An IOException or IllegalArgumentException is stored for the caller
 * instead of thrown.
 */
package com.brirevik.android.sdk.task;

import android.content.Context;

import com.brirevik.android.util.LocalUriUtil;
import com.obnebex.api.common.util.net.RetrievedContent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RetrieveLocalDataTask implements Runnable {

   private static final String SCHEME_APP = "appdir";

   private static final String SCHEME_ASSET = "asset";

   private static final String SCHEME_RESOURCE = "res";

   private static final String RESOURCETYPE_PDF = "pdf";
   
   private final String uri;

   private RetrievedContent content;

   private Throwable throwable;

   private Context context;

   private enum resourceType {
      PDF, HTML_TEXT;
   }

   public RetrieveLocalDataTask(String uri, Context context) {
      this.uri = uri;
      this.context = context;
   }

   public RetrievedContent getContent() {
      return content;
   }

   public Throwable getThrowable() {
      return this.throwable;
   }

   public void run() {
      String sourceType = LocalUriUtil.getLocalResourceSourceType(uri);
      String localUri = LocalUriUtil.getLocalResourceUri(uri);
      try {
         // Stays null for "res" or any unknown source type, which the check below turns into an
         // error.
         InputStream in = null;
         if (sourceType.equalsIgnoreCase(SCHEME_ASSET)) {
            in = context.getAssets().open(localUri);
         } else if (sourceType.equalsIgnoreCase(SCHEME_RESOURCE)) {
            // Resources are not supported; no stream is opened
         } else if (sourceType.equalsIgnoreCase(SCHEME_APP)) {
            in = new FileInputStream(context.getFilesDir() + "/" + localUri);
         }

         if (in == null) {
            throw new IllegalArgumentException("unknown local URL Source");
         }

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         // Copies in 5120-byte chunks until read returns -1 at the end of the stream.
         byte[] buffer = new byte[5 * 1024];
         int read;
         while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
         }
         in.close();
         out.flush();
         // After the copy, the content type is chosen from the uri's ending alone: a uri ending in
         // "pdf" gets application/pdf, and anything else gets text/html with UTF-8.
         out.close();
         // TODO:figure if there is a reliable way top determine a source MimeType
         if (uri.endsWith(RESOURCETYPE_PDF)) content = new RetrievedContent("application/pdf", out.toByteArray());
         else content = new RetrievedContent("text/html; charset=UTF-8", out.toByteArray());
      } catch (IOException e) {
         this.throwable = e;
      } catch (IllegalArgumentException e) {
         this.throwable = e;
      }
   }
}
