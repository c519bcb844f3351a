/*
 * Part of the small replacement for the RudderStack Android SDK (not served by any registry here):
 * the client's settings. The lifecycle and screen-view flags are kept only; the replacement sends
 * no automatic events.
 */
package com.rudderstack.android.sdk.core;

public class RudderConfig {
    final String dataPlaneUrl;
    final boolean trackLifecycleEvents;
    final boolean recordScreenViews;

    private RudderConfig(Builder builder) {
        dataPlaneUrl = builder.dataPlaneUrl;
        trackLifecycleEvents = builder.trackLifecycleEvents;
        recordScreenViews = builder.recordScreenViews;
    }

    public static class Builder {
        private String dataPlaneUrl;
        private boolean trackLifecycleEvents;
        private boolean recordScreenViews;

        public Builder withDataPlaneUrl(String dataPlaneUrl) {
            this.dataPlaneUrl = dataPlaneUrl;
            return this;
        }

        public Builder withTrackLifecycleEvents(boolean trackLifecycleEvents) {
            this.trackLifecycleEvents = trackLifecycleEvents;
            return this;
        }

        public Builder withRecordScreenViews(boolean recordScreenViews) {
            this.recordScreenViews = recordScreenViews;
            return this;
        }

        public RudderConfig build() {
            return new RudderConfig(this);
        }
    }
}
