/*
 * Serializable record for one stamp: its sz ID, category, thumbnail string and cipher string, each
 * reached only through a getter and setter pair.
 */
package jp.velrorio.android.stampdeco.entity;

import java.io.Serializable;

public class StampEntity implements Serializable {
	private String sz_id;
	private String sz_category;
	private String thumbnailStr;
	private String cipher;

	/**
	 * Every field starts as an empty string, so the getters return non-null values until a setter
	 * passes null.
	 */
	public StampEntity() {
		this.sz_id = "";
		this.sz_category = "";
		this.thumbnailStr = "";
		this.cipher = "";
	}

	public String getSz_id() {
		return sz_id;
	}

	public void setSz_id(String sz_id) {
		this.sz_id = sz_id;
	}

	public String getSz_category() {
		return sz_category;
	}

	public void setSz_category(String sz_category) {
		this.sz_category = sz_category;
	}

	public String getThumbnailStr() {
		return thumbnailStr;
	}

	public void setThumbnailStr(String thumbnailStr) {
		this.thumbnailStr = thumbnailStr;
	}

	public String getCipher() {
		return cipher;
	}

	public void setCipher(String cipher) {
		this.cipher = cipher;
	}
}
