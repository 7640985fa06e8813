package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * Serializable history entry, holding the stamp's id (sz_id). Index and alias setters keep nothing;
 * the id starts null.
 */
public class StampTag implements Serializable {
    private String id;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndex(int index) {
        // The value is not stored.
    }

    public void setAlias(String alias) {
        // The value is not stored.
    }
}
