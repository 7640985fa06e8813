/*
 * Serializable history row for one stamp ID with a date and a delete flag. Only sz_id has a
 * getter, and it stays null until set.
 */
package jp.velrorio.android.stampdeco.entity;

import java.io.Serializable;

public class THistoryEntity implements Serializable {
	private String sz_id;
	private String date;
	private int delete_flag;

	public String getSz_id() {
		return sz_id;
	}

	public void setSz_id(String sz_id) {
		this.sz_id = sz_id;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDelete_flag(int flag) {
		delete_flag = flag;
	}

}
