package jp.velrorio.android.stampdeco.entity;

import java.io.Serializable;

/**
 * Every field starts as an empty string, so getters return "" rather than null until a setter
 * stores null.
 */
public class StampEntity implements Serializable {
	private String sz_id;
	private String sz_category;
	private String thumbnailStr;
	private String cipher;

	public StampEntity() {
		this.sz_id = "";
		this.sz_category = "";
		this.thumbnailStr = "";
		this.cipher = "";
	}

	public String getSz_id() {
		return sz_id;
	}

	public void setSz_id(String str) {
		this.sz_id = str;
	}

	public String getSz_category() {
		return sz_category;
	}

	public void setSz_category(String str) {
		this.sz_category = str;
	}

	public String getThumbnailStr() {
		return thumbnailStr;
	}

	public void setThumbnailStr(String str) {
		this.thumbnailStr = str;
	}

	public String getCipher() {
		return cipher;
	}

	public void setCipher(String str) {
		cipher = str;
	}
}
