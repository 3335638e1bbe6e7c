/*
 * Sends one batch of client events to the server through either the user or the guest event
 * resource, and keeps the ids that the create call returns as accepted.
 */
package com.brirevik.android.sdk.tracking.event;

import com.brirevik.api.client.ApiConfig;
import com.obnebex.api.client.resource.user.SpritzClientEventResource;
import com.obnebex.api.common.model.event.SpritzClientEventBatch;

import java.util.List;

public class SaveEventsTask extends BaseUserAndroidApiRunnable {

	/**
	 * Null until run finishes a create call; it then holds whatever list that resource's create
	 * returned.
	 */
	private List<Integer> acceptedIds;
	private final String guestId;
	private final SpritzClientEventBatch events;

	public SaveEventsTask(String userId, String guestId, SpritzClientEventBatch events) {
		super(userId);
		this.guestId = guestId;
		this.events = events;
	}

	public List<Integer> getAcceptedIds() {
		return acceptedIds;
	}

	@Override
	public void run(ApiConfig config) {
		// The user id wins when both ids are set; with neither set, run throws before any request
		// is made.
		if (getUserId() != null) {
			SpritzClientEventResource eventResource = new SpritzClientEventResource(config.getApiRoot(),
					config.getOAuth2Filter(), getUserId());
			acceptedIds = eventResource.create(this.events);
		}
		else if (guestId != null) {
			com.obnebex.api.client.resource.guest.SpritzClientEventResource eventResource = new com.obnebex.api.client.resource.guest.SpritzClientEventResource(
					config.getApiRoot(), config.getOAuth2Filter(), guestId);
			acceptedIds = eventResource.create(this.events);
		}
		else {
			throw new IllegalArgumentException(
					"Both userId and guestId are null, but one is required");
		}
	}

}
