// Part of the stand-in servers (FacebookPageServer, TwitterApiServer) that take the place of
// facebook.com and api.twitter.com in runs and tests: reads a folder of media files as posts and
// serves the files.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * The posts of a folder. A post is named by the part of a file name before its first dot and has
 * one or more video files (.mp4, e.g. clip.mp4 and clip.small.mp4 for two sizes), optionally a
 * separate audio file (clip.m4a), a still image (clip.jpg) and its text (clip.txt). A post with
 * text but no video (only note.txt) is a post without video. The folder is read again on every
 * request, so files added later are served.
 */
public final class MediaFolder {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** One video file with the size and length read from its MP4 boxes. */
    public static final class Video {
        public final File file;
        public final int width;
        public final int height;
        public final long durationMs;

        Video(File file, int width, int height, long durationMs) {
            this.file = file;
            this.width = width;
            this.height = height;
            this.durationMs = durationMs;
        }
    }

    public static final class Post {
        public final String name;
        /** Digits: the name itself when it is 5 or more digits, else a number made from it. */
        public final String id;
        /** Largest first. */
        public final List<Video> videos = new ArrayList<>();
        public File audio;
        public File thumbnail;
        public String text;

        Post(String name) {
            this.name = name;
            this.id = idOf(name);
        }

        public long durationMs() {
            return videos.isEmpty() ? 0 : videos.get(0).durationMs;
        }
    }

    public final File dir;

    public MediaFolder(File dir) {
        this.dir = dir;
    }

    /** The posts of the folder, by name. */
    public List<Post> posts() throws IOException {
        TreeMap<String, Post> posts = new TreeMap<>();
        File[] files = dir.listFiles();
        if (files == null) return new ArrayList<>();
        Arrays.sort(files);
        for (File f : files) {
            String fileName = f.getName();
            int dot = fileName.indexOf('.');
            if (!f.isFile() || dot <= 0) continue;
            Post post = posts.computeIfAbsent(fileName.substring(0, dot), Post::new);
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            switch (ext) {
                case "mp4":
                    post.videos.add(probe(f));
                    break;
                case "m4a":
                    post.audio = f;
                    break;
                case "jpg":
                    post.thumbnail = f;
                    break;
                case "txt":
                    post.text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
                    break;
                default:
                    break;
            }
        }
        List<Post> result = new ArrayList<>();
        for (Post post : posts.values()) {
            if (post.videos.isEmpty() && post.text == null) continue;
            post.videos.sort((a, b) -> Integer.compare(b.height, a.height));
            if (post.text == null) post.text = post.name;
            result.add(post);
        }
        return result;
    }

    /** The post with this id or name, or null. */
    public Post post(String idOrName) throws IOException {
        for (Post post : posts())
            if (post.id.equals(idOrName) || post.name.equals(idOrName)) return post;
        return null;
    }

    /** A file directly in the folder, or null. */
    public File file(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        File f = new File(dir, name);
        return f.isFile() ? f : null;
    }

    static String idOf(String name) {
        if (name.matches("\\d{5,18}")) return name;
        CRC32 crc = new CRC32();
        crc.update(name.getBytes(StandardCharsets.UTF_8));
        return String.format(Locale.ROOT, "1%018d", crc.getValue());
    }

    /** Reads the size (largest track) and the length (mvhd) of an MP4 file. */
    static Video probe(File f) throws IOException {
        long[] found = new long[3];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            walkBoxes(raf, 0, raf.length(), found);
        }
        return new Video(f, (int) found[0], (int) found[1], found[2]);
    }

    private static void walkBoxes(RandomAccessFile raf, long start, long end, long[] found) throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            raf.seek(pos);
            long size = raf.readInt() & 0xffffffffL;
            byte[] typeBytes = new byte[4];
            raf.readFully(typeBytes);
            String type = new String(typeBytes, StandardCharsets.ISO_8859_1);
            long header = 8;
            if (size == 1) {
                size = raf.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) return;
            switch (type) {
                case "moov":
                case "trak":
                    walkBoxes(raf, pos + header, pos + size, found);
                    break;
                case "mvhd": {
                    int version = raf.readUnsignedByte();
                    raf.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = raf.readInt() & 0xffffffffL;
                    long duration = version == 1 ? raf.readLong() : raf.readInt() & 0xffffffffL;
                    if (timescale > 0) found[2] = duration * 1000 / timescale;
                    break;
                }
                case "tkhd": {
                    // Width and height end the box, as 16.16 fixed point numbers.
                    raf.seek(pos + size - 8);
                    long width = (raf.readInt() & 0xffffffffL) >>> 16;
                    long height = (raf.readInt() & 0xffffffffL) >>> 16;
                    if (width * height > found[0] * found[1]) {
                        found[0] = width;
                        found[1] = height;
                    }
                    break;
                }
                default:
                    break;
            }
            pos += size;
        }
    }

    /** Serves handler on 127.0.0.1 at port (0 picks a free one) on daemon threads named name. */
    static HttpServer serve(int port, String name, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    static void stop(HttpServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** Sends a file with Content-Length, answering a Range request with 206 (or 416). */
    public static void serveFile(HttpExchange exchange, File file) throws IOException {
        long total = file.length();
        long start = 0;
        long end = total - 1;
        int code = 200;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, total - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(Long.parseLong(m.group(2)), total - 1);
            }
            if (start >= total || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
            in.skip(start);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    public static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String contentType(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".m4a")) return "audio/mp4";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** A JSON string literal. */
    public static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&') sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Text for HTML attributes and content. */
    public static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
