/*
 * MIME types known to the client, each with a canonical string and optional aliases that count as
 * equivalent when matching a response content type.
 */
package com.obnebex.api.client.http;

public enum MediaType
{
	APPLICATION_JSON("application/json", "application/json;charset=utf-8"),
	APPLICATION_X_WWW_URL_FORM_ENCODED("application/x-www-form-urlencoded"),
	IMAGE_JPEG("image/jpeg", "image/jpg");

	private String   mimeType;
	private String[] aliases;

	MediaType(String mimeType)
	{
		this.mimeType = mimeType;
		aliases       = new String [0];
	}

	MediaType(String mimeType, String ... aliases)
	{
		this.mimeType = mimeType;
		this.aliases  = aliases;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * Exact, case-insensitive comparison against the canonical type and then each alias, with no
	 * parameter parsing. For example, "APPLICATION/JSON" matches, but "application/json;
	 * charset=utf-8" with a space does not. Null returns false.
	 */
	public boolean compatibleWith(String anotherMimeType)
	{
		boolean result = false;

		if (! mimeType.equalsIgnoreCase(anotherMimeType))
		{
			for (String alias : aliases)
			{
				if (alias.equalsIgnoreCase(anotherMimeType))
				{
					result = true;
					break;
				}
			}
		}
		else
		{
			result = true;
		}

		return result;
	}
}
