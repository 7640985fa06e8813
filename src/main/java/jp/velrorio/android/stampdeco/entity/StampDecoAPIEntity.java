/*
 * Serializable result holder for an API call: the XML body, an error code string and an error
 * message, set through setters.
 */
package jp.velrorio.android.stampdeco.entity;

import java.io.Serializable;

public class StampDecoAPIEntity implements Serializable {

	private String xml_;
	private String errorCode_;
	private String errorMessage_;

	/**
	 * errorCode_ starts as "0" and the other two fields start empty. The message can be set but is
	 * not read back here.
	 */
	public StampDecoAPIEntity() {
		xml_ = "";
		errorCode_ = "0";
		errorMessage_ = "";
	}

	public String getXml_() {
		return xml_;
	}

	public void setXml_(String xml_) {
		this.xml_ = xml_;
	}

	public String getErrorCode_() {
		return errorCode_;
	}

	public void setErrorCode_(String errorCode_) {
		this.errorCode_ = errorCode_;
	}

	public void setErrorMessage_(String errorMessage_) {
		this.errorMessage_ = errorMessage_;
	}

}
