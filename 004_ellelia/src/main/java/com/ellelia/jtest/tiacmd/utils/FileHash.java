/*
 * Computes an int content hash by multiplying by 31 and adding each byte, with line endings
 * normalized so CRLF, a lone CR and LF each contribute one LF. Text that differs only in line
 * endings therefore hashes alike.
 */
package com.ellelia.jtest.tiacmd.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileHash {

    private static final int IO_EXCEPTION_HASH_RESULT = 0;
    private static final int CARRIAGE_RETURN = 13;
    private static final int LINE_FEED = 10;

    private FileHash() {
        // Prevent instantiation.
    }

    /**
     * Closing the BufferedInputStream also closes the caller's stream. Arithmetic wraps on
     * overflow; an empty stream gives 0, and "ab" gives 97*31+98 = 3105.
     */
    public static int hashStream(InputStream stream) throws IOException {
        try (BufferedInputStream bufferedIS = new BufferedInputStream(stream)) {
                int hashValue = IO_EXCEPTION_HASH_RESULT;
                int readByte = bufferedIS.read();
                while (readByte >= 0) {
                    while (true) {
                        // CR then LF adds nothing here, leaving the LF to be hashed below; CR then
                        // any other byte, or at end of input, counts as LF; a following CR loops
                        // back.
                        if (readByte == CARRIAGE_RETURN) {
                            int nextByte = bufferedIS.read();
                            if (nextByte != LINE_FEED) {
                                hashValue = (hashValue * 31) + LINE_FEED;
                            }
                            if (nextByte < 0){
                                return hashValue;
                            }
                            readByte = nextByte;
                        }

                        if (readByte == CARRIAGE_RETURN) {
                            continue;
                        }
                        break;
                    }
                    hashValue = (hashValue * 31) + readByte;
                    readByte = bufferedIS.read();
                }
                return hashValue;
        }
    }

    public static int hashFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return hashStream(input);
        }
    }
}
