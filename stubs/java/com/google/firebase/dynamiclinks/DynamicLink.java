/* Stand-in for Firebase Dynamic Links' DynamicLink builders: the short link is https://<domain>/<code>, the code derived from the long link,
   kept with it in FirebaseDynamicLinks. */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {

    public static final class Builder {
        private Uri link;
        private String domain;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        /**
         * The parameters are dropped here, while the real builder passes the title and description
         * on for the link's preview.
         */
        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            return this;
        }

        /**
         * No request is made; the real call asks the Dynamic Links service to make the short link.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            final Uri shortLink = new Uri.Builder().scheme("https").authority(domain)
                    .appendPath(Integer.toString(link.toString().hashCode() & 0x7fffffff, 36)).build();
            FirebaseDynamicLinks.getInstance().longLinks.put(shortLink, link);
            return Tasks.call(TaskExecutors.MAIN_THREAD, () -> new ShortDynamicLink(shortLink));
        }
    }

    public static final class SocialMetaTagParameters {
        private SocialMetaTagParameters() {
        }

        public static final class Builder {
            public Builder setTitle(String title) {
                return this;
            }

            public Builder setDescription(String description) {
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters();
            }
        }
    }
}
