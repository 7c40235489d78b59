// Stand-in for Twitter Kit's Tweet model (Twitter Kit is not served in Maven Central): the fields
// the app reads, named for their JSON keys, filled by Gson.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Tweet {
    @SerializedName("id")
    public long id;

    /** The full text in extended mode. */
    @SerializedName(value = "text", alternate = {"full_text"})
    public String text;

    /** Start and end offsets of the displayed part of text. */
    @SerializedName("display_text_range")
    public List<Integer> displayTextRange;

    @SerializedName("quoted_status")
    public Tweet quotedStatus;

    @SerializedName("user")
    public User user;

    @SerializedName("entities")
    public TweetEntities entities;

    @SerializedName("extended_entities")
    public TweetEntities extendedEntities;
}
