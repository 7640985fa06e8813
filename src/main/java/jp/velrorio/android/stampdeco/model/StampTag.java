package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * Serializable text holder. Index and alias setters keep nothing; text starts null.
 */
public class StampTag implements Serializable {
    private String text;

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIndex(int index) {
        // The value is not stored.
    }

    public void setAlias(String alias) {
        // The value is not stored.
    }
}
