/*
 * Stand-in for the Zendesk Android SDK's configuration (the SDK is served by no registry here).
 * There is no Zendesk server: push registration answers from its input, once init had an endpoint.
 */
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.push.PushRegistrationResponse;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.List;
import java.util.Locale;

public enum ZendeskConfig {
    INSTANCE;

    private Context context;
    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Locale deviceLocale;
    private List<CustomField> customFields;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.context = context;
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public void setDeviceLocale(Locale deviceLocale) {
        this.deviceLocale = deviceLocale;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public void enablePushWithIdentifier(String identifier, ZendeskCallback<PushRegistrationResponse> callback) {
        if (zendeskUrl == null) {
            callback.onError(new ErrorResponse("Zendesk is not initialised: init has had no endpoint"));
        } else {
            callback.onSuccess(new PushRegistrationResponse(identifier));
        }
    }
}
