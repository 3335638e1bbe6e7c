/*
 * Answers about a reader's reading difficulties: three yes, no or unanswered flags held as
 * Boolean, null until set, plus free-text comments.
 */
package com.obnebex.api.common.model.comprehension;

public class ReadingDifficulties {

    private String comments;
    private Boolean dyslexic = null;
    private Boolean hasVisionIssues = null;
    private Boolean hasOtherIssues = null;

    /**
     * Returns the Boolean wrapper, so it can be null. A caller that unboxes it into a boolean
     * throws NullPointerException.
     */
    public Boolean isDyslexic() {
        return dyslexic;
    }

    public void setDyslexic(Boolean dyslexic) {
        this.dyslexic = dyslexic;
    }

    public Boolean getHasVisionIssues() {
        return hasVisionIssues;
    }

    public void setHasVisionIssues(Boolean hasVisionIssues) {
        this.hasVisionIssues = hasVisionIssues;
    }

    public Boolean getHasOtherIssues() {
        return hasOtherIssues;
    }

    public void setHasOtherIssues(Boolean hasOtherIssues) {
        this.hasOtherIssues = hasOtherIssues;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
