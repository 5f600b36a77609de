/*
 * Lists the colour themes, each pairing a numeric code with a display-name string resource.
 */
package com.norsatix.exgate.lib.api.keys;

import android.content.res.Resources;

import com.norsatix.exgate.lib.R;

/**
 * テーマ
 */
public enum OGThemes {
	/**
	 * Codes don't follow declaration order: BLACK is 1 and WHITE is 0, so persist getCode(), not
	 * ordinal().
	 */
	BLACK(0x01, R.string.theme_color_black),
	WHITE(0x00, R.string.theme_color_white),
	LEGACY(0x02, R.string.theme_color_legacy);
	public final static OGThemes DEFAULT = BLACK; //黒
	final int code;
	final int colorNameId;
	OGThemes(final int code, final int colorNameId) {
		this.code = code;
		this.colorNameId = colorNameId;
	}
	public int getCode() {
		return code;
	}
	public String getColorName(final Resources resources) {
		return resources.getString(colorNameId);
	}
}
