package com.dorsadex.wdt.common.ctservices.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Error body of the internal task API; only the message is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseRestErrorResponse {
    /**
     * Stays null when the body lacks errorMessage; other fields such as code are dropped.
     */
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
