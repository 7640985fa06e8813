package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * Serializable record of four strings, all defaulting to empty rather than null.
 */
public class StampMeta implements Serializable {
    private String key = "";
    private String value = "";
    private String type = "";
    private String tag = "";

    public String getTag() {
        return this.tag;
    }

    public String getValue() {
        return this.value;
    }

    public String getKey() {
        return this.key;
    }

    public String getType() {
        return this.type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }
}
