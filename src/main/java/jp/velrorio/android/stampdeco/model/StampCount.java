package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * Count is held as text, default "0"; callers must parse it themselves.
 */
public class StampCount implements Serializable {
    private String label = "";
    private String count = "0";

    public String getCount() {
        return this.count;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCount(String count) {
        this.count = count;
    }

    /**
     * The tag argument is ignored and no field changes.
     */
    public void setTag(String tag) {
        // The value is not stored.
    }
}
