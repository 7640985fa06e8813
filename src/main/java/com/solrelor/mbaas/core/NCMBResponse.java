package com.solrelor.mbaas.core;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NCMBResponse {

  public JSONObject json = null;
  public String text = null;
  public byte[] bytes = null;
  public int statusCode = 0;
  public String errorCode = null;
  public String errorMessage = null;

  /**
   * Reads all of is. The content type decides whether json and text or bytes get set. A failed
   * read, malformed JSON, or an error status whose body lacks "code" or "error" becomes an
   * NCMBException.
   */
  public NCMBResponse(InputStream is, int statusCode, Map<String, List<String>> headerFields)
      throws NCMBException {
    this.statusCode = statusCode;
    // The header key must match "Content-Type" exactly, and only its first value is used.
    String contentType = headerFields.get("Content-Type").get(0);
    try {
      // Only these two exact content types are read as JSON text. Any other type is kept as raw
      // bytes in the bytes field.
      if (contentType.equals("application/json")
          || contentType.equals("application/json;charset=UTF-8")) {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
          sb.append(line);
        }
        br.close();
        // An empty JSON body leaves json and text null.
        if (sb.length() > 0) {
          json = new JSONObject(new String(sb));
          // readLine drops line breaks, so text is the body joined with no separators between its
          // lines.
          text = new String(sb);
        }
      } else {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads up to 32 KiB at a time. The loop ends only at end of stream, so bytes holds the
        // whole body.
        byte[] buffer = new byte[1024 * 32];
        int len;
        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
          bos.write(buffer, 0, len);
        }
        bytes = bos.toByteArray();
      }
      // For any status other than 200 or 201, the error code and message are read from the JSON
      // body into errorCode and errorMessage; without a JSON body the error is thrown with its
      // status.
      if (this.statusCode != HttpURLConnection.HTTP_CREATED && this.statusCode != HttpURLConnection.HTTP_OK) {
        if (json == null) {
          throw new JSONException("Status " + this.statusCode + " without a JSON error body");
        }
        this.errorCode = json.getString("code");
        errorMessage = json.getString("error");
      }
    } catch (IOException | JSONException e) {
      throw new NCMBException(e);
    }
    // This runs on success too, with a null code. Only "E401001" triggers
    // ExpiredSessionHandler.onSessionExpired().
    handleErrorCode(this.errorCode);
  }

  /**
   * Package-private. A null code or any other code does nothing.
   */
  void handleErrorCode(String code) {
    if ("E401001".equals(code)) {
      ExpiredSessionHandler.onSessionExpired();
    }
  }
}
