package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * A server response: the result code as text, default "0" (OK; "1" is a transport error, anything else
 * the error code of a failed request), and the body, the response XML.
 */
public class StampCount implements Serializable {
    private String body = "";
    private String resultCode = "0";

    public String getResultCode() {
        return this.resultCode;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * The tag argument is ignored and no field changes.
     */
    public void setTag(String tag) {
        // The value is not stored.
    }
}
