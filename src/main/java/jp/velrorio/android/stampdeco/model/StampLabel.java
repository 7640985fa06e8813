package jp.velrorio.android.stampdeco.model;

/**
 * Text holder that is not Serializable, unlike the other models here. Text starts null.
 */
public class StampLabel {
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
}
