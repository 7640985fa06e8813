package jp.velrorio.android.stampdeco.entity;

import java.io.Serializable;

/**
 * A row of t_gallery; fields keep Java defaults (null, 0) until set.
 */
public class TGalleryEntity implements Serializable {
	private String photo_path;
	private String date;
	private int delete_flag;

	public void setPhoto_path(String str) {
		photo_path = str;
	}

	public void setDate(String str) {
		date = str;
	}

	public void setDelete_flag(int i) {
		delete_flag = i;
	}

}
