package com.obnebex.api.common.model.comprehension.survey;

/**
 * A user's response to a survey.
 */
public class SurveyResponse {
}
