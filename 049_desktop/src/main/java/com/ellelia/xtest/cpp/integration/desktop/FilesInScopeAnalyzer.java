/*
 * Writes a plain-text listing of the accepted source files in an analysis scope, each followed by
 * its accepted headers, to a file named by a preference, and produces no results. attachAnalyzer
 * reads the output path through getOutputFilePath, opens the file via createWriter and writes
 * lines as it walks the scope. isEnabled applies the same blank-path test, so the analyzer runs
 * only when that preference is set. Headers get numeric ids, kept in a map for the length of one
 * call, so a header shared by several sources is spelled out once and then referred to by number.
 */
package com.ellelia.xtest.cpp.integration.desktop;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.cpp.util.tool.VersionUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.ScopeAttributes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FilesInScopeAnalyzer implements IAnalyzerService {


  @Override
  public Iterable<IResult> attachAnalyzer( Iterable<ITestableInput> scope,
                                           IResultsServiceContext serviceContext,
                                           IProgressMonitor monitor ) {

    // A blank value, as judged by isEmptyStringTrimmed, skips writing entirely, and the method
    // still returns null; a non-blank path is trimmed before opening.
    final String sOutputFilePath = getOutputFilePath( serviceContext );
    if( !UString.isEmptyStringTrimmed( sOutputFilePath ) ) {

      // Ids start at 1 and are shared by every source in this call, keyed by the header's string
      // form. For example, source a.cpp with headers h1 and h2, then b.cpp with h2 and h3, produce
      // the lines a.cpp, 1=h1, 2=h2, b.cpp, 2, 3=h3.
      int nextAvailableId = 1;
      final Map<String, Integer> headersIds = new HashMap<String, Integer>();

      BufferedWriter bw = null;
      try {

        // With the createWriter shown, the file is created or truncated, so each run replaces any
        // earlier listing.
        bw = new BufferedWriter( createWriter( sOutputFilePath.trim() ) );

        for( ITestableInput testable : scope ) {
          // Non-source inputs and sources rejected by ScopeAttributes are skipped along with all
          // their headers. A header is listed only under an accepted source, and only if the
          // header is accepted itself.
          if( testable instanceof ISourceFileScope && ScopeAttributes.isAccepted( testable ) ) {

            bw.write( DesktopUtil.getStringRepresentation( (ISourceFileScope)testable ) );
            bw.newLine();

            final Collection<IHeaderFileScope> headers = ((ISourceFileScope)testable).getHeaderFiles();
            for( IHeaderFileScope header : headers ) {
              if( ScopeAttributes.isAccepted( header ) ) {

                String headerString = DesktopUtil.getStringRepresentation( header );
                Integer id = headersIds.get( headerString );

                // id is returnd only if header was assigned one in the past. Otherwise first write header as name
                // to have line particular to descriptor of header and save or even write its id
                if( id == null ) {
                  // Post-increment hands out the current value, so the first new header gets 1 and
                  // the counter moves to 2.
                  id = nextAvailableId++;
                  headersIds.put( headerString, id );
                  // first descriptor of given header, so also write its name to describe line
                  bw.write( Integer.toString( id ) + "=" + headerString );
                }
                else {
                  bw.write( Integer.toString( id ) );
                }

                bw.newLine();
              }
            }
          }
        }
      }
      catch( IOException e ) {
        // An I/O failure stops the listing at that point and is only logged; the writer is still
        // closed in finally, and the caller gets null as usual.
        Logger.getLogger().error( e );
      }
      finally {
        IOUtil.close( bw );
      }
    }

    // no results
    return null;
  }


  @Override
  public IAnalyzerInfo getAnalyzerInfo() {

    // A new anonymous info object is built on each call: its short name equals the display name
    // from Messages, it has no message, and it returns an empty analysis-type array.
    return new IAnalyzerInfo() {
      @Override
      public String getVersion() {
        return VersionUtil.getBundleVersion( FilesInScopeAnalyzer.class );
      }

      @Override
      public String getShortName() {
        return getName();
      }

      @Override
      public String getName() {
        return Messages.FileInScopeAnalyzer_NAME;
      }

      @Override
      public String getMessage() {
        return null;
      }

      @Override
      public String getId() {
        return "com.ellelia.xtest.cpp.analyzer.desktop.files.in.scope";
      }

      @Override
      public String[] getAnalysisTypes() {
        return new String[0];
      }
    };
  }


  @Override
  public boolean isEnabled( ITestConfigurationServiceContext context, IConsole console ) {
    // Uses the same preference test as attachAnalyzer, so the analyzer is enabled exactly when a
    // non-blank output path is configured.
    return !UString.isEmptyStringTrimmed( getOutputFilePath( context ) );
  }


  /**
   * Package-private hook that opens a byte stream on the path and wraps it in the native encoding
   * returned by EncodingUtil.
   */
  Writer createWriter( String sPath ) throws IOException {
    return new OutputStreamWriter( Files.newOutputStream( new File( sPath ).toPath() ), EncodingUtil.getNativeEncoding() );
  }

  //
  // PRIVATE
  //

  static final String FILE_IN_SCOPE_FILE_KEY = "cpptest.analyzer.desktop.files.in.scope.file";

  /**
   * Reads the FILE_IN_SCOPE_FILE_KEY property from the context preferences; both callers pass the
   * result straight to isEmptyStringTrimmed.
   */
  private static String getOutputFilePath( ITestConfigurationServiceContext context ) {
    return context.getPreferences().getProperty( FILE_IN_SCOPE_FILE_KEY );
  }

}
