package jp.velrorio.android.stampdeco.model;

/**
 * Gallery path holder that is not Serializable, unlike the other models here. Path starts null.
 */
public class StampLabel {
    private String path;

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPosition(int position) {
        // The value is not stored.
    }

    public void setAlias(String alias) {
        // The value is not stored.
    }
}
