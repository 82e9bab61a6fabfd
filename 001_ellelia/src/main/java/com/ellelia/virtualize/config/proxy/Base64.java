package com.ellelia.virtualize.config.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 text for binary values carried in the CSV data exchanged with the virtualization server,
 * and full reads of binary streams.
 */
public class Base64 {

	private Base64() {
	}

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static String encode(InputStream is, IConfigurationProvider provider) throws IOException {
		// Unlike getByteArray, a read failure reaches the caller here as an IOException. The
		// stream is closed either way.
		return encode(readAll(is, true));
	}

	/**
	 * Line breaks and other characters outside the Base64 alphabet are skipped.
	 */
	public static byte[] decode(String str) throws IOException {
		try {
			// Bad padding still fails after trimming. It is rethrown as IOException so that
			// callers handle one checked exception.
			return java.util.Base64.getMimeDecoder().decode(str.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a Base64 string: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] getByteArray(InputStream is, IConfigurationProvider provider) {
		return getByteArray(is, true, provider);
	}

	/**
	 * Reads the stream to its end, closing it when asked; a read failure is logged and gives an
	 * empty array, and so does a null stream.
	 */
	public static byte[] getByteArray(InputStream is, boolean close, IConfigurationProvider provider) {
		if (is == null) {
			return new byte[0];
		}
		try {
			return readAll(is, close);
		} catch (IOException e) {
			provider.error("Failed to read binary stream.", e);
			return new byte[0];
		}
	}

	/**
	 * With close set, the stream is closed even when a read throws. Bytes read before the failure
	 * are dropped along with the exception.
	 */
	private static byte[] readAll(InputStream is, boolean close) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			if (close) {
				is.close();
			}
		}
		return out.toByteArray();
	}
}
