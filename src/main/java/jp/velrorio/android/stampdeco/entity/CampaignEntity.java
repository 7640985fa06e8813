/*
 * Serializable holder for one campaign's IDs, title, a flag string and a thumbnail string.
 * cpAuthId has only a setter, and thumbnailStr starts as null while the other fields start empty,
 * so readers of getThumbnailStr must handle null.
 */
package jp.velrorio.android.stampdeco.entity;

import java.io.Serializable;

public class CampaignEntity implements Serializable {

	private String cpAuthId = "";
	private String cpId = "";
	private String cpTitle = "";
	private String okFlag = "";
	private String thumbnailStr = null;

	public void setCpAuthId(String id) {
		cpAuthId = id;
	}

	public String getCpId() {
		return cpId;
	}

	public void setCpId(String id) {
		cpId = id;
	}

	public String getCpTitle() {
		return cpTitle;
	}

	public void setCpTitle(String cpTitle) {
		this.cpTitle = cpTitle;
	}

	public String getOkFlag() {
		return okFlag;
	}

	public void setOkFlag(String okFlag) {
		this.okFlag = okFlag;
	}

	public String getThumbnailStr() {
		return thumbnailStr;
	}

	public void setThumbnailStr(String thumbnailStr) {
		this.thumbnailStr = thumbnailStr;
	}

}
