package com.ellelia.xtest.cpp.dupcode;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.dupcode.api.DupCodeToken;
import com.ellelia.xtest.dupcode.api.IDupCodeTokenInputStream;
import com.ellelia.xtest.dupcode.api.IDupCodeTokenOutputStream;
import com.ellelia.xtest.dupcode.api.TestableInputKey;

import java.io.IOException;

/**
 * A C/C++ token with the compound statement nesting level it stands at.
 */
public class CppDupCodeToken extends DupCodeToken {

  private static final long serialVersionUID = 1L;

  private final int _scopeLevel;

  public CppDupCodeToken( TestableInputKey inputKey, ISourceRange position, String sText, int scopeLevel ) {
    super( inputKey, position, sText );
    _scopeLevel = scopeLevel;
  }

  /**
   * Reads in the same order serialize writes, base fields first and then the scope level, so the
   * two must change together.
   */
  public CppDupCodeToken( IDupCodeTokenInputStream in ) throws IOException {
    super( in );
    _scopeLevel = in.readCompressedUInt();
  }

  @Override
  public void serialize( IDupCodeTokenOutputStream out ) throws IOException {
    super.serialize( out );
    // Written as an unsigned number, so the scope level is expected to be zero or more.
    out.writeCompressedUInt( _scopeLevel );
  }

  public int getScopeLevel() {
    return _scopeLevel;
  }
}
