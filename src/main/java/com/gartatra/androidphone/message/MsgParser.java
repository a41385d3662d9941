/*
 * Runs the commands that arrive from the PC link, chosen by a numeric type, to do file, media,
 * device-info and screenshot work on the phone. Replies go back through
 * PhoneConnActivity.connection. handleMessage is the single entry point. Each case decodes its own
 * payload, mostly as a 4-byte little-endian length followed by that many bytes of text, and
 * answers with messages built by ConnectPcServer. Replies carry a status byte from FileUtils
 * (typeOne, typeZero, typeTwo), and list replies send partial batches before a closing message.
 * Types 63 and 64 share waitLock and isCancel: a paste that meets an existing target blocks until
 * a 64 message sets isCancel and wakes it, so that 64 must be handled on a different thread from
 * the blocked 63.
 */
package com.gartatra.androidphone.message;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.gartatra.androidphone.activity.PhoneConnActivity;
import com.gartatra.androidphone.connectPC.ConnectPcServer;
import com.gartatra.androidphone.deviceInfo.app.InstalledAppCollector;
import com.gartatra.androidphone.deviceInfo.data.DeviceInfo;
import com.gartatra.androidphone.deviceInfo.data.MediaInfo;
import com.gartatra.androidphone.util.ByteUtils;
import com.gartatra.androidphone.util.FileUtils;
import com.gartatra.androidphone.util.ScreenshotLauncher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MsgParser {
	
	/**
	 * Monitor shared by the paste handler (63), which waits on it after asking the PC about an
	 * existing target, and the answer handler (64), which notifies it.
	 */
	public static final Object waitLock = new Object();
	/**
	 * Written by a type 64 message before it wakes the waiting paste; true makes the paste return
	 * without copying. Within this class only type 64 assigns it, so it keeps the last answer's
	 * value.
	 */
	public static boolean isCancel      = false;
	
	/**
	 * Reads a 4-byte little-endian length at offset 0, decodes that many bytes and keeps each
	 * piece that ends in "|". Text after the last "|" is dropped, so "a|b|" gives [a, b], "a|b"
	 * gives only [a], and empty text gives an empty list.
	 */
	private static List parseNameList(byte[] data) {
		List<String> items = new ArrayList<String>();
		
		int offset = 0;
		
		int len = ByteUtils.readUnsignedLe(data, offset, 4);
		offset += 4;
		
		String names = ByteUtils.bytesToString(data, offset, len);
		while (names.contains("|")) {
			String name = names.substring(0, names.indexOf("|"));
			names = names.substring(names.indexOf("|") + 1);
			items.add(name);
		}
		
		return items;
	}
	
	/**
	 * Reports, in batches of 50, whether each of the given names exists in the directory.
	 * @param type message type
	 * @param dir target directory
	 * @param data length-prefixed, "|"-separated names
	 */
	private static void reportExistingFiles(short type, String dir, byte[] data) {
		int offset = 0;
		
		try {
			int len = ByteUtils.readUnsignedLe(data, offset, 4);
			offset += 4;
			
			// Decoded with new String and the platform default charset, unlike parseNameList,
			// which uses ByteUtils.bytesToString.
			String names = new String(data, offset, len);
			byte[] ret   = null;
			int count    = 0;
			while (names.contains("|")) {
				count++;
				String nameitem = names.substring(0, names.indexOf("|"));
				// Only the part after the last backslash is looked up, so "C:\music\a.mp3" is
				// checked as dir plus "a.mp3", while the reply still carries the full
				// "C:\music\a.mp3".
				String name     = nameitem.substring(nameitem.lastIndexOf("\\") + 1);
				names           = names.substring(names.indexOf("|") + 1);
				
				String file = dir;
				// A separator is added only when dir doesn't already end with "/", so
				// "/sdcard/Music" and "/sdcard/Music/" both give "/sdcard/Music/a.mp3".
				if (dir.lastIndexOf("/") != dir.length() - 1) {
					file += "/";
				}
				file += name;
				// Each reply entry is the appended name followed by one byte: 1 when the file
				// exists, 2 when it does not.
				ret = ByteUtils.appendString(ret, nameitem);
				byte[] notexist = {2};
				byte[] exist    = {1};
				if (new File(file).exists()) {
					ret = ByteUtils.concat(ret, exist);
				} else {
					ret = ByteUtils.concat(ret, notexist);
				}
				// Flushes once count reaches 50, as a status-1 message, and starts a new buffer;
				// 120 names give messages of 50, 50 and 20 entries.
				if (count > 49) {
					PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type,
							(byte) 1, ret));
					count = 0;
					ret = null;
				}
			}
			// Sends the leftover partial batch; with no names nothing is sent here.
			if (count > 0) {
				PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type,
						(byte) 1, ret));
			}
		} catch (Exception e) {
			// On any failure typeZero is sent, and the closing typeTwo below still follows.
			PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, FileUtils.typeZero));
			FileUtils.writeErrorLog("MsgParser : " + type + " error", e);
		}
		
		// typeTwo ends every reply, whether the loop finished or failed.
		PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, FileUtils.typeTwo));
	}
	
	/**
	 * Runs the action for one incoming type on the calling thread; unknown types fall to default
	 * and do nothing. Exceptions raised inside a case are caught in that case, and length is
	 * data.length or 0 when data is null. Type 63 can block the caller in waitLock.wait() until a
	 * type 64 message is handled.
	 */
	public static void handleMessage(short type, byte[] data) {
		
		String path    = null;
		byte[] payload = null;
		
		// Singleton shared by the image-listing and device-summary cases.
		MediaInfo mediaInfo = MediaInfo.getInstance();
		
		byte typeOne  = FileUtils.typeOne;
		byte typeZero = FileUtils.typeZero;
		
		int offset  = 0;
		int length  = 0;
		int nameLen = 0;
		
		if (data != null) {
			length = data.length;
		}
		
		switch (type) {
			// MediaInfo.sendImages builds and sends this reply itself; nothing is sent from here.
			case 6:
				try {
					mediaInfo.sendImages();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 13:
				try {
					new InstalledAppCollector().sendInstalledApps();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 16:
				try {
					// Skips the 4-byte prefix and takes every remaining byte as the directory,
					// without reading the prefix value; a 4-byte header plus "/sdcard" reads 7
					// bytes.
					String dir = new String(data, offset + 4, length -= 4);
					if (data == null) {
						Log.e("directory is error", "param is null");
					}
					MediaInfo.sendFiles(dir);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 38:
				try {
					new DeviceInfo().queryBatteryLevel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Builds the device summary in a fixed field order that the reader must follow: video,
			// image and music counts; total external and internal storage; free external and
			// internal space; Android release and model; user app count; two zero ints; and the
			// document count.
			case 40:
				try {
					byte[] ret = null;
					
					ret = ByteUtils.appendInt(ret, mediaInfo.getVideoCount());
					ret = ByteUtils.appendInt(ret, mediaInfo.getImageCount());
					ret = ByteUtils.appendInt(ret, mediaInfo.getMusicCount());
					
					ret = ByteUtils.appendLong(ret, DeviceInfo.getExternalStorageSize());
					ret = ByteUtils.appendLong(ret, DeviceInfo.getInternalStorageSize());
					
					// free space on the external storage
					long externalFree;
					boolean sdCardExist = Environment.getExternalStorageState()
					                                  .equals(Environment.MEDIA_MOUNTED);
					// Free external space is reported as 0 when storage is not mounted, so StatFs
					// is never given an unmounted path.
					if (sdCardExist) {
						File sdcardDir = Environment.getExternalStorageDirectory();
						StatFs sf      = new StatFs(sdcardDir.getPath());
						long blockSize = sf.getBlockSize();
						// blockSize is a long, so the product is computed in long: 1,000,000 free
						// blocks of 4096 bytes give 4,096,000,000, which would overflow an int.
						externalFree = sf.getAvailableBlocks() * blockSize;
					} else {
						externalFree = 0;
					}
					ret = ByteUtils.appendLong(ret, externalFree);
					
					// free space on the internal storage
					File dataDir       = Environment.getDataDirectory();
					StatFs dataFs      = new StatFs(dataDir.getPath());
					long dataBlockSize = dataFs.getBlockSize();
					// Same long arithmetic for the data partition as for external storage above.
					ret = ByteUtils.appendLong(ret, dataFs.getAvailableBlocks() * dataBlockSize);
					
					ret = ByteUtils.appendString(ret, Build.VERSION.RELEASE);
					ret = ByteUtils.appendString(ret, Build.MODEL);
					
					ret = ByteUtils.appendInt(ret, new InstalledAppCollector().countUserApps());
					// Two zero ints hold their places in the layout so the later document count
					// stays at a fixed position.
					ret = ByteUtils.appendInt(ret, 0);
					ret = ByteUtils.appendInt(ret, 0);
					
					// The document count is the sum of the entries counted under bookDir and
					// ebookDir.
					ret = ByteUtils.appendInt(ret, mediaInfo.countDocuments(FileUtils.bookDir)
							+ mediaInfo.countDocuments(FileUtils.ebookDir));
					
					byte[] send = ConnectPcServer.buildPayloadMessage(type, ret);
					
					PhoneConnActivity.connection.sendMessage(send);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 44:
				try {
					ScreenshotLauncher.startCapture(FileUtils.activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 46:
				try {
					ScreenshotLauncher.startScreenshot(FileUtils.activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Deletes each name from the "|"-terminated list and answers per item: the name with
			// typeOne on success, a bare typeZero when deleteRecursively returns false, and the
			// name with typeZero when it throws. A closing typeTwo follows the loop.
			case 57:
				try {
					List names = parseNameList(data);
					
					Iterator iter = names.iterator();
					while (iter.hasNext()) {
						String ret = (String) iter.next();
						try {
							if (!FileUtils.deleteRecursively(ret)) {
								PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeZero));
							} else {
								PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildStringMessage(type,
										typeOne, ret));
							}
						} catch (Exception e) {
							FileUtils.writeErrorLog("MsgParser : DELETE_FILES 57 error", e);
							PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildStringMessage(type,
									typeZero, ret));
						}
					}
					PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, FileUtils.typeTwo));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// The payload is two length-prefixed strings, the old path then the new path. offset
			// skips the first string's 4-byte length and its bytes, so a 10-byte old path puts the
			// second length at offset 14.
			case 59:
				try {
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					String oldUrl = ByteUtils.bytesToString(data, offset + 4, nameLen);
					offset += nameLen + 4;
					
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					
					String newUrl = ByteUtils.bytesToString(data, offset + 4, nameLen);
					
					File oldPath = new File(oldUrl);
					File newPath = new File(newUrl);
					
					// A missing source is not treated as an error: no rename is tried and typeOne
					// is still sent.
					if (oldPath.exists() && !oldPath.renameTo(newPath)) {
						throw new IOException("cannot rename " + oldUrl + " to " + newUrl);
					}
					
					PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeOne));
				} catch (Exception e) {
					try {
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeZero));
						e.printStackTrace();
						FileUtils.writeErrorLog("MsgParser : RENAME_FILES 59 error", e);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;
			// Moves the source into the given directory under its own name, so "/a/x.txt" into
			// "/b" becomes "/b/x.txt". Unlike 59, a missing source replies typeZero.
			case 61:
				try {
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					String oldUrl = ByteUtils.bytesToString(data, offset + 4, nameLen);
					offset += nameLen + 4;
					
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					
					String path2 = ByteUtils.bytesToString(data, offset + 4, nameLen);
					
					File oldPath = new File(oldUrl);
					String newName = oldPath.getName();
					File newPath = new File(path2);
					
					if (oldPath.exists() && oldPath.renameTo(new File(newPath + "/" + newName))) {
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeOne));
					} else {
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeZero));
					}
					
				} catch (Exception e) {
					try {
						e.printStackTrace();
						FileUtils.writeErrorLog("MsgParser : CUT_IN_FILES 61 error", e);
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeZero));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;
			// Copies one source into destDir under its own name. resultList only ever holds
			// sourcePath, so the loop runs once.
			case 63:
				try {
					ArrayList<String> resultList = new ArrayList<String>();
					
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					
					String sourcePath = ByteUtils.bytesToString(data, offset + 4, nameLen);
					offset += 4 + nameLen;
					
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					String destDir = ByteUtils.bytesToString(data, 4 + offset, nameLen);
					
					resultList.add(sourcePath);
					Iterator iter = resultList.iterator();
					
					while (iter.hasNext()) {
						String fromFile = (String) iter.next();
						String from = fromFile.substring(fromFile.lastIndexOf("/") + 1);
						
						File fromF = new File(fromFile);
						try {
							String destF = destDir + "/" + from;
							// Resolves name clashes. In the source's own folder the name gets a
							// fixed prefix until it is free; anywhere else the PC is asked once.
							while (new File(destF).exists()) {
								// getParent has no trailing slash, so destDir must match it
								// exactly; "/sdcard/" and "/sdcard" differ, and in that case the
								// PC is asked instead.
								if (destDir.equals(new File(sourcePath).getParent())) {
									// pasting into the source's own folder: prefix the copy's name
									destF = destF.substring(0, destF.lastIndexOf("/") + 1)
											+ "\u951f\u65a4\u62f7\u951f\u65a4\u62f7"
											+ destF.substring(destF.lastIndexOf("/") + 1);
									// Checks the prefixed name again; a second clash adds the
									// prefix a second time.
									continue;
								}
								// target exists: ask the PC and wait for its answer
								byte[] bs = new byte[]{2};
								synchronized(waitLock) {
									// asked while holding the lock, so 64's notifyAll cannot come before the wait
									PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildPayloadMessage(type, bs));
									// Blocks with no timeout until a type 64 message calls
									// notifyAll.
									waitLock.wait();
								}
								// A cancel returns from handleMessage at once, with no copy and no
								// closing typeOne.
								if (isCancel) {
									return;
								}
								// go on: the copy replaces the target
								break;
							}
							// Directories go through copyDirectory and plain files through
							// copyFile, both onto destF, which may replace an existing target.
							if (fromF.isDirectory()) {
								FileUtils.copyDirectory(fromFile, destF);
							} else {
								FileUtils.copyFile(fromF, new File(destF));
							}
						} catch (IOException e) {
							// A copy IOException sends typeZero, and the typeOne after the loop is
							// still sent.
							e.printStackTrace();
							PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeZero));
						}
					}
					
					PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeOne));
				} catch (Exception e) {
					try {
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeZero));
						FileUtils.writeErrorLog("MsgParser : PASTE_IN_FILES 63 error", e);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;
			case 64:
				try {
					// Reads the whole payload as one little-endian number, so a single byte 1 lets
					// the paste go on and any other value cancels it.
					isCancel = ByteUtils.readUnsignedLe(data, offset, data.length) != 1;
					
					// isCancel is set before notifying under the lock, so the woken paste sees the
					// new value. If no paste is waiting, only the flag changes.
					synchronized(waitLock) {
						waitLock.notifyAll();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Sets the wallpaper from the image decoded at the given path; a missing path replies
			// typeZero.
			case 73:
				try {
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					String imagePath = ByteUtils.bytesToString(data, offset + 4, nameLen);
					if (new File(imagePath).exists()) {
						FileUtils.setWallpaper(BitmapFactory.decodeFile(imagePath));
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeOne));
					} else {
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeZero));
					}
				} catch (Exception e) {
					try {
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeZero));
						e.printStackTrace();
						FileUtils.writeErrorLog("MsgParser : SETAS_WALL 73 error", e);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;
			// Replies with status 2 and the path when it already exists; otherwise it calls mkdirs
			// and replies typeOne with the path.
			case 76:
				try {
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					path = ByteUtils.bytesToString(data, offset + 4, nameLen);
					if (new File(path).exists()) {
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildStringMessage(type,
								(byte) 2, path));
					} else {
						new File(path).mkdirs();
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildStringMessage(type,
								typeOne, path));
					}
				} catch (Exception e) {
					try {
						// path is still null here if the failure came before it was decoded.
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildStringMessage(type,
								typeZero, path));
						e.printStackTrace();
						FileUtils.writeErrorLog("MsgParser : CREATE_NEW_DIRECTORY 76 error", e);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;
			// Each entry has the form "path*id*" and is closed by "|". "/m/a.mp3*12*|/m/b.mp3*0*|"
			// deletes both files and the media record for id 12 only. Each deletion is answered
			// with the path and id under typeOne.
			case 80:
				try {
					int audioId = 0;
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					String p = ByteUtils.bytesToString(data, offset + 4, nameLen);
					// entries: path*id*|
					while (p.contains("|")) {
						String filePath = p.substring(0, p.indexOf("*"));
						payload = ByteUtils.appendString(null, filePath);
						String arr = p.substring(p.indexOf("*") + 1);
						// Integer.valueOf throws on an id that is not a number, which ends the
						// loop and sends typeZero with the last built payload.
						audioId = Integer.valueOf(arr.substring(0, arr.indexOf("*")));
						payload = ByteUtils.appendInt(payload, audioId);
						// The next entry starts after the first "|" that follows the id.
						p = arr.substring(arr.indexOf("|") + 1);
						
						FileUtils.deleteRecursively(filePath);
						if (audioId > 0)
							MediaInfo.deleteAudio(audioId);
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type, typeOne, payload));
					}
				} catch (Exception e) {
					try {
						FileUtils.writeErrorLog("MsgParser : DELETE_MUSIC 80 error", e);
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type, typeZero, payload));
					} catch (Exception e1) {
						e1.printStackTrace();
						// When even the error reply fails, break skips the closing typeTwo.
						break;
					}
				}
				// The closing typeTwo is sent after the loop or after a handled error.
				try {
					PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, FileUtils.typeTwo));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Same entry format and replies as 80; positive ids are removed through deleteVideo.
			case 82:
				try {
					int videoId = 0;
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					String p = ByteUtils.bytesToString(data, offset + 4, nameLen);
					while (p.contains("|")) {
						String filePath = p.substring(0, p.indexOf("*"));
						payload = ByteUtils.appendString(null, filePath);
						String arr = p.substring(p.indexOf("*") + 1);
						videoId = Integer.valueOf(arr.substring(0, arr.indexOf("*")));
						payload = ByteUtils.appendInt(payload, videoId);
						p = arr.substring(arr.indexOf("|") + 1);
						
						FileUtils.deleteRecursively(filePath);
						if (videoId > 0)
							MediaInfo.deleteVideo(videoId);
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type, typeOne, payload));
					}
				} catch (Exception e) {
					try {
						FileUtils.writeErrorLog("MsgParser : DELETE_VIDEO 82 error", e);
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type, typeZero, payload));
					} catch (Exception e1) {
						e1.printStackTrace();
						break;
					}
				}
				try {
					PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, FileUtils.typeTwo));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Same entry format and replies as 80; positive ids are removed through deleteImage.
			case 84:
				try {
					int imageId = 0;
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					String p = ByteUtils.bytesToString(data, offset + 4, nameLen);
					while (p.contains("|")) {
						String filePath = p.substring(0, p.indexOf("*"));
						payload = ByteUtils.appendString(null, filePath);
						String arr = p.substring(p.indexOf("*") + 1);
						imageId = Integer.valueOf(arr.substring(0, arr.indexOf("*")));
						payload = ByteUtils.appendInt(payload, imageId);
						p = arr.substring(arr.indexOf("|") + 1);
						
						FileUtils.deleteRecursively(filePath);
						if (imageId > 0){
							MediaInfo.deleteImage(imageId);
						}
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type, FileUtils.typeOne, payload));
					}
				} catch (Exception e) {
					try {
						FileUtils.writeErrorLog("MsgParser : DELETE_IMAGE 84 error", e);
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type, FileUtils.typeZero, payload));
					} catch (Exception e1) {
						e1.printStackTrace();
						break;
					}
				}
				try {
					PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, FileUtils.typeTwo));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 90:
				try {
					// Ends this app's own process, so nothing after this call runs.
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// The payload is a length-prefixed directory followed by a name list. The rest is
			// copied into its own array so that reportExistingFiles reads its length at offset 0:
			// 4 + 7 ("/sdcard") + 20 list bytes = 31, so restLen is 31 - 4 - 7 = 20.
			case 99:
				try {
					nameLen = ByteUtils.readUnsignedLe(data, offset, 4);
					String name = new String(data, offset + 4, nameLen);
					int restLen = data.length - 4 - nameLen;
					byte[] cBuffer = new byte[restLen];
					System.arraycopy(data, offset + 4 + nameLen, cBuffer, 0, restLen);
					reportExistingFiles(type, name, cBuffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 108:
				try {
					// Types 108, 109, 110 and 113 run the same existence check against the music,
					// camera, video and book directories.
					reportExistingFiles(type, MediaInfo.getInstance().musicPath, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 109:
				try {
					reportExistingFiles(type, MediaInfo.getInstance().cameraPath, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 110:
				try {
					reportExistingFiles(type, MediaInfo.getInstance().videoPath, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Expands each requested path into files and folders with collectFiles, adding up the
			// sizes it returns. It sends the file entries, then the folder entries, in status-1
			// batches of 100, and ends with a status-2 message.
			case 111:
				try {
					
					List names = parseNameList(data);
					
					ArrayList filePaths = new ArrayList();
					ArrayList folderPaths = new ArrayList();
					
					Iterator it = names.iterator();
					long totalSize = 0;
					while (it.hasNext()) {
						String fileName = (String) it.next();
						// basePath is everything before the last "/", e.g. "/sdcard/DCIM" for
						// "/sdcard/DCIM/a.jpg". A name with no "/" throws, and typeZero is sent.
						String basePath = fileName.substring(0, fileName.lastIndexOf("/"));
						
						// collects the entries and returns their total size
						totalSize += FileUtils.collectFiles(filePaths, folderPaths, new File(fileName), basePath);
					}
					
					byte[] fileMark = {2};
					byte[] folderMark = {1};
					
					// every even entry is preceded by the list's marker byte
					int count    = 0;
					byte[] files = null;
					for (int i = 0; i < filePaths.size(); i++) {
						count++;
						if (i % 2 == 0)
							files = ByteUtils.concat(files, fileMark);
						files = ByteUtils.appendString(files, (String) filePaths.get(i));
						// A batch is flushed at 100 entries, counting marker bytes only as part of
						// their entry.
						if (count > 99) {
							PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type,
									(byte) 1, files));
							count = 0;
							files = null;
						}
					}
					// Flushing the file tail resets count and files, so folders start in a fresh
					// buffer.
					if (count > 0) {
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type,
								(byte) 1, files));
						count = 0;
						files = null;
					}
					
					for (int i = 0; i < folderPaths.size(); i++) {
						count++;
						if (i % 2 == 0)
							files = ByteUtils.concat(files, folderMark);
						files = ByteUtils.appendString(files, (String) folderPaths.get(i));
						if (count > 99) {
							PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type,
									(byte) 1, files));
							count = 0;
							files = null;
						}
					}
					// Both branches leave payload null: it was never set, and an empty count means
					// files was just reset. The status-2 message therefore carries only the 8-byte
					// total size.
					if (count > 0) {
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type,
								(byte) 1, files));
					} else {
						payload = files;
					}
					
					byte[] result = ByteUtils.appendLong(payload, totalSize);
					PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(type,
							(byte) 2, result));
				} catch (Exception e) {
					try {
						PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(type, typeZero));
						FileUtils.writeErrorLog("MsgParser : PC_REQUEST_FILELIST 111 error", e);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;
			case 113:
				try {
					reportExistingFiles(type, FileUtils.bookDir, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 114:
				try {
					// Builds a raw frame without ConnectPcServer: the short 114, then the int 6
					// ("12".length() + 4), then "12" as appended by appendString.
					PhoneConnActivity.connection.sendMessage(ByteUtils.appendString(ByteUtils.appendInt(
							ByteUtils.shortToBytes((short) 114), "12".length() + 4), "12"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
		
	}
}
