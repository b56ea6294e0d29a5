/*
 * Keys for one connection. The private key is fixed at construction, while the public key may
 * start null and be set later, as the test's handshake does in onCompleted.
 */
package com.valralio.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The peer's public key, known once the handshake completes, and this side's private key.
 */
public class AsymmetryCryptoKey {

	private PublicKey encryptKey;

	private final PrivateKey decryptKey;

	public AsymmetryCryptoKey(PublicKey encryptKey, PrivateKey decryptKey) {
		this.encryptKey = encryptKey;
		this.decryptKey = decryptKey;
	}

	public PublicKey getEncryptKey() {
		return encryptKey;
	}

	public void setEncryptKey(PublicKey encryptKey) {
		this.encryptKey = encryptKey;
	}

	public PrivateKey getDecryptKey() {
		return decryptKey;
	}
}
