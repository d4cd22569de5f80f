// Stand-in for the Cast framework's NotificationOptions (not usable here: the real framework needs Play services' cast
// module). Only the members the app calls; the options are only kept, since no cast session ever starts.
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {
    private final String targetActivityClassName;

    private NotificationOptions(String targetActivityClassName) {
        this.targetActivityClassName = targetActivityClassName;
    }

    public static class Builder {
        private String targetActivityClassName;

        public Builder setTargetActivityClassName(String targetActivityClassName) {
            this.targetActivityClassName = targetActivityClassName;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(targetActivityClassName);
        }
    }
}
