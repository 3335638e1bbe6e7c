/*
 * Mutable holder that pairs a label with the answer text given for it, read and written only
 * through plain getters and setters.
 */
package com.obnebex.api.common.model.comprehension.survey;

public class SurveyResponseAnswer {

    private String label;
    private String givenAnswer;

    public String getGivenAnswer() {
        return givenAnswer;
    }

    public void setGivenAnswer(String givenAnswer) {
        this.givenAnswer = givenAnswer;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
