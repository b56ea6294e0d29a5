/*
 * Wraps AES for strings: it either generates a fresh 128-bit key or rebuilds one from Base64 text,
 * and turns plain text into Base64 ciphertext and back. Every crypto failure is printed and
 * reported as a null result.
 */
package com.valralio.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypto {

	private SecretKey key = null;

	/**
	 * If AES or SHA1PRNG is unavailable the exception is only printed and key stays null.
	 */
	public AESCrypto() {
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
			keyGen.init(128, secureRandom);
			key = keyGen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The decoded bytes must be a valid AES key length (16, 24 or 32 bytes), or cipher init fails
	 * and encrypt and decrypt return null.
	 */
	public AESCrypto(String encodedKey) {
		byte[] rawKey = Base64.decode(encodedKey.getBytes());
		key = new SecretKeySpec(rawKey, 0, rawKey.length, "AES");
	}

	public String getBase64EncodedKey() {
		return Base64.encodeToString(key.getEncoded(), false);
	}

	public String encrypt(String originText) {
		if (originText == null) {
			return null;
		}

		try {
			// getBytes and the String constructor in decrypt both use the platform default
			// charset, so a round trip only works when both sides share it.
			byte[] rawText = originText.getBytes();
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS5 padding rounds up to whole 16-byte blocks: 5 bytes of text give 16 bytes of
			// ciphertext, and exactly 16 bytes give 32.
			byte[] encryptText = cipher.doFinal(rawText);
			return Base64.encodeToString(encryptText, false);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String decrypt(String encryptedText) {
		if (encryptedText == null) {
			return null;
		}

		byte[] encryptTextDecoded = Base64.decode(encryptedText.getBytes());
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] rawText = cipher.doFinal(encryptTextDecoded);
			return new String(rawText);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
