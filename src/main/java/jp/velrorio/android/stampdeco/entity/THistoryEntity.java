package jp.velrorio.android.stampdeco.entity;

import java.io.Serializable;

/**
 * Fields keep Java defaults (null, 0) until set; only sz_id is readable.
 */
public class THistoryEntity implements Serializable {
	private String sz_id;
	private String date;
	private int delete_flag;

	public String getSz_id() {
		return sz_id;
	}

	public void setSz_id(String str) {
		sz_id = str;
	}

	public void setDate(String str) {
		date = str;
	}

	public void setDelete_flag(int i) {
		delete_flag = i;
	}

}
