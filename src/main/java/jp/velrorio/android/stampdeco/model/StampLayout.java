package jp.velrorio.android.stampdeco.model;

import java.io.Serializable;

/**
 * A stored campaign: its id (cp_id), auth id (cp_auth_id) and auth token (cp_auth_token). The ids
 * default to 0 and the token to null until set.
 */
public class StampLayout implements Serializable {
    private int campaignId;
    private int authId;
    private String authToken;

    public int getAuthId() {
        return this.authId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public int getCampaignId() {
        return this.campaignId;
    }

    public void setAuthId(int authId) {
        this.authId = authId;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Caption and order setters keep nothing; only the campaign id, auth id and auth token are stored.
     */
    public void setCaption(String caption) {
        // The value is not stored.
    }

    public void setOrder(int order) {
        // The value is not stored.
    }
}
