/*
 * Static file helpers: they walk, copy and delete directory trees, match names against the
 * extension lists, and turn bitmaps into thumbnails, PNG bytes and wallpaper. context and activity
 * are process-wide statics that PhoneConnActivity sets in onCreate. setWallpaper and installApk
 * read context, so they depend on onCreate having run first.
 */
package com.gartatra.androidphone.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Video.Thumbnails;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public final class FileUtils {

	public static Context context;
	public static Activity activity;
	public static final String bookDir = Environment.getExternalStorageDirectory().getPath() + "/book";
	public static final String ebookDir = Environment.getExternalStorageDirectory().getPath() + "/ebook";
	/**
	 * Extensions are stored in lower case without the dot; hasExtension compares them ignoring
	 * case.
	 */
	public static final String[] musicExtensions = new String[] { "mp3", "wma", "ape", "flac", "aac", "amr" };
	public static final String[] videoExtensions = new String[] { "3gp", "avi", "flv", "mkv", "mov", "mp4", "rmvb",
			"wmv" };
	public static final String[] documentExtensions = new String[] { "txt", "umd", "chm", "doc", "pdf", "c", "h",
			"java" };
	public static final String[] imageExtensions = new String[] { "jpg", "png", "jpeg", "bmp", "gif" };
	public static boolean enabled = false;
	public static String charsetUtf8 = "utf8";

	public static String charsetGbk = "gbk";

	public static byte typeTwo = 2;

	public static byte typeZero = 0;
	public static byte typeOne = 1;

	/**
	 * Collects base path and relative path pairs of files and directories
	 * below the given file and returns the total size of the files.
	 */
	public static long collectFiles(List<String> filePaths, List<String> folderPaths, File file, String basePath) {

		long len = 0;
		// A plain file adds only its own length and no path entries; a directory recurses and sums
		// the lengths of the files below it.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			int i = 0;
			while (i < children.length) {
				if (children[i].isDirectory()) {
					// Entries come in pairs: base path, then the path relative to it, so both
					// lists keep an even size; directories go to folderPaths, files to filePaths.
					folderPaths.add(basePath);
					// substring drops the basePath prefix, so basePath must be a leading part of
					// every absolute path below file; with basePath "/sdcard" and child
					// "/sdcard/a/b.mp3" the pair is "/sdcard", "/a/b.mp3".
					folderPaths.add(children[i].getAbsolutePath().substring(basePath.length()));
					len += collectFiles(filePaths, folderPaths, children[i], basePath);
				} else {
					filePaths.add(basePath);
					filePaths.add(children[i].getAbsolutePath().substring(basePath.length()));
					len += children[i].length();
				}
				i++;
			}
		} else {
			len = file.length();
		}
		return len;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {

		// extractThumbnail scales and center-crops the bitmap to exactly width by height.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height);
	}

	public static void setWallpaper(Bitmap bitmap) throws IOException {

		context.getApplicationContext().setWallpaper(bitmap);
	}

	/**
	 * Copies through a 5 KB buffer, creating or overwriting s1. Try-with-resources closes all four
	 * streams even when a read or write throws.
	 */
	public static void copyFile(File s, File s1) throws IOException {

		try (FileInputStream fis = new FileInputStream(s);
				BufferedInputStream bis = new BufferedInputStream(fis);
				FileOutputStream fos = new FileOutputStream(s1);
				BufferedOutputStream bos = new BufferedOutputStream(fos)) {
			byte[] buf = new byte[5 * 1024];// 5K buffer
			while (true) {
				int len = bis.read(buf);
				if (len == -1) {
					break;
				}
				bos.write(buf, 0, len);
			}
			bos.flush();
		}
	}

	public static void installApk(String s) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + s), "application/vnd.android.package-archive");
		// context is the application context, not an activity
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void writeErrorLog(String msg, Exception e) {

		try {
			// Appends one line made of msg and the exception message. Write failures are printed
			// and swallowed, so callers never see them.
			File file = new File("/mnt/sdcard/gartatra/debug.txt");
			file.getParentFile().mkdirs();
			if (file.getParentFile().exists()) {
				try (FileOutputStream fs = new FileOutputStream("/mnt/sdcard/gartatra/debug.txt", true)) {
					fs.write((msg + e.getMessage() + "\n").getBytes());
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Creates s1, copies the files of s into it and recurses into subfolders, so the tree under s
	 * is mirrored below s1.
	 */
	public static void copyDirectory(String s, String s1) throws IOException {

		new File(s1).mkdirs();
		File[] toprocess = new File(s).listFiles();
		System.out.println(toprocess.length);
		for (int i = 0; i < toprocess.length; i++) {
			if (toprocess[i].isFile()) {
				copyFile(toprocess[i], new File(new File(s1).getAbsolutePath() + File.separator + toprocess[i].getName()));
			} else if (toprocess[i].isDirectory()) {
				copyDirectory(s + "/" + toprocess[i].getName(), s1 + "/" + toprocess[i].getName());
			}
		}
	}

	public static boolean hasExtension(String s, String as[]) {

		boolean result = false;
		// Only the text after the last dot counts: "song.MP3" matches musicExtensions,
		// "archive.tar.gz" is checked as "gz", and a name with no dot never matches.
		if (s.contains(".")) {
			String s1 = s.substring(s.lastIndexOf(".") + 1);
			for (int i = 0; i < as.length; i++) {
				String s2 = as[i];
				if (!s1.equalsIgnoreCase(s2)) {
					continue;
				}
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Deletes the file or directory tree; returns whether it existed and is gone.
	 */
	public static boolean deleteRecursively(String strPath) {

		boolean result = false;
		File files[];
		int i = 0;
		File file = new File(strPath);
		if (!file.exists())// 判断是否待删除目录是否存在
		{
			return result;
		}
		// From here on result stays true, so the return value depends only on whether the path
		// still exists at the end.
		result = true;
		if (file.isDirectory()) {
			int length = file.listFiles().length;
			if (length > 0) {
				files = file.listFiles();
				while (i < length) {
					if (files[i].isDirectory()) {
						// Subfolders are emptied by recursion before their own delete, because a
						// non-empty folder cannot be deleted.
						deleteRecursively(files[i].getAbsolutePath());
						files[i].delete();
					} else {
						files[i].delete();
					}
					i++;
				}
			}
			file.delete();
		}
		// Handles the plain-file case, where the directory branch did not run.
		if (file.exists()) {
			file.delete();
		}
		return result && !file.exists();
	}

	public static byte[] bitmapToPng(Bitmap bitmap) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so compress ignores the quality value of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] bytes = stream.toByteArray();
		return bytes;
	}

	public static Bitmap videoThumbnail(String loc) {

		// MICRO_KIND gives a small frame from the video, which extractThumbnail then scales and
		// crops to 160 by 120.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(loc, Thumbnails.MICRO_KIND);
		return ThumbnailUtils.extractThumbnail(bitmap, 160, 120);
	}
}
