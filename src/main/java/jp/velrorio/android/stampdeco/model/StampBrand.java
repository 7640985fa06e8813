package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * Serializable name and code pair. Both default to empty strings, never null unless set so.
 */
public class StampBrand implements Serializable {
    private String name = "";
    private String code = "";

    public String getName() {
        return this.name;
    }

    public String getCode() {
        return this.code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
