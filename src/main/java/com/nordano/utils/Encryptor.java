package com.nordano.utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Keyed encoding of saved scores and progress. The key is the SHA-256 of the seed; the text is
 * AES/GCM with a random 12-byte IV in front, as Base64. Text not made by encrypt() with the same
 * seed fails to decrypt with an exception.
 */
public class Encryptor {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String seed, String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key(seed), new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(text.getBytes(UTF8));

		byte[] out = new byte[IV_LENGTH + sealed.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String text) throws Exception {
		// Bad Base64 throws IllegalArgumentException; a wrong seed or altered text fails the tag.
		byte[] in = Base64.decode(text, Base64.NO_WRAP);
		if (in.length < IV_LENGTH + TAG_BITS / 8) {
			throw new GeneralSecurityException("text too short");
		}

		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key(seed), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
		byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(plain, UTF8);
	}

	private static SecretKeySpec key(String seed) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF8));
		return new SecretKeySpec(hash, "AES");
	}
}
