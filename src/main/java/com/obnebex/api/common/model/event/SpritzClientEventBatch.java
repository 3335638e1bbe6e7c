/*
 * Carries a group of client events together with the operating system string of the client that
 * sent them, both set and read through accessors.
 */
package com.obnebex.api.common.model.event;

import java.util.List;

public class SpritzClientEventBatch {

	private String clientOS;
	private List<SpritzClientEvent> clientEvents;

	public String getClientOS() {
		return clientOS;
	}

	public void setClientOS(String clientOS) {
		this.clientOS = clientOS;
	}

	public List<SpritzClientEvent> getClientEvents() {
		return clientEvents;
	}

	public void setClientEvents(List<SpritzClientEvent> clientEvents) {
		this.clientEvents = clientEvents;
	}
}
