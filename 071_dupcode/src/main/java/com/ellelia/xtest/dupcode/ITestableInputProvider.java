package com.ellelia.xtest.dupcode;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.dupcode.api.TestableInputKey;

/**
 * Testable Inputs Provider provides testable inputs repository used by Duplicate Code mechanism.
 */
public interface ITestableInputProvider {
   /**
    * Maps a key stored with tokens back to the file input it came from.
    */
   IFileTestableInput getTestableInput( TestableInputKey key );
}
