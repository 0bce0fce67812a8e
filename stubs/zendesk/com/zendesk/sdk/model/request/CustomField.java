/*
 * Stand-in for the Zendesk Android SDK's ticket custom field (the SDK is served by no registry
 * here): a field ID and its value.
 */
package com.zendesk.sdk.model.request;

public class CustomField {
    private final Long id;
    private final String value;

    public CustomField(Long id, String value) {
        this.id = id;
        this.value = value;
    }
}
