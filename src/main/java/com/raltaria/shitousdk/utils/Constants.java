/*
 * Holds the reference 1920×1080 screen and button sizes, mutable fields for the current screen's
 * size and density, and fixed file names and field keys used elsewhere in the SDK.
 */
package com.raltaria.shitousdk.utils;

public final class Constants {

	/**
	 * 标准屏幕大小、方向的screen height
	 */
	public static final float cScreenHeight = 1080f;

	/**
	 * 标准屏幕大小、方向的screen width
	 */
	public static final float cScreenWidth = 1920f;

	/**
	 * 标准屏幕大小的button width
	 */
	public static final float cButtonWidth = 340f;

	/**
	 * 标准屏幕大小的button height
	 */
	public static final float cButtonHeight = 110f;

	/**
	 * 当前应用的屏幕width
	 */
	public static float cCurrScreenWidth  = 0f;

	/**
	 * 当前应用的屏幕height
	 */

	public static float cCurrScreenHeight = 0f;
	/**
	 * density and the two dpi fields start at -1, while the current screen width and height start
	 * at 0.
	 */
	public static float density=-1;
	public static float dpiHeight=-1;
	public static float dpiWidth=-1;

	/**
	 * game_help.jpg路径
	 */
	public static final String cGameHelpName = "game_help.jpg";
	
	/**
	 * game_help_temp.jpg路径
	 */
	public static final String cGameHelpNameTemp = "game_help_temp.jpg";
	/**
	 * appkey字段
	 */
	public static final String cAppkey = "appkey";

	/**
	 * channel字段
	 */
	public static final String cChannel = "channel";
	
	/**
	 * Sdkver字段
	 */
	public static final String cSdkver = "sdkver";
	
	/**
	 * Config 文件名
	 */
	public static final String cConfigFileName = "config";
}
