/*
 * Stand-in for the Zendesk Android SDK's contact configuration type (the SDK is served by no
 * registry here). It travels in SupportActivity's Intent.
 */
package com.zendesk.sdk.feedback;

import java.io.Serializable;

public interface ZendeskFeedbackConfiguration extends Serializable {
}
