package com.ellelia.xtest.cpp.dupcode;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.iterators.FilesGroupingIterator;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.dupcode.api.EndOfFileToken;
import com.ellelia.xtest.dupcode.api.IDupCodeParser;
import com.ellelia.xtest.dupcode.api.ITokenCollector;
import com.ellelia.xtest.dupcode.api.TestableInputKey;
import com.ellelia.xtest.dupcode.api.util.LightTokenUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

/**
 * Reads the tokens of the C/C++ files from the token files the engine writes for them (see
 * {@link UEdgTokens}).
 */
class CppDupCodeParser implements IDupCodeParser {

  private final ITestConfigurationServiceContext _context;

  CppDupCodeParser( ITestConfigurationServiceContext context ) {
    _context = context;
  }

  /**
   * Passes the tokens of each input, in file order, and then an end of file token to the
   * collector. An input without a token file, or whose token file holds no tokens of it, adds
   * nothing.
   */
  @Override
  public void parse( ITokenCollector collector, List<IFileTestableInput> inputsToAnalyze ) {
    // Tokens go to the collector input by input, in list order.
    for( IFileTestableInput input : inputsToAnalyze ) {
      File tokensFile = UEdgTokens.getTokensDataFile( input, _context );
      // One token file can hold tokens of several files keyed by absolute path; only this input's
      // tokens are taken, and the file is read again for each input.
      Queue<SimpleToken> tokens = tokensFile.isFile()
        ? UEdgTokens.readTokens( tokensFile ).get( input.getFileLocation().getAbsolutePath() ) : null;
      // A skipped input also gets no end of file token.
      if( tokens == null ) {
        Logger.getLogger().debug( "No tokens of " + input.getFileLocation() + " in " + tokensFile ); //$NON-NLS-1$ //$NON-NLS-2$
        continue;
      }
      TestableInputKey key = new TestableInputKey( input );
      for( SimpleToken simpleToken : tokens ) {
        // the token file counts columns from 1 up to the last character; a range from offset 0 up
        // to the first character after the token
        CppDupCodeToken token = new CppDupCodeToken( key, new SourceRange( simpleToken._startLine,
          simpleToken._startColumn - 1, simpleToken._endLine, simpleToken._endColumn ), simpleToken._sName,
          simpleToken._scopeLevel );
        token.setLightToken( LightTokenUtil.toLightToken( 0, simpleToken._flags ) );
        collector.addToken( token, null );
      }
      // Closes this input's tokens before the next input starts.
      collector.addToken( new EndOfFileToken( key ), null );
    }
  }

  @Override
  public Iterator<List<ITestableInput>> getGroupingIterator( Iterator<ITestableInput> allInputs ) {
    return new FilesGroupingIterator( allInputs, 1 );
  }

  @Override
  public void cleanUp() {
    // each parse reads its token files and keeps nothing
  }
}
