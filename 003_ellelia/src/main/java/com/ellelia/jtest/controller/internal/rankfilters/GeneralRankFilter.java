package com.ellelia.jtest.controller.internal.rankfilters;

import com.ellelia.jtest.context.api.IBaseJvmFile;
import com.ellelia.jtest.context.api.IExcludeFilter;
import com.ellelia.jtest.context.api.IFile;
import com.ellelia.xtest.common.api.ITestableInput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Limits the files of each package to the given number, ranked by size (largest first) or by
 * modification date (newest first).
 */
public class GeneralRankFilter {

  /**
   * How the files of a package are ranked.
   */
  public enum RankAlgorithm {
    SIZE, DATE
  }

  private final RankAlgorithm _algorithm;
  private final int _limit;
  private final List<ITestableInput> _kept = new ArrayList<ITestableInput>();
  private int _numberOfExcluded = 0;

  public GeneralRankFilter( RankAlgorithm algorithm, Integer limit ) {
    _algorithm = algorithm;
    // Unboxed here, so limit must not be null.
    _limit = limit;
  }

  /**
   * Ranks the files of each package and keeps the first ones; inputs other than JVM files are kept.
   */
  public void process( Collection<ITestableInput> inputs ) {
    // Reset, so process can run again on new inputs.
    _kept.clear();
    _numberOfExcluded = 0;
    Map<String, List<IBaseJvmFile>> packages = new LinkedHashMap<String, List<IBaseJvmFile>>();
    for( ITestableInput input : inputs ) {
      if( input instanceof IBaseJvmFile ) {
        IBaseJvmFile file = (IBaseJvmFile)input;
        String sName = file.getQualifiedName();
        // The package is the text before the last dot, e.g. "a.b.C" gives "a.b". A null name, a
        // name without a dot, or a name starting with its only dot goes to the "" package.
        int idx = sName != null ? sName.lastIndexOf( '.' ) : -1;
        String sPackage = idx > 0 ? sName.substring( 0, idx ) : ""; //$NON-NLS-1$
        packages.computeIfAbsent( sPackage, k -> new ArrayList<IBaseJvmFile>() ).add( file );
      } else {
        _kept.add( input );
      }
    }
    // Reversed, so the largest or newest files come first. List.sort is stable, so ties keep the
    // input order.
    Comparator<IBaseJvmFile> comparator = _algorithm == RankAlgorithm.DATE
      ? Comparator.comparingLong( ( IBaseJvmFile f ) -> f.getResource().lastModified() ).reversed()
      : Comparator.comparingLong( ( IBaseJvmFile f ) -> f.getResource().length() ).reversed();
    for( List<IBaseJvmFile> files : packages.values() ) {
      files.sort( comparator );
      for( int i = 0; i < files.size(); i++ ) {
        // With limit 2 and 5 files in a package, 2 are kept and 3 are counted as excluded. A limit
        // of 0 or less excludes every file of the package.
        if( i < _limit ) {
          _kept.add( files.get( i ) );
        } else {
          _numberOfExcluded++;
        }
      }
    }
  }

  public int getNumberOfExcluded() {
    return _numberOfExcluded;
  }

  /**
   * @param filters the file conditions
   * @return the kept files which all the conditions keep
   */
  public Collection<ITestableInput> getFiltered( List<IExcludeFilter<IFile>> filters ) {
    List<ITestableInput> result = new ArrayList<ITestableInput>();
    for( ITestableInput input : _kept ) {
      boolean bScoped = true;
      // Inputs other than IFile always pass. The check stops at the first rejecting filter, so
      // later filters do not count that file.
      if( input instanceof IFile ) {
        for( IExcludeFilter<IFile> filter : filters ) {
          if( !filter.isScoped( (IFile)input ) ) {
            bScoped = false;
            break;
          }
        }
      }
      if( bScoped ) {
        result.add( input );
      }
    }
    return result;
  }
}
