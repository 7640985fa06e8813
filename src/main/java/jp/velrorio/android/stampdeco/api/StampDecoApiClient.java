/*
 * Builds request URLs for the stamp service from string resources plus query parameters, posts
 * them, and wraps each reply in a StampCount. Most public methods append their parameters and call
 * fetchApi, while fetchByIdList and postIdListPaged build their own POST with an id_list form
 * part. All requests pass through performRequest, which restores cookies from SharedPreferences,
 * runs ApiResponseFetcher, and saves the reply's cookies back, so cookies carry over between calls
 * and instances. getThumbnail adds a file cache in the app's private files directory, written by
 * writeCache, which also prunes old files.
 */
package jp.velrorio.android.stampdeco.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import jp.velrorio.android.stampdeco.R;
import jp.velrorio.android.stampdeco.exception.StampDecoException;
import jp.velrorio.android.stampdeco.model.StampCount;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class StampDecoApiClient {
    /**
     * Host names swapped by fetchApi and used as cookie domains in performRequest; useTestServer
     * picks which one applies.
     */
    public static String hostName = "content.example";
    public static String testHostName = "content-staging.example";
    private static boolean useTestServer = false;
    /**
     * Used for string resources, private files and preferences, so every request method needs it
     * set.
     */
    private Context context = null;

    /**
     * Joins the file's lines with no separator, since readLine drops line endings. On an
     * IOException it logs and returns whatever was read so far, possibly an empty string.
     */
    private String readCacheFile(String filename) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.context.openFileInput(filename), "UTF-8"));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                stringBuilder.append(line);
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    public StampDecoApiClient(Context context) {
        setContext(context);
    }

    public StampCount listPagedStamps(int page, int count) {
        // Example: page 2 and count 20 append "&page=2&count=20" to the resource string.
        return fetchApi(this.context.getString(R.string.api_sz_list2) + "&page=" + page + "&count=" + count);
    }

    public StampCount listPagedRanking(int page, int count) {
        return fetchApi(this.context.getString(R.string.api_sz_list_ranking) + "&page=" + page + "&count=" + count);
    }

    public StampCount listByCpId(String cpId) {
        // cpId is appended as given, without URL encoding.
        return fetchApi(this.context.getString(R.string.api_sz_list_by_cp) + "&cp_id=" + cpId);
    }

    public StampCount listAll() {
        return fetchApi(this.context.getString(R.string.api_sz_all));
    }

    /**
     * The keyword is URL-encoded as UTF-8, so a space becomes "+"; page and count are appended as
     * numbers. api is reassigned only after each stage completes, so if encoding throws, the
     * request still goes out with the base string alone.
     */
    public StampCount searchByKeyword(String keyword, int page, int count) {
        StringBuilder sb;
        String api = this.context.getString(R.string.api_dlv_sz_keyword);
        try {
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&keyword=");
            sb.append(URLEncoder.encode(keyword, "UTF-8"));
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&page=");
            sb.append(page);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&count=");
            sb.append(count);
            api = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fetchApi(api);
    }

    public StampCount listByCategory(String szCategory, int page, int count) {
        StringBuilder sb;
        String api;
        sb = new StringBuilder();
        // szCategory is appended as given, without URL encoding, and there is no try block because
        // nothing here is encoded.
        sb.append(this.context.getString(R.string.api_sz_list_by_cat));
        sb.append("&sz_category=");
        sb.append(szCategory);
        api = sb.toString();
        sb = new StringBuilder();
        sb.append(api);
        sb.append("&page=");
        sb.append(page);
        api = sb.toString();
        sb = new StringBuilder();
        sb.append(api);
        sb.append("&count=");
        sb.append(count);
        return fetchApi(sb.toString());
    }

    /**
     * Same parameter layout and encoding as searchByKeyword, against a different resource URL.
     */
    public StampCount searchByKeywordAlt(String keyword, int page, int count) {
        StringBuilder sb;
        String api = this.context.getString(R.string.api_dlv_sz_keyword_alt);
        try {
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&keyword=");
            sb.append(URLEncoder.encode(keyword, "UTF-8"));
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&page=");
            sb.append(page);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&count=");
            sb.append(count);
            api = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fetchApi(api);
    }

    /**
     * Same parameter layout and encoding as searchByKeyword, against a different resource URL.
     */
    public StampCount searchByKeywordOther(String keyword, int page, int count) {
        StringBuilder sb;
        String api = this.context.getString(R.string.api_sz_keyword_others);
        try {
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&keyword=");
            sb.append(URLEncoder.encode(keyword, "UTF-8"));
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&page=");
            sb.append(page);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&count=");
            sb.append(count);
            api = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fetchApi(api);
    }

    public StampCount listByCpIdPaged(String cpId, int counts) {
        // Sends only cp_id and count, with no page parameter.
        return fetchApi(this.context.getString(R.string.api_sz_pack_list) + "&cp_id=" + cpId + "&count=" + counts);
    }

    /**
     * Only the keyword is URL-encoded; sp_id, sz_category and sort go in as given. The parameter
     * order is sp_id, keyword, sz_category, sort, page, count.
     */
    public StampCount searchBySpKeyword(String spId, String keyword, String szCategory, String sort, int page, int count) {
        StringBuilder sb;
        String api = this.context.getString(R.string.api_dlv_sz_sp_keyword);
        try {
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sp_id=");
            sb.append(spId);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&keyword=");
            sb.append(URLEncoder.encode(keyword, "UTF-8"));
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sz_category=");
            sb.append(szCategory);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sort=");
            sb.append(sort);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&page=");
            sb.append(page);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&count=");
            sb.append(count);
            api = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fetchApi(api);
    }

    /**
     * Serves a thumbnail body from the file cache when it can; otherwise it fetches the body and
     * caches it.
     */
    public StampCount getThumbnail(String filename) {
        String api = this.context.getString(R.string.api_get_thumbnail);
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(api);
            sb.append("&sz_thumbnail_file=");
            sb.append(URLEncoder.encode(filename, "UTF-8"));
            api = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The cache key flattens the path, so "stamps/a.png" becomes "stamps_a.png", a single file
        // name in the private files directory.
        String key = filename.replaceAll("/", "_");
        StampCount recvData = new StampCount();
        if (this.context.getFileStreamPath(key).exists()) {
            String img = readCacheFile(key);
            // Cached text shorter than two characters, such as the empty string readCacheFile
            // returns on a read error, counts as a miss and is fetched again.
            if (img == null || img.length() < 2) {
                StringBuilder logMessage = new StringBuilder();
                logMessage.append("GetThumbnail load1 : ");
                logMessage.append(key);
                Log.d("GetThumbnail", logMessage.toString());
                recvData = fetchApi(api);
                writeCache(key, recvData.getBody());
            } else {
                StringBuilder logMessage = new StringBuilder();
                logMessage.append("GetThumbnail cache : ");
                logMessage.append(key);
                Log.d("GetThumbnail", logMessage.toString());
                // A cache hit returns a new StampCount with only the body set, so its result code
                // and tag keep their defaults.
                recvData.setBody(img);
            }
        } else {
            recvData = fetchApi(api);
            writeCache(key, recvData.getBody());
        }
        return recvData;
    }

    public StampCount listBySpId(String spId) {
        // spId is appended as given, without URL encoding.
        return fetchApi(this.context.getString(R.string.api_sz_list_by_sp) + "&sp_id=" + spId);
    }

    public StampCount listByCpCode(String cpCode) {
        return fetchApi(this.context.getString(R.string.api_sz_list_by_cpav2) + "&cp_code=" + cpCode);
    }

    /**
     * Same layout as searchBySpKeyword, with ca2_id in place of sp_id; only the keyword is
     * encoded.
     */
    public StampCount searchByCa2(String ca2Id, String keyword, String szCategory, String sort, int page, int count) {
        StringBuilder sb;
        String api = this.context.getString(R.string.api_sz_ca2_keyword);
        try {
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&ca2_id=");
            sb.append(ca2Id);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&keyword=");
            sb.append(URLEncoder.encode(keyword, "UTF-8"));
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sz_category=");
            sb.append(szCategory);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sort=");
            sb.append(sort);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&page=");
            sb.append(page);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&count=");
            sb.append(count);
            api = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fetchApi(api);
    }

    public StampCount listFeatured() {
        return fetchApi(this.context.getString(R.string.api_sz_featured));
    }

    /**
     * Sends idList as the multipart form part id_list, with the other values in the query string.
     * It calls performRequest directly rather than going through fetchApi.
     */
    public StampCount fetchByIdList(String idList, String keyword, String szCategory, String sort, int page, int count) {
        StringBuilder sb;
        String api = this.context.getString(R.string.api_post_idlist_keyword);
        try {
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&keyword=");
            sb.append(URLEncoder.encode(keyword, "UTF-8"));
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sz_category=");
            sb.append(szCategory);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sort=");
            sb.append(sort);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&page=");
            sb.append(page);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&count=");
            sb.append(count);
            api = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StampCount recvData;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost postData = new HttpPost(api);
            MultipartEntity reqEntity = new MultipartEntity();
            // StringBody carries the whole id list as one text part.
            reqEntity.addPart("id_list", new StringBody(idList));
            postData.setEntity(reqEntity);
            recvData = performRequest(httpClient, postData, reqEntity);
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            recvData = new StampCount();
            // Result code "1" with this tag marks a transport failure; HTTP errors set the result code to the
            // error code instead.
            recvData.setResultCode("1");
            recvData.setTag("stamp decor api conection error");
            e.printStackTrace();
        }
        return recvData;
    }

    public StampCount listByAuth(String authId, String authToken, int page, int count) {
        // authId and authToken are appended as given, without URL encoding.
        return fetchApi(this.context.getString(R.string.api_sz_list_by_auth) + "&cp_auth_id=" + authId + "&cp_auth_token=" + authToken + "&page=" + page + "&count=" + count);
    }

    /**
     * Same layout as searchByCa2, with ca3_id as the leading parameter.
     */
    public StampCount searchByCa3(String ca3Id, String keyword, String szCategory, String sort, int page, int count) {
        StringBuilder sb;
        String api = this.context.getString(R.string.api_sz_ca3_keyword);
        try {
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&ca3_id=");
            sb.append(ca3Id);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&keyword=");
            sb.append(URLEncoder.encode(keyword, "UTF-8"));
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sz_category=");
            sb.append(szCategory);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sort=");
            sb.append(sort);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&page=");
            sb.append(page);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&count=");
            sb.append(count);
            api = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fetchApi(api);
    }

    /**
     * Same parameter layout and encoding as searchByKeyword, against the api_sz_keyword resource.
     */
    public StampCount searchByKeywordPaged(String keyword, int page, int count) {
        StringBuilder sb;
        String api = this.context.getString(R.string.api_sz_keyword);
        try {
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&keyword=");
            sb.append(URLEncoder.encode(keyword, "UTF-8"));
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&page=");
            sb.append(page);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&count=");
            sb.append(count);
            api = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fetchApi(api);
    }

    public StampCount searchBySpAndKeyword(String spId, String keyword, String szCategory, String sort, int page, int count) {
        StringBuilder sb;
        String api = this.context.getString(R.string.api_sz_sp_keyword);
        try {
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sp_id=");
            sb.append(spId);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&keyword=");
            sb.append(URLEncoder.encode(keyword, "UTF-8"));
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sz_category=");
            sb.append(szCategory);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sort=");
            sb.append(sort);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&page=");
            sb.append(page);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&count=");
            sb.append(count);
            api = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fetchApi(api);
    }

    public StampCount listByCa1(String ca1Id) {
        // ca1Id is appended as given.
        return fetchApi(this.context.getString(R.string.api_sz_ca1) + "&ca1_id=" + ca1Id);
    }

    public StampCount listDefault() {
        return fetchApi(this.context.getString(R.string.api_sz_default));
    }

    /**
     * Writes data as UTF-8 to a private file named filename. When the files directory holds more
     * than 400 entries, it prunes that directory instead of writing.
     */
    private void writeCache(String filename, String data) {
        try {
            File[] files = this.context.getFilesDir().listFiles();
            // listFiles covers every file in the app's files directory, not only thumbnails, so
            // pruning removes any of them by age.
            if (files.length > 400) {
                // Once a day at most, delete cache files older than two days.
                Date now = new Date();
                SharedPreferences prefs = this.context.getSharedPreferences("image_cache", Activity.MODE_PRIVATE);
                // A missing clear_time reads as 0, so the first prune runs as soon as the file
                // count passes 400.
                if (((int) ((now.getTime() - prefs.getLong("clear_time", 0)) / 1000)) > 86400) {
                    for (File file : files) {
                        Date fDate = new Date(file.lastModified());
                        if (((int) ((now.getTime() - fDate.getTime()) / 1000)) > 172800) {
                            this.context.deleteFile(file.getName());
                        }
                    }
                    Editor editor = prefs.edit();
                    editor.putLong("clear_time", now.getTime());
                    // apply saves the new clear time asynchronously.
                    editor.apply();
                }
            } else if (data != null) {
                // Deleted first so the new data replaces the old file. A failed fetch (null data) is
                // not cached, so it is fetched again next time.
                this.context.deleteFile(filename);
                OutputStream out = this.context.openFileOutput(filename, Context.MODE_PRIVATE);
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.append(data);
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public StampCount listBySzIdCipher(String szId, String szCipher) {
        // szId and szCipher are appended as given, without URL encoding.
        return fetchApi(this.context.getString(R.string.api_sz_pack) + "&sz_id=" + szId + "&sz_cipher=" + szCipher);
    }

    /**
     * Posts api with an empty multipart body. Any exception, including an IOException from
     * performRequest, yields a StampCount with result code "1" and the connection-error tag
     * instead of being thrown; HTTP error statuses arrive as the error code that performRequest
     * sets.
     */
    public StampCount fetchApi(String api) {
        String newApi = api;
        if (useTestServer) {
            // When useTestServer is set, each occurrence of hostName in the URL is replaced by
            // testHostName before the request is built.
            newApi = newApi.replaceAll(hostName, testHostName);
        }
        StampCount recvData;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost postData = new HttpPost(newApi);
            MultipartEntity reqEntity = new MultipartEntity();
            postData.setEntity(reqEntity);
            recvData = performRequest(httpClient, postData, reqEntity);
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            recvData = new StampCount();
            recvData.setResultCode("1");
            recvData.setTag("stamp decor api conection error");
            e.printStackTrace();
        }
        return recvData;
    }

    /**
     * Parameter order is keyword, sz_category, sort, page, count; only the keyword is URL-encoded.
     */
    public StampCount searchByKeywordCategorySort(String keyword, String szCategory, String sort, int page, int count) {
        StringBuilder sb;
        String api = this.context.getString(R.string.api_sz_keyword_cat_sort);
        try {
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&keyword=");
            sb.append(URLEncoder.encode(keyword, "UTF-8"));
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sz_category=");
            sb.append(szCategory);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&sort=");
            sb.append(sort);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&page=");
            sb.append(page);
            api = sb.toString();
            sb = new StringBuilder();
            sb.append(api);
            sb.append("&count=");
            sb.append(count);
            api = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fetchApi(api);
    }

    public StampCount listBySzCipherLegacy(String szId, String szCipher) {
        return fetchApi(this.context.getString(R.string.api_sz_cipher) + "&sz_id=" + szId + "&sz_cipher=" + szCipher);
    }

    /**
     * Same id_list POST as fetchByIdList, with only page and count in the query string.
     */
    public StampCount postIdListPaged(String idList, int page, int count) {
        String api = this.context.getString(R.string.api_idlist) + "&page=" + page + "&count=" + count;
        StampCount recvData;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost postData = new HttpPost(api);
            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("id_list", new StringBody(idList));
            postData.setEntity(reqEntity);
            recvData = performRequest(httpClient, postData, reqEntity);
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            recvData = new StampCount();
            recvData.setResultCode("1");
            recvData.setTag("stamp decor api conection error");
            e.printStackTrace();
        }
        return recvData;
    }

    /**
     * Adds the saved cookies, runs the request, then saves the new cookies; a StampDecoException
     * becomes result code and tag, and the body stays null.
     */
    private StampCount performRequest(DefaultHttpClient httpClient, HttpPost httpPost, MultipartEntity reqEntity) throws IOException {
        StampCount responseData = new StampCount();
        String bodyData = null;
        try {
            ApiResponseFetcher fetcher = new ApiResponseFetcher();
            // The user agent is read from the user_info preferences and is empty if none was
            // stored.
            fetcher.setUserAgent(this.context.getSharedPreferences("user_info", Activity.MODE_PRIVATE).getString("user_agent", ""));
            // Restore the cookies saved by the previous response.
            SharedPreferences prefs = getContext().getSharedPreferences("cookie_data", Activity.MODE_PRIVATE);
            // The stored value is the text ApiResponseFetcher builds, such as "a=1;b=2;".
            String cookie = prefs.getString("cookie_info", "");
            if (!(cookie == null || cookie == "")) {
                // Each piece is trimmed, gets ";" appended, and is split on "=". So "a=1" becomes
                // name "a" with value "1;", and a piece with no "=" is skipped.
                for (String pair : cookie.split(";")) {
                    pair = pair.trim() + ";";
                    if (!(pair == null || pair == "")) {
                        String[] nameValue = pair.split("=");
                        if (nameValue.length > 1) {
                            BasicClientCookie clientCookie = new BasicClientCookie(nameValue[0], nameValue[1]);
                            // The domain follows the same useTestServer choice as fetchApi, with
                            // path "/", so the cookies go with requests to that host.
                            if (useTestServer) {
                                clientCookie.setDomain(testHostName);
                            } else {
                                clientCookie.setDomain(hostName);
                            }
                            clientCookie.setPath("/");
                            httpClient.getCookieStore().addCookie(clientCookie);
                        }
                    }
                }
            }
            // Throws StampDecoException for any status other than 200, which is caught below; an
            // IOException passes to the caller.
            String[] httpResponse = fetcher.execute(httpClient, httpPost, reqEntity);
            bodyData = httpResponse[0];
            String cookieData = httpResponse[1];
            // Saved only when the reply had cookies; empty cookie text leaves the stored value
            // unchanged.
            if (!(getContext() == null || cookieData.length() <= 0)) {
                Editor editor = prefs.edit();
                editor.putString("cookie_info", cookieData);
                editor.apply();
                // Puts the reply's cookies back into this client's store with the chosen domain,
                // parsed the same way as the restored ones.
                if (bodyData != null) {
                    for (String pair : cookieData.split(";")) {
                        pair = pair.trim() + ";";
                        if (pair != "") {
                            String[] nameValue = pair.split("=");
                            if (nameValue.length > 1) {
                                BasicClientCookie clientCookie = new BasicClientCookie(nameValue[0], nameValue[1]);
                                if (useTestServer) {
                                    clientCookie.setDomain(testHostName);
                                } else {
                                    clientCookie.setDomain(hostName);
                                }
                                clientCookie.setPath("/");
                                httpClient.getCookieStore().addCookie(clientCookie);
                            }
                        }
                    }
                }
            }
        } catch (StampDecoException e) {
            responseData.setResultCode(e.getErrorCode());
            responseData.setTag(e.getMessage());
        }
        // The body is null exactly when the fetcher threw a StampDecoException, and non-null text
        // otherwise.
        responseData.setBody(bodyData);
        return responseData;
    }

    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
