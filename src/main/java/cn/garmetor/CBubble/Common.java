/*
 * Holds a download flag, URL and file name as process-wide static fields, both strings starting
 * null.
 */
package cn.garmetor.CBubble;

// 活动与下载服务共用的下载状态
public class Common {
	public static boolean isDownload = false;
	public static String DOWNLOADURL = null;
	public static String DOWNLOADFILENAME = null;
}
