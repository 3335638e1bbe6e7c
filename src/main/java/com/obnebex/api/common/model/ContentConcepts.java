/*
 * Attaches a list of DocumentConcept entries to one piece of content, on top of
 * BasePersistentModel. The content is keyed by the same content id, hash, version id and vocab id
 * strings that ContentStatistics uses, and every member only stores or returns a field.
 */
package com.obnebex.api.common.model;

import java.util.List;

public class ContentConcepts extends BasePersistentModel {
    private String contentId;
    private String hash;
    private String versionId;
    private String vocabId;
    /**
     * Null until set; the setter keeps the caller's list itself, so later changes to that list
     * show through the getter.
     */
    private List<DocumentConcept> concepts;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getVocabId() {
        return vocabId;
    }

    public void setVocabId(String vocabId) {
        this.vocabId = vocabId;
    }

    public List<DocumentConcept> getConcepts() {
        return concepts;
    }

    public void setConcepts(List<DocumentConcept> concepts) {
        this.concepts = concepts;
    }
}
