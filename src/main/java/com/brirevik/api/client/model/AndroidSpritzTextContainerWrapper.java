/*
 * Plain holder pairing a content version id with a SpritzTextContainer. Both fields start null and
 * change only through the setters, and nothing checks that the two values belong together.
 */
package com.brirevik.api.client.model;

import com.obnebex.engine.codec.SpritzTextContainer;

public class AndroidSpritzTextContainerWrapper {
    
    private String contentVersionId;
    private SpritzTextContainer spritzTextContainer;
    
    public String getContentVersionId() {
        return contentVersionId;
    }
    public void setContentVersionId(String contentVersionId) {
        this.contentVersionId = contentVersionId;
    }
    public SpritzTextContainer getSpritzTextContainer() {
        return spritzTextContainer;
    }
    public void setSpritzTextContainer(
            SpritzTextContainer spritzTextContainer) {
        this.spritzTextContainer = spritzTextContainer;
    }
   
    


}
