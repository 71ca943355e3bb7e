/*
 * Stand-in for the web services the app calls, which cannot be reached here: the YouTube Data API v3
 * (search, channels, playlists, playlistItems, videos), the feed-search service (search/feeds), the icon
 * service (allicons.json, icon), the search-suggestion service (complete/search), the short-link host and
 * the image host of the topic pictures. One small local HTTP server (the JDK's com.sun.net.httpserver) on a
 * free loopback port answers the requests of the app's URL builders (AppUtils) in the formats the app reads,
 * from the catalogue in stubs/web/*.tsv (channels, playlists, videos, feeds with their sites and icons,
 * short links): it searches it for the query, looks items up by the ids asked for and pages with the tokens
 * and sizes asked for. The icon service reads the site it is given, if that is on this machine, for the icons
 * its page links. It also serves the plain files under stubs/web (the feeds, the images, the topic pictures,
 * the catalogue sites' pages), so a catalogue feed can be subscribed to and synced. Addresses in the data
 * start with "/" and are relative to the server, which fills in its own address.
 *
 * start() starts it and points the app at it through the Java system properties that AppSettings reads;
 * main() starts it alone:  java -cp target/classes feed.reader.stubs.web.WebServiceStandIn [port]
 */
package feed.reader.stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebServiceStandIn {

    private static final int DEFAULT_PAGE_SIZE = 5;
    private static final int MAX_PAGE_SIZE = 50;

    private static HttpServer server;
    private static String base;
    private static File dir;

    private WebServiceStandIn() {
    }

    /**
     * Starts the stand-in on a free loopback port (once; later calls return the running one), sets the
     * system properties of AppSettings to it and returns its address, "http://127.0.0.1:PORT".
     */
    public static synchronized String start() throws IOException {
        return start(0);
    }

    private static synchronized String start(int port) throws IOException {
        if (server != null) {
            return base;
        }
        dir = new File(System.getProperty("feed.reader.stubs.dir", "stubs/web")).getAbsoluteFile();
        if (!new File(dir, "videos.tsv").isFile()) {
            throw new IOException("no catalogue in " + dir + " (run from the project's root or set feed.reader.stubs.dir)");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WebServiceStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "web-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        // Started from a daemon thread, so that its dispatcher thread is one too and does not keep the JVM of a
        // run or a test alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (Map.Entry<String, String> property : properties().entrySet()) {
            System.setProperty(property.getKey(), property.getValue());
        }
        return base;
    }

    /** The system properties AppSettings reads, pointing at this server. */
    private static Map<String, String> properties() {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("feed.reader.youtubeApiUrl", base + "/youtube/v3");
        properties.put("feed.reader.feedSearchUrl", base + "/feedsearch/v3");
        properties.put("feed.reader.iconServiceUrl", base + "/icons");
        properties.put("feed.reader.suggestionsUrl", base + "/suggest");
        properties.put("feed.reader.imageHostUrl", base + "/topics");
        properties.put("feed.reader.shortLinkUrl", base + "/s");
        // A placeholder, not a key: the server ignores it, and the player stand-in only needs one that is not empty.
        properties.put("feed.reader.youtubeApiKey", "stand-in");
        return properties;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Web stand-in at " + base + " serving " + dir);
        for (Map.Entry<String, String> property : properties().entrySet()) {
            System.out.println("  -D" + property.getKey() + "=" + property.getValue());
        }
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/youtube/v3/")) {
                youtube(exchange, path.substring("/youtube/v3/".length()), query);
            } else if (path.equals("/feedsearch/v3/search/feeds")) {
                sendJson(exchange, 200, searchFeeds(query));
            } else if (path.equals("/icons/allicons.json")) {
                sendJson(exchange, 200, iconList(query.get("url")));
            } else if (path.equals("/icons/icon")) {
                List<String> icons = siteIcons(query.get("url"));
                redirect(exchange, icons.isEmpty() ? null : icons.get(0), 302);
            } else if (path.equals("/suggest/complete/search")) {
                send(exchange, 200, "text/xml; charset=UTF-8", suggestions(query.get("q")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/s/")) {
                redirect(exchange, shortLink(path.substring(3)), 301);
            } else {
                sendFile(exchange, decode(path));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        // A pair is split at its first "=", so an unencoded address as a value (url=http://a/b?c=d) stays whole.
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            query.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
        return query;
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }

    // ---------------------------------------------------------------------------------------------
    // YouTube Data API v3

    private static void youtube(HttpExchange exchange, String resource, Map<String, String> query) throws IOException {
        String part = query.get("part");
        if (part == null || part.trim().isEmpty()) {
            sendJson(exchange, 400, error(400, "required", "Required parameter: part"));
            return;
        }
        Set<String> parts = new LinkedHashSet<>(Arrays.asList(part.replace(" ", "").split(",")));
        switch (resource) {
            case "search":
                search(exchange, query);
                break;
            case "channels":
            case "playlists":
            case "videos":
                // "channels" -> youtube#channelListResponse, from channels.tsv
                sendJson(exchange, 200, listResponse("youtube#" + resource.substring(0, resource.length() - 1) + "ListResponse",
                        byIds(table(resource + ".tsv"), query.get("id")), parts));
                break;
            case "playlistItems":
                playlistItems(exchange, query, parts);
                break;
            default:
                sendJson(exchange, 404, error(404, "notFound", "Not Found"));
        }
    }

    /** search (ids only): videos, channels or playlists whose words hold every word of q, or a channel's videos (channelId). */
    private static void search(HttpExchange exchange, Map<String, String> query) throws IOException {
        String q = query.containsKey("q") ? query.get("q").trim().toLowerCase(Locale.ROOT) : "";
        String channelId = query.get("channelId");
        String types = query.containsKey("type") ? query.get("type") : "video,channel,playlist";
        List<Map<String, String>> found = new ArrayList<>();
        if (!q.isEmpty() || channelId != null) {
            for (String type : types.split(",")) {
                String file = type.trim().equals("video") ? "videos.tsv" : type.trim().equals("channel") ? "channels.tsv"
                        : type.trim().equals("playlist") ? "playlists.tsv" : null;
                if (file == null) {
                    continue;
                }
                for (Map<String, String> row : table(file)) {
                    String owner = file.equals("channels.tsv") ? row.get("id") : row.get("channelId");
                    if ((channelId == null || channelId.equals(owner)) && matches(q, row)) {
                        found.add(row);
                    }
                }
            }
        }
        if ("date".equals(query.get("order"))) {
            Collections.sort(found, (a, b) -> b.get("publishedAt").compareTo(a.get("publishedAt")));
        }
        Page page = page(exchange, query, found.size());
        if (page == null) {
            return;
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, String> row : found.subList(page.start, page.end)) {
            String kind = kind(row);
            Map<String, Object> id = new LinkedHashMap<>();
            id.put("kind", "youtube#" + kind);
            id.put(kind + "Id", row.get("id"));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("kind", "youtube#searchResult");
            item.put("id", id);
            items.add(item);
        }
        sendJson(exchange, 200, pageResponse("youtube#searchListResponse", items, page));
    }

    /** playlistItems: the videos of a playlist in its order. */
    private static void playlistItems(HttpExchange exchange, Map<String, String> query, Set<String> parts) throws IOException {
        List<Map<String, String>> playlists = byIds(table("playlists.tsv"), query.get("playlistId"));
        if (playlists.isEmpty()) {
            sendJson(exchange, 404, error(404, "playlistNotFound",
                    "The playlist identified with the request's playlistId parameter cannot be found."));
            return;
        }
        Map<String, String> playlist = playlists.get(0);
        List<Map<String, String>> videos = byIds(table("videos.tsv"), playlist.get("videoIds"));
        Page page = page(exchange, query, videos.size());
        if (page == null) {
            return;
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, String> video : videos.subList(page.start, page.end)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("kind", "youtube#playlistItem");
            item.put("id", playlist.get("id") + "." + video.get("id"));
            if (parts.contains("contentDetails")) {
                Map<String, Object> details = new LinkedHashMap<>();
                details.put("videoId", video.get("id"));
                details.put("videoPublishedAt", video.get("publishedAt"));
                item.put("contentDetails", details);
            }
            items.add(item);
        }
        sendJson(exchange, 200, pageResponse("youtube#playlistItemListResponse", items, page));
    }

    /** A list of channels, playlists or videos by id, with the parts asked for. */
    private static Map<String, Object> listResponse(String kind, List<Map<String, String>> rows, Set<String> parts)
            throws IOException {
        List<Object> items = new ArrayList<>();
        for (Map<String, String> row : rows) {
            String type = kind(row);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("kind", "youtube#" + type);
            item.put("id", row.get("id"));
            if (parts.contains("snippet")) {
                item.put("snippet", snippet(row));
            }
            if (type.equals("video") && parts.contains("contentDetails")) {
                item.put("contentDetails", Collections.singletonMap("duration", row.get("duration")));
            }
            if (type.equals("video") && parts.contains("statistics")) {
                item.put("statistics", Collections.singletonMap("viewCount", row.get("viewCount")));
            }
            if (type.equals("playlist") && parts.contains("contentDetails")) {
                item.put("contentDetails", Collections.singletonMap("itemCount", row.get("videoIds").split(",").length));
            }
            if (type.equals("channel") && parts.contains("statistics")) {
                int videos = 0;
                for (Map<String, String> video : table("videos.tsv")) {
                    videos += video.get("channelId").equals(row.get("id")) ? 1 : 0;
                }
                Map<String, Object> statistics = new LinkedHashMap<>();
                statistics.put("subscriberCount", row.get("subscriberCount"));
                statistics.put("videoCount", String.valueOf(videos));
                item.put("statistics", statistics);
            }
            items.add(item);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("kind", kind);
        response.put("pageInfo", pageInfo(items.size(), items.size()));
        response.put("items", items);
        return response;
    }

    private static Map<String, Object> snippet(Map<String, String> row) throws IOException {
        Map<String, Object> snippet = new LinkedHashMap<>();
        snippet.put("publishedAt", row.get("publishedAt"));
        if (row.containsKey("channelId")) {
            snippet.put("channelId", row.get("channelId"));
        }
        snippet.put("title", row.get("title"));
        snippet.put("description", row.get("description"));
        Map<String, Object> thumbnails = new LinkedHashMap<>();
        for (String size : new String[]{"default", "medium", "high"}) {
            thumbnails.put(size, Collections.singletonMap("url", row.get("image")));
        }
        snippet.put("thumbnails", thumbnails);
        if (row.containsKey("channelId")) {
            List<Map<String, String>> channels = byIds(table("channels.tsv"), row.get("channelId"));
            snippet.put("channelTitle", channels.isEmpty() ? "" : channels.get(0).get("title"));
        }
        return snippet;
    }

    private static String kind(Map<String, String> row) {
        return row.containsKey("videoIds") ? "playlist" : row.containsKey("duration") ? "video" : "channel";
    }

    /** True when every word of q stands in the row's title, description or channel. */
    private static boolean matches(String q, Map<String, String> row) throws IOException {
        String text = (row.get("title") + " " + row.get("description")).toLowerCase(Locale.ROOT);
        if (row.containsKey("channelId")) {
            for (Map<String, String> channel : byIds(table("channels.tsv"), row.get("channelId"))) {
                text += " " + channel.get("title").toLowerCase(Locale.ROOT);
            }
        }
        for (String word : q.split("\\s+")) {
            if (!word.isEmpty() && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** The rows of the comma-separated ids, in the order asked for; unknown ids are left out. */
    private static List<Map<String, String>> byIds(List<Map<String, String>> rows, String ids) {
        List<Map<String, String>> found = new ArrayList<>();
        if (ids == null) {
            return found;
        }
        for (String id : ids.split(",")) {
            for (Map<String, String> row : rows) {
                if (row.get("id").equals(id.trim())) {
                    found.add(row);
                }
            }
        }
        return found;
    }

    // ---------------------------------------------------------------------------------------------
    // Paging: a page token is the offset of the page's first item ("CA" + offset)

    private static final class Page {
        int start, end, size, total;
    }

    /** The page asked for by maxResults and pageToken, or null after an error reply for a bad token. */
    private static Page page(HttpExchange exchange, Map<String, String> query, int total) throws IOException {
        Page page = new Page();
        page.total = total;
        page.size = DEFAULT_PAGE_SIZE;
        try {
            if (query.containsKey("maxResults")) {
                page.size = Math.max(0, Math.min(MAX_PAGE_SIZE, Integer.parseInt(query.get("maxResults"))));
            }
            String token = query.get("pageToken");
            if (token != null && !token.isEmpty()) {
                if (!token.startsWith("CA")) {
                    throw new NumberFormatException(token);
                }
                page.start = Integer.parseInt(token.substring(2));
            }
        } catch (NumberFormatException e) {
            sendJson(exchange, 400, error(400, "invalidPageToken", "The request specifies an invalid page token."));
            return null;
        }
        page.start = Math.min(page.start, total);
        page.end = Math.min(total, page.start + page.size);
        return page;
    }

    private static Map<String, Object> pageResponse(String kind, List<Object> items, Page page) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("kind", kind);
        if (page.end < page.total && page.size > 0) {
            response.put("nextPageToken", "CA" + page.end);
        }
        response.put("pageInfo", pageInfo(page.total, page.size));
        response.put("items", items);
        return response;
    }

    private static Map<String, Object> pageInfo(int total, int perPage) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("totalResults", total);
        info.put("resultsPerPage", perPage);
        return info;
    }

    private static Map<String, Object> error(int code, String reason, String message) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("message", message);
        detail.put("reason", reason);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("errors", Collections.singletonList(detail));
        return Collections.singletonMap("error", error);
    }

    // ---------------------------------------------------------------------------------------------
    // Feed search, icons, suggestions, short links

    /** search/feeds: feeds whose address or site is the query, or whose words hold every word of it. */
    private static Map<String, Object> searchFeeds(Map<String, String> query) throws IOException {
        String q = query.containsKey("query") ? query.get("query").trim().toLowerCase(Locale.ROOT) : "";
        int count = 20;
        if (query.containsKey("count")) {
            count = Math.max(0, Integer.parseInt(query.get("count")));
        }
        boolean byAddress = q.startsWith("http://") || q.startsWith("https://") || q.startsWith("feed/")
                || (!q.contains(" ") && (q.contains(".") || q.contains("/")));
        List<Object> results = new ArrayList<>();
        for (Map<String, String> feed : table("feeds.tsv")) {
            if (q.isEmpty() || results.size() >= count) {
                break;
            }
            boolean found;
            if (byAddress) {
                String address = address(q);
                String feedAddress = address(feed.get("feed"));
                found = address.equals(feedAddress) || address.equals(address(feed.get("site")))
                        || feedAddress.startsWith(address + "/") && !address.contains("/");
            } else {
                found = true;
                String text = (feed.get("title") + " " + feed.get("description") + " " + feed.get("site")).toLowerCase(Locale.ROOT);
                for (String word : q.split("\\s+")) {
                    found &= text.contains(word);
                }
            }
            if (found) {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("feedId", "feed/" + feed.get("feed"));
                result.put("title", feed.get("title"));
                result.put("website", feed.get("site"));
                result.put("description", feed.get("description"));
                if (!feed.get("visualUrl").isEmpty()) {
                    result.put("visualUrl", feed.get("visualUrl"));
                }
                if (!feed.get("iconUrl").isEmpty()) {
                    result.put("iconUrl", feed.get("iconUrl"));
                }
                results.add(result);
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("results", results);
        return response;
    }

    /** An address without scheme, "www.", "feed/" and trailing "/", in lower case, to compare addresses. */
    private static String address(String url) {
        String address = url.trim().toLowerCase(Locale.ROOT).replaceFirst("^feed/", "").replaceFirst("^[a-z]+://", "")
                .replaceFirst("^www\\.", "");
        return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
    }

    private static final Pattern LINK = Pattern.compile("<link\\s[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * The icons of a site, read from it as the icon service does: those its page links (rel "icon", "shortcut icon",
     * "apple-touch-icon"), then its /favicon.ico where that exists. Only sites on this machine (loopback addresses) are
     * read; any other site has none, as an unreachable one would.
     */
    private static List<String> siteIcons(String site) {
        List<String> icons = new ArrayList<>();
        if (site == null || site.trim().isEmpty()) {
            return icons;
        }
        String address = site.trim();
        try {
            URL page = new URL(address.contains("://") ? address : "http://" + address);
            if (page.getHost().isEmpty() || !InetAddress.getByName(page.getHost()).isLoopbackAddress()) {
                return icons;
            }
            HttpURLConnection connection = open(page);
            if (connection.getResponseCode() == 200) {
                Matcher link = LINK.matcher(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                while (link.find()) {
                    String rel = attribute(link.group(), "rel");
                    String href = attribute(link.group(), "href");
                    if (rel != null && href != null && (" " + rel.toLowerCase(Locale.ROOT) + " ").matches("(?s).*\\s(icon|apple-touch-icon)\\s.*")) {
                        icons.add(new URL(connection.getURL(), href.trim().replace("&amp;", "&")).toString());
                    }
                }
            }
            connection.disconnect();
            URL favicon = new URL(page, "/favicon.ico");
            connection = open(favicon);
            if (connection.getResponseCode() == 200) {
                icons.add(favicon.toString());
            }
            connection.disconnect();
        } catch (IOException e) {
            // not an address, or a site that can't be read: the icons found so far
        }
        return new ArrayList<>(new LinkedHashSet<>(icons));
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    /** The value of a tag's attribute, quoted or not, or null. */
    private static String attribute(String tag, String name) {
        Matcher value = Pattern.compile("\\s" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!value.find()) {
            return null;
        }
        return value.group(1) != null ? value.group(1) : value.group(2) != null ? value.group(2) : value.group(3);
    }

    /** allicons.json: the site's icons. */
    private static Map<String, Object> iconList(String site) {
        List<Object> icons = new ArrayList<>();
        for (String url : siteIcons(site)) {
            icons.add(Collections.singletonMap("url", url));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("url", site == null ? "" : site);
        response.put("icons", icons);
        return response;
    }

    /** complete/search: up to ten catalogue titles that hold a word starting with q, those starting with it first. */
    private static String suggestions(String q) throws IOException {
        q = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<String> first = new ArrayList<>();
        List<String> then = new ArrayList<>();
        if (!q.isEmpty()) {
            for (String file : new String[]{"videos.tsv", "channels.tsv", "playlists.tsv"}) {
                for (Map<String, String> row : table(file)) {
                    String title = row.get("title").toLowerCase(Locale.ROOT);
                    if (title.startsWith(q) && !first.contains(title)) {
                        first.add(title);
                    } else if (title.contains(" " + q) && !then.contains(title)) {
                        then.add(title);
                    }
                }
            }
        }
        first.addAll(then);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
        for (String suggestion : first.subList(0, Math.min(10, first.size()))) {
            xml.append("<CompleteSuggestion><suggestion data=\"").append(escapeXml(suggestion)).append("\"/></CompleteSuggestion>");
        }
        return xml.append("</toplevel>").toString();
    }

    /** The address a short code stands for, or null. */
    private static String shortLink(String code) throws IOException {
        for (Map<String, String> link : table("shortlinks.tsv")) {
            if (link.get("code").equals(code)) {
                return link.get("target");
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Data and files

    /** A tab-separated file of stubs/web: a header line, then one row a line; values starting with "/" get the server's address. */
    private static List<Map<String, String>> table(String name) throws IOException {
        List<String> lines = Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t", -1);
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] values = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                String value = i < values.length ? values[i] : "";
                row.put(columns[i], value.startsWith("/") ? base + value : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The file under stubs/web for a path (a folder's index.html for a folder), or null. */
    private static File file(String path) throws IOException {
        File file = new File(dir, path).getCanonicalFile();
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        return file.isFile() && file.getPath().startsWith(dir.getCanonicalPath() + File.separator) ? file : null;
    }

    private static void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = file(path);
        if (file == null) {
            send(exchange, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String name = file.getName();
        if (data.length > 8 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            send(exchange, 200, "image/png", data);
        } else if (name.endsWith(".xml") || name.endsWith(".html")) {
            // Addresses written relative to the server, in attributes (="/...) and texts (>/...), get its address.
            String text = new String(data, StandardCharsets.UTF_8).replaceAll("(=\"|>)/(?=[^/])", "$1" + base + "/");
            send(exchange, 200, (name.endsWith(".xml") ? "text/xml" : "text/html") + "; charset=UTF-8",
                    text.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/octet-stream", data);
        }
    }

    private static void redirect(HttpExchange exchange, String location, int code) throws IOException {
        if (location == null) {
            send(exchange, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, code, "text/plain; charset=UTF-8", new byte[0]);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, Object value) throws IOException {
        StringBuilder json = new StringBuilder();
        writeJson(json, value);
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void writeJson(StringBuilder json, Object value) {
        if (value instanceof Map) {
            json.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.append(separator);
                writeJson(json, String.valueOf(entry.getKey()));
                json.append(':');
                writeJson(json, entry.getValue());
                separator = ",";
            }
            json.append('}');
        } else if (value instanceof List) {
            json.append('[');
            String separator = "";
            for (Object item : (List<?>) value) {
                json.append(separator);
                writeJson(json, item);
                separator = ",";
            }
            json.append(']');
        } else if (value instanceof String) {
            json.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    json.append('\\').append(c);
                } else if (c < 0x20) {
                    json.append(String.format("\\u%04x", (int) c));
                } else {
                    json.append(c);
                }
            }
            json.append('"');
        } else {
            json.append(value);
        }
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
