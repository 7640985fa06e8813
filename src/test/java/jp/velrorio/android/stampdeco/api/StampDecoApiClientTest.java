/*
 * Calls StampDecoApiClient directly with the application context and reads single fields out of
 * its XML bodies with a regex helper. Tests that stop the shared ServerRule server restart it in a
 * finally block, so later tests find it running again. The thumbnail cache file and the stored
 * cookie are checked through the context's files and preferences.
 */
package jp.velrorio.android.stampdeco.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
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

/** The API client's own behaviour against the stub server: its thumbnail file cache, session cookie and result codes. */
@RunWith(RobolectricTestRunner.class)
public class StampDecoApiClientTest {
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so every test gets its own client.
     */
    private final StampDecoApiClient client = new StampDecoApiClient(context);

    /**
     * Returns the text of the first <name>…</name> element, or null if there is none. The pattern
     * allows no nested tags, so tag("<r><data>ab</data></r>", "data") gives "ab".
     */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void thumbnailIsDecodedAndThenServedFromTheFileCache() {
        // The thumbnail file name is taken from the first search result in the body.
        String file = tag(client.searchByKeywordCategorySort("", "11", "new", 1, 1).getBody(), "sz_thumbnail_file");
        String data = tag(client.getThumbnail(file).getBody(), "data");
        byte[] png = StampUtils.decodeBase64(data);
        // Index 1 of a PNG signature is 'P', which shows that the decoded data is a PNG image.
        assertEquals('P', png[1]);
        // The cache file sits in the app's files directory, named after the path with each '/'
        // turned into '_'.
        assertTrue(context.getFileStreamPath(file.replaceAll("/", "_")).exists());
        SERVER.stop();
        try {
            // With the server stopped, the same data can only come from the cache file.
            assertEquals(data, tag(client.getThumbnail(file).getBody(), "data"));
        } finally {
            restart();
        }
    }

    @Test
    public void cookieFromTheFirstCallIsKeptAndSentBack() {
        client.listAll();
        // The replaceAll keeps only the hex run after "STAMPSESSID=", and that run must be 16
        // characters long.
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
        // An unknown API path gives result code "30001" and no body.
        StampCount notFound = client.fetchApi("http://content.example:18080/api/NoSuchApi?app=stampdeco");
        assertEquals("30001", notFound.getResultCode());
        assertNull(notFound.getBody());

        SERVER.stop();
        // A replacement server on the same port answers every path with 500 and an empty body
        // (length -1).
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
            exchange.close();
        });
        failing.start();
        try {
            assertEquals("30001", client.getThumbnail("t_1001.png").getResultCode());
            // A failed thumbnail is not cached, so it is fetched again once the server answers.
            assertFalse(context.getFileStreamPath("t_1001.png").exists());
        } finally {
            failing.stop(0);
        }
        try {
            // Both servers are down at this point, so this call cannot connect, and a connection
            // failure gives result code "1".
            assertEquals("1", client.listDefault().getResultCode());
        } finally {
            restart();
        }
        // Once the server is back, the thumbnail is fetched again, because the failed answer was
        // not cached.
        assertNotNull(tag(client.getThumbnail("t_1001.png").getBody(), "data"));
    }

    /**
     * Wraps the checked exception from start, so restart can be called inside finally blocks.
     */
    private static void restart() {
        try {
            SERVER.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
