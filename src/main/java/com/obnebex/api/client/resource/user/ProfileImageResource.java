/*
 * Reads and replaces one user's profile image as raw bytes at a path built from the user's id,
 * with the OAuth2 filter attached in the constructor; get returns the body as bytes and save sends
 * them with a PUT.
 */
package com.obnebex.api.client.resource.user;

import com.obnebex.api.client.http.ByteArrayEntity;
import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.MediaType;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.common.model.User;

public class ProfileImageResource {

    private WebTarget target;

    public ProfileImageResource(WebTarget apiRoot, OAuth2Filter oauth2filter, User user) {
        target = apiRoot.path("user/" + user.getId() + "/profileImage");
        target.addFilter(oauth2filter);
    }

    public byte[] get() {
        HttpInvocation invocation = target.request();
        return invocation.get(byte[].class);
    }

    public void save(byte[] profileImage) {
        // The upload is always labelled image/jpeg, whatever the bytes hold.
        ByteArrayEntity entity = new ByteArrayEntity(profileImage, MediaType.IMAGE_JPEG.getMimeType());
        HttpInvocation invocation = target.request();
        invocation.put(entity);
    }

}
