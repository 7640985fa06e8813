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
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StampServer implements HttpHandler {

	/** The app drops the first 6 characters of every <data> text before Base64-decoding the rest. */
	public static final String DATA_PREFIX = "IMG64:";
	public static final String COOKIE_NAME = "STAMPSESSID";

	/** One row of categories.tsv. */
	static class Category {
		String level;
		String id;
		String parent;
		String name;

		Category(String[] r) {
			level = r[0];
			id = r[1];
			parent = r[2];
			name = r[3];
		}
	}

	/** What the lists sort by. */
	static class Dated {
		String id;
		String date;
	}

	/** One row of stamps.tsv (its weekly count goes to the ranking). */
	static class Stamp extends Dated {
		String cipher;
		String category;
		List<String> ca3;
		String name;
		List<String> tags;
		String thumb;
		String image;

		Stamp(String[] r) {
			id = r[0];
			cipher = r[1];
			category = r[2];
			ca3 = split(r[3], ",");
			name = r[4];
			tags = split(r[5], ",");
			date = r[6];
			// A stamp with no thumbnail file has no sz_thumbnail_file in the lists.
			thumb = r[8].isEmpty() ? null : r[8];
			image = r[9];
		}
	}

	/** One row of specials.tsv: a feature or a corner. */
	static class Special extends Dated {
		String kind;
		String name;
		String comment;
		List<String> tags;
		String thumb;
		String banner;
		List<String> members;

		Special(String[] r) {
			id = r[0];
			kind = r[1];
			name = r[2];
			comment = r[3];
			tags = split(r[4], ",");
			date = r[5];
			thumb = r[6];
			banner = r[7];
			members = split(r[8], ",");
		}
	}

	/** One row of campaigns.tsv. */
	static class Campaign {
		String id;
		boolean listed;
		String title;
		String comment1;
		String comment2;
		String code;
		String authId;
		String token;
		String okFlag;
		String banner;
		String thumb;
		List<String> members;

		Campaign(String[] r) {
			id = r[0];
			listed = r[1].equals("open");
			title = r[2];
			comment1 = r[3];
			comment2 = r[4];
			code = r[5];
			authId = r[6];
			token = r[7];
			okFlag = r[8];
			banner = r[9];
			thumb = r[10];
			members = split(r[11], ",");
		}
	}

	/** One call's decoded parameters (query string, then body). */
	static class Call {
		Map<String, String> params = new HashMap<>();

		String get(String key) {
			String value = params.get(key);
			return value == null ? "" : value.trim();
		}

		int num(String key, int dflt) {
			try {
				return Integer.parseInt(get(key));
			} catch (NumberFormatException e) {
				return dflt;
			}
		}
	}

	/** Newest first: by date, then by id. */
	private static final Comparator<Dated> NEWEST = new Comparator<Dated>() {
		@Override
		public int compare(Dated a, Dated b) {
			int byDate = b.date.compareTo(a.date);
			return byDate != 0 ? byDate : b.id.compareTo(a.id);
		}
	};

	private final File imageDir;
	private final List<Category> categories = new ArrayList<>();
	private final Map<String, Stamp> stamps = new LinkedHashMap<>();
	private final List<Stamp> publicStamps = new ArrayList<>();
	private final Map<String, Special> specials = new LinkedHashMap<>();
	private final List<Campaign> campaigns = new ArrayList<>();
	private final List<String[]> ads = new ArrayList<>();
	private final List<Category> recommend = new ArrayList<>();
	private final Set<String> campaignOnly = new HashSet<>();
	private final Set<String> thumbnails = new HashSet<>();
	private final Map<String, AtomicInteger> ranking = new ConcurrentHashMap<>();
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private ExecutorService pool;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		final StampServer server = start(port, data);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.stop();
			}
		});
		System.out.println("StampServer: http://127.0.0.1:" + server.port() + "/api/<ApiName> (data: " + data + ")");
	}

	/** Loads the data set and starts listening on 127.0.0.1:port (0 picks a free port). */
	public static StampServer start(int port, File dataDir) throws IOException {
		StampServer s = new StampServer(dataDir);
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		s.pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stampserver");
				t.setDaemon(true);
				return t;
			}
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s);
		s.http.start();
		return s;
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The current weekly ranking count of a stamp (seeded from stamps.tsv, raised by AddUpRanking). */
	public int rankingCount(String szId) {
		AtomicInteger n = ranking.get(szId);
		return n == null ? 0 : n.get();
	}

	private StampServer(File dir) throws IOException {
		imageDir = new File(dir, "images");
		for (String[] r : tsv(dir, "categories.tsv")) {
			categories.add(new Category(r));
		}
		for (String[] r : tsv(dir, "stamps.tsv")) {
			stamps.put(r[0], new Stamp(r));
			ranking.put(r[0], new AtomicInteger(r[7].isEmpty() ? 0 : Integer.parseInt(r[7])));
			thumbnails.add(r[8]);
		}
		for (String[] r : tsv(dir, "specials.tsv")) {
			specials.put(r[0], new Special(r));
			thumbnails.add(r[6]);
		}
		for (String[] r : tsv(dir, "campaigns.tsv")) {
			Campaign cp = new Campaign(r);
			campaigns.add(cp);
			campaignOnly.addAll(cp.members);
			thumbnails.add(cp.thumb);
		}
		// The stamps of campaigns are only had through them.
		for (Stamp s : stamps.values()) {
			if (!campaignOnly.contains(s.id)) {
				publicStamps.add(s);
			}
		}
		ads.addAll(tsv(dir, "ads.tsv"));
		for (String[] r : tsv(dir, "recommend.tsv")) {
			Category genre = category("ca3", r[0]);
			if (genre != null) {
				recommend.add(genre);
			}
		}
	}

	/** Rows of a TAB-separated file; blank lines and lines starting with '#' are skipped; missing cells are "". */
	private static List<String[]> tsv(File dir, String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] cells = Arrays.copyOf(line.split("\t", -1), 16);
			for (int i = 0; i < cells.length; i++) {
				cells[i] = cells[i] == null ? "" : cells[i].trim();
			}
			rows.add(cells);
		}
		return rows;
	}

	/** The trimmed, non-empty pieces of a list such as "1001,1002", each once, in order. */
	private static List<String> split(String s, String separator) {
		Set<String> pieces = new LinkedHashSet<>();
		for (String piece : s.split(separator)) {
			if (!piece.trim().isEmpty()) {
				pieces.add(piece.trim());
			}
		}
		return new ArrayList<>(pieces);
	}

	private Category category(String level, String id) {
		for (Category k : categories) {
			if (k.level.equals(level) && k.id.equals(id)) {
				return k;
			}
		}
		return null;
	}

	private Campaign campaign(String cpId) {
		for (Campaign cp : campaigns) {
			if (cp.id.equals(cpId)) {
				return cp;
			}
		}
		return null;
	}

	private List<Stamp> stampsOf(List<String> ids) {
		List<Stamp> out = new ArrayList<>();
		for (String id : ids) {
			if (stamps.containsKey(id)) {
				out.add(stamps.get(id));
			}
		}
		return out;
	}

	/** The public stamps in any of the given genres (ca3 ids). */
	private List<Stamp> inGenres(Set<String> genres) {
		List<Stamp> out = new ArrayList<>();
		for (Stamp s : publicStamps) {
			if (!Collections.disjoint(s.ca3, genres)) {
				out.add(s);
			}
		}
		return out;
	}

	private static boolean matches(String keyword, String name, List<String> tags) {
		for (String word : keyword.toLowerCase(Locale.ROOT).split("[\\s\u3000]+")) {
			boolean found = name.toLowerCase(Locale.ROOT).contains(word);
			for (String tag : tags) {
				found = found || tag.toLowerCase(Locale.ROOT).contains(word);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * keyword (words in the name or tags), sz_category ("0", "" or a top ca1 such as "11", one without a parent,
	 * = all) and sort
	 * ("new", "popular"; anything else keeps the given order when keepOrder, else "new").
	 */
	private List<Stamp> select(List<Stamp> base, Call c, boolean keepOrder) {
		String cat = c.get("sz_category");
		String sort = c.get("sort");
		Category ca1 = category("ca1", cat);
		boolean all = cat.isEmpty() || cat.equals("0") || (ca1 != null && ca1.parent.isEmpty());
		List<Stamp> out = new ArrayList<>();
		for (Stamp s : base) {
			if ((all || s.category.equals(cat)) && matches(c.get("keyword"), s.name, s.tags)) {
				out.add(s);
			}
		}
		if (sort.equals("popular")) {
			// Counts may grow meanwhile: sort on a snapshot of them, most sent first, then newest.
			final Map<String, Integer> counts = new HashMap<>();
			for (Stamp s : out) {
				counts.put(s.id, rankingCount(s.id));
			}
			Collections.sort(out, new Comparator<Stamp>() {
				@Override
				public int compare(Stamp a, Stamp b) {
					int byCount = counts.get(b.id) - counts.get(a.id);
					return byCount != 0 ? byCount : NEWEST.compare(a, b);
				}
			});
		} else if (sort.equals("new") || !keepOrder) {
			Collections.sort(out, NEWEST);
		}
		return out;
	}

	/** Writes the paging tags and returns the records of the asked page (empty past the end). */
	private static <T> List<T> page(Xml x, List<T> all, Call c) {
		int count = c.num("count", 10);
		int page = Math.max(1, c.num("page", 1));
		int total = all.size();
		int from = (int) Math.min((long) (page - 1) * count, total);
		List<T> slice = all.subList(from, Math.min(total, from + count));
		x.el("total_count", total).el("total_page", (total + count - 1) / count).el("this_page", page)
				.el("start_count", slice.isEmpty() ? 0 : from + 1).el("end_count", slice.isEmpty() ? 0 : from + slice.size());
		return slice;
	}

	private void stampList(Xml x, List<Stamp> all, Call c) {
		for (Stamp s : page(x, all, c)) {
			x.item("sz_id", s.id, "sz_thumbnail_file", s.thumb, "sz_cipher", s.cipher, "sz_category", s.category);
		}
	}

	private void specialList(Xml x, String kind, Call c) {
		List<Special> all = new ArrayList<>();
		for (Special s : specials.values()) {
			if (s.kind.equals(kind) && matches(c.get("keyword"), s.name, s.tags)) {
				all.add(s);
			}
		}
		Collections.sort(all, NEWEST);
		for (Special s : page(x, all, c)) {
			x.item("sp_id", s.id, "sp_name", s.name, "sz_thumbnail_file", s.thumb,
					"sz_count", String.valueOf(stampsOf(s.members).size()));
		}
	}

	/** The stamps of one special, by sp_id whatever its kind (the app crosses features and corners). */
	private void specialImages(Xml x, Call c) {
		Special s = specials.get(c.get("sp_id"));
		if (s == null) {
			stampList(x, new ArrayList<Stamp>(), c);
		} else {
			x.el("sp_name", s.name).el("sp_comment", s.comment);
			stampList(x, select(stampsOf(s.members), c, false), c);
		}
	}

	/** One <data> element: the prefix and the Base64 of an image file (none if it is missing). */
	private void image(Xml x, String file) {
		File f = new File(imageDir, file == null ? "" : file);
		if (file != null && f.isFile() && f.getParentFile().equals(imageDir)) {
			try {
				x.el("data", DATA_PREFIX + Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + f, e);
			}
		}
	}

	/**
	 * ca2 groups under a ca1, each as ca2_id, ca2_name and a <ca3> block of items (ca3_id, ca3_name). For the top
	 * category, every group; for a stamp kind (ca1 under the top), the groups and genres that hold stamps of it.
	 */
	private void categoryTree(Xml x, Call c) {
		Category ca1 = category("ca1", c.get("ca1_id"));
		if (ca1 == null) {
			return;
		}
		boolean top = ca1.parent.isEmpty();
		Set<String> held = new HashSet<>();
		for (Stamp s : publicStamps) {
			if (s.category.equals(ca1.id)) {
				held.addAll(s.ca3);
			}
		}
		for (Category ca2 : categories) {
			if (!ca2.level.equals("ca2") || !ca2.parent.equals(top ? ca1.id : ca1.parent)) {
				continue;
			}
			List<Category> genres = new ArrayList<>();
			for (Category k : categories) {
				if (k.level.equals("ca3") && k.parent.equals(ca2.id) && (top || held.contains(k.id))) {
					genres.add(k);
				}
			}
			if (genres.isEmpty()) {
				continue;
			}
			x.open("ca2").el("ca2_id", ca2.id).el("ca2_name", ca2.name).open("ca3");
			for (Category k : genres) {
				x.item("ca3_id", k.id, "ca3_name", k.name);
			}
			x.close("ca3").close("ca2");
		}
	}

	/** The answer to one of the 26 calls, or null for a name that is none of them. */
	private String answer(String api, Call c) {
		Xml x = new Xml();
		Campaign cp = null;
		Stamp s;
		Special sp;
		switch (api) {
		case "StartAppli":
			for (String[] a : ads) {
				x.item("view", a[0], "position", a[1], "agenciy", a[2], "type", a[3]);
			}
			break;
		case "GetCampaignListTop":
		case "GetCampaignListOther":
			List<Campaign> open = new ArrayList<>();
			for (Campaign k : campaigns) {
				if (k.listed && k.okFlag.equals("1")) {
					open.add(k);
				}
			}
			for (Campaign k : page(x, open, c)) {
				x.item("cp_id", k.id);
			}
			break;
		case "GetUnauthedCampaign":
			cp = campaign(c.get("cp_id"));
			if (cp != null) {
				x.el("cp_title", cp.title).el("cp_comment1", cp.comment1);
				List<Stamp> members = stampsOf(cp.members);
				for (int i = 0; i < members.size() && i < c.num("count", 20); i++) {
					x.item("sz_thumbnail_file", members.get(i).thumb);
				}
			}
			break;
		case "AuthCampaign":
			for (Campaign k : campaigns) {
				if (!k.code.isEmpty() && k.code.equals(c.get("cp_code")) && k.okFlag.equals("1")) {
					x.el("cp_id", k.id).el("cp_auth_id", k.authId).el("cp_auth_token", k.token);
					break;
				}
			}
			break;
		case "GetAuthedCampaignImage":
			for (Campaign k : campaigns) {
				if (k.authId.equals(c.get("cp_auth_id")) && k.token.equals(c.get("cp_auth_token")) && k.okFlag.equals("1")) {
					cp = k;
					break;
				}
			}
			if (cp != null) {
				x.el("cp_comment2", cp.comment2);
			}
			stampList(x, cp == null ? new ArrayList<Stamp>() : stampsOf(cp.members), c);
			break;
		case "GetCampaignBanner":
			cp = campaign(c.get("cp_id"));
			image(x, cp == null ? null : cp.banner);
			break;
		case "GetFeatureListTop":
		case "GetFeatureListOther":
			specialList(x, "feature", c);
			break;
		case "GetCornerListTop":
		case "GetCornerListOther":
			specialList(x, "corner", c);
			break;
		case "GetFeatureImage":
		case "GetCornerImage":
			specialImages(x, c);
			break;
		case "GetFeatureBanner":
			sp = specials.get(c.get("sp_id"));
			image(x, sp == null ? null : sp.banner);
			break;
		case "GetRecommendList":
			// The genres of recommend.tsv, in its order.
			for (int i = 0; i < recommend.size() && i < 15; i++) {
				x.item("ca3_id", recommend.get(i).id, "ca3_name", recommend.get(i).name);
			}
			break;
		case "GetGroupImage":
			Set<String> genres = new HashSet<>();
			for (Category k : categories) {
				if (k.level.equals("ca3") && k.parent.equals(c.get("ca2_id"))) {
					genres.add(k.id);
				}
			}
			stampList(x, select(inGenres(genres), c, false), c);
			break;
		case "GetGenreImage":
			stampList(x, select(inGenres(Collections.singleton(c.get("ca3_id"))), c, false), c);
			break;
		case "GetFreeword":
			stampList(x, select(publicStamps, c, false), c);
			break;
		case "GetCategoryList":
			for (Category k : categories) {
				if (k.level.equals("ca1") && !k.parent.isEmpty()) {
					x.item("ca1_id", k.id, "ca1_name", k.name);
				}
			}
			break;
		case "GetCategoryTree":
			categoryTree(x, c);
			break;
		case "GetRankingWeekly":
			c.params.put("sort", "popular");
			c.params.remove("keyword");
			stampList(x, select(publicStamps, c, false), c);
			break;
		case "GetThumbnail":
			String file = c.params.get("sz_thumbnail_file");
			image(x, thumbnails.contains(file) ? file : null);
			break;
		case "GetImage":
			s = stamps.get(c.get("sz_id"));
			image(x, s != null && s.cipher.equals(c.get("sz_cipher")) ? s.image : null);
			break;
		case "AddUpRanking":
			s = stamps.get(c.get("sz_id"));
			if (s == null || !s.cipher.equals(c.get("sz_cipher"))) {
				x.el("status", 1);
			} else {
				ranking.get(s.id).incrementAndGet();
				x.el("status", 0);
			}
			break;
		case "GetAuthedCampaignList":
			List<Campaign> authed = new ArrayList<>();
			for (String id : split(c.get("id_list"), "-")) {
				for (Campaign k : campaigns) {
					if (k.authId.equals(id)) {
						authed.add(k);
						break;
					}
				}
			}
			for (Campaign k : page(x, authed, c)) {
				x.item("cp_auth_id", k.authId, "cp_id", k.id, "cp_title", k.title, "ok_flag", k.okFlag,
						"sz_thumbnail_file", k.thumb);
			}
			break;
		case "GetIdListImage":
			stampList(x, select(stampsOf(split(c.get("id_list"), "-")), c, true), c);
			break;
		default:
			return null;
		}
		return x.done();
	}

	/** Answers POST /api/<ApiName>: an XML body, or 404 for an unknown name. */
	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Call c = new Call();
			form(ex.getRequestURI().getRawQuery(), c.params);
			body(ex, c.params);
			String xml = answer(path.substring(path.lastIndexOf('/') + 1), c);
			if (xml == null) {
				send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain; charset=UTF-8", "no such api: " + path + "\n");
			} else {
				session(ex);
				send(ex, HttpURLConnection.HTTP_OK, "text/xml; charset=UTF-8", xml);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain; charset=UTF-8", "server error\n");
		} finally {
			ex.close();
		}
	}

	/** Keeps the session named by the call's cookie, or starts a new one, announced with Set-Cookie. */
	private void session(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String pair : header.split(";")) {
				int eq = pair.indexOf('=');
				if (eq >= 0 && pair.substring(0, eq).trim().equals(COOKIE_NAME)
						&& sessions.contains(pair.substring(eq + 1).replace("\"", "").trim())) {
					return;
				}
			}
		}
		String id = String.format("%016x", random.nextLong());
		sessions.add(id);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + id + "; Path=/");
	}

	private static void form(String raw, Map<String, String> into) {
		if (raw == null) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	/** Text parts of a multipart/form-data body (id_list), or a urlencoded body. */
	private static void body(HttpExchange ex, Map<String, String> into) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (type.startsWith("application/x-www-form-urlencoded")) {
			form(text, into);
			return;
		}
		Matcher b = BOUNDARY.matcher(type);
		if (!type.startsWith("multipart/form-data") || !b.find()) {
			return;
		}
		for (String part : text.split(Pattern.quote("--" + b.group(2)))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = part.substring(0, head);
			Matcher n = PART_NAME.matcher(headers);
			if (!n.find() || headers.contains("filename=")) {
				continue;
			}
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			into.put(n.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** A small XML writer: one <response> root, UTF-8, text escaped. */
	static final class Xml {
		private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");

		Xml open(String tag) {
			sb.append('<').append(tag).append(">\n");
			return this;
		}

		Xml close(String tag) {
			sb.append("</").append(tag).append(">\n");
			return this;
		}

		Xml el(String tag, Object text) {
			sb.append('<').append(tag).append('>');
			for (char ch : String.valueOf(text).toCharArray()) {
				switch (ch) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				default:
					sb.append(ch);
				}
			}
			sb.append("</").append(tag).append(">\n");
			return this;
		}

		/** One <item> of tag/text pairs; a pair whose text is null is left out. */
		Xml item(String... tagsAndTexts) {
			open("item");
			for (int i = 0; i + 1 < tagsAndTexts.length; i += 2) {
				if (tagsAndTexts[i + 1] != null) {
					el(tagsAndTexts[i], tagsAndTexts[i + 1]);
				}
			}
			return close("item");
		}

		String done() {
			return sb.append("</response>\n").toString();
		}
	}
}
