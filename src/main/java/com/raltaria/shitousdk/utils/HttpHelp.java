/*
 * Fetches HTTP resources with plain GET connections and checks downloaded files against an
 * expected MD5. getHttpContent and dowmloadImage hold the whole response body in memory, as a
 * String or as raw bytes. downloadOneFile instead streams the body straight into a file, creating
 * its parent directories first. comparingMd5 then hashes that file through getMd5ByFile and
 * compares the result with a hex digest supplied by the caller. Every method logs and swallows its
 * exceptions, so failure shows up only as a null or false return.
 */
package com.raltaria.shitousdk.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class HttpHelp {
	private final static String TAG = "HttpHelp";
	/**
	 * Get the http download file string of content by URL .
	 * 
	 * @param urlString
	 *            URL address
	 * @return String or null
	 */
	public static String getHttpContent(String urlString) {
		Log.d(TAG, "Enter the  getHTTPContent()");
		// Bytes are copied in 1 KB chunks; this size limits each read, not the response, which is
		// kept in memory in full.
		int BUFF_LEN = 1024;
		int code = 0 ;
		String content = null;
		InputStream is = null;
		HttpURLConnection connection = null;
		ByteArrayOutputStream baos = null;
		try {
			URL newurl = new URL(urlString);
			connection = (HttpURLConnection) newurl.openConnection();
			connection.setRequestMethod("GET");
			// Connecting and reading each time out after 60000 ms; a stalled read raises an
			// IOException and the method returns null.
			connection.setConnectTimeout(60 * 1000);
			connection.setReadTimeout(60 * 1000);
			connection.setDoInput(true);
			is = connection.getInputStream();  
			baos = new ByteArrayOutputStream();
			int len = -1;
			byte[] buf = new byte[BUFF_LEN];
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			// The status code is read only after the body has been consumed, and it is logged but
			// not checked; for error statuses getInputStream has already thrown, which lands in
			// the catch below.
			code = connection.getResponseCode();
			Log.v(TAG, "code :" + code);
			// toString decodes the bytes with the platform default charset and ignores any charset
			// the server declares.
			content = baos.toString();
		} catch (IOException e) {
			Log.e(TAG, "IOException from getHTTPContent() .  ",  e);
		} catch (Exception e) {
			Log.e(TAG, "Exception from getHTTPContent() .  ",  e);
		} finally {
			// Cleanup runs on success and failure alike; any exception while closing is discarded
			// so it cannot replace the return value.
			try {
				if(baos != null)baos.close();
				if(is != null)is.close();
				if(connection != null){
					connection.disconnect();
					System.gc();
				}

			} catch (Exception e) {
			}
		}
		Log.v(TAG, "content is : " + content);
		// null means the URL was malformed or the request or read failed; an empty body gives an
		// empty string.
		return content; 
	}   

	/**
	 * download image by URL path        
	 * @param imgUrl
	 * @return the downloaded bytes, or null if the connection failed
	 */
	public static ByteArrayOutputStream dowmloadImage(String imgUrl){
		Log.d(TAG, "Enter the  dowmloadImage()");
		int BUFF_LEN = 1024;
		int code = 0 ;
		InputStream is = null;
		HttpURLConnection connection = null;
		ByteArrayOutputStream baos = null;
		try {
			URL newurl = new URL(imgUrl);
			connection = (HttpURLConnection) newurl.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(60 * 1000);
			connection.setReadTimeout(60 * 1000);
			connection.setDoInput(true);
			is = connection.getInputStream();  
			baos = new ByteArrayOutputStream();
			int len = -1;
			byte[] buf = new byte[BUFF_LEN];
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			code = connection.getResponseCode();
			Log.v(TAG, "code :" + code);
			// The buffer needs no closing: ByteArrayOutputStream already holds every byte in
			// memory, and callers read it with toByteArray without further I/O.
			return baos;
		} catch (IOException e) {
			Log.e(TAG, "IOException from getHTTPContent() .  ",  e);
		} catch (Exception e) {
			Log.e(TAG, "Exception from getHTTPContent() .  ",  e);
		} finally {
			try {
				if(is != null)is.close();
				if(connection != null){
					connection.disconnect();
					System.gc();
				}
			} catch (Exception e) {
			}
		}
		// Reached only when an exception was caught; the finally block has still closed the input
		// and disconnected before this.
		return null;
	}

	/**
	 * Download http file to file .
	 * 
	 * @param urlStr
	 *            URL address
	 * @param sdCardPath
	 *            Apk file path
	 * @return boolean
	 */
	public static boolean downloadOneFile(String urlStr, File sdCardPath) {
		Log.d(TAG, "Enter the downloadOneFile()");
		int BUFF_LEN = 2048;
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(60 * 1000);
			urlConnection.setReadTimeout(60 * 1000);
			// No request method is set, so the HttpURLConnection default of GET applies, as in the
			// other methods.
			urlConnection.setRequestProperty("User-Agent", "NetFox"); 
			input = urlConnection.getInputStream(); 

			// Parent directories are created only when the target file is missing; an existing
			// file is overwritten from the start by the FileOutputStream below.
			if (sdCardPath.exists() == false) {
				String path = sdCardPath.getParent();
				File dir = new File(path);
				dir.mkdirs();
			}
			output = new FileOutputStream(sdCardPath);

			byte buffer[] = new byte[BUFF_LEN];
			int nRead = 0;
			// read returns -1 at the end of the stream, which ends the loop.
			while ( (nRead = input.read(buffer, 0, buffer.length)) > 0) {
				output.write(buffer, 0, nRead);
			}
			// The finally block closes the file before the caller receives this true.
			return true;
		}catch (IOException e) {
			Log.e(TAG, "IOException from private downloadOneFile() . ",  e);
		} catch (Exception e) {
			Log.e(TAG, "Exception from private downloadOneFile() . ",  e);
		}finally{
			try {
				if(output != null)output.close();
				if(input != null){
					input.close();
					System.gc();
				}
				if(urlConnection != null){
					urlConnection.disconnect();
					System.gc();
				}
			} catch (Exception e) {
			}
		}
		// A file that was partly written before the failure stays at sdCardPath; comparingMd5 can
		// tell it apart from a complete download.
		return false;
	}

	/**
	 * comparing net_md5 with file's md5 
	 * 
	 * @param net_md5
	 * @param file
	 * @return boolean
	 */
	public static boolean comparingMd5(String net_md5, File file) {
		Log.d(TAG, "Enter the comparingMd5()");
		boolean result = false;
		// An absent or empty expected digest always fails the check instead of matching anything.
		if(net_md5 == null || net_md5.equals("")){
			return result;
		}
		//getting the apk's md5
		if (null != file && file.exists()) {
			String apk_md5 = getMd5ByFile(file);
			//comparing md5 from net with md5 of apk
			if(apk_md5 != null && apk_md5.compareToIgnoreCase(net_md5) == 0){
				result = true;
			}
		}
		return result;
	}

	/**
	 * get File's MD5
	 * 
	 * @param file
	 * @return the String value of  MD5
	 */
	private static String getMd5ByFile(File file) {
		Log.d(TAG, "Enter the getMd5ByFile()");
		String value = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// The whole file is memory-mapped read-only and fed to the digest in a single update,
			// with no manual read loop.
			MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(byteBuffer);
			// Signum 1 turns the 16 digest bytes into a non-negative number, so a first byte of
			// 0x80 or above doesn't produce a minus sign.
			BigInteger bi = new BigInteger(1, md5.digest());
			// %032x pads with zeros to 32 hex digits. A digest whose first byte is 0x0a would
			// otherwise lose its leading zero and print as 31 characters.
			value = String.format("%032x", bi);
		} catch (Exception e) {
			Log.e(TAG, "Exception by getMd5ByFile()", e);
		} finally {
			if(null != in) {
				try {
					in.close();
				} catch (Exception e) {
					Log.e(TAG, "Exception by getMd5ByFile()", e);
				}
			}
		}
		// null when the file can't be opened, mapped or hashed.
		return value;
	}

}
