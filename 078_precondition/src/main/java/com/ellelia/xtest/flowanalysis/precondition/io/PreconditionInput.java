/*
 * Decides which entry-point methods, entry-point files and line files a precondition request
 * applies to, and leaves line selection to subclasses. Wildcard and file matchers are built once
 * in the constructor from the given patterns. Signatures have all whitespace removed both when the
 * pattern is built and when it is matched, so spacing differences never affect a match.
 */
package com.ellelia.xtest.flowanalysis.precondition.io;

import com.ellelia.xtest.common.matchers.WildcardMatcher;
import com.ellelia.xtest.flowanalysis.common.matcher.FileMatcher;

import java.util.List;

/**
 * A precondition input selects the entry points, files and lines for which
 * preconditions are calculated.
 */
public abstract class PreconditionInput {

   private final WildcardMatcher _entryPointMethodMatcher;
   private final FileMatcher _entryPointFileMatcher;
   private final FileMatcher _fileMatcher;

   private String _sEntryPointMethod;
   private String _sEntryPointFile;
   private String _sTargetObjectType;

   /**
    * A line value of -1 marks a location whose line is unknown.
    */
   public static final int UNKNOWN_OUTPUTS = -1;

   public PreconditionInput(
      String sEntryPointMethod, String sEntryPointFileMatcher,
      String sTargetObjectType, String sLinePointFileMatcher, List<String> sMethodCallStrategies) {
      _sEntryPointMethod = sEntryPointMethod;
      _sEntryPointFile = sEntryPointFileMatcher;
      _sTargetObjectType = sTargetObjectType;
      // Whitespace is stripped from the pattern here and from the signature in matchEntryPoint;
      // for example, "foo(int, int)" and "foo(int,int)" match each other. A null method pattern
      // fails here, which is why the reader defaults it to "*".
      _entryPointMethodMatcher = new WildcardMatcher( new String[] { cleanSignature( sEntryPointMethod ) } );
      _entryPointFileMatcher = new FileMatcher( new String[] { sEntryPointFileMatcher } );
      // This matcher selects the files whose lines are candidates for matchLine, separate from the
      // entry-point file matcher.
      _fileMatcher = new FileMatcher( new String[] { sLinePointFileMatcher } );
   }

   public abstract boolean matchLine(int line);

   public String getEntryPointMethod() {
      return _sEntryPointMethod;
   }

   public String getEntryPointFile() {
      return _sEntryPointFile;
   }

   public String getTargetObjectType() {
      return _sTargetObjectType;
   }

   private String cleanSignature(String signature) {
      // Removes every run of whitespace, including tabs and newlines, not only spaces.
      return signature.replaceAll( "\\s+", "" );
   }

   public boolean matchEntryPoint( String signature ) {
      signature = cleanSignature( signature );
      return _entryPointMethodMatcher.matches( signature );
   }

   public boolean matchEntryFile( String sPath ) {
      return _entryPointFileMatcher.matches( sPath );
   }

   public boolean matchLineFile( String sPath ) {
      return _fileMatcher.matches( sPath );
   }
}
