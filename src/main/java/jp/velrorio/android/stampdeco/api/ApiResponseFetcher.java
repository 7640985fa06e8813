/*
 * Runs one prepared Apache HttpClient POST and returns a two-element array: the response body as
 * text and the client's cookies as name=value pairs. Any status other than 200 becomes a
 * StampDecoException carrying the default error code instead of a return value.
 */
package jp.velrorio.android.stampdeco.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.velrorio.android.stampdeco.exception.StampDecoException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class ApiResponseFetcher {
    /**
     * Empty until set; execute sends it as the User-Agent header.
     */
    private String userAgent = "";

    public String getUserAgent() {
        return this.userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String[] execute(DefaultHttpClient httpClient, HttpPost httpPost, MultipartEntity reqEntity) throws IOException, StampDecoException {
        String postResult = "";
        String cookieText = "";
        String[] responseData = new String[2];
        // Set on the client's parameters, so it also applies to any later request made on the same
        // client.
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent());
        HttpResponse response = httpClient.execute(httpPost);
        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                response.getEntity().writeTo(output);
                // Decoded with the platform default charset.
                postResult = output.toString();
                // Reads every cookie in the client's store, including any added before the
                // request; for cookies a=1 and b=2 the text is "a=1;b=2;".
                for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
                    cookieText = cookieText + cookie.getName() + "=" + cookie.getValue() + ";";
                }
                responseData[0] = postResult;
                responseData[1] = cookieText;
                return responseData;
            case HttpStatus.SC_NOT_FOUND:
                throw new StampDecoException("The requested api was not found", ApiErrorCodes.defaultErrorCode);
            default:
                throw new StampDecoException("ERROR:HttpStatus: " + response.getStatusLine().getStatusCode(), ApiErrorCodes.defaultErrorCode);
        }
    }
}
