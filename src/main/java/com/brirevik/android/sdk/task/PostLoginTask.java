/*
 * Validates an access token after login by fetching its token info and checking that the token's
 * audience equals this app's client id. On success, the resolved user id and nickname can be read
 * from the stored token info.
 */
package com.brirevik.android.sdk.task;

import com.brirevik.api.client.AndroidApiRunnable;
import com.brirevik.api.client.ApiConfig;
import com.obnebex.api.client.resource.TokenInfoResource;
import com.obnebex.api.common.model.oauth.TokenInfo;

public class PostLoginTask implements AndroidApiRunnable {

   private final String accessToken;

   private final String clientId;

   private TokenInfo tokenInfo;

   public PostLoginTask(String accessToken, String clientId) {
      this.accessToken = accessToken;
      this.clientId = clientId;
   }

   public String getAccessToken() {
      return accessToken;
   }

   /**
    * Valid only after run has succeeded; before that tokenInfo is null and this throws a
    * NullPointerException.
    */
   public String getResolvedUserId() {
      return tokenInfo.getUserid();
   }

   public String getResolvedUserNickname() {
      return tokenInfo.getUsername();
   }

   @Override
   public String getUserId() {
      return null;
   }

   @Override
   public void run(ApiConfig config) {
      TokenInfoResource tokenInfoResource = new TokenInfoResource(config.getApiRoot());
      tokenInfo = tokenInfoResource.get(accessToken);
      if (tokenInfo == null)
         throw new RuntimeException("No tokenInfo returned");
      // A token issued to another client is rejected even though the server returned its info.
      if (!clientId.equals(tokenInfo.getAudience())) {
         throw new RuntimeException(
               "Token validation failed, clientId from token does not match local clientId");
      }
   }

}
