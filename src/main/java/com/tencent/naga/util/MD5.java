/*
 * Produces lowercase hex MD5 strings for files, text and byte arrays, all through one shared
 * static MessageDigest. The methods that feed it are synchronized, so one hash finishes before
 * another starts. digest() returns the hash and resets the state for the next call.
 */
package com.tencent.naga.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class to check a file with a checksum.
 */
public class MD5 {
    private static final String TAG = "MD5";

    protected static MessageDigest messagedigest = null;
    static {
        try {
            messagedigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsaex) {
        }
    }
    
    protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	
	/**
	 * 方法说明：计算文件md5值.
	 * 
	 * @param file
	 *            校验的文件.
	 * @return md5的16进制表示.
	 */
	public static synchronized String getFileMD5String(File file) {
		InputStream instream=null;
		try {
			instream = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// Reads 8 KB blocks into the shared digest until read returns -1.
			while ((len = instream.read(buffer)) > 0) {
				messagedigest.update(buffer, 0, len);
			}
		} catch (Exception e) {
			Log.i(TAG,"getFileMD5String " + Log.getStackTraceString(e));
			// A file that could not be read whole has no md5: drop the partial data.
			messagedigest.reset();
			return null;
		}finally{
            if(null != instream)
                try {
                    instream.close();
                } catch (IOException e) {
                    Log.i(TAG,"getFileMD5String " + Log.getStackTraceString(e));
                }
        }
		return bufferToHex(messagedigest.digest());
	}

    public static String getMD5String(String msg) {
        // Converts with the platform default charset. This method is not synchronized itself but
        // delegates to the synchronized byte overload.
        byte bytes[] = msg.getBytes();
        return getMD5String(bytes);
    }

	/**
	 * 方法说明：计算byte[]数组的MD5值
     *          获得这个字节数组的MD5值
	 */
	public static synchronized String getMD5String(byte bytes[]) {
		messagedigest.update(bytes);
		return bufferToHex(messagedigest.digest());
	}

	/**
	 * 方法说明：将字节数组转化为16进制字符串.
	 * 
	 * @param bytes
	 *            待转换的字节数组.
	 * @return 返回字符串表示的16禁止数据.
	 */
	
	private static String bufferToHex(byte bytes[]){
        return bufferToHex(bytes, 0, bytes.length);
    }
    
    private static String bufferToHex(byte bytes[], int offset, int length)  {
        // Two characters per byte, so a 16-byte MD5 becomes 32 hex characters.
        StringBuffer stringbuffer = new StringBuffer(2 * length);
        int end = offset + length;
        for (int i = offset; i < end; i++)  {
            appendHexPair(bytes[i], stringbuffer);
        }
        return stringbuffer.toString();
    }
    
    private static void appendHexPair(byte bt, StringBuffer stringbuffer) {
        // Masking after sign extension keeps each index within 0..15: byte 0xA7 (-89) gives 0xA0
        // >> 4 = 10, i.e. 'a', and 0x7 gives '7', producing "a7".
        char c0 = hexDigits[(bt & 0xf0) >> 4];
        char c1 = hexDigits[bt & 0xf];
        stringbuffer.append(c0);
        stringbuffer.append(c1);
    }
}
