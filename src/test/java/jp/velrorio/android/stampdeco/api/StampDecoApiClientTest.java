package jp.velrorio.android.stampdeco.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.velrorio.android.stampdeco.ServerRule;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The API client against the stub server, one test per kind of call the screens make. */
@RunWith(RobolectricTestRunner.class)
public class StampDecoApiClientTest {
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final StampDecoApiClient client = new StampDecoApiClient(context);

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static List<String> tags(String xml, String name) {
        List<String> values = new ArrayList<>();
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        while (m.find()) {
            values.add(m.group(1));
        }
        return values;
    }

    @Test
    public void pagedListCarriesItsPagingTags() {
        StampCount page = client.searchByKeywordCategorySort("", "11", "new", 3, 12);
        assertEquals("0", page.getCount());
        String xml = page.getLabel();
        assertEquals("30", tag(xml, "total_count"));
        assertEquals("3", tag(xml, "total_page"));
        assertEquals("3", tag(xml, "this_page"));
        assertEquals("25", tag(xml, "start_count"));
        assertEquals("30", tag(xml, "end_count"));
        assertEquals(6, tags(xml, "sz_id").size());
    }

    @Test
    public void keywordCategoryAndSortFilterTheStamps() {
        String cats = client.searchByKeywordCategorySort("ねこ", "11", "new", 1, 12).getLabel();
        String cute = client.searchByKeywordCategorySort("ねこ", "12", "new", 1, 12).getLabel();
        assertTrue(tags(cats, "sz_id").containsAll(tags(cute, "sz_id")));
        assertTrue(tags(cute, "sz_id").size() < tags(cats, "sz_id").size());
        for (String category : tags(cute, "sz_category")) {
            assertEquals("12", category);
        }
        List<String> newest = tags(client.searchByKeywordCategorySort("", "11", "new", 1, 30).getLabel(), "sz_id");
        List<String> popular = tags(client.searchByKeywordCategorySort("", "11", "popular", 1, 30).getLabel(), "sz_id");
        assertEquals(30, newest.size());
        assertNotEquals(newest, popular);
        assertEquals("0", tag(client.searchByCa3("999", "", "11", "new", 1, 12).getLabel(), "total_count"));
    }

    @Test
    public void idListBodyAnswersThoseStampsInItsOrder() {
        String xml = client.fetchByIdList("1005-1001-1031", "", "0", "fix", 1, 12).getLabel();
        assertEquals(List.of("1005", "1001", "1031"), tags(xml, "sz_id"));
    }

    @Test
    public void campaignCodeAnswersItsAuthOnlyWhenRight() {
        String right = client.listByCpCode("SPRING24").getLabel();
        assertEquals("701", tag(right, "cp_id"));
        String authId = tag(right, "cp_auth_id");
        String token = tag(right, "cp_auth_token");
        assertEquals(List.of("1031", "1032"), tags(client.listByAuth(authId, token, 1, 12).getLabel(), "sz_id"));
        assertNull(tag(client.listByCpCode("spring24").getLabel(), "cp_id"));
        assertEquals("701", tag(client.postIdListPaged(authId, 1, 10).getLabel(), "cp_id"));
    }

    @Test
    public void thumbnailIsDecodedAndThenServedFromTheFileCache() {
        String file = tag(client.searchByKeywordCategorySort("", "11", "new", 1, 1).getLabel(), "sz_thumbnail_file");
        String data = tag(client.getThumbnail(file).getLabel(), "data");
        byte[] png = StampUtils.decodeBase64(data);
        assertEquals('P', png[1]);
        assertTrue(context.getFileStreamPath(file.replaceAll("/", "_")).exists());
        SERVER.stop();
        try {
            assertEquals(data, tag(client.getThumbnail(file).getLabel(), "data"));
        } finally {
            restart();
        }
    }

    @Test
    public void rankingGrowsWithEachSend() {
        String xml = client.listByCategory("11", 1, 30).getLabel();
        List<String> ids = tags(xml, "sz_id");
        List<String> ciphers = tags(xml, "sz_cipher");
        String last = ids.get(ids.size() - 1);
        String cipher = ciphers.get(ids.size() - 1);
        for (int i = 0; i < 200; i++) {
            assertEquals("0", tag(client.listBySzCipherLegacy(last, cipher).getLabel(), "status"));
        }
        assertEquals(last, tags(client.listByCategory("11", 1, 30).getLabel(), "sz_id").get(0));
        assertEquals("1", tag(client.listBySzCipherLegacy(last, "wrong").getLabel(), "status"));
    }

    @Test
    public void cookieFromTheFirstCallIsKeptAndSentBack() {
        client.listAll();
        String session = cookie().replaceAll("STAMPSESSID=([0-9a-f]+).*", "$1");
        assertEquals(16, session.length());
        client.listDefault();
        client.listDefault();
        // A session the server knows is not replaced, so the same id comes back.
        assertTrue(cookie().startsWith("STAMPSESSID=" + session + ";"));
    }

    private String cookie() {
        return context.getSharedPreferences("cookie_data", Activity.MODE_PRIVATE).getString("cookie_info", "");
    }

    @Test
    public void httpErrorsAndConnectionFailuresBecomeResultCodes() throws Exception {
        StampCount notFound = client.fetchApi("http://content.example:18080/api/NoSuchApi?app=stampdeco");
        assertEquals("30001", notFound.getCount());
        assertNull(notFound.getLabel());

        SERVER.stop();
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            assertEquals("30001", client.getThumbnail("t_1001.png").getCount());
            // A failed thumbnail is not cached, so it is fetched again once the server answers.
            assertFalse(context.getFileStreamPath("t_1001.png").exists());
        } finally {
            failing.stop(0);
        }
        try {
            assertEquals("1", client.listDefault().getCount());
        } finally {
            restart();
        }
        assertNotNull(tag(client.getThumbnail("t_1001.png").getLabel(), "data"));
    }

    private static void restart() {
        try {
            SERVER.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
