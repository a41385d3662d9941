/*
 * Startup activity: it hands itself and the application context to FileUtils, wipes the temporary
 * folder that ScreenshotThread writes into, decodes a bitmap into a shared static and shows a
 * full-screen welcome image. The static connection and bitmap fields and the FileUtils statics are
 * shared by the whole process, so code that reads them relies on onCreate having run.
 */
package com.gartatra.androidphone.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.gartatra.androidphone.R;
import com.gartatra.androidphone.util.FileUtils;
import com.gartatra.androidphone.connectPC.ConnectPcServer;

import java.io.File;

public class PhoneConnActivity extends Activity {
	public static ConnectPcServer connection;
	public static Bitmap bitmap;
	boolean connected = false;

	/**
	 * Depth-first: files are deleted and subfolders are cleared by recursion, then the emptied
	 * folder itself is removed, because File.delete does not remove a non-empty directory.
	 */
	private void clearDirectory(String dir) {// 清空临时文件目录
		File file = new File(dir);
		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					files[i].delete();
				} else {
					clearDirectory(files[i].getAbsolutePath());// 递归删除目录中的子目录下
				}
			}
		}
		file.delete();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FileUtils helpers such as installApk and setWallpaper use these statics, so they are
		// set before anything else here.
		FileUtils.activity = this;
		FileUtils.context = getApplicationContext();
		// Removes screenshots left from an earlier run; ScreenshotThread recreates the folder the
		// next time it saves.
		clearDirectory("/mnt/sdcard/gartatra/tem/");
		LinearLayout lay=new LinearLayout(this);
		ImageView img=new ImageView(this);
		img.setImageResource(R.drawable.welcome);
		bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.tem);
		lay.addView(img,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,0));
		this.setContentView(lay);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
