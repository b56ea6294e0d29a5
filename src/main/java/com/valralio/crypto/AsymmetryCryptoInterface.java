/*
 * Contract for the key handling and text encryption that RSACrypto implements. encrypt takes the
 * peer's public key and decrypt takes this side's private key.
 */
package com.valralio.crypto;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Keys travel as Base64 text of their standard encodings.
 */
public interface AsymmetryCryptoInterface {

	KeyPair generateKeyPair();

	String getEncodedKey(PublicKey key);

	PublicKey getPublicKey(String encodedKey);

	String encrypt(String originText, PublicKey key);

	String decrypt(String encryptedText, PrivateKey key);
}
