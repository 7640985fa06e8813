package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * Serializable favourite entry, holding the stamp's id (sz_id). The id is null until set; the other
 * setters store nothing.
 */
public class StampNote implements Serializable {
    private String id;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPosition(int position) {
        // The value is not stored.
    }

    public void setAlias(String alias) {
        // The value is not stored.
    }

    public void setSpan(int span) {
        // The value is not stored.
    }
}
