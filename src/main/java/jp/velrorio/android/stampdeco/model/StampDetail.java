package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * Serializable stamp record. Name and path default to empty, memo defaults to null.
 */
public class StampDetail implements Serializable {
    private String name = "";
    private String path = "";
    private String memo = null;

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMemo() {
        return this.memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The note argument is ignored and no field changes.
     */
    public void setNote(String note) {
        // The value is not stored.
    }
}
