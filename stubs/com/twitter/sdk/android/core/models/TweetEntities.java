// Stand-in for Twitter Kit's TweetEntities model (not served in Maven Central): the media list.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TweetEntities {
    @SerializedName("media")
    public List<MediaEntity> media;
}
