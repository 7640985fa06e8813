package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * One stamp of a list: its id (sz_id), category (sz_category), Base64 thumbnail and cipher (sz_cipher),
 * all defaulting to empty rather than null.
 */
public class StampMeta implements Serializable {
    private String id = "";
    private String category = "";
    private String thumbnail = "";
    private String cipher = "";

    public String getCipher() {
        return this.cipher;
    }

    public String getCategory() {
        return this.category;
    }

    public String getId() {
        return this.id;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
