/*
 * Stand-in for the Zendesk Android SDK's error type (the SDK is served by no registry here).
 */
package com.zendesk.service;

public class ErrorResponse {
    private final String reason;

    public ErrorResponse(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
