/*
 * Fetches the current guest through GuestResource and keeps it for getGuest, which returns null
 * before run. getUserId always returns null for this task.
 */
package com.brirevik.api.client.task.guest;

import com.brirevik.api.client.AndroidApiRunnable;
import com.brirevik.api.client.ApiConfig;
import com.obnebex.api.client.resource.guest.GuestResource;
import com.obnebex.api.common.model.Guest;

public class GetCurrentGuestTask implements AndroidApiRunnable {

    private Guest guest;

    public Guest getGuest() {
        return guest;
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void run(ApiConfig apiConfig) {
        GuestResource guestResource = new GuestResource(apiConfig.getApiRoot(), apiConfig.getOAuth2Filter());
        guest = guestResource.getCurrentGuest();
    }

}
