/*
 * Configures and launches the Zendesk help-center support screen through one
 * SupportActivity.Builder, made when the wrapper is constructed. Callers apply the with... and
 * showContactUsButton settings to that builder, any number of times, and then call show, which
 * opens the screen with whatever has been set so far.
 */
package com.drarovex.ZendeskSDK;

import android.content.Context;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.support.SupportActivity;

import java.util.List;

public class AndroidZDKSupportActivityWrapper {
    private SupportActivity.Builder supportActivityBuilder = null;

    public AndroidZDKSupportActivityWrapper() {
        this.supportActivityBuilder = new SupportActivity.Builder();
    }

    /**
     * Each string ID is parsed into a long before the array goes to the builder. An entry that
     * fails to parse prints its stack trace and stays 0, so ["12", "x"] becomes {12, 0}.
     */
    public void withArticlesForCategoryIds(List<String> categoryIds) {
        int length = categoryIds.size();
        long[] ids = new long[length];

        for (int i=0; i<length; ++i) {
            try {
                ids[i] = Long.parseLong(categoryIds.get(i));
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }

        this.supportActivityBuilder.withArticlesForCategoryIds(ids);
    }

    public void withArticlesForSectionIds(List<String> sectionIds) {
        int length = sectionIds.size();
        long[] ids = new long[length];

        for (int i=0; i<length; ++i) {
            try {
                ids[i] = Long.parseLong(sectionIds.get(i));
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }

        this.supportActivityBuilder.withArticlesForSectionIds(ids);
    }

    public void withContactConfiguration(ZendeskFeedbackConfiguration config) {
        this.supportActivityBuilder.withContactConfiguration(config);
    }

    public void showContactUsButton(boolean show) {
        this.supportActivityBuilder.showContactUsButton(show);
    }

    public void show(Context context) {
        this.supportActivityBuilder.show(context);
    }
}
