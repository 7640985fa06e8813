/*
 * Stands in for the app's own stamp server, which can't be had.
 *
 * A small working replacement: it answers the app's 26 API calls (POST /api/<ApiName>?app=stampdeco&...)
 * from the plain data set in stubs/server/data (TSV files, PNG images and GIF stamps), with paging, keyword, category
 * and sort filters, id lists, campaign codes, ranking counts kept in memory, images in the app's <data>
 * form and a session cookie. JDK only (com.sun.net.httpserver).
 *
 * Alone, from the repository root:  java stubs/server/stampserver/StampServer.java [port] [dataDir]
 * (defaults 18080 and stubs/server/data). In-process: StampServer.start(port, dataDir) ... stop().
 */
package stampserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StampServer {

    /** The app drops the first 6 characters of every <data> text before Base64-decoding the rest. */
    public static final String DATA_PREFIX = "IMG64:";
    public static final String COOKIE_NAME = "STAMPSESSID";

    record Category(String level, String id, String parent, String name) {}
    record Stamp(String id, String cipher, String category, List<String> ca3, String name, List<String> tags,
                 String date, String thumb, String image) {}
    record Special(String id, String kind, String name, String comment, List<String> tags, String date,
                   String thumb, String banner, List<String> members) {}
    record Campaign(String id, boolean listed, String title, String comment1, String comment2, String code,
                    String authId, String token, String okFlag, String banner, String thumb, List<String> members) {}

    /** One call: its decoded parameters (query string, then body) and its session id. */
    record Call(Map<String, String> params, String session) {
        String get(String key) { return params.getOrDefault(key, "").trim(); }
        int num(String key, int dflt) {
            try { return Integer.parseInt(get(key)); } catch (NumberFormatException e) { return dflt; }
        }
    }

    private final File imageDir;
    private final List<Category> categories = new ArrayList<>();
    private final Map<String, Stamp> stamps = new LinkedHashMap<>();
    private final Map<String, Special> specials = new LinkedHashMap<>();
    private final List<Campaign> campaigns = new ArrayList<>();
    private final List<String[]> ads = new ArrayList<>();
    private final List<String> recommend = new ArrayList<>();
    private final Set<String> campaignOnly = new LinkedHashSet<>();
    private final Set<String> thumbnails = new LinkedHashSet<>();
    private final Map<String, AtomicInteger> ranking = new ConcurrentHashMap<>();
    private final Map<String, Deque<String>> sessions = Collections.synchronizedMap(
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Deque<String>> e) { return size() > 10000; }
            });
    private final Map<String, Function<Call, String>> apis = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StampServer server = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("StampServer: http://127.0.0.1:" + server.port() + "/api/<ApiName> (data: " + data + ")");
    }

    /** Loads the data set and starts listening on 127.0.0.1:port (0 picks a free port). */
    public static StampServer start(int port, File dataDir) throws IOException {
        StampServer s = new StampServer(dataDir);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        s.pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stampserver"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** The current weekly ranking count of a stamp (seeded from stamps.tsv, raised by AddUpRanking). */
    public int rankingCount(String szId) { AtomicInteger n = ranking.get(szId); return n == null ? 0 : n.get(); }

    // ---------------------------------------------------------------- data set

    private StampServer(File dir) throws IOException {
        imageDir = new File(dir, "images");
        for (String[] r : tsv(dir, "categories.tsv")) categories.add(new Category(r[0], r[1], r[2], r[3]));
        for (String[] r : tsv(dir, "stamps.tsv")) {
            stamps.put(r[0], new Stamp(r[0], r[1], r[2], split(r[3]), r[4], split(r[5]), r[6], r[8], r[9]));
            ranking.put(r[0], new AtomicInteger(r[7].isEmpty() ? 0 : Integer.parseInt(r[7])));
            thumbnails.add(r[8]);
        }
        for (String[] r : tsv(dir, "specials.tsv")) {
            specials.put(r[0], new Special(r[0], r[1], r[2], r[3], split(r[4]), r[5], r[6], r[7], split(r[8])));
            thumbnails.add(r[6]);
        }
        for (String[] r : tsv(dir, "campaigns.tsv")) {
            Campaign c = new Campaign(r[0], r[1].equals("open"), r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], split(r[11]));
            campaigns.add(c);
            campaignOnly.addAll(c.members());
            thumbnails.add(c.thumb());
        }
        ads.addAll(tsv(dir, "ads.tsv"));
        for (String[] r : tsv(dir, "recommend.tsv")) recommend.add(r[0]);
        registerApis();
    }

    /** Rows of a TAB-separated file; blank lines and lines starting with '#' are skipped; missing cells are "". */
    private static List<String[]> tsv(File dir, String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = Arrays.copyOf(line.split("\t", -1), 16);
            for (int i = 0; i < cells.length; i++) cells[i] = cells[i] == null ? "" : cells[i].trim();
            rows.add(cells);
        }
        return rows;
    }

    private static List<String> split(String s) {
        return Stream.of(s.split(",")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList());
    }

    private Category category(String level, String id) {
        return categories.stream().filter(c -> c.level().equals(level) && c.id().equals(id)).findFirst().orElse(null);
    }

    private Stream<Stamp> publicStamps() { return stamps.values().stream().filter(s -> !campaignOnly.contains(s.id())); }

    private Stream<Stamp> stampsOf(List<String> ids) {
        return ids.stream().distinct().map(stamps::get).filter(s -> s != null);
    }

    // ---------------------------------------------------------------- filters, sorts, paging

    private final Comparator<Stamp> newest = Comparator.comparing(Stamp::date).thenComparing(Stamp::id).reversed();

    private static boolean matches(String keyword, String name, List<String> tags) {
        for (String word : keyword.toLowerCase(Locale.ROOT).split("[\\s\u3000]+")) {
            if (word.isEmpty()) continue;
            if (!name.toLowerCase(Locale.ROOT).contains(word)
                    && tags.stream().noneMatch(t -> t.toLowerCase(Locale.ROOT).contains(word))) return false;
        }
        return true;
    }

    /**
     * keyword (words in the name or tags), sz_category ("0", "" or a top ca1 such as "11", one without a parent,
     * = all) and sort
     * ("new", "popular"; anything else keeps the given order when keepOrder, else "new").
     */
    private List<Stamp> select(Stream<Stamp> base, Call c, boolean keepOrder) {
        String cat = c.get("sz_category"), keyword = c.get("keyword"), sort = c.get("sort");
        Category ca1 = category("ca1", cat);
        boolean all = cat.isEmpty() || cat.equals("0") || (ca1 != null && ca1.parent().isEmpty());
        List<Stamp> out = base.filter(s -> all || s.category().equals(cat))
                .filter(s -> matches(keyword, s.name(), s.tags())).collect(Collectors.toList());
        if (sort.equals("popular")) {
            // Counts may grow meanwhile: sort on a snapshot of them, most sent first, then newest.
            Map<String, Integer> counts = out.stream().collect(Collectors.toMap(Stamp::id, s -> rankingCount(s.id())));
            out.sort(Comparator.<Stamp>comparingInt(s -> -counts.get(s.id())).thenComparing(newest));
        }
        else if (sort.equals("new") || !keepOrder) out.sort(newest);
        return out;
    }

    /** Writes the paging tags and returns the records of the asked page (empty past the end). */
    private static <T> List<T> page(Xml x, List<T> all, Call c) {
        int count = Math.max(1, Math.min(100, c.num("count", 10)));
        int page = Math.max(1, c.num("page", 1));
        int total = all.size();
        int from = (int) Math.min((long) (page - 1) * count, total);
        List<T> slice = all.subList(from, Math.min(total, from + count));
        x.el("total_count", total).el("total_page", (total + count - 1) / count).el("this_page", page)
                .el("start_count", slice.isEmpty() ? 0 : from + 1).el("end_count", slice.isEmpty() ? 0 : from + slice.size());
        return slice;
    }

    private String stampList(List<Stamp> all, Call c) { return stampList(new Xml(), all, c); }

    private String stampList(Xml x, List<Stamp> all, Call c) {
        for (Stamp s : page(x, all, c)) {
            x.item("sz_id", s.id(), "sz_thumbnail_file", s.thumb(), "sz_cipher", s.cipher(), "sz_category", s.category());
        }
        return x.done();
    }

    private String specialList(String kind, Call c) {
        Xml x = new Xml();
        List<Special> all = specials.values().stream()
                .filter(s -> s.kind().equals(kind) && matches(c.get("keyword"), s.name(), s.tags()))
                .sorted(Comparator.comparing(Special::date).thenComparing(Special::id).reversed()).collect(Collectors.toList());
        for (Special s : page(x, all, c)) {
            x.item("sp_id", s.id(), "sp_name", s.name(), "sz_thumbnail_file", s.thumb(),
                    "sz_count", String.valueOf(stampsOf(s.members()).count()));
        }
        return x.done();
    }

    /** The stamps of one special, by sp_id whatever its kind (the app crosses features and corners). */
    private String specialImages(Call c) {
        Xml x = new Xml();
        Special s = specials.get(c.get("sp_id"));
        if (s == null) return stampList(x, List.of(), c);
        x.el("sp_name", s.name()).el("sp_comment", s.comment());
        return stampList(x, select(stampsOf(s.members()), c, false), c);
    }

    /** An answer with one <data> element: the prefix and the Base64 of an image file (none if it is missing). */
    private String image(String file) {
        Xml x = new Xml();
        File f = new File(imageDir, file == null ? "" : file);
        if (file != null && !file.isEmpty() && f.isFile() && f.getParentFile().equals(imageDir)) {
            try {
                x.el("data", DATA_PREFIX + Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + f, e);
            }
        }
        return x.done();
    }

    private Campaign campaign(Predicate<Campaign> p) {
        return campaigns.stream().filter(p).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- the 26 calls

    private void registerApis() {
        apis.put("StartAppli", c -> {
            Xml x = new Xml();
            for (String[] a : ads) x.item("view", a[0], "position", a[1], "agenciy", a[2], "type", a[3]);
            return x.done();
        });
        Function<Call, String> openCampaigns = c -> {
            Xml x = new Xml();
            List<Campaign> open = campaigns.stream().filter(cp -> cp.listed() && cp.okFlag().equals("1")).collect(Collectors.toList());
            for (Campaign cp : page(x, open, c)) x.item("cp_id", cp.id());
            return x.done();
        };
        apis.put("GetCampaignListTop", openCampaigns);
        apis.put("GetCampaignListOther", openCampaigns);
        apis.put("GetUnauthedCampaign", c -> {
            Xml x = new Xml();
            Campaign cp = campaign(k -> k.id().equals(c.get("cp_id")));
            if (cp == null) return x.done();
            x.el("cp_title", cp.title()).el("cp_comment1", cp.comment1());
            stampsOf(cp.members()).limit(Math.max(0, c.num("count", 20))).forEach(s -> x.item("sz_thumbnail_file", s.thumb()));
            return x.done();
        });
        apis.put("AuthCampaign", c -> {
            Xml x = new Xml();
            Campaign cp = campaign(k -> !k.code().isEmpty() && k.code().equals(c.get("cp_code")) && k.okFlag().equals("1"));
            if (cp != null) x.el("cp_id", cp.id()).el("cp_auth_id", cp.authId()).el("cp_auth_token", cp.token());
            return x.done();
        });
        apis.put("GetAuthedCampaignImage", c -> {
            Xml x = new Xml();
            Campaign cp = campaign(k -> k.authId().equals(c.get("cp_auth_id")) && k.token().equals(c.get("cp_auth_token"))
                    && k.okFlag().equals("1"));
            if (cp == null) return stampList(x, List.of(), c);
            x.el("cp_comment2", cp.comment2());
            return stampList(x, stampsOf(cp.members()).collect(Collectors.toList()), c);
        });
        apis.put("GetCampaignBanner", c -> {
            Campaign cp = campaign(k -> k.id().equals(c.get("cp_id")));
            return image(cp == null ? null : cp.banner());
        });
        apis.put("GetFeatureListTop", c -> specialList("feature", c));
        apis.put("GetFeatureListOther", c -> specialList("feature", c));
        apis.put("GetCornerListTop", c -> specialList("corner", c));
        apis.put("GetCornerListOther", c -> specialList("corner", c));
        apis.put("GetFeatureImage", this::specialImages);
        apis.put("GetCornerImage", this::specialImages);
        apis.put("GetFeatureBanner", c -> {
            Special s = specials.get(c.get("sp_id"));
            return image(s == null ? null : s.banner());
        });
        apis.put("GetRecommendList", c -> {
            // The genres of the stamps this session sent lately come first, then the data set's list.
            Set<String> ids = new LinkedHashSet<>();
            Deque<String> sent = sessions.get(c.session());
            if (sent != null) synchronized (sent) { stampsOf(new ArrayList<>(sent)).forEach(s -> ids.addAll(s.ca3())); }
            ids.addAll(recommend);
            Xml x = new Xml();
            ids.stream().map(id -> category("ca3", id)).filter(k -> k != null).limit(15)
                    .forEach(k -> x.item("ca3_id", k.id(), "ca3_name", k.name()));
            return x.done();
        });
        apis.put("GetGroupImage", c -> {
            Set<String> genres = categories.stream().filter(k -> k.level().equals("ca3") && k.parent().equals(c.get("ca2_id")))
                    .map(Category::id).collect(Collectors.toSet());
            return stampList(select(publicStamps().filter(s -> s.ca3().stream().anyMatch(genres::contains)), c, false), c);
        });
        apis.put("GetGenreImage", c -> stampList(select(publicStamps().filter(s -> s.ca3().contains(c.get("ca3_id"))), c, false), c));
        apis.put("GetFreeword", c -> stampList(select(publicStamps(), c, false), c));
        apis.put("GetCategoryList", c -> {
            Xml x = new Xml();
            categories.stream().filter(k -> k.level().equals("ca1") && !k.parent().isEmpty())
                    .forEach(k -> x.item("ca1_id", k.id(), "ca1_name", k.name()));
            return x.done();
        });
        apis.put("GetCategoryTree", this::categoryTree);
        apis.put("GetRankingWeekly", c -> {
            Map<String, String> p = new HashMap<>(c.params());
            p.put("sort", "popular");
            p.remove("keyword");
            Call ranked = new Call(p, c.session());
            return stampList(select(publicStamps(), ranked, false), ranked);
        });
        apis.put("GetThumbnail", c -> {
            String file = c.params().getOrDefault("sz_thumbnail_file", "");
            return image(thumbnails.contains(file) ? file : null);
        });
        apis.put("GetImage", c -> {
            Stamp s = stamps.get(c.get("sz_id"));
            return image(s != null && s.cipher().equals(c.get("sz_cipher")) ? s.image() : null);
        });
        apis.put("AddUpRanking", c -> {
            Stamp s = stamps.get(c.get("sz_id"));
            if (s == null || !s.cipher().equals(c.get("sz_cipher"))) return new Xml().el("status", 1).done();
            ranking.get(s.id()).incrementAndGet();
            Deque<String> sent = sessions.get(c.session());
            if (sent != null) synchronized (sent) { sent.remove(s.id()); sent.addFirst(s.id()); while (sent.size() > 20) sent.removeLast(); }
            return new Xml().el("status", 0).done();
        });
        apis.put("GetAuthedCampaignList", c -> {
            Xml x = new Xml();
            List<Campaign> authed = idList(c).stream().map(id -> campaign(k -> k.authId().equals(id)))
                    .filter(k -> k != null).collect(Collectors.toList());
            for (Campaign cp : page(x, authed, c)) {
                x.item("cp_auth_id", cp.authId(), "cp_id", cp.id(), "cp_title", cp.title(), "ok_flag", cp.okFlag(),
                        "sz_thumbnail_file", cp.thumb());
            }
            return x.done();
        });
        apis.put("GetIdListImage", c -> stampList(select(stampsOf(idList(c)), c, true), c));
    }

    private static List<String> idList(Call c) {
        return Stream.of(c.get("id_list").split("-")).map(String::trim).filter(s -> !s.isEmpty()).distinct().collect(Collectors.toList());
    }

    /**
     * ca2 groups under a ca1, each as ca2_id, ca2_name and a <ca3> block of items (ca3_id, ca3_name). For the top
     * category, every group; for a stamp kind (ca1 under the top), the groups and genres that hold stamps of it.
     */
    private String categoryTree(Call c) {
        Xml x = new Xml();
        Category ca1 = category("ca1", c.get("ca1_id"));
        if (ca1 == null) return x.done();
        boolean top = ca1.parent().isEmpty();
        for (Category ca2 : categories) {
            if (!ca2.level().equals("ca2") || !(top ? ca2.parent().equals(ca1.id()) : ca2.parent().equals(ca1.parent()))) continue;
            List<Category> genres = categories.stream().filter(k -> k.level().equals("ca3") && k.parent().equals(ca2.id()))
                    .filter(k -> top || publicStamps().anyMatch(s -> s.category().equals(ca1.id()) && s.ca3().contains(k.id())))
                    .collect(Collectors.toList());
            if (genres.isEmpty()) continue;
            x.open("ca2").el("ca2_id", ca2.id()).el("ca2_name", ca2.name()).open("ca3");
            for (Category k : genres) x.item("ca3_id", k.id(), "ca3_name", k.name());
            x.close("ca3").close("ca2");
        }
        return x.done();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Function<Call, String> api = path.startsWith("/api/") ? apis.get(path.substring(5)) : null;
            if (api == null) { send(ex, 404, "text/plain; charset=UTF-8", "no such api: " + path + "\n"); return; }
            if (!ex.getRequestMethod().equals("POST")) {
                ex.getResponseHeaders().add("Allow", "POST");
                send(ex, 405, "text/plain; charset=UTF-8", "POST only\n");
                return;
            }
            Map<String, String> params = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), params);
            body(ex, params);
            String session = session(ex);
            send(ex, 200, "text/xml; charset=UTF-8", api.apply(new Call(params, session)));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", "server error\n");
        } finally {
            ex.close();
        }
    }

    /** The session named by the call's cookie, or a new one, announced with Set-Cookie. */
    private String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq < 0 || !pair.substring(0, eq).trim().equals(COOKIE_NAME)) continue;
                String id = pair.substring(eq + 1).replace("\"", "").trim();
                if (sessions.containsKey(id)) return id;
            }
        }
        String id = String.format("%016x", random.nextLong());
        sessions.put(id, new ArrayDeque<>());
        ex.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + id + "; Path=/");
        return id;
    }

    private static void form(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** Text parts of a multipart/form-data body (id_list), or a urlencoded body. */
    private static void body(HttpExchange ex, Map<String, String> into) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (type.startsWith("application/x-www-form-urlencoded")) { form(text, into); return; }
        Matcher b = BOUNDARY.matcher(type);
        if (!type.startsWith("multipart/form-data") || !b.find()) return;
        for (String part : text.split(Pattern.quote("--" + b.group(2)))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            Matcher n = PART_NAME.matcher(headers);
            if (!n.find() || headers.contains("filename=")) continue;
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            into.put(n.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** A small XML writer: one <response> root, UTF-8, text escaped. */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");

        Xml open(String tag) { sb.append('<').append(tag).append(">\n"); return this; }
        Xml close(String tag) { sb.append("</").append(tag).append(">\n"); return this; }

        Xml el(String tag, Object text) {
            sb.append('<').append(tag).append('>');
            for (char ch : String.valueOf(text).toCharArray()) {
                switch (ch) {
                    case '&' -> sb.append("&amp;");
                    case '<' -> sb.append("&lt;");
                    case '>' -> sb.append("&gt;");
                    default -> sb.append(ch);
                }
            }
            sb.append("</").append(tag).append(">\n");
            return this;
        }

        /** One <item> of tag/text pairs. */
        Xml item(String... tagsAndTexts) {
            open("item");
            for (int i = 0; i + 1 < tagsAndTexts.length; i += 2) el(tagsAndTexts[i], tagsAndTexts[i + 1]);
            return close("item");
        }

        String done() { return sb.append("</response>\n").toString(); }
    }
}
