package com.ellelia.xtest.common.io;

/**
 * Immutable holder for a whole-file hash, a line count and optional per-line hashes.
 */
public class HashContainer {

    private final int _fileHash;
    private final int _lineCount;
    private final int[] _lineHashes;

    public HashContainer( int fileHash, int lineCount, /*NULLABLE*/int[] lineHashes ) {
        _fileHash = fileHash;
        _lineCount = lineCount;
        // The array is stored as given and returned as is, so changes by the caller are visible
        // through getLineHashes().
        _lineHashes = lineHashes;
    }

    /**
     * Gets a hash code for the hashed object (file).
     * 
     * @return An integer representation designed to differentiate different
     * contents. If (getFileHash1() != getFileHash2()) means that the files are
     * different.
     */
    public int getFileHash() {
        return _fileHash;
    }

    /**
     * Gets the number of lines
     * 
     * @return The number of language lines in the hashed object (file).
     */
    public int getLineCount() {
        return _lineCount;
    }

    /**
     * Gets an array of line hashes.
     * 
     * @return An array of line hashes. Each element in this array stores a hash
     * of a corresponding language line in the hashed object (file). If (result[i]
     * != result[k]) means that lines in positions i and k are different.
     * Returns null if the line hashes were not calculated.
     */
    /*NULLABLE*/
    public int[] getLineHashes() {
        return _lineHashes;
    }
}
