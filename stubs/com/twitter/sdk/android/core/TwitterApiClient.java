// Stand-in for Twitter Kit's TwitterApiClient (not served in Maven Central): a Retrofit client on
// the app's Twitter API host setting (TwitterParser.apiHost), the host the parser's own requests
// use. Requests carry a guest token fetched from the host's guest/activate.json.
package com.twitter.sdk.android.core;

import app.twitter.TwitterParser;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.services.StatusesService;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {
    private final String host;
    private final OkHttpClient plainClient = new OkHttpClient();
    private final Retrofit retrofit;
    private volatile String guestToken;

    public TwitterApiClient() {
        Twitter.getInstance();
        host = TwitterParser.apiHost();
        OkHttpClient client = plainClient.newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("x-guest-token", guestToken()).build()))
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(host)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Twitter Kit caches each service it creates; this stub builds a new one on every call.
     */
    public StatusesService getStatusesService() {
        return retrofit.create(StatusesService.class);
    }

    /** The guest token of this client, activated on first use. */
    private synchronized String guestToken() throws IOException {
        if (guestToken == null) {
            Request request = new Request.Builder()
                    .url(host + "/1.1/guest/activate.json")
                    .post(RequestBody.create(new byte[0], null))
                    .build();
            try (Response response = plainClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null)
                    throw new IOException("guest activation failed: " + response.code());
                guestToken = JsonParser.parseString(response.body().string())
                        .getAsJsonObject().get("guest_token").getAsString();
            }
        }
        return guestToken;
    }
}
