package com.ellelia.xtest.flowanalysis.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UHashing {

	private static final String _ALGORITHM = "MD5";

	/**
	 * 
	 * Creates the hash value for key given.
	 * 
	 * @param keyToBeHashed
	 * @return hash value for key given
	 * @throws NoSuchAlgorithmException
	 */
	public static String hashElement(String keyToBeHashed) throws NoSuchAlgorithmException {
		MessageDigest messageDigest = MessageDigest.getInstance(_ALGORITHM);
		// getBytes uses the platform default charset, so the same key can hash differently on
		// differently configured hosts.
		messageDigest.update(keyToBeHashed.getBytes());
		return Convert.toBase64String(messageDigest.digest());
	}

}
