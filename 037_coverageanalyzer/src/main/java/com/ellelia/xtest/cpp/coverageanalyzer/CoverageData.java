package com.ellelia.xtest.cpp.coverageanalyzer;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.results.ICoverageInfoBuilder;
import com.ellelia.xtest.cpp.coverage.map.FastCoverageTabElement;
import com.ellelia.xtest.cpp.coverage.map.Function;
import com.ellelia.xtest.cpp.coverage.map.MapUniqueId;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds per-run coverage state; the public maps are filled and read directly by callers, while
 * line coverage builders are reached only through the accessors below.
 */
public class CoverageData {

  public Map<String, Function> functionName2Function = new HashMap<String, Function>();

  public Map<String, MapUniqueId> conflictedFunctions = new TreeMap<String, MapUniqueId> ();

  public Map<MapUniqueId, String[]> funcIdToNameMap = new HashMap<>();

  public Map<String, Map<Integer, String>> blockId2OutcomeId = new HashMap<>();

  public Map<MapUniqueId, Map<String, List<FastCoverageTabElement>>> fastCoverageTabElements = new HashMap<>();

  public Map<MapUniqueId, Set<Integer>> filteredFunctionIds = new HashMap<>();

  public Set<MapUniqueId> ignoredMapFileIds = new LinkedHashSet<>();

  private final Map<File, ITestableInput> _fileToTestable;

  public CoverageData( ICoverageService covService, Map<File, ITestableInput> fileToTestable ) {
    _fileToTestable = fileToTestable;
    _covService = covService;
  }

  /**
   * Map from coverage type to map of file to line coverage builder
   */
  private Map<String, Map<File, ICoverageInfoBuilder>> _type2file2LineCoverageBuilder = new HashMap<String, Map<File, ICoverageInfoBuilder>>();
  private final ICoverageService _covService;
   
  /**
   * Returns a list of coverage types that exist in the current coverage data.
   * @return the coverage types
   */
  public Collection<String> getCoverageTypes() {
    // A copy, so callers adding or removing types do not change the stored map.
    Collection<String> types = new HashSet<String>();
    types.addAll( _type2file2LineCoverageBuilder.keySet() );
    return types;
  }

  /**
   * Never returns null: an empty map is created and registered on first request, so later puts by
   * the caller land in the shared state.
   */
  public Map<File, ICoverageInfoBuilder> getFile2CoverageInfoBuilder( String sCoverageType ) {
    Map<File, ICoverageInfoBuilder> file2coverageInfoBuilder = _type2file2LineCoverageBuilder.get( sCoverageType );
    if (file2coverageInfoBuilder == null) {
      file2coverageInfoBuilder = new HashMap<File, ICoverageInfoBuilder>();
      _type2file2LineCoverageBuilder.put( sCoverageType, file2coverageInfoBuilder );
    }
    return file2coverageInfoBuilder;
  }

  /**
   * Get line coverage builder for specified type and file
   * @param sCoverageType coverage type
   * @param file file to get coverage for
   * @return builder or <code>null</code> if no matching info available
   */
  public ICoverageInfoBuilder getCoverageInfoBuilder( String sCoverageType, File file ){
    // Unlike the accessor above, this may return null, and that null is then stored under the
    // file, so a file outside the testable map gets a null entry.
    Map<File, ICoverageInfoBuilder> file2coverageInfoBuilder = _type2file2LineCoverageBuilder.get( sCoverageType );
    ICoverageInfoBuilder result = null;
    if (file2coverageInfoBuilder == null) {
      file2coverageInfoBuilder = new HashMap<File, ICoverageInfoBuilder>();
      _type2file2LineCoverageBuilder.put( sCoverageType, file2coverageInfoBuilder );
    } else {
      result = file2coverageInfoBuilder.get( file );
    }
    // A null result covers both a new type and an unknown file; either way a builder is created
    // once and cached.
    if (result == null) {
      result = getCoverageInfoBuilder( file2coverageInfoBuilder, file, sCoverageType );
      file2coverageInfoBuilder.put( file, result );
    }
    return result;
  }

  /**
   * Creates coverage info builder for the given file using the coverage service.
   * @param file2CoverageBuilder map of already created builders
   * @param scopeFile scope file for which to load the builder
   * @param sCoverageType coverage type
   * @return file builder or null if not available
   */
  private ICoverageInfoBuilder getCoverageInfoBuilder( Map<File, ICoverageInfoBuilder> file2CoverageBuilder, File scopeFile, String sCoverageType ) {
    ICoverageInfoBuilder covInfoBuilder = file2CoverageBuilder.get( scopeFile );
    // Only files in the testable map can get a builder; for others null is returned and nothing is
    // created.
    if (covInfoBuilder == null && _fileToTestable.containsKey( scopeFile )) {
      covInfoBuilder = _covService.getSessionManager().getCoverageInfoBuilderFactory().getBuilder( sCoverageType, _fileToTestable.get(scopeFile) );
      file2CoverageBuilder.put( scopeFile, covInfoBuilder );
    }
    return covInfoBuilder;
  }

  
}
