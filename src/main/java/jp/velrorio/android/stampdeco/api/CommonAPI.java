/*
 * Posts a prepared request through an Apache HttpClient with a settable user agent, and returns
 * the response body together with the client's cookies. Any status other than 200 makes it throw
 * StampDecoException. Call setUserAgent before _send so the header has a value; the default is an
 * empty string. The result is a two-element array with the body text first and the cookie string
 * second.
 */
package jp.velrorio.android.stampdeco.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import jp.velrorio.android.stampdeco.exception.StampDecoException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

/**
 * API通信の共通処理を定義
 * 
 * API通信時のユーザーエージェント取得や、通信処理などの詳細を隠蔽する
 */
public class CommonAPI {
	
	//ユーザーエージェント
	private String userAgent = "";
	
	/**
	 * ユーザーエージェントを取得
	 * 
	 * @return ユーザーエージェント
	 */
	public String getUserAgent() {
	    return userAgent;
	}

	/**
	 * ユーザーエージェントをセット
	 * 
	 * @param userAgent ユーザーエージェント
	 */
	public void setUserAgent(String userAgent) {
	    this.userAgent = userAgent;
	}
	
	/**
	 * 指定URLに対して、指定パラメータでAPI通信
	 * 
	 * @param httpClient HTTPクライアント
	 * @param httppost URL
	 * @param params パラメータ
	 * @return 結果
	 * @throws IOException IO入出力エラー
	 * @throws StampDecoException 独自エラー
	 */
	public String[] _send(DefaultHttpClient httpClient, HttpPost httppost, MultipartEntity params) throws IOException, StampDecoException {
		
		//useragent対応
		String[] return_str = new String[2];
		// The user agent is set on the client's params, so it applies to this request and to any
		// later request made with the same client.
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, this.getUserAgent());
		HttpResponse response = httpClient.execute(httppost);
		
		String data = "";
		
		// HTTPステータスコードがエラーの場合
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			break;
		case HttpStatus.SC_NOT_FOUND:
			throw new StampDecoException("The requested api was not found", ErrorCodeAPI.API_HTTP_STATUS_NOT_FOUND);
		default:
			throw new StampDecoException("ERROR:HttpStatus: "+ response.getStatusLine().getStatusCode(), ErrorCodeAPI.API_HTTP_STATUS_NOT_FOUND);
		}
			
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		response.getEntity().writeTo(baos);
		// toString() decodes the bytes with the platform's default charset.
		data = baos.toString();
		
		String cookieText = "";
		// Every cookie in the store is included, both those added before the request and those the
		// server set. For example, sid=1 and lang=ja give "sid=1;lang=ja;".
		List<Cookie> cookieList = httpClient.getCookieStore().getCookies();
		for (Cookie cookie : cookieList) {
			cookieText += cookie.getName() + "=" + cookie.getValue() + ";";
		}
		
		return_str[0] = data;
		return_str[1] = cookieText;
		return return_str;
	}
}
