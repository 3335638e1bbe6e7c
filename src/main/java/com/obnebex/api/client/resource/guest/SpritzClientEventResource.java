/*
 * Posts batches of client events for one guest to that guest's event path, authenticated by the
 * OAuth2 filter set in the constructor; the guest id is fixed at construction, so each guest needs
 * its own instance.
 */
package com.obnebex.api.client.resource.guest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obnebex.api.client.http.GenericEntity;
import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.common.model.event.SpritzClientEventBatch;

import java.util.List;

public class SpritzClientEventResource {

    private WebTarget target;

    public SpritzClientEventResource(WebTarget apiRoot, OAuth2Filter oauth2filter, String guestId) {
        target = apiRoot.path("guest/" + guestId + "/event");
        target.addFilter(oauth2filter);
    }

    public List<Integer> create(SpritzClientEventBatch spritzEventSubmission) {
        HttpInvocation invocation = target.request();
        // An anonymous TypeReference keeps the List<Integer> type for decoding the reply.
        return invocation.post(new GenericEntity(spritzEventSubmission), new TypeReference<List<Integer>>() {
        });
    }

}
