package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * Serializable stamp record. Id and name default to empty, thumbnail defaults to null.
 */
public class StampDetail implements Serializable {
    private String id = "";
    private String name = "";
    private String thumbnail = null;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The note argument is ignored and no field changes.
     */
    public void setNote(String note) {
        // The value is not stored.
    }
}
