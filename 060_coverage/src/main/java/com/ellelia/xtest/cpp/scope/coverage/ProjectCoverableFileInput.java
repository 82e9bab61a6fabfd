/*
 * A project-aware coverable file input, built from the FileProjectInfo that
 * DefaultProjectDataComputer returns. CoverageScopeComputer prefers it over CoverableFileScope
 * whenever that info exists, and calls addStaticCoverageMapFile once per map naming the file. Its
 * encoding comes from FileEncodingUtil, as in CoverableFileScope.
 */
package com.ellelia.xtest.cpp.scope.coverage;

import com.ellelia.xtest.cpp.api.scope.ICoverableFileScope;
import com.ellelia.xtest.cpp.util.FileEncodingUtil;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.scope.ProjectFileTestableInput;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Coverable file.
 * 
 */
public class ProjectCoverableFileInput extends ProjectFileTestableInput implements ICoverableFileScope {

  /**
   * Keeps insertion order and duplicates. The getter exposes this same collection, not a snapshot.
   */
  private final Collection<File> _staticCoverageMapFiles = new ArrayList<File>();

  public ProjectCoverableFileInput( final FileProjectInfo fileProjectInfo ) {
    super( fileProjectInfo );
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
