/*
 * Turns text into Base64 with AES under a built-in key and back again, using the same cipher
 * string and key in both directions. decode therefore only accepts what encode produced:
 * PKCS5-padded AES blocks written as Base64 without line breaks, read back as UTF-8.
 */
package com.pelrefen.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地保存的密码加密：登录时加密后存入PelrefenApp和SharedPreferences，网页版使用时解密。
 */
public class Encrypter {
	private static final byte[] KEY = "pelrefen-sf-key!".getBytes();
	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

	public static String encode(String text) throws InvalidKeyException,
			NoSuchPaddingException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			IllegalStateException, UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		// NO_WRAP keeps the result on one line. For example, a 5-byte password pads to one 16-byte
		// block, which gives 24 Base64 characters.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")),
				Base64.NO_WRAP);
	}

	public static String decode(String text) throws InvalidKeyException,
			NoSuchPaddingException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			IllegalStateException, UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		// Text not produced by encode fails: bad Base64 throws IllegalArgumentException, and a
		// wrong length or padding throws IllegalBlockSizeException or BadPaddingException.
		return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)),
				"UTF-8");
	}
}
