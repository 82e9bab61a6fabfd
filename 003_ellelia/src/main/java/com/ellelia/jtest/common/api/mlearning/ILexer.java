package com.ellelia.jtest.common.api.mlearning;

import java.io.IOException;

public interface ILexer {

    /**
     * Sentinel token type returned by getNextToken at end of input; real token types must never
     * use this value.
     */
    public final int EOF = 500;

    /**
     * Gets the next token and returns the token type. Returns {@code EOF} when the
     * end of the input stream has been reached.
     */
    int getNextToken() throws IOException;
}
