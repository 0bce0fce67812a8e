/*
 * Stand-in for the Zendesk Android SDK's callback type (the SDK is served by no registry here).
 */
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse errorResponse);
}
