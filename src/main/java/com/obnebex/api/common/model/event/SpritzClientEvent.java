package com.obnebex.api.common.model.event;

import java.util.Date;
import java.util.Map;

/**
 * One event recorded by a client. id is the client's own row id, which the server returns for each
 * accepted event. userType holds a UserBase.UserType value.
 */
public class SpritzClientEvent {

	private int id;
	private Date time;
	private String sessionId;
	private String category;
	private String name;
	private Map<String, Object> data;
	private String user;
	private int userType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}
}
