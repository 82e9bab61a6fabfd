/*
 * Asks the AccuRev executable for its preferences with getpref and extracts the versionMajor,
 * versionMinor and versionPatch tags into a dotted version string. Results are cached in a static
 * map keyed by executable, so the command runs once per executable for the life of the class.
 * isSixOrLater compares that string against 6.0.0.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.HashMap;
import java.util.Map;

public class ARVersion extends ARCommand{

  /**
   * Shared by all instances; maps an executable to the version already read from it.
   */
  private static final Map<String, String> _VERSIONS = new HashMap<>();

  private static final String ACCUREV6_VERSION = "6.0.0";


  public ARVersion(IScmPreferences prefs) {
    super(prefs);
  }


  /**
   * Reads the AccuRev version from the 'getpref' output as "major.minor.patch".
   * Missing parts default to "0". The result is cached per AccuRev executable.
   */
  public String getVersion() throws SourceControlException{
    String sVersion = _VERSIONS.get(getAccuRevExe(getPreferences()));
    if(sVersion != null) {
      return sVersion;
    }

    executeCommand();
    String stdOut = getStdOut();

    // Tags are found by plain text search, not by XML parsing. Output containing only
    // <versionMajor>7</versionMajor> yields 7.0.0.
    String versionMajor = substringBetween(stdOut, "<versionMajor>", "</versionMajor>");
    versionMajor = (versionMajor != null) ? versionMajor : "0";

    String versionMinor = substringBetween(stdOut, "<versionMinor>", "</versionMinor>");
    versionMinor = (versionMinor != null) ? versionMinor : "0";

    String versionPatch = substringBetween(stdOut, "<versionPatch>", "</versionPatch>");
    versionPatch = (versionPatch != null) ? versionPatch : "0";

    sVersion = StringUtil.join(".", new String[]{versionMajor, versionMinor, versionPatch});

    _VERSIONS.put(getAccuRevExe(getPreferences()), sVersion);
    return sVersion;
  }


  public boolean isSixOrLater() throws SourceControlException {
    String sVersion = getVersion();


    // Numeric comparison part by part, so "10.0.0" counts as newer than "6.0.0".
    boolean result = compareVersions(ACCUREV6_VERSION, sVersion) <= 0;
    return result;
  }


  /**
   * Compares dotted versions part by part, numerically where both parts are numbers.
   */
  private static int compareVersions(String a, String b) {
    String[] pa = a.split("\\.");
    String[] pb = b.split("\\.");
    // Only positions present in both versions are compared, and a pair where either part is not an
    // integer falls back to string order. When all shared parts tie, the version with more parts
    // is greater, so 6.0 is below 6.0.0.
    for(int i = 0; i < Math.min(pa.length, pb.length); i++) {
      String x = pa[i].trim();
      String y = pb[i].trim();
      int c;
      try {
        c = Integer.compare(Integer.parseInt(x), Integer.parseInt(y));
      }
      catch(NumberFormatException e) {
        c = x.compareTo(y);
      }
      if(c != 0) {
        return c;
      }
    }
    return Integer.compare(pa.length, pb.length);
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    return new String[]{getAccuRevExe(getPreferences()), "getpref"}; //$NON-NLS-1$
  }


  @Override
  protected String getId() {
    return "getpref"; //$NON-NLS-1$
  }


  /**
   * The close tag is searched for only after the open tag, and if either is missing the result is
   * null.
   */
  private static String substringBetween(String str, String open, String close) {
    int start = str.indexOf(open);

    if(start != -1) {
      int end = str.indexOf(close, start + open.length());

      if(end != -1) {
        return str.substring(start + open.length(), end);
      }
    }

    return null;
  }
}
