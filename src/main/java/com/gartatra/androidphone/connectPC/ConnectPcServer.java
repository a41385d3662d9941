/*
 * Serves a PC connection over four listening sockets (message, always, file-send and
 * file-receive), each driven by an accept thread that start() launches. Always-socket connections
 * register their output stream in msgOutMap under a short type, and sendMessage routes an outgoing
 * frame by the type in its first two bytes. Every frame written here begins with the type and an
 * int length, followed by the body. The static helpers build such frames, stream files and bitmaps
 * in them, and read strings and files back from the input. The server sockets are never opened in
 * this class and must be assigned before start(), since each acceptor calls accept on its field.
 */
package com.gartatra.androidphone.connectPC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.gartatra.androidphone.deviceInfo.app.InstalledAppCollector;
import com.gartatra.androidphone.util.ByteUtils;
import com.gartatra.androidphone.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ConnectPcServer {
	/** msg stream 수신을 위한 server socket */
	protected ServerSocket msgServerSocket = null;
	/** 항상 stream 연결을 위한 server socket */
	protected ServerSocket alwaysServerSocket = null;
	/**  send file stream 연결을 위한 server socket */
	protected ServerSocket fileSendServerSocket = null;
	/** receive file stream 수신을 위한 server socket */
	protected ServerSocket fileReceiveServerSocket = null;
	/** msg out stream hashtable. */
	protected Map msgOutMap = null;
	/** msg input stream 수신을 위한 thread */
	protected Thread msgThread;
	/** send file server socket을 위한 thread */
	protected Thread fileSendThread;
	/** always server socket을 위한 thread  */
	protected Thread alwaysThread;
	/** receive file server socket을 위한 thread */
	protected Thread fileReceiveThread;

	protected final int msgPort;
	protected final int alwaysPort;
	protected final int fileSendPort;
	protected final int fileReceivePort;

	/**
	 * The four port numbers are fixed for every instance, and no constructor takes them.
	 */
	public ConnectPcServer() {
		msgPort = 12286;
		alwaysPort = 12256;
		fileSendPort = 12276;
		fileReceivePort = 12266;
	}

	/** 디코딩 결과가 약 128x96(12288) 픽셀이 되도록 inSampleSize를 계산한다. */
	private static int computeSampleSize(BitmapFactory.Options options) {
		int w = options.outWidth;
		int h = options.outHeight;
		// The candidate is the linear reduction that brings the area down to 12288 pixels. For
		// example, 1024x768 gives ceil(sqrt(786432 / 12288)) = 8.
		int candidate = (int) Math.ceil(Math.sqrt((double) w * h / 12288.0));

		// Images already at or under the target decode at full size. So does a product of zero or
		// below, where the NaN root casts to 0.
		if (candidate <= 1) {
			return 1;
		}

		if (candidate > 8) {
			// Large reductions round up to a multiple of 8 rather than a power of two. For
			// example, 4000x3000 gives candidate 32, which stays 32, while a candidate of 33 would
			// become 40.
			return (candidate + 7) / 8 * 8;
		}

		// Smaller reductions round up to the next power of two. For example, 640x480 gives
		// candidate 5 and sample size 8.
		int sampleSize = 1;
		while (sampleSize < candidate) {
			sampleSize <<= 1;
		}
		return sampleSize;
	}

	protected static String readString(DataInputStream in) throws IOException {
		byte[] length = new byte[4];
		in.readFully(length);
		// The 4-byte prefix holds the byte count of the string. readFully then takes exactly that
		// many bytes, or throws EOFException if the stream ends first, and they are decoded with
		// the platform default charset.
		int stringLength = ByteUtils.readUnsignedLe(length, 0, length.length);
		byte[] by = new byte[stringLength];
		in.readFully(by);
		return new String(by);
	}

	protected static void sendBitmap(Bitmap bitmap, short type, DataOutputStream bos) throws FileNotFoundException {
		if (bitmap != null) {
			// The PNG goes through one fixed file on external storage and is then streamed by
			// sendFile with the usual type and length header. A null bitmap is answered with an
			// empty frame instead.
			String folderPath = "/mnt/sdcard/phonesync/tem/";
			File folderFile = new File(folderPath);
			if (!folderFile.exists()) {
				folderFile.mkdirs();
			}

			FileOutputStream out = new FileOutputStream(folderPath + "tem.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			try {
				out.close();
			} catch (IOException e) {
			}
			sendFile(folderPath + "tem.png", type, bos);
		} else {
			sendEmptyMessage(type, bos);
		}
	}

	protected static void sendThumbnailFromPath(DataInputStream input,
			DataOutputStream output) throws IOException {
		String mediaPath = ConnectPcServer.readString(input);

		Bitmap mediaBitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// In the first pass only the bounds are filled, so computeSampleSize can pick a sample
		// size before any pixels are allocated.
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(mediaPath, options);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int scale = computeSampleSize(options);
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;

		try {
			mediaBitmap = BitmapFactory.decodeFile(mediaPath, options);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// After subsampling, the image is brought to exactly 128x96 and answered as frame type
		// 103.
		mediaBitmap = FileUtils.scaleBitmap(mediaBitmap, 128, 96);
		ConnectPcServer.sendBitmap(mediaBitmap, (short) 103, output);
	}

	/** 요청된 이름의 앱 아이콘을 36x36 크기로 전송한다. 찾지 못하면 빈 메시지를 전송한다. */
	static void sendAppIcon(short type, int length, DataInputStream in, DataOutputStream bos) {
		byte[] header = new byte[4];
		// The request length counts a 4-byte header ahead of the name, so the name takes the
		// remaining length - 4 bytes.
		byte[] nameBy = new byte[length - 4];
		try {
			in.readFully(header, 0, 4);
			in.readFully(nameBy, 0, nameBy.length);
			String name = new String(nameBy);

			ArrayList icons = InstalledAppCollector.icons;
			ArrayList names = InstalledAppCollector.packageNames;
			// The icon lists are loaded lazily, on the first request that finds them empty.
			if (icons.size() == 0) {
				new InstalledAppCollector().loadApps();
				icons = InstalledAppCollector.icons;
				names = InstalledAppCollector.packageNames;
			}

			Bitmap icon = null;
			// The two lists are parallel: the icon at index i belongs to the package name at index
			// i.
			for (int i = 0; i < names.size(); i++) {
				if (name.equals((String) names.get(i))) {
					icon = (Bitmap) icons.get(i);
					break;
				}
			}

			if (icon != null) {
				byte[] bytes = FileUtils.bitmapToPng(FileUtils.scaleBitmap(icon, 36, 36));
				// The reply is the type, an int giving the PNG size, then the PNG bytes.
				bos.write(ByteUtils.appendInt(ByteUtils.appendShort(null, type), bytes.length));
				bos.flush();
				bos.write(bytes);
				bos.flush();
				return;
			}
			// An unknown name gets an empty frame, so the caller always receives exactly one
			// reply.
			sendEmptyMessage(type, bos);
		} catch (IOException e) {
			// A read or write failure also falls back to an empty frame of the same type.
			sendEmptyMessage(type, bos);
		}
	}

	public static byte[] buildByteMessage(short type, byte msg) {
		byte[] typeBy = ByteUtils.shortToBytes(type);
		// The length is 1 because the body is only the single msg byte.
		typeBy = ByteUtils.appendInt(typeBy, 1);
		byte[] totalMsg = new byte[typeBy.length + 1];
		System.arraycopy(typeBy, 0, totalMsg, 0, typeBy.length);
		totalMsg[typeBy.length] = msg;
		return totalMsg;
	}

	public static byte[] buildStringMessage(short type, byte msg, String content) {
		// The string is serialized by ByteUtils.appendString and travels as the content after the
		// msg byte.
		byte[] contentBy = ByteUtils.appendString(null, content);
		return buildMessage(type, msg, contentBy);
	}

	/**
	 * msg를 생성한다.
	 *
	 * <pre>
	 *  - 생성될 메시지 구조
	 *   0         1         2         3         4         5
	 *  [-------------------------------------------------------------]
	 *  [type     ][length  ][msg     ][;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;]
	 * </pre>
	 *
	 * @param type
	 *            메시지 type
	 * @param msg
	 *            byte msg
	 * @param msg_content
	 *            byte []에 담긴 메시지 내용
	 * @return byte[]
	 */
	public static byte[] buildMessage(short type, byte msg, byte[] msg_content) {
		byte[] totalMsg;
		byte[] typeBy = ByteUtils.shortToBytes(type);
		// The length covers the msg byte plus the content. For example, 3 content bytes give a
		// length of 4, and null content gives 1.
		typeBy = ByteUtils.appendInt(typeBy, msg_content != null ? msg_content.length + 1 : 1);
		totalMsg = new byte[typeBy.length + 1];
		System.arraycopy(typeBy, 0, totalMsg, 0, typeBy.length);
		totalMsg[typeBy.length] = msg;
		if (msg_content != null) {
			totalMsg = ByteUtils.concat(totalMsg, msg_content);
		}
		return totalMsg;
	}

	public static byte[] buildPayloadMessage(short type, byte[] content) {
		// Unlike buildMessage, there is no msg byte here, so the length is just the content size,
		// or 0 with no body when content is null.
		int length = (content != null) ? content.length : 0;
		byte[] typeBy = ByteUtils.shortToBytes(type);
		byte[] msg = ByteUtils.appendInt(typeBy, length);
		if (content != null) msg = ByteUtils.concat(msg, content);

		return msg;
	}

	static void sendFile(String path, short type, DataOutputStream bos) {

		  DataInputStream in = null;
		  try {
			  File file =new File(path);

			  // A missing file is answered with an empty frame of the same type.
			  if(!file.exists()){
			   sendEmptyMessage(type, bos);
			   return;
			  }

			  long fileLen = file.length();

			  byte[] msg1 = ByteUtils.appendShort(null, type);
			  // The length is cast to int, so the header carries the low 32 bits of the file size.
			  msg1 = ByteUtils.appendInt(msg1, (int)fileLen);
			  bos.write(msg1);
			  bos.flush();

			  in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

			  byte[] b;
			  int buf_size = 24 * 1024;

			  // The buffer is at most 24 KiB, and smaller for short files.
			  if(buf_size > fileLen){
			   b = new byte[(int)fileLen];
			  }else{
			   b = new byte[24 * 1024];
			  }

			  int size = 0;

			  // The buffer shrinks to the remaining byte count, so no more than the announced
			  // length is sent. For example, for 30000 bytes, the first pass reads 24576, the
			  // buffer becomes 5424, and after that read the remainder is 0 and the loop breaks.
			  // An empty file reads into a zero-length array, gets 0 back, and stops at once.
			  while ((size = in.read(b)) != -1) {
			   bos.write(b, 0, size);
			   bos.flush();

			   fileLen = fileLen - size;

			  if(fileLen < 1){
			   break;
			  }else if(fileLen < buf_size){
			   b = new byte[(int)fileLen];
			  }
			}

			in.close();

		} catch (Exception e) {
			// Any exception writes an empty frame of the type and closes the file if it was
			// opened.
			sendEmptyMessage(type, bos);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * 빈 메시지를 전송한다. 메시지를 보내려고 하지만, 전달할 컨텐츠가 없는 경우.
	 *
	 * @param type
	 *            메시지 type
	 * @param bos
	 *            DataOutputStream
	 */

	static void sendEmptyMessage(short type, DataOutputStream bos) {
		// The empty frame is just the type and a length of 0. Write errors are swallowed, so
		// callers never see a failure from it.
		byte[] msg1 = ByteUtils.appendShort(null, type);
		msg1 = ByteUtils.appendInt(msg1, 0);
		try {
			bos.write(msg1);
			bos.flush();
		} catch (IOException e1) {
		}
	}


	static boolean receiveFile(final DataInputStream in, final File to, final int dataLength) throws IOException{
		// A null target returns false before any bytes are read. Callers must consume the content
		// themselves.
		if (to != null) {
			File dir = to.getParentFile();
			dir.mkdirs();
		} else {
			return false;
		}

		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(to)));
		byte[] Jreceive = new byte[256 * 1024];

		int allRecvSize = dataLength;
		// The first read buffer is sized from the bytes already available, capped at dataLength
		// and at 256 KiB, or 8 KiB when nothing is waiting. That size is then kept for the whole
		// transfer.
		int noneReceivedSize = in.available();                          // 非阻塞的
		if (noneReceivedSize > allRecvSize) {
			noneReceivedSize = allRecvSize;
		}
		if (noneReceivedSize > (256 * 1024)) {
			noneReceivedSize = (256 * 1024);
		}
		byte[] JreadData = new byte[noneReceivedSize == 0 ? 8 * 1024 : noneReceivedSize];
		int conSize     = 0;
		int readedSize  = 0;
		int recvSize    = 0;
		int allReadSize  = 0;

		allReadSize = allRecvSize;
		while (allReadSize > 0) {
			try {
					// no more than what is left of this file, the next message's bytes stay in the stream
					readedSize = in.read(JreadData, 0, Math.min(JreadData.length, allReadSize));
					conSize = readedSize;

					if (conSize == -1) {
						break;
					} else if (conSize > 0) {
						recvSize += conSize;

						// Chunks collect in the 256 KiB Jreceive, and the file is written only
						// when the next chunk would fill it. recvSize counts the bytes held there,
						// including the current chunk.
						if(recvSize < (256 * 1024)){
							// Jreceive에 쌓인 크기가 (256 * 1024) 보다 작으면
							// JreadData 를 Jreceive 뒤에 계속 붙인다.
							System.arraycopy(JreadData, 0, Jreceive, recvSize-conSize, conSize);
						} else {
							// The earlier bytes are written out, then the current chunk starts a
							// fresh buffer, so no chunk is ever split.
							out.write(Jreceive,0,recvSize-conSize);
							out.flush();
							// Jreceive를 파일에 쓴 뒤 비워졌으므로, 새로 JreadData 를 copy해준다.
							System.arraycopy(JreadData,0,Jreceive,0,conSize);
							recvSize = conSize;                 // Jreceive의 현재 사이즈
						}

						allReadSize -= conSize;

					}

			} catch (Exception e) {
				Log.e("PhoneSync ", " size : "+readedSize+" , dataLength : "+dataLength);
				e.printStackTrace();
				break;
			}
		}

		// Bytes still held in Jreceive after the loop are written to the file here.
		if (recvSize > 0) {
			out.write(Jreceive, 0, recvSize);
			out.flush();
		}

		out.close();

		// The result is true only when all dataLength bytes arrived. A stream end or read error
		// leaves a partial file, which is deleted. With a dataLength of 0, an empty file is
		// created and true is returned.
		if (allReadSize > 0) {
			if (to != null && to.exists()) {
				to.delete();
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stores the file that follows its path string and answers on the same stream, as a file
	 * received on the file-receive socket is answered.
	 */
	static void saveSocketReceiveFile(short type, int length, DataInputStream in, DataOutputStream bos) throws IOException {
		String path = readString(in);
		// The content size is the frame length minus the 4-byte string prefix and the path's byte
		// count.
		int dataLength = length - 4 - path.getBytes().length;
		File to = new File(path);
		try {
			// as on the file-receive socket, the path must lie in the storage
			FileReceiveTask.checkInside(Environment.getExternalStorageDirectory().getPath(), path);
		} catch (IOException e) {
			// refused: its content is passed over, so that the next request is read in place
			in.skipBytes(dataLength);
			// With the target set to null, receiveFile returns false at once, and the reply below
			// reports failure.
			to = null;
		}
		boolean result;
		try {
			result = receiveFile(in, to, dataLength);
		} catch (IOException e) {
			FileUtils.writeErrorLog("USBInterface : save file 101 error", e);
			result = false;
		}
		// The reply repeats the path, with FileUtils.typeOne on success and typeZero otherwise.
		bos.write(buildStringMessage(type, result ? FileUtils.typeOne : FileUtils.typeZero, path));
		bos.flush();
	}

	public final void start() {
		// Each call starts a new map, so streams registered before it are no longer reachable by
		// sendMessage.
		msgOutMap = new ConcurrentHashMap();

		// An acceptor is replaced only when it is missing or has ended, so repeated calls never
		// run two loops on one socket.
		if (fileSendThread == null || !fileSendThread.isAlive()) {
			fileSendThread = new FileSendAcceptThread(this);
			fileSendThread.start();
		}

		if (msgThread == null || !msgThread.isAlive()) {
			msgThread = new MsgAcceptThread(this);
			msgThread.start();
		}

		if (alwaysThread == null || !alwaysThread.isAlive()) {
			alwaysThread = new AlwaysAcceptThread(this);
			alwaysThread.start();
		}

		if (fileReceiveThread == null || !fileReceiveThread.isAlive()) {
			fileReceiveThread = new FileReceiveAcceptThread(this);
			fileReceiveThread.start();
		}
	}

	public final void sendMessage(byte[] msg) {
		try {
			// The type is read big-endian from the first two bytes, then autoboxed to the Short
			// key used at registration.
			short type = (short) (((msg[0] & 0xff) << 8) | (msg[1] & 0xff));
			DataOutputStream msgOut = (DataOutputStream) msgOutMap.get(type);

			if (msgOut == null) {
				// Without a stream for its own type, a message goes to the stream registered as
				// 0x0008. The cast keeps the key a Short rather than an Integer. If neither
				// exists, the message is dropped.
				msgOut = (DataOutputStream) msgOutMap.get((short) 0x0008);
			}

			if (msgOut != null) {
				msgOut.write(msg);
				msgOut.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected final void acceptAlwaysSockets() {
		while (true) {
			try {
				final Socket always_socket = alwaysServerSocket.accept();

				DataInputStream in = new DataInputStream(new BufferedInputStream(always_socket.getInputStream()));
				DataOutputStream bos = new DataOutputStream(new BufferedOutputStream(always_socket.getOutputStream()));

				// Registration reads from the client, so it runs on its own thread and the accept
				// loop can take the next connection at once.
				AlwaysSocketInitThread initThread = new AlwaysSocketInitThread(this, in, bos);
				initThread.start();
			} catch (IOException e) {
				// a closed server socket accepts no more: end the thread, start() starts a new one
				if (alwaysServerSocket.isClosed()) {
					return;
				}
			}
		}		//while(true)
	}
}//ConnectPcServer
