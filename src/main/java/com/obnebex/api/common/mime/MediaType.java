/*
 * Enumerates MIME types with optional aliases and offers two helpers for Content-Type strings:
 * compatibleWith tests whether a value names this type, ignoring parameters and case, and
 * getCharset pulls the charset parameter out of such a value.
 */
package com.obnebex.api.common.mime;

public enum MediaType {

    APPLICATION_ATOM("application/atom+xml"),
	APPLICATION_JSON("application/json"),
	APPLICATION_RSS("application/rss+xml"),
	APPLICATION_XML("application/xml"),
	APPLICATION_X_WWW_URL_FORM_ENCODED("application/x-www-form-urlencoded"),
    IMAGE_JPEG("image/jpeg", "image/jpg"),
	TEXT_HTML("text/html"),
	TEXT_PLAIN("text/plain"),

    APPLICATION_XHTML("application/xhtml+xml"),
    TEXT_XML("text/xml"),
    APPLICATION_PDF("application/pdf");

	
	private String mimeType;
	/**
	 * Extra names that compatibleWith also accepts; empty for single-name constants.
	 */
	private String[] aliases;

    private MediaType(String mimeType) {
		this.mimeType = mimeType;
        this.aliases = new String[0];
	}

    private MediaType(String mimeType, String... aliases) {
        this.mimeType = mimeType;
        this.aliases = aliases;
    }
	
	public String getMimeType() {
		return mimeType;
	}

    /**
     * Only the text before the first ';', untrimmed, is compared against mimeType and then each
     * alias; for example "image/jpg; q=1" matches IMAGE_JPEG through its alias.
     */
    public boolean compatibleWith(String anotherMimeType) {
        boolean result = false;

        String plainType;
        int separatorPos = anotherMimeType.indexOf(';');
        if(separatorPos == -1) {
            plainType = anotherMimeType;
        }
        else {
            plainType = anotherMimeType.substring(0, separatorPos);
        }

        if(!mimeType.equalsIgnoreCase(plainType)) {

            for(String alias : aliases) {
                if(alias.equalsIgnoreCase(plainType)) {
                    return true;
                }
            }

        }
        else {
            return true;
        }

        return result;
    }

    /**
     * Scans every parameter after the first ';', so a later charset overrides an earlier one, and
     * returns null when none is present; for example "text/html; charset=\"UTF-8\"" gives utf-8,
     * lowercased with its quotes stripped.
     */
    public static String getCharset(String mimeType) {
        String charset = null;

        String[] parts = mimeType.split(";");
        if(parts.length > 1 ) {
            for(int i = 1; i < parts.length; i++) {
                String part = parts[i].trim().toLowerCase();
                if(part.startsWith("charset=")) {
                    charset = part.substring("charset=".length());
                    // strip surrounding quotes
                    if(charset.length() > 1) {
                        if(charset.charAt(0) == '"') {
                            charset = charset.substring(1);
                        }
                        if(charset.charAt(charset.length() - 1) == '"') {
                            charset = charset.substring(0, charset.length() - 1);
                        }
                    }
                }
            }
        }

        return charset;
    }
}
