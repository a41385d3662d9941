/*
 * Receives one file upload from the PC. It reads a 6-byte header holding a short type and a 4-byte
 * length, then a 4-byte name length and the name, and hands the rest of the stream to the owner's
 * receiveFile. The type picks the target: 107, 105 and 106 go to the music, video and camera
 * folders, which are then scanned and reported with any existing media ID; 3 takes a full path
 * under external storage; 20 saves an apk and installs it on success. Failures reply with typeZero
 * and the name over PhoneConnActivity.connection. The finally block closes the stream and socket
 * and deletes the target whenever result stayed false.
 */
package com.gartatra.androidphone.connectPC;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.gartatra.androidphone.activity.PhoneConnActivity;
import com.gartatra.androidphone.deviceInfo.data.MediaInfo;
import com.gartatra.androidphone.util.ByteUtils;
import com.gartatra.androidphone.util.FileUtils;
import com.gartatra.androidphone.util.MediaType;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

final class FileReceiveTask implements Runnable {
	final ConnectPcServer owner;

	/**
	 * the socket
	 */
	private final Socket socket;

	/**
	 * number of the socket, used in log messages
	 */
	private final int clientId;

	/**
	 * stream
	 */
	private final DataInputStream input;

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first, and throws
	 * unless the target starts with the base plus a separator. For example, with base
	 * /sdcard/Music the name "../x" becomes /sdcard/x and is rejected, and /sdcard/Music2/x fails
	 * too because of the separator. A target equal to the base itself also fails.
	 */
	static void checkInside(String basePath, String filePath)
			throws IOException {
		String base = new File(basePath + "/").getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		// A separator is appended only when missing, so a base that already ends in one (such as
		// the root "/") does not get two.
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		if (!target.startsWith(prefix)) {
			throw new IOException("invalid file name: " + filePath);
		}
	}

	FileReceiveTask(ConnectPcServer owner, Socket socket, int clientId,
			DataInputStream input) {
		super();
		this.owner = owner;
		this.socket = socket;
		this.clientId = clientId;
		this.input = input;
	}

	@Override
	public final void run() {
		File targetFile = null;
		Cursor c = null;
		boolean result = false;
		int length, nameLength;
		byte[] mediaID;
		short type;

		try {
			byte[] pad = new byte[6];

			input.readFully(pad, 0, 6);
			type = ByteUtils.readShort(pad);
			length = ByteUtils.readUnsignedLe(pad, 2, 4);

			byte[] nameLengthBytes = new byte[4];
			input.readFully(nameLengthBytes, 0, 4);
			nameLength = ByteUtils.readUnsignedLe(nameLengthBytes, 0,
					nameLengthBytes.length);

			byte[] fileName = new byte[nameLength];
			input.readFully(fileName, 0, nameLength);
			// Decoded with the platform default charset.
			String fName = new String(fileName);

			// what follows the name length field and the name is the file content
			length = length - 4 - nameLength;

			switch (type) {
			case 107:
				try {
					mediaID = ByteUtils.intToBytes(0);
					String filePath = MediaInfo.getInstance().musicPath
							+ "/" + fName;
					checkInside(MediaInfo.getInstance().musicPath,
							filePath);
					c = null;
					targetFile = new File(filePath);
					// The media store is queried only for a file that already exists, so a
					// replaced file is reported with its existing _ID; a new file keeps the ID 0
					// set above. The loop reads only the first row before breaking.
					if (targetFile.exists()) {
						c = FileUtils.context.getContentResolver().query(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								null, "_data=?", new String[] { filePath },
								"title_key");
						if (c != null) {
							while (c.moveToFirst()) {
								mediaID = ByteUtils.intToBytes(c
										.getInt(c
												.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
								break;
							}
						}
						// The cursor is closed here; c stays non-null, so the isClosed check in
						// finally avoids a second close.
						if (c != null && !c.isClosed()) {
							c.close();
						}
					}
					result = owner
							.receiveFile(input, targetFile, length);
					MediaInfo.getInstance().scanAndSend(filePath,
							(short) 107, MediaType.music, mediaID);
				} catch (Exception ex) {
					// Any failure, including a rejected name, lands here and sends a typeZero
					// status. If checkInside threw, targetFile is still null, so finally deletes
					// nothing.
					FileUtils
							.writeErrorLog(
									"USBInterface : MsgParser.ANDROID_REQUEST_AUTO_FILE 107 error",
									ex);
					byte[] ss = ConnectPcServer.buildStringMessage(
							(short) 107, FileUtils.typeZero, fName);
					PhoneConnActivity.connection.sendMessage(ss);
				}
				break;

			// Same steps as 107, but with the video folder, the video media store and
			// MediaType.video.
			case 105:
				try {
					mediaID = ByteUtils.intToBytes(0);
					String filePath = MediaInfo.getInstance().videoPath
							+ "/" + fName;
					checkInside(MediaInfo.getInstance().videoPath,
							filePath);
					c = null;
					targetFile = new File(filePath);
					if (targetFile.exists()) {
						c = FileUtils.context.getContentResolver().query(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								null, "_data=?", new String[] { filePath },
								"title");
						if (c != null) {
							while (c.moveToFirst()) {
								mediaID = ByteUtils.intToBytes(c
										.getInt(c
												.getColumnIndexOrThrow(MediaStore.Video.Media._ID)));
								break;
							}
						}
						if (c != null && !c.isClosed()) {
							c.close();
						}
					}
					result = owner
							.receiveFile(input, targetFile, length);
					MediaInfo.getInstance().scanAndSend(filePath,
							(short) 105, MediaType.video, mediaID);
				} catch (Exception ex) {
					FileUtils
							.writeErrorLog(
									"USBInterface : MsgParser.ANDROID_REQUEST_VIDEO_FILE 106 error",
									ex);
					byte[] ss = ConnectPcServer.buildStringMessage(
							(short) 105, FileUtils.typeZero, fName);
					PhoneConnActivity.connection.sendMessage(ss);
				}
				break;

			// Same steps again, with the camera folder, the images media store and MediaType.Icon.
			case 106:
				try {
					mediaID = ByteUtils.intToBytes(0);
					String filePath = MediaInfo.getInstance().cameraPath
							+ "/" + fName;
					checkInside(MediaInfo.getInstance().cameraPath,
							filePath);
					c = null;
					targetFile = new File(filePath);
					if (targetFile.exists()) {
						c = FileUtils.context
								.getContentResolver()
								.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										null,
										"_data=?",
										new String[] { filePath },
										"bucket_display_name");
						if (c != null) {
							while (c.moveToFirst()) {
								mediaID = ByteUtils.intToBytes(c
										.getInt(c
												.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
								break;
							}
						}
						if (c != null && !c.isClosed()) {
							c.close();
						}
					}
					result = owner
							.receiveFile(input, targetFile, length);
					MediaInfo.getInstance().scanAndSend(filePath,
							(short) 106, MediaType.Icon, mediaID);
				} catch (Exception ex) {
					FileUtils
							.writeErrorLog(
									"USBInterface : MsgParser.ANDROID_REQUEST_ICON_FILE 106 error",
									ex);
					byte[] ss = ConnectPcServer.buildStringMessage(
							(short) 106, FileUtils.typeZero, fName);
					PhoneConnActivity.connection.sendMessage(ss);
				}
				break;

			case 3:
				try {
					// the name is the full target path here, which must lie in the storage
					checkInside(Environment.getExternalStorageDirectory().getPath(), fName);
					targetFile = new File(fName);
					result = owner.receiveFile(input, targetFile, length);
					// Replies typeOne or typeZero according to what receiveFile returned.
					byte[] ss = ConnectPcServer.buildStringMessage(
							(short) 3, result ? FileUtils.typeOne : FileUtils.typeZero, fName);
					PhoneConnActivity.connection.sendMessage(ss);
				} catch (Exception e) {
					e.printStackTrace();
					FileUtils.writeErrorLog(
							"USBInterface : MsgParser.RECEIVE_FILE 3 error", e);
					byte[] ssError = ConnectPcServer.buildStringMessage(
							(short) 3, FileUtils.typeZero, fName);
					PhoneConnActivity.connection.sendMessage(ssError);
				}
				break;

			case 20:
				try {
					String apkPath = "/mnt/sdcard/vendorapp/tem/" + fName + ".apk";
					checkInside("/mnt/sdcard/vendorapp/tem", apkPath);
					// fName now holds the full apk path, so the status message and installApk both
					// use the saved file rather than the bare name.
					fName = apkPath;
					targetFile = new File(fName);
					result = owner.receiveFile(input, targetFile, length);
					byte[] ss = ConnectPcServer.buildStringMessage(
							(short) 20, result ? FileUtils.typeOne : FileUtils.typeZero, fName);
					PhoneConnActivity.connection.sendMessage(ss);
				} catch (Exception ex) {
					FileUtils
							.writeErrorLog(
									"USBInterface : MsgParser.RECEIVE_FILE 3 error",
									ex);
					byte[] ss = ConnectPcServer.buildStringMessage(
							(short) 20, FileUtils.typeZero, fName);
					PhoneConnActivity.connection.sendMessage(ss);
				}
				// Installation runs only after a successful receive and outside the try, so a
				// failed transfer never installs.
				if (result) {
					FileUtils.installApk(fName);
				}
				break;
			// Unknown types have read their header and name but none of the content; finally still
			// closes the socket.
			default:
				break;
			}
		} catch (Exception ex) {
			FileUtils.writeErrorLog("USBInterface : initialFileReceiveSocket error",
					ex);
		} finally {
			// Covers an exception thrown between a query and its close.
			if (c != null && !c.isClosed()) {
				c.close();
			}

			try {
				if (!socket.isClosed()) {
					Log.d("file receive", "begin to close socket " + clientId);
					input.close();
					Log.d("file receive", "close socket " + clientId + " over");
					socket.close();
				}
				// A failed or rejected transfer removes whatever file sits at the target. In the
				// media cases this also happens when the file existed before the upload.
				if (!result && targetFile != null && targetFile.exists()) {
					targetFile.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
