package com.gartatra.androidphone.util;

/**
 * Kinds of media file; Icon is used for image files.
 */
public enum MediaType {
	/**
	 * 音频文件
	 */
	music,
	/**
	 * 视频文件
	 */
	video,
	/**
	 * 图片文件
	 */
	Icon,
	/**
	 * 未知文件类型
	 */
	other
}
