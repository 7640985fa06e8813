/*
 * Serializable record of a title, subtitle, image path and code with plain accessors; setNote
 * keeps nothing.
 */
package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

public class StampInfo implements Serializable {
    private String title = "";
    private String subtitle = "";
    private String imagePath = "";
    /**
     * Unlike the three text fields, which start empty, code stays null until setCode is called, so
     * readers must handle null.
     */
    private String code = null;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public String getCode() {
        return this.code;
    }

    public void setNote(String note) {
        // The value is not stored.
    }
}
