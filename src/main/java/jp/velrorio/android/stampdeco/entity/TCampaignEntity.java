/*
 * Serializable row for a stored campaign: campaign and auth IDs, auth token, date and delete flag.
 * There is no explicit constructor, so the int fields start at 0 and the strings at null. date and
 * delete_flag can only be written here.
 */
package jp.velrorio.android.stampdeco.entity;

import java.io.Serializable;

public class TCampaignEntity implements Serializable {
	private int cp_id;
	private int cp_auth_id;
	private String cp_auth_token;
	private String date;
	private int delete_flag;

	public int getCp_id() {
		return cp_id;
	}

	public void setCp_id(int cp_id) {
		this.cp_id = cp_id;
	}

	public int getCp_auth_id() {
		return cp_auth_id;
	}

	public void setCp_auth_id(int cp_auth_id) {
		this.cp_auth_id = cp_auth_id;
	}

	public String getCp_auth_token() {
		return cp_auth_token;
	}

	public void setCp_auth_token(String cp_auth_token) {
		this.cp_auth_token = cp_auth_token;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDelete_flag(int flag) {
		delete_flag = flag;
	}

}
