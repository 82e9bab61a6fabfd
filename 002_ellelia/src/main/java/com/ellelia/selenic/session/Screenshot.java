/*
 * Wraps a screenshot saved as a file. The only public constructor stores the file and sets
 * hasFile, while bytes and base64 stay null and their has-methods report false.
 */
package com.ellelia.selenic.session;

import java.io.File;

public class Screenshot {

    private final File file;
    private final byte[] bytes;
    private final String base64;

    private boolean hasFile = false;

    public Screenshot(File file) {
        this(file, null, null);
        hasFile = true;
    }

	private Screenshot(File file, byte[] bytes, String base64) {
        this.file = file;
        this.bytes = bytes;
        this.base64 = base64;
    }

    public File getFile() { return file; }

    public byte[] getBytes() { return bytes; }
    public String getBase64() { return base64; }

    public boolean hasFile() { return this.hasFile; }
    public boolean hasBytes() { return false; }
    public boolean hasBase64() { return false; }

}
