/*
 * Fetches the guest tied to the current OAuth2 credentials: the constructor roots a target at the
 * guest path with the filter attached, and getCurrentGuest reads its me sub-path as JSON into a
 * Guest.
 */
package com.obnebex.api.client.resource.guest;

import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.MediaType;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.common.model.Guest;

public class GuestResource {

    private WebTarget target;

    public GuestResource(WebTarget apiRoot, OAuth2Filter oauth2Filter) {
        target = apiRoot.path("guest");
        target.addFilter(oauth2Filter);
    }

    public Guest getCurrentGuest() {
        WebTarget target = this.target.path("/me");
        HttpInvocation invocation = target.request();
        invocation.accept(MediaType.APPLICATION_JSON);
        return invocation.get(Guest.class);
    }

}
