/*
 * Stand-in for the Zendesk Android SDK's help centre (the SDK and its server can't be had here):
 * it plainly shows what it was asked for, the article categories or sections, and a Contact us
 * button only when enabled.
 */
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

import java.util.Arrays;

public class SupportActivity extends Activity {
    public static final String EXTRA_CATEGORY_IDS = "extra_category_ids";
    public static final String EXTRA_SECTION_IDS = "extra_section_ids";
    public static final String EXTRA_CONTACT_CONFIGURATION = "extra_contact_configuration";
    public static final String EXTRA_SHOW_CONTACT_US = "extra_show_contact_us";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView articles = new TextView(this);
        articles.setText("Help centre\nCategories: " + Arrays.toString(intent.getLongArrayExtra(EXTRA_CATEGORY_IDS))
                + "\nSections: " + Arrays.toString(intent.getLongArrayExtra(EXTRA_SECTION_IDS)));
        layout.addView(articles);
        // Unlike the Zendesk SDK, whose Contact us button opens its contact screen with the
        // configuration passed in, this button has no click handler and onCreate never reads
        // EXTRA_CONTACT_CONFIGURATION.
        if (intent.getBooleanExtra(EXTRA_SHOW_CONTACT_US, true)) {
            Button contactUs = new Button(this);
            contactUs.setText("Contact us");
            layout.addView(contactUs);
        }
        setContentView(layout);
    }

    public static class Builder {
        private long[] categoryIds;
        private long[] sectionIds;
        private ZendeskFeedbackConfiguration contactConfiguration;
        private boolean showContactUsButton = true;

        public Builder withArticlesForCategoryIds(long[] categoryIds) {
            this.categoryIds = categoryIds;
            return this;
        }

        public Builder withArticlesForSectionIds(long[] sectionIds) {
            this.sectionIds = sectionIds;
            return this;
        }

        public Builder withContactConfiguration(ZendeskFeedbackConfiguration contactConfiguration) {
            this.contactConfiguration = contactConfiguration;
            return this;
        }

        public Builder showContactUsButton(boolean showContactUsButton) {
            this.showContactUsButton = showContactUsButton;
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class)
                    .putExtra(EXTRA_CATEGORY_IDS, categoryIds)
                    .putExtra(EXTRA_SECTION_IDS, sectionIds)
                    .putExtra(EXTRA_CONTACT_CONFIGURATION, contactConfiguration)
                    .putExtra(EXTRA_SHOW_CONTACT_US, showContactUsButton);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
