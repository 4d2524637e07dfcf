/*
 * Computes MD5 digests and turns them into lowercase hex text. It handles strings, raw byte
 * arrays, files read in chunks, and strings hashed over and over. The string and file forms return
 * "" on empty input or on failure. The byte form returns null when the algorithm is not available.
 */
package com.quanofen.saomabijia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * MD5编码
	 */
	public static String md5(String value) {
		String result = "";
		// Empty or null input returns "" rather than the digest of an empty string.
		if (isNotEmpty(value)) {
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				byte[] results = md5.digest(value.getBytes());
				for (byte b : results) {
					// Masking with 0xff stops negative bytes from sign-extending, so byte -1
					// becomes 255 and gives "ff". Single-digit results such as "a" are padded to
					// "0a", so each byte adds exactly two characters.
					String temp = Integer.toHexString(b & 0xff);
					if (temp.length() == 1) {
						temp = "0" + temp;
					}
					result += temp;
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	public static byte[] byteMd5(byte[] data){
		byte[] results=null;
		try {
			MessageDigest md5=MessageDigest.getInstance("MD5");
			results=md5.digest(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * 非空判断
	 */
	public static boolean isNotEmpty(String str) {
		if (!"".equals(str) && str != null) {
			return true;
		}
		return false;
	}

	/**
	 * MD5加密函数
	 * 
	 * @param value
	 * @param times
	 *            增加加密难度的次数
	 */
	public static String md5(String value, int times) {
		String result = "";
		if (isNotEmpty(value)) {
			result = md5(value);
			// Counting the calls: times 3 gives one hash before the loop, two inside it and one
			// after, so four in all. A times of 1 or less still hashes twice.
			for (int i = 0; i < times - 1; i++) {
				result = md5(result);
			}
			result = md5(result);
		}
		return result;
	}

	// 计算文件的 MD5 值
	public static String md5(File file) {
		String value = "";
		if (file != null) {
			if (file.isFile() && file.exists()) {
				int len = -1; // 记录每次读取的数量
				MessageDigest messageDigest = null;
				FileInputStream fis = null; // 读取流
				byte buf[] = new byte[8192]; // 缓冲大小
				try {
					messageDigest = MessageDigest.getInstance("MD5");
					fis = new FileInputStream(file);
					// The digest is fed in chunks of up to 8192 bytes, so the whole file is never
					// held in memory. Hex is built only after the full read, so a read failure
					// leaves "".
					while ((len = fis.read(buf)) != -1) {
						messageDigest.update(buf, 0, len);
					}
					byte[] bytes = messageDigest.digest();
					for (byte b : bytes) {
						String temp = Integer.toHexString(b & 0xff);
						if (temp.length() == 1) {
							temp = "0" + temp;
						}
						value += temp;

					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
		return value;
	}

}
