// Stand-in for Twitter Kit's Twitter singleton (not served in Maven Central): holds the config the
// app set it up with; TwitterApiClient needs it to exist.
package com.twitter.sdk.android.core;

public class Twitter {
    /** The set-up instance, or null before the app creates one. */
    public static volatile Twitter instance;

    final TwitterConfig config;

    /**
     * Unlike Twitter Kit, where Twitter.initialize sets the singleton, this constructor never sets
     * instance; the caller assigns it.
     */
    public Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static Twitter getInstance() {
        if (instance == null) throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        return instance;
    }
}
