package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * Serializable id and name pair. Both default to empty strings, never null unless set so.
 */
public class StampBrand implements Serializable {
    private String id = "";
    private String name = "";

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
