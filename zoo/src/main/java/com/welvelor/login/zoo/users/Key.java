package com.welvelor.login.zoo.users;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A fresh random key for one exchange with the user validation service, which encrypts its reply
 * with it (AES-GCM, the 12-byte IV before the ciphertext).
 */
public class Key {

	static final String CIPHER = "AES/GCM/NoPadding";
	static final int IV_LENGTH = 12;

	final SecretKey secret;

	public Key() throws NoSuchAlgorithmException {
		var generator = KeyGenerator.getInstance("AES");
		// A 256-bit AES key, new for each instance.
		generator.init(256);
		secret = generator.generateKey();
	}

	/**
	 * The key as the request carries it.
	 */
	public String getSharedKey() {
		return Base64.getEncoder().encodeToString(secret.getEncoded());
	}

	public static String decrypt(byte[] data, Key key) throws Exception {
		var cipher = Cipher.getInstance(CIPHER);
		// The first 12 bytes are the IV and the tag is 128 bits; e.g. 100 bytes of data leave 88
		// of ciphertext and 72 of plaintext. A wrong key or altered data makes doFinal throw.
		cipher.init(Cipher.DECRYPT_MODE, key.secret, new GCMParameterSpec(128, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(Arrays.copyOfRange(data, IV_LENGTH, data.length)), StandardCharsets.UTF_8);
	}
}
