/*
 * A plain file input for coverage analysis that records every static coverage map file listing it.
 * CoverageScopeComputer creates one for each distinct source or header file that
 * DefaultProjectDataComputer gives no project info for. It then calls addStaticCoverageMapFile
 * once per map naming that file. The encoding reported comes from FileEncodingUtil and does not
 * depend on the file.
 */
package com.ellelia.xtest.cpp.scope.coverage;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.cpp.api.scope.ICoverableFileScope;
import com.ellelia.xtest.cpp.util.FileEncodingUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Coverable file.
 * 
 */
public class CoverableFileScope extends FileTestableInput implements ICoverableFileScope {

  /**
   * Kept in the order the maps were read, with duplicates kept. getStaticCoverageMapFiles returns
   * this same collection, so callers see later additions.
   */
  private final Collection<File> _staticCoverageMapFiles = new ArrayList<File>();

  public CoverableFileScope( final File testedFile ) {
    super( testedFile );
  }

  /*
   * @see com.ellelia.xtest.cpp.api.scope.ICoverableFileScope#getStaticCoverageMapFiles()
   */
  public Collection<File> getStaticCoverageMapFiles() {
    return _staticCoverageMapFiles;
  }

  /*
   * @see com.ellelia.xtest.cpp.api.scope.ICoverableFileScope#addStaticCoverageMapFile(java.io.File)
   */
  public void addStaticCoverageMapFile( File mapFile ) {
    _staticCoverageMapFiles.add( mapFile );
  }

  public String getEncoding() {
    return FileEncodingUtil.getFileEncoding();
  }

}
