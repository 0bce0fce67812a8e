/*
 * Stand-in for the Zendesk Android SDK's push registration answer (the SDK is served by no registry
 * here).
 */
package com.zendesk.sdk.model.push;

public class PushRegistrationResponse {
    private final String identifier;

    public PushRegistrationResponse(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
