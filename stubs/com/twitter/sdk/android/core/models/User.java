// Stand-in for Twitter Kit's User model (not served in Maven Central): the fields the app reads.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id_str")
    public String idStr;

    @SerializedName("name")
    public String name;

    @SerializedName("profile_banner_url")
    public String profileBannerUrl;

    @SerializedName("profile_image_url")
    public String profileImageUrl;
}
