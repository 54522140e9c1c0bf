/*
 * Holds one post type for a filter list: load and save round-trip its id and translation key
 * through JSON, while the selected flag is local state that starts false and is never written by
 * save.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONObject;

public class DEPostTypeFilter {
	private int idPostType;
	private String translationKey;
	private boolean isSelected = false;
			
	public final void load(final JSONObject jsonPostType) throws Exception{
		JSONSafe postType = new JSONSafe(jsonPostType);
		
		this.idPostType = postType.getInt("idPostType");
		this.translationKey = postType.getString("translationKey");
	}

	/**
	 * Builds and returns a new object on each call rather than filling one passed in.
	 */
	public final JSONObject save() throws Exception{
		JSONObject jsonPostType = new JSONObject();
		
		jsonPostType.put("idPostType", this.idPostType);
		jsonPostType.put("translationKey", this.translationKey);
		
		return jsonPostType;
	}

	public int getIdPostType() {
		return idPostType;
	}

	public String getTranslationKey() {
		return translationKey;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	
}
