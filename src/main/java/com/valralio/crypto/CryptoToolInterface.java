/*
 * Encrypts and decrypts text with keys the implementation already holds.
 */
package com.valralio.crypto;

public interface CryptoToolInterface {

	String encrypt(String originText);

	String decrypt(String encryptedText);
}
