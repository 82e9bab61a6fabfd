/*
 * Decides which bundle files to accept against a set of required names read from a text resource,
 * and remembers which name each accepted file satisfied. `accepts` records exact and prefix
 * matches in `_matched`. It also stores near misses per symbolic name in `_notPerfectlyMatched`.
 * `getNotPerfectlyMatched` is meant to run after `accepts` has seen the candidates: for each name
 * still unmatched, it picks the file with the highest version string. Both maps persist across
 * calls, so the result depends on call order.
 */
package com.ellelia.xtest.reports.xml.launcher;

import com.ellelia.xtest.common.BundleUtil;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RequiredBundlesFilter implements ITypedFilter<File> {

  private final Set<String> _requiredBundles;
  private final ITypedFilter<String> _nameFilter;
  private final ITypedFilter<String> _versionFilter;
  // using bundle symbolic name as keys ( not files )
  private final Map<String, Set<File>> _notPerfectlyMatched = new HashMap<String, Set<File>>();
  // using bundle symbolic name as keys ( not files )
  private final Map<String, File> _matched = new HashMap<String, File>();

  RequiredBundlesFilter( ITypedFilter<String> nameFilter, ITypedFilter<String> versionFilter ){
    _requiredBundles = getRequiredBundles();
    _nameFilter = nameFilter;
    _versionFilter = versionFilter;
  }

  RequiredBundlesFilter(){
    this( getEmptyFilter(), getEmptyFilter() );
  }

  /*
   * @see com.ellelia.xtest.common.filters.ITypedFilter#accepts(T)
   */
  public boolean accepts( File bundleFile ){
    // A file already recorded as matched is accepted again without reading its bundle data;
    // `containsValue` scans every entry.
    if( _matched.containsValue( bundleFile ) ) {
      return true;
    }
    String bundleName = BundleUtil.getBundleName( bundleFile );
    if( bundleName == null ) {
      return false;
    }
    // If the name filter rejects the symbolic name, the file is still accepted when its file name
    // without extension is listed. Otherwise it becomes a fallback candidate for each required
    // entry that begins with the symbolic name, for example name "org.x" for entry "org.x.core".
    if( !_nameFilter.accepts( bundleName ) ) {
      String bundleFileName = FileUtil.getNoExtensionName( bundleFile );
      if( _requiredBundles.contains( bundleFileName ) ) {
        _matched.put( bundleName, bundleFile );
        return true;
      }
      for( String reqBundle : _requiredBundles ) {
        if( reqBundle.startsWith( bundleName ) ) {
          Set<File> notMatched = _notPerfectlyMatched.get( bundleName );
          if( notMatched == null ) {
            notMatched = new HashSet<File>();
            _notPerfectlyMatched.put( bundleName, notMatched );
          }
          notMatched.add( bundleFile );
        }
      }
      return false;
    }
    String bundleVersion = BundleUtil.getBundleVersion( bundleFile );
    // An exact listing needs only the version filter. Otherwise a name such as "foo_1.0" or
    // "foo-bar" is tried against entry "foo", and the first such entry in the set's unspecified
    // iteration order decides.
    if( _requiredBundles.contains( bundleName ) ) {
      boolean bAccepted = _versionFilter.accepts( bundleVersion );
      if( bAccepted ) {
        _matched.put( bundleName, bundleFile );
      }
      return bAccepted;
    } else {
      for( String requiredBundle : _requiredBundles ) {
        if( bundleName.startsWith( requiredBundle + "-" )
          || bundleName.startsWith( requiredBundle + "_" ) ) {
          boolean bAccepted = _versionFilter.accepts( bundleVersion );
          if( bAccepted ) {
            _matched.put( bundleName, bundleFile );
          }
          return bAccepted;
        }
      }
    }
    return false;
  }

  /**
   * Names matched in the meantime are skipped. Each fallback chosen is put into `_matched`, so a
   * second call does not return it again and `accepts` then accepts that file directly.
   */
  public Set<File> getNotPerfectlyMatched(){
    Set<File> result = new HashSet<File>();
    for( Map.Entry<String, Set<File>> entry : _notPerfectlyMatched.entrySet() ) {
      if( _matched.containsKey( entry.getKey() ) ) {
        continue;
      }
      File bestMatch = getBestMatch( entry.getValue() );
      if( bestMatch == null ) {
        Logger.getLogger().warn(
          "Cannot find required bundle : " + entry.getKey() );
      } else {
        Logger.getLogger().debug(
          "Bundle: " + entry.getKey()
            + " has not been found in required version. Using newest available version: "
            + bestMatch.getName() );
        result.add( bestMatch );
        _matched.put( entry.getKey(), bestMatch );
      }
    }
    return result;
  }

  /**
   * Returns best matching bundle file from the given set based on version.
   * @param possiblyMatches set of bundle files which could be matching the criteria
   * @return bundle file with highest version
   */
  private File getBestMatch( Set<File> possiblyMatches ){
    // Versions are compared as plain strings, so "1.10" ranks below "1.9" because '1' sorts before
    // '9'.
    File result = UCollection.getFirstElement( possiblyMatches );
    for( File f : possiblyMatches ) {
      if( isHigherVersion( f, result ) ) {
        result = f;
      }
    }
    return result;
  }

  private static boolean isHigherVersion( File file1, File file2 ){
    String version1 = BundleUtil.getBundleVersion( file1 );
    String version2 = BundleUtil.getBundleVersion( file2 );
    // A file without a version never replaces the current choice, and any versioned file replaces
    // one without a version.
    if( version1 == null ) {
      return false;
    }
    if( version2 == null ) {
      return true;
    }
    if( version1.compareTo( version2 ) > 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Accept-all filter; the no-argument constructor uses it for both names and versions, so any
   * bundle with a readable name passes the first check.
   */
  private static ITypedFilter<String> getEmptyFilter(){
    return new ITypedFilter<String>() {
      public boolean accepts( String arg ){
        return true;
      }
    };
  }

  private static Set<String> getRequiredBundles(){
    Set<String> bundles = new HashSet<String>();
    BufferedReader reader = null;
    try {
      // The resource is resolved relative to the package of `TransformerLauncherCmdLine`. A
      // missing resource yields an empty set; on `IOException` the error is logged and the lines
      // read so far are kept.
      InputStream stream = TransformerLauncherCmdLine.class.getResourceAsStream( "required_bundles.txt" );
      if( stream != null ) {
        reader = new BufferedReader( new InputStreamReader( stream ) );
        String sLine = reader.readLine();
        while( sLine != null ) {
          if( !UString.isEmptyTrimmed( sLine ) ) {
            // One name per line, trimmed, with blank lines skipped.
            bundles.add( sLine.trim() );
          }
          sLine = reader.readLine();
        }
      }
    } catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
    } finally {
      UIO.close( reader );
    }
    return bundles;
  }
}
