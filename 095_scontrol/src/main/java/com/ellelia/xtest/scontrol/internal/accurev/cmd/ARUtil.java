package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.ARStreamsCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class ARUtil {

  /**
   * Name of the accurev ignore file.
   */
  public static final String ACIGNORE = ".acignore"; //$NON-NLS-1$

  /**
   * Name of the environment variable used to store list of "always excluded" patterns.
   */
  public static final String IGNORED_PATTERNS_ENV = "ACCUREV_IGNORE_ELEMS"; //$NON-NLS-1$


  private ARUtil() {
  }

  /**
   * A null status counts as controlled, so callers treat an unknown element as under source
   * control.
   */
  public static boolean isControlledStatus(final ARStat.Status status, boolean bBackingStream) {
    if(status == null) {
      return true;
    }

    boolean bControlled = !status.hasStatus("(external)") && !status.hasStatus("(no such elem)") && //$NON-NLS-1$ //$NON-NLS-2$
                          !status.hasStatus("(excluded)") && !status.hasStatus("(nonexistent-target)"); //$NON-NLS-1$ //$NON-NLS-2$

    // Defunct elements count as uncontrolled only when checking the backing stream.
    if(bBackingStream && bControlled ) {
      bControlled = !status.hasStatus("(defunct)") && !status.hasStatus("(defunct-target)"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return bControlled;
  }


  /**
   * Returns name of stream where this version is located.
   * @param sRevision of form 9530\/dev
   * @return "9530" in case of example above
   * @throws SourceControlException if given versionId is not properly formatted
   */
  public static String getStreamName(String sRevision) throws SourceControlException{
    int index = sRevision.indexOf('/');
    if(index < 0){
      index = sRevision.indexOf('\\');
    }
    if(index < 0){
      throw new SourceControlException("Invalid version name: " + sRevision); //$NON-NLS-1$
    }
    return sRevision.substring(0, index);
  }


  /**
   * Replaces the leading stream number with its name from the cache, e.g. "12/3" with stream 12
   * named "dev" gives "dev/3"; a non-numeric or unknown stream leaves the number and only logs.
   */
  public static String getNamedVersion(String sNumericVersion, String sDepot, ARStreamsCache cache)
                                                                                 throws SourceControlException{
    String sNamedVersion = sNumericVersion;
    String sStream = getStreamName(sNumericVersion);
    try{
      int streamId = Integer.parseInt(sStream);
      ARShowStreams.ARStreamInfo stream = cache.getStreamInfo(sDepot, streamId);
      if(stream != null){
        sNamedVersion = stream.getName() + sNumericVersion.substring(sStream.length());
      } else {
        Logger.getLogger().warn("Cannot find stream with number: " + streamId + " in depot: " + sDepot); //$NON-NLS-1$ //$NON-NLS-2$
      }
    } catch(NumberFormatException exc){
      Logger.getLogger().warn("Expected stream number. Got: " + sStream); //$NON-NLS-1$
    }
    return normalizeVersion(sNamedVersion);
  }

  public static String normalizeVersion(String sRevision){
    return sRevision.replace('\\', '/');
  }

  /**
   * Simply checks if <code>sChildPath</code> is child of <code>sParentPath</code> folder.
   * Function bases on checking elements of java path representation.
   */
  public static boolean isChildFolder(String sParentPath, String sChildPath) {
    String[] asParent = PathUtil.splitPath(sParentPath);
    String[] asChild = PathUtil.splitPath(sChildPath);
    if(asParent.length > asChild.length){
      return false;
    }
    for(int i = 0; i < asParent.length; i++){
      String sParentSegment = asParent[i];
      String sChildSegment = asChild[i];
      if(PathUtil.caseInsensitiveFileSystem()){
        if(!sParentSegment.equalsIgnoreCase(sChildSegment)){
          return false;
        }
      } else {
        if(!sParentSegment.equals(sChildSegment)){
          return false;
        }
      }
    }
    return true;

  }


  /**
   * Gets list of global accurev-specific ignore patterns (same as 'Always excluded patterns' defined in accurev
   * client).
   * @return list of accurev-specific patterns to ignore (never null)
   * @see #compileIgnorePatterns(List)
   */
  public static List<String> getGlobalIgnoredPatterns(){
    List<String> patterns = new ArrayList<>();
    try{
      String sIgnored = NativeEnvironment.getEnvironmentVariable(IGNORED_PATTERNS_ENV);
      if(UString.isNonEmpty(sIgnored)){
        // Patterns in the environment variable are separated by single spaces; empty tokens are
        // dropped, and a native lookup failure yields an empty list.
        StringTokenizer tok = new StringTokenizer(sIgnored, " ");
        while(tok.hasMoreTokens()){
          String sPattern = tok.nextToken().trim();
          if(UString.isNonEmpty(sPattern)){
            patterns.add(sPattern);
          }
        }
        return patterns;
      }
    } catch(NativeCodeException exc){
      Logger.getLogger().warn(exc);
    }
    return patterns;
  }


  /**
   * Gets "compiled" list of global accurev-specific ignore patterns (same as 'Always excluded patterns' defined in
   * accurev client).
   */
  public static List<Pattern> getCompiledGlobalIgnorePatterns(){
    List<String> patterns = getGlobalIgnoredPatterns();
    return compileIgnorePatterns(patterns);
  }


  /**
   * Gets local accurev-specific ignore patterns list, as defined in .acignore files.
   * @param sDirPath locate/look for .acignore file in this directory.
   * @return list of accurev-specific patterns to ignore (never null)
   * @see #compileIgnorePatterns(List)
   */
  public static List<String> getLocalIgnoredPatterns(String sDirPath){
    File acignore = new File(sDirPath, ACIGNORE);

    // A missing .acignore gives an immutable empty list; a read error returns whatever lines were
    // read so far.
    if(!acignore.isFile()){
      return Collections.emptyList();
    }

    final List<String> patterns = new ArrayList<>();
    try{
      FileUtil.readFile(acignore, patterns);
    } catch(IOException exc){
      Logger.getLogger().warn(exc);
    }
    return patterns;
  }


  /**
   * Gets "compiled" local accurev-specific ignore patterns list, as defined in .acignore files.
   * @see #getLocalIgnoredPatterns(String)
   */
  public static List<Pattern> getCompiledLocalIgnorePatterns(String sDirPath){
    List<String> patterns = getLocalIgnoredPatterns(sDirPath);
    return compileIgnorePatterns(patterns);
  }


  /**
   * Checks if file {@code sPath} ignored by accurev-specific {@code ignore} pattern.
   * @param sPath relative, "/" separated path (file or directory).
   * @param sIgnorePattern accurev-specific ignore pattern
   * @return true if ignored, false otherwise.
   */
  public static boolean isIgnored(String sPath, String sIgnorePattern) {
    // An invalid pattern yields no compiled pattern, so nothing is ignored.
    List<Pattern> patterns = ARUtil.compileIgnorePatterns(Collections.singletonList(sIgnorePattern));
    if(patterns.isEmpty()){
      return false;
    }
    return ARUtil.isIgnored(sPath, patterns.get(0));
  }


  /**
   * Checks if file {@code sPath} ignored by one of accurev-specific {@code ignorePatterns}
   * @param sPath relative, "/" separated path (file or directory).
   * @param ignorePatterns list of accurev-specific ignore patterns
   * @return true if ignored, false otherwise.
   */
  public static boolean isIgnored(String sPath, List<Pattern> ignorePatterns) {
    for(Pattern pattern : ignorePatterns){
      if(isIgnored(sPath, pattern)){
        return true;
      }
    }
    return false;
  }


  /**
   * The whole path has to match: "*.txt" becomes ".*\\.txt", which also matches "a/b.txt" since *
   * spans separators.
   */
  public static boolean isIgnored(String sPath, final Pattern pattern) {
    return pattern.matcher(sPath).matches();
  }


  /**
   * Converts accurev 'Extended Regular expressions' to java regexps syntax.
   */
  private static String toJavaRegexp(final String sAccurevIgnoreRegexp){
    int length = sAccurevIgnoreRegexp.length();
    final StringBuffer sb = new StringBuffer(2*length);
    char c='\0', p='\0';
    boolean bIsChoose = false;

    for(int i = 0; i < length; i++){
      c = sAccurevIgnoreRegexp.charAt(i);

      if(c == '*' && p != '\\'){
        sb.append(".*");
      } else if(c == '.' && p != '\\'){
        sb.append("\\.");
      } else if( c == '?' && p != '\\') {
        sb.append('.');
      } else if( c == '{' && p != '\\') {
        sb.append('(');
        bIsChoose = true;
      } else if( c == '}' && p != '\\') {
        sb.append(')');
        bIsChoose = false;
      } else if( c == ',' && p != '\\' && bIsChoose) {
        sb.append('|');
      } else {
        sb.append(c);
      }
      p = c;
    }
    return sb.toString();
  }


  /**
   * Compiles list of accurev-specific ignore patterns to java's {@link Pattern}.
   * Accurev used 'extended regular expressions'.
   * See {@link #toJavaRegexp(String)} for details.
   * Patterns that cannot be compiled are skipped.
   * @param acignorePatterns accurev-specific ignore patterns
   * @return list of java's {@link Pattern} (never null)
   */
  private static List<Pattern> compileIgnorePatterns(List<String> acignorePatterns) {
    if(acignorePatterns.isEmpty()){
      return Collections.emptyList();
    }

    final List<Pattern> patterns = new ArrayList<>(acignorePatterns.size());
    for(String sAccurevPattern : acignorePatterns){
      String sJavaRegexp = toJavaRegexp(sAccurevPattern);
      try{
        Pattern pattern = Pattern.compile(sJavaRegexp);
        patterns.add(pattern);
      } catch(PatternSyntaxException exc){
        Logger.getLogger().warn("Cannot compile pattern: " + sJavaRegexp + //$NON-NLS-1$
                                " Original: " + sAccurevPattern); //$NON-NLS-1$
      }
    }
    return patterns;
  }
}
