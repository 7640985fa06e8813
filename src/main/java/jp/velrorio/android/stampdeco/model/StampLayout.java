package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * Serializable size and text. Width and height default to 0 and text to null until set.
 */
public class StampLayout implements Serializable {
    private int width;
    private int height;
    private String text;

    public int getHeight() {
        return this.height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Caption and order setters keep nothing; only width, height and text are stored.
     */
    public void setCaption(String caption) {
        // The value is not stored.
    }

    public void setOrder(int order) {
        // The value is not stored.
    }
}
