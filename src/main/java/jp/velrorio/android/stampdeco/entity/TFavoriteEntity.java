/*
 * Serializable row for a favourite stamp, keyed by sz_id, with a use count, a date and a delete
 * flag. Only sz_id can be read back, and unset strings stay null.
 */
package jp.velrorio.android.stampdeco.entity;

import java.io.Serializable;

public class TFavoriteEntity implements Serializable {
	private String sz_id;
	private int use_count;
	private String date;
	private int delete_flag;

	public String getSz_id() {
		return sz_id;
	}

	public void setSz_id(String sz_id) {
		this.sz_id = sz_id;
	}

	public void setUse_count(int count) {
		use_count = count;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDelete_flag(int flag) {
		delete_flag = flag;
	}

}
