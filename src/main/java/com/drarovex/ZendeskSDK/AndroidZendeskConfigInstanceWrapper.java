/*
 * Static helpers that act on the Zendesk SDK's shared ZendeskConfig.INSTANCE singleton. initialize
 * sets it up with the endpoint and IDs, and the others set the device locale, ticket custom fields
 * and push registration on that same instance.
 */
package com.drarovex.ZendeskSDK;

import android.content.Context;

import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.push.PushRegistrationResponse;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.List;
import java.util.Locale;

public class AndroidZendeskConfigInstanceWrapper {
    public static void initialize(Context context, String endpoint, String applicationId, String clientIdentifier) {
        ZendeskConfig.INSTANCE.init(context, endpoint, applicationId, clientIdentifier);
        // Turns on SDK logging, which the push-registration callbacks below use to report their
        // outcome.
        Logger.setLoggable(true);
    }

    public static void setDeviceLocale(Locale locale) {
        ZendeskConfig.INSTANCE.setDeviceLocale(locale);
    }

    public static void configCustomFields(List<CustomField> fields) {
        ZendeskConfig.INSTANCE.setCustomFields(fields);
    }

    public static void enablePushWithDeviceID(String deviceID) {
        //enable push with device identifier
        ZendeskConfig.INSTANCE.enablePushWithIdentifier(deviceID, new ZendeskCallback<PushRegistrationResponse>() {

            @Override
            public void onSuccess(PushRegistrationResponse pushRegistrationResponse) {
                Logger.d("ZDKNotif", "Successfully registered device: %s", pushRegistrationResponse.getIdentifier());
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                Logger.e("ZDKNotif", "Couldn't register zendesk notification, Error: %s", errorResponse.getReason());
            }
        });
    }
}
