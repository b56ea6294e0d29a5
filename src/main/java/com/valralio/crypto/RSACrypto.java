/*
 * RSA implementation of AsymmetryCryptoInterface. It makes 2048-bit key pairs, exchanges public
 * keys as single-line Base64 of their X.509 encoding, and encrypts text into Base64 of the
 * ciphertext. Every cryptographic failure is printed and becomes a null return rather than an
 * exception.
 */
package com.valralio.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSACrypto implements AsymmetryCryptoInterface {

	/**
	 * PKCS#1 v1.5 padding caps one doFinal at the key size minus 11 bytes. With a 2048-bit key
	 * that is 256 − 11 = 245 bytes of text, since run encrypts everything in a single block.
	 */
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private RSACrypto() {}

	public static AsymmetryCryptoInterface make() {
		return new RSACrypto();
	}

	@Override
	public KeyPair generateKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getEncodedKey(PublicKey key) {
		return Base64.encodeToString(key.getEncoded(), false);
	}

	@Override
	public PublicKey getPublicKey(String encodedKey) {
		try {
			X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(encodedKey.getBytes()));
			return KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String encrypt(String originText, PublicKey key) {
		// getBytes uses the platform charset, matched by new String in decrypt.
		byte[] result = run(Cipher.ENCRYPT_MODE, key, originText.getBytes());
		return result == null ? null : Base64.encodeToString(result, false);
	}

	@Override
	public String decrypt(String encryptedText, PrivateKey key) {
		byte[] result = run(Cipher.DECRYPT_MODE, key, Base64.decode(encryptedText.getBytes()));
		return result == null ? null : new String(result);
	}

	/**
	 * Shared by encrypt and decrypt. A fresh Cipher is made per call, so no cipher state is kept
	 * between calls.
	 */
	private static byte[] run(int mode, Key key, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}
}
