// Stand-in for Twitter Kit's StatusesService (not served in Maven Central): the Retrofit interface
// of the status lookup.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.models.Tweet;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface StatusesService {
    /**
     * Twitter Kit queries show.json with an id parameter instead of this path.
     */
    @GET("/1.1/statuses/show/{id}.json?tweet_mode=extended")
    Call<Tweet> show(@Path("id") Long id,
                     @Query("trim_user") Boolean trimUser,
                     @Query("include_my_retweet") Boolean includeMyRetweet,
                     @Query("include_entities") Boolean includeEntities);
}
