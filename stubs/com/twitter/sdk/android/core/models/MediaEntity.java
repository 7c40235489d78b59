// Stand-in for Twitter Kit's MediaEntity model (not served in Maven Central): the fields the app
// reads.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class MediaEntity {
    /** The t.co link of the media. */
    @SerializedName("url")
    public String url;

    /** The still image of the media. */
    @SerializedName("media_url")
    public String mediaUrl;

    /** "photo", "video" or "animated_gif". */
    @SerializedName("type")
    public String type;

    @SerializedName("video_info")
    public VideoInfo videoInfo;
}
