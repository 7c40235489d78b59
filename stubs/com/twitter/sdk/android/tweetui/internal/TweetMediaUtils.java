// Stand-in for tweet-ui's TweetMediaUtils (Twitter Kit is not served in Maven Central): finds the
// playable video of a tweet.
package com.twitter.sdk.android.tweetui.internal;

import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.TweetEntities;
import com.twitter.sdk.android.core.models.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public final class TweetMediaUtils {
    private TweetMediaUtils() {
    }

    /**
     * The first video or animated GIF of entities.media, then of extended_entities.media, that has
     * a supported variant; null when there is none.
     */
    public static MediaEntity getVideoEntity(Tweet tweet) {
        List<MediaEntity> all = new ArrayList<>();
        addMedia(all, tweet.entities);
        addMedia(all, tweet.extendedEntities);
        for (MediaEntity entity : all) {
            if (("video".equals(entity.type) || "animated_gif".equals(entity.type))
                    && getSupportedVariant(entity) != null)
                return entity;
        }
        return null;
    }

    /** The first MP4 or HLS variant of the entity, or null. */
    public static VideoInfo.Variant getSupportedVariant(MediaEntity entity) {
        if (entity.videoInfo == null || entity.videoInfo.variants == null) return null;
        for (VideoInfo.Variant variant : entity.videoInfo.variants) {
            if ("video/mp4".equals(variant.contentType)
                    || "application/x-mpegURL".equals(variant.contentType))
                return variant;
        }
        return null;
    }

    private static void addMedia(List<MediaEntity> all, TweetEntities entities) {
        if (entities != null && entities.media != null) all.addAll(entities.media);
    }
}
