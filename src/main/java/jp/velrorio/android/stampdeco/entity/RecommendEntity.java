/*
 * Serializable pair of a ca3 ID and name, kept as plain strings with getters and setters.
 */
package jp.velrorio.android.stampdeco.entity;

import java.io.Serializable;

public class RecommendEntity implements Serializable {

	private String ca3_id;
	private String ca3_name;

	/**
	 * Both fields start empty, so the getters return non-null until a setter stores null.
	 */
	public RecommendEntity() {
		ca3_id = "";
		ca3_name = "";
	}

	public String getCa3_id() {
		return ca3_id;
	}

	public void setCa3_id(String ca3_id) {
		this.ca3_id = ca3_id;
	}

	public String getCa3_name() {
		return ca3_name;
	}

	public void setCa3_name(String ca3_name) {
		this.ca3_name = ca3_name;
	}
}
