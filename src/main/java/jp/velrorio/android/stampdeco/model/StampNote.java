package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * Serializable text holder. Text is null until set; the other setters store nothing.
 */
public class StampNote implements Serializable {
    private String text;

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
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
