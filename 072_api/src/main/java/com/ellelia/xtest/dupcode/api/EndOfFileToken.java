/*
 * Marks the end of an input's token sequence with a token that has no text, and whose light token
 * has lookup ID 0 and only the END_OF_FILE flag set.
 */
package com.ellelia.xtest.dupcode.api;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.dupcode.api.util.FlagsUtil;
import com.ellelia.xtest.dupcode.api.util.LightTokenUtil;

import java.io.IOException;

public class EndOfFileToken extends DupCodeToken {

  private static final long serialVersionUID = 1L;

  public EndOfFileToken( TestableInputKey inputKey ) {
    this(inputKey, new SourceRange(-1));
  }

  public EndOfFileToken( TestableInputKey inputKey, ISourceRange position ) {
    super(inputKey, position, null);
    // Lookup ID 0 fills the high half, so the low half holds just this one flag bit.
    long sLightToken = LightTokenUtil.toLightToken(0, FlagsUtil.LightTokenFlags.END_OF_FILE.getFlagValue());
    setLightToken( sLightToken );
  }

  public EndOfFileToken( IDupCodeTokenInputStream in ) throws IOException {
    // The light token written by serialize is read back as is, so the flag survives.
    super( in );
  }

  @Override
  public void serialize( IDupCodeTokenOutputStream out ) throws IOException {
    super.serialize( out );
  }
}
