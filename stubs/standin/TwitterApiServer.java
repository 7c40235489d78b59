// Stand-in for api.twitter.com (and its t.co short links and video host) in runs and tests: the
// guest-token API the app's Twitter parser calls, with tweets built from a folder of video files,
// on 127.0.0.1. Point the app at it with the default preference "pref_twitter_api_host" =
// http://127.0.0.1:PORT.
//
// Run: java -cp target/classes standin.TwitterApiServer PORT FOLDER
// Status links are listed at http://127.0.0.1:PORT/ (one per line).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /1.1/guest/activate.json gives a new guest token. GET /1.1/statuses/show/ID.json with a
 * known x-guest-token header gives the tweet of the post ID of {@link MediaFolder}: full_text,
 * display_text_range, user, and extended_entities.media[0] of type video with media_url (the
 * post's .jpg) and video_info (duration_millis, one video/mp4 variant per video file, its URL
 * naming its size as in .../vid/1280x720/FILE); a post without video gives a tweet without media. An unknown or expired token gives error 239, an
 * unknown id 404 with error 144. /t/NAME (also /twitter.com/t/NAME) redirects with 301 to the
 * post's status link. Media is served at /media/FILE and at the variant URLs, with Range support.
 */
public final class TwitterApiServer {
    private static final Pattern SHOW = Pattern.compile("/1\\.1/statuses/show/([^/]+)\\.json");
    private static final Pattern SHORT_LINK = Pattern.compile("(?:/twitter\\.com)?/t/([^/]+)/?");
    private static final Pattern VARIANT = Pattern.compile("/ext_tw_video/[^/]+/pu/vid/[^/]+/([^/]+)");

    private final MediaFolder folder;
    private final String user;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /** Starts serving at once; port 0 picks a free port. */
    public TwitterApiServer(int port, File dir) throws IOException {
        folder = new MediaFolder(dir);
        String name = dir.getAbsoluteFile().getName().replaceAll("[^A-Za-z0-9_]", "");
        user = name.isEmpty() ? "user" : name;
        server = MediaFolder.serve(port, "twitter-stand-in", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's Twitter API host setting. */
    public String apiHost() {
        return "http://127.0.0.1:" + port();
    }

    /** The status link of the post with this name or id. */
    public String statusUrl(String nameOrId) throws IOException {
        MediaFolder.Post post = folder.post(nameOrId);
        return apiHost() + "/twitter.com/" + user + "/status/" + (post != null ? post.id : nameOrId);
    }

    /** A short link that redirects to statusUrl(name). */
    public String shortUrl(String name) {
        return apiHost() + "/twitter.com/t/" + name;
    }

    /** Makes every guest token given so far unknown, as expired tokens are. */
    public void expireTokens() {
        tokens.clear();
    }

    public void stop() {
        MediaFolder.stop(server);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + host(exchange);
            Matcher show = SHOW.matcher(path);
            Matcher shortLink = SHORT_LINK.matcher(path);
            Matcher variant = VARIANT.matcher(path);
            if (path.equals("/")) {
                StringBuilder index = new StringBuilder();
                for (MediaFolder.Post post : folder.posts())
                    index.append(base).append("/twitter.com/").append(user).append("/status/").append(post.id).append('\n');
                MediaFolder.send(exchange, 200, "text/plain; charset=utf-8", index.toString());
            } else if (path.equals("/1.1/guest/activate.json") && exchange.getRequestMethod().equals("POST")) {
                // Activation here reads no Authorization header, while the real guest activate
                // endpoint refuses a request without the app's bearer token; a token given here
                // stays valid until expireTokens is called rather than lapsing over time.
                String token = Long.toString(ThreadLocalRandom.current().nextLong(1000000000000000000L, Long.MAX_VALUE));
                tokens.add(token);
                MediaFolder.send(exchange, 200, "application/json;charset=utf-8", "{\"guest_token\":\"" + token + "\"}");
            } else if (show.matches()) {
                // Only x-guest-token is checked, though the real endpoint also needs the bearer
                // Authorization header, and query parameters such as tweet_mode are ignored here,
                // so full_text is always sent, whereas the real API gives it only with
                // tweet_mode=extended.
                String token = exchange.getRequestHeaders().getFirst("x-guest-token");
                MediaFolder.Post post = folder.post(show.group(1));
                if (token == null || !tokens.contains(token))
                    MediaFolder.send(exchange, 403, "application/json;charset=utf-8",
                            "{\"errors\":[{\"code\":239,\"message\":\"Bad guest token.\"}]}");
                else if (post == null || !post.id.equals(show.group(1)))
                    MediaFolder.send(exchange, 404, "application/json;charset=utf-8",
                            "{\"errors\":[{\"code\":144,\"message\":\"No status found with that ID.\"}]}");
                else
                    MediaFolder.send(exchange, 200, "application/json;charset=utf-8", tweet(base, post));
            } else if (shortLink.matches() && folder.post(shortLink.group(1)) != null) {
                MediaFolder.Post post = folder.post(shortLink.group(1));
                // Unlike t.co, whose short links lead to the tweet's own address, this redirect
                // always points at a status link on this server.
                exchange.getResponseHeaders().set("Location", base + "/twitter.com/" + user + "/status/" + post.id);
                MediaFolder.send(exchange, 301, "text/html", "");
            } else if (path.startsWith("/media/") || variant.matches()) {
                File file = folder.file(variant.matches() ? variant.group(1) : path.substring("/media/".length()));
                if (file == null) MediaFolder.send(exchange, 404, "text/plain", "");
                else MediaFolder.serveFile(exchange, file);
            } else {
                MediaFolder.send(exchange, 404, "application/json;charset=utf-8",
                        "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
            }
        } finally {
            exchange.close();
        }
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private String tweet(String base, MediaFolder.Post post) {
        String link = "https://t.co/" + post.name;
        String text = post.text + " " + link;
        StringBuilder variants = new StringBuilder();
        for (MediaFolder.Video video : post.videos) {
            if (variants.length() > 0) variants.append(',');
            long bitrate = video.durationMs > 0 ? video.file.length() * 8 * 1000 / video.durationMs : 0;
            variants.append("{\"bitrate\":").append(bitrate).append(",\"content_type\":\"video/mp4\",\"url\":")
                    .append(MediaFolder.json(base + "/ext_tw_video/" + post.id + "/pu/vid/" + video.width + "x"
                            + video.height + "/" + video.file.getName())).append('}');
        }
        String thumbName = post.thumbnail != null ? post.thumbnail.getName() : post.name + ".jpg";
        File avatar = folder.file("avatar.jpg");
        String media = "";
        if (!post.videos.isEmpty()) {
            int width = post.videos.get(0).width;
            int height = post.videos.get(0).height;
            int divisor = Math.max(1, BigInteger.valueOf(width).gcd(BigInteger.valueOf(height)).intValue());
            media = ",\"extended_entities\":{\"media\":[{\"id\":" + post.id + ",\"id_str\":\"" + post.id + "\""
                    + ",\"media_url\":" + MediaFolder.json(base + "/media/" + thumbName)
                    + ",\"url\":" + MediaFolder.json(link)
                    + ",\"expanded_url\":" + MediaFolder.json(base + "/twitter.com/" + user + "/status/" + post.id + "/video/1")
                    + ",\"type\":\"video\",\"video_info\":{\"aspect_ratio\":[" + width / divisor + "," + height / divisor
                    + "],\"duration_millis\":" + post.durationMs()
                    + ",\"variants\":[" + variants + "]}}]}";
        }
        return "{\"id\":" + post.id + ",\"id_str\":\"" + post.id + "\",\"full_text\":" + MediaFolder.json(text)
                + ",\"truncated\":false,\"display_text_range\":[0," + post.text.length() + "]"
                + ",\"entities\":{\"hashtags\":[],\"urls\":[]}" + media
                + ",\"user\":{\"id_str\":\"" + MediaFolder.idOf(user) + "\",\"name\":" + MediaFolder.json(user)
                + ",\"screen_name\":" + MediaFolder.json(user)
                + (avatar != null ? ",\"profile_image_url\":" + MediaFolder.json(base + "/media/avatar.jpg") : "")
                + "}}";
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: TwitterApiServer PORT FOLDER");
            System.exit(2);
        }
        TwitterApiServer server = new TwitterApiServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Twitter API stand-in on " + server.apiHost() + "/ serving " + args[1]);
        for (MediaFolder.Post post : server.folder.posts())
            System.out.println(server.statusUrl(post.name) + "  short link: " + server.shortUrl(post.name));
    }
}
