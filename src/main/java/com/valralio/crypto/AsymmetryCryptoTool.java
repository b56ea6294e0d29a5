/*
 * Hybrid encryption: each message is encrypted with an AES key made when the tool is built, and
 * that AES key is encrypted with the asymmetric encrypt key, the two joined by "!". Decryption
 * splits, recovers the AES key with the decrypt key, then decrypts the text.
 */
package com.valralio.crypto;

public class AsymmetryCryptoTool implements CryptoToolInterface {

	private final AsymmetryCryptoKey key;

	private final AsymmetryCryptoInterface crypto;

	private final AESCrypto aesCrypto;

	public AsymmetryCryptoTool(AsymmetryCryptoKey key, AsymmetryCryptoInterface crypto) {
		this.key = key;
		this.crypto = crypto;
		this.aesCrypto = new AESCrypto();
	}

	@Override
	public String encrypt(String originText) {
		if (originText == null) {
			return null;
		}
		StringBuilder res = new StringBuilder();
		res.append(aesCrypto.encrypt(originText)).append("!");
		// The same AES key is used for every message from this instance and is wrapped again on
		// each call.
		String encryptText = crypto.encrypt(aesCrypto.getBase64EncodedKey(), key.getEncryptKey());
		res.append(encryptText);
		return res.toString();
	}

	@Override
	public String decrypt(String encryptedText) {
		if (encryptedText == null) {
			return null;
		}
		// Exactly two parts are required and anything else yields null, so neither part may
		// contain "!".
		String[] separatedText = encryptedText.split("!");
		if (2 != separatedText.length) {
			return null;
		}
		String key = crypto.decrypt(separatedText[1], this.key.getDecryptKey());
		// Uses the AES key carried in the message, not aesCrypto, so the peer may choose its own
		// AES key.
		return new AESCrypto(key).decrypt(separatedText[0]);
	}

	public AsymmetryCryptoKey getKey() {
		return key;
	}

	public AsymmetryCryptoInterface getCrypto() {
		return crypto;
	}
}
