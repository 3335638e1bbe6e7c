/*
 * Abstract source of a container wrapper whose loading either returns a wrapper or throws
 * ContentLoadFailedException.
 */
package com.brirevik.android.sdk.caching;

import com.brirevik.api.client.model.AndroidSpritzTextContainerWrapper;

public abstract class ContentCacheLoader {
	public abstract AndroidSpritzTextContainerWrapper loadContainer() throws ContentLoadFailedException;
}
