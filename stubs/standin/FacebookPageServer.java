// Stand-in for facebook.com in runs and tests: serves a Facebook-like post page for each video of a
// folder and the media files themselves, on 127.0.0.1. The app's Facebook parser reads these pages
// as it reads real ones (its URL check only needs "facebook.com/" in the link).
//
// Run: java -cp target/classes standin.FacebookPageServer PORT FOLDER
// Page links are listed at http://127.0.0.1:PORT/ (one per line).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pages at /facebook.com/OWNER/videos/ID/ (OWNER is the folder name, ID the post id of
 * {@link MediaFolder}), built from the folder's files: meta tags (description, og:url, og:image when
 * the post has a .jpg), an ld+json block (author, video thumbnail and duration) and the media. A
 * post with a separate audio file gets an escaped MPD manifest with a Representation for each video
 * and for the audio; a plain video gets hd_src / sd_src keys; a post without video gets neither. The id "login" gives a page that asks
 * to log in; other ids give an empty 404. Media is served at /media/FILE with Range support.
 */
public final class FacebookPageServer {
    public static final String LOGIN_ID = "login";

    private static final Pattern PAGE = Pattern.compile("/facebook\\.com/[^/]+/videos/([^/]+)/?");

    private final MediaFolder folder;
    private final String owner;
    private final HttpServer server;

    /** Starts serving at once; port 0 picks a free port. */
    public FacebookPageServer(int port, File dir) throws IOException {
        folder = new MediaFolder(dir);
        String name = dir.getAbsoluteFile().getName().replaceAll("[^A-Za-z0-9._-]", "");
        owner = name.isEmpty() ? "owner" : name;
        server = MediaFolder.serve(port, "facebook-stand-in", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The page link of the post with this name or id (or of LOGIN_ID). */
    public String pageUrl(String nameOrId) throws IOException {
        MediaFolder.Post post = folder.post(nameOrId);
        String id = post != null ? post.id : nameOrId;
        return "http://127.0.0.1:" + port() + "/facebook.com/" + owner + "/videos/" + id + "/";
    }

    public void stop() {
        MediaFolder.stop(server);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + host(exchange);
            Matcher page = PAGE.matcher(path);
            if (path.equals("/")) {
                StringBuilder index = new StringBuilder();
                for (MediaFolder.Post post : folder.posts())
                    index.append(base).append("/facebook.com/").append(owner).append("/videos/")
                            .append(post.id).append("/\n");
                MediaFolder.send(exchange, 200, "text/plain; charset=utf-8", index.toString());
            } else if (path.startsWith("/media/")) {
                File file = folder.file(path.substring("/media/".length()));
                if (file == null) MediaFolder.send(exchange, 404, "text/plain", "");
                else MediaFolder.serveFile(exchange, file);
            } else if (page.matches() && page.group(1).equals(LOGIN_ID)) {
                MediaFolder.send(exchange, 200, "text/html; charset=utf-8", loginPage());
            } else if (page.matches() && folder.post(page.group(1)) != null) {
                MediaFolder.send(exchange, 200, "text/html; charset=utf-8",
                        postPage(base, base + path, folder.post(page.group(1))));
            } else {
                MediaFolder.send(exchange, 404, "text/html", "");
            }
        } finally {
            exchange.close();
        }
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private static String loginPage() {
        return "<!DOCTYPE html>\n<html><head><title>Log in to Facebook</title></head><body>\n"
                + "<form method=\"post\" action=\"/login/\"><input name=\"email\"/><input name=\"pass\" type=\"password\"/></form>\n"
                + "<a href=\"/r.php?r=101&amp;locale=en_US\">Create new account</a>\n</body></html>\n";
    }

    private String postPage(String base, String pageUrl, MediaFolder.Post post) {
        String thumbUrl = post.thumbnail != null ? base + "/media/" + post.thumbnail.getName() : "";
        File avatar = folder.file("avatar.jpg");
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head>\n");
        html.append("<title id=\"pageTitle\">").append(MediaFolder.html(owner)).append("</title>\n");
        html.append("<meta name=\"description\" content=\"").append(MediaFolder.html(post.text)).append("\" />\n");
        html.append("<meta property=\"og:url\" content=\"").append(MediaFolder.html(pageUrl)).append("\" />\n");
        if (!thumbUrl.isEmpty())
            html.append("<meta property=\"og:image\" content=\"").append(MediaFolder.html(thumbUrl)).append("\" />\n");
        html.append("<script type=\"application/ld+json\">{\"@context\":\"https://schema.org\",")
                .append("\"@type\":\"SocialMediaPosting\",\"identifier\":").append(MediaFolder.json(post.id + ":0"))
                .append(",\"articleBody\":").append(MediaFolder.json(post.text))
                .append(",\"author\":{\"@type\":\"Person\",\"name\":").append(MediaFolder.json(owner))
                .append(",\"identifier\":").append(MediaFolder.json(owner));
        if (avatar != null)
            html.append(",\"image\":").append(MediaFolder.json(base + "/media/avatar.jpg"));
        html.append("},\"video\":{\"@type\":\"VideoObject\",\"name\":").append(MediaFolder.json(post.name));
        if (!thumbUrl.isEmpty())
            html.append(",\"thumbnailUrl\":").append(MediaFolder.json(thumbUrl));
        html.append(",\"duration\":").append(MediaFolder.json(isoDuration(post.durationMs())))
                .append("}}</script>\n</head><body>\n<script>\nrequire(\"VideoPlayer\").init({\"video_id\":")
                .append(MediaFolder.json(post.id)).append(",");
        if (post.audio != null) {
            html.append("\"dash_manifest\":\"").append(jsEscape(mpd(base, post))).append("\"");
        } else if (!post.videos.isEmpty()) {
            MediaFolder.Video best = post.videos.get(0);
            MediaFolder.Video least = post.videos.get(post.videos.size() - 1);
            // Media URLs are written unescaped, as the hd_src/sd_src keys carry them.
            if (post.videos.size() > 1 || best.height >= 720)
                html.append("\"hd_src\":\"").append(base).append("/media/").append(best.file.getName()).append("\"");
            if (post.videos.size() > 1)
                html.append(",");
            if (post.videos.size() > 1 || best.height < 720)
                html.append("\"sd_src\":\"").append(base).append("/media/").append(least.file.getName()).append("\"");
        }
        html.append("});\n</script>\n</body></html>\n");
        return html.toString();
    }

    /** A DASH manifest with one Representation per video file and one for the audio file. */
    private static String mpd(String base, MediaFolder.Post post) {
        String duration = isoDuration(post.durationMs());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\"")
                .append(" minBufferTime=\"PT1.500S\" type=\"static\" mediaPresentationDuration=\"").append(duration)
                .append("\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\"><Period duration=\"").append(duration)
                .append("\"><AdaptationSet segmentAlignment=\"true\" subsegmentStartsWithSAP=\"1\">");
        for (MediaFolder.Video video : post.videos) {
            xml.append("<Representation id=\"").append(video.file.getName())
                    .append("\" mimeType=\"video/mp4\" codecs=\"avc1.64001F\" width=\"").append(video.width)
                    .append("\" height=\"").append(video.height)
                    .append("\" FBQualityClass=\"").append(video.height >= 720 ? "hd" : "sd")
                    .append("\" FBQualityLabel=\"").append(video.height).append("p\"><BaseURL>")
                    .append(base).append("/media/").append(video.file.getName()).append("</BaseURL></Representation>");
        }
        xml.append("</AdaptationSet><AdaptationSet segmentAlignment=\"true\" subsegmentStartsWithSAP=\"1\">")
                .append("<Representation id=\"").append(post.audio.getName())
                .append("\" mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\" audioSamplingRate=\"44100\">")
                .append("<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>")
                .append("<BaseURL>").append(base).append("/media/").append(post.audio.getName())
                .append("</BaseURL></Representation></AdaptationSet></Period></MPD>");
        return xml.toString();
    }

    /** The text as the inside of a JavaScript string, written the way the pages escape markup. */
    private static String jsEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("/", "\\/")
                .replace("\n", "\\n").replace("<", "\\u003C");
    }

    static String isoDuration(long ms) {
        return String.format(Locale.ROOT, "PT%.3fS", ms / 1000.0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: FacebookPageServer PORT FOLDER");
            System.exit(2);
        }
        FacebookPageServer server = new FacebookPageServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Facebook stand-in on http://127.0.0.1:" + server.port() + "/ serving " + args[1]);
        for (MediaFolder.Post post : server.folder.posts())
            System.out.println(server.pageUrl(post.name));
    }
}
