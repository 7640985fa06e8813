/*
 * Holds one icon entry from the ad JSON. The constructor reads the required keys program, width,
 * height, xPosition, yPosition, resource and clickThrough, throwing JSONException if any is
 * missing, and the optional offset, duration, viewTracking and clickTracking. The setters keep the
 * field defaults when given unusable values: 32x32 for a non-positive size, right and bottom for
 * an empty position, and -1 for a duration of 0.
 */
package com.jalreza.nativead.video;

import com.jalreza.common.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Icon {

	private String program;
	private int width = 32;
	private int height = 32;
	private String xPosition = "right";
	private String yPosition = "bottom";
	private String html;
	private String type;
	private String imgSrc;
	/**
	 * Stays -1 both when the key is absent and when it is 0.
	 */
	private int duration = -1;
	private int offset = 0;
	private String[] clickTracking;
	private String[] viewTracking;
	private String clickThrough;
	
	Icon(JSONObject iconJson) throws JSONException {
		setProgram(iconJson.getString("program"));
		setWidth(iconJson.getInt("width"));
		setHeight(iconJson.getInt("height"));
		setxPosition(iconJson.getString("xPosition"));
		setyPosition(iconJson.getString("yPosition"));
		JSONObject resObj = iconJson.getJSONObject("resource");
		
		setType(resObj.getString("type"));
		// The resource type "html" requires an "html" string; any other type requires "src"
		// instead.
		if(resObj.getString("type").equals("html")){
			setHtml(resObj.getString("html"));
		} else {
			setImgSrc(resObj.getString("src"));
		}
		
		if(iconJson.has("offset")){
			setOffset(iconJson.getInt("offset"));
		}
		if(iconJson.has("duration")){
			setDuration(iconJson.getInt("duration"));
		}
		// A present but empty array gives a zero-length array, while an absent key leaves the
		// field null.
		if(iconJson.has("viewTracking")) {
			JSONArray vtJson = iconJson.getJSONArray("viewTracking");
			String[] vtList = new String[vtJson.length()];
			if(vtJson.length() > 0){
				for(int i = 0; i < vtJson.length(); i++){
					vtList[i] = vtJson.getString(i);
				}
			}
			setViewTracking(vtList);
		}
		setClickThrough(iconJson.getString("clickThrough"));
		// A JSON null is treated like an absent key and leaves clickTracking null.
		if(iconJson.has("clickTracking") && !iconJson.isNull("clickTracking")) {
			JSONArray ctJson = iconJson.getJSONArray("clickTracking");
			String[] ctList = new String[ctJson.length()];
			if(ctJson.length() > 0){
				for(int i = 0; i < ctJson.length(); i++){
					ctList[i] = ctJson.getString(i);
				}
			}
			setClickTracking(ctList);
		}
	}

	private void setClickThrough(String clickThrough) {
		this.clickThrough = clickThrough;
	}

	private void setClickTracking(String[] clickTracking) {
		this.clickTracking = clickTracking;
	}

	/**
	 * After this, getViewTracking returns null, just as when the key was absent.
	 */
	void clearViewTracking(){
		viewTracking = null;
	}

	public String getClickThrough(){
		return clickThrough;
	}

	public String[] getClickTracking(){
		return clickTracking;
	}
	
	public int getDuration() {
		return duration;
	}

	public int getHeight() {
		return height;
	}

	public String getHtml() {
		return html;
	}

	public String getImgSrc() {
		return imgSrc;
	}

	public int getOffset() {
		return offset;
	}

	public String getProgram() {
		return program;
	}

	public String getType() {
		return type;
	}

	public String[] getViewTracking() {
		return viewTracking;
	}

	public int getWidth() {
		return width;
	}

	public String getxPosition() {
		return xPosition;
	}

	public String getyPosition() {
		return yPosition;
	}

	/**
	 * e.g. a JSON duration of 0 keeps -1, while 5 or -3 is stored as given.
	 */
	private void setDuration(int duration) {
		if(duration != 0){
			this.duration = duration;
		}
	}

	public void setHeight(int height) {
		if(height > 0) {
			this.height = height;
		}
	}

	private void setHtml(String html) {
		this.html = html;
	}

	public void setImgSrc(String imgSrc) {
		this.imgSrc = imgSrc;
	}

	private void setOffset(int offset) {
		this.offset = offset;
	}

	private void setProgram(String program) {
		this.program = program;
	}

	public void setType(String type) {
		this.type = type;
	}

	private void setViewTracking(String[] viewTracking) {
		this.viewTracking = viewTracking;
	}

	private void setWidth(int width) {
		if(width > 0) {
			this.width = width;
		}
	}

	private void setxPosition(String xPosition) {
		// An empty or missing-text position keeps the default "right"; the same rule keeps
		// "bottom" for the y position.
		if(!StringUtil.isEmpty(xPosition)) {
			this.xPosition = xPosition;
		}
	}

	private void setyPosition(String yPosition) {
		if(!StringUtil.isEmpty(yPosition)) {
			this.yPosition = yPosition;
		}
	}
	
}
