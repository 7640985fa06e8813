package jp.velrorio.android.stampdeco.entity;

import java.io.Serializable;

/**
 * A row of t_gallery; fields keep Java defaults (null, 0) until set.
 */
public class TGalleryEntity implements Serializable {
	private String photo_path;
	private String date;
	private int delete_flag;

	public void setPhoto_path(String photo_path) {
		this.photo_path = photo_path;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * The flag is stored as given. No range is checked.
	 */
	public void setDelete_flag(int flag) {
		delete_flag = flag;
	}

}
