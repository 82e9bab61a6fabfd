/*
 * Starts coverage imports by pairing one shared CoverageFactoriesManager with a report stream,
 * workspace info and progress monitor for each call.
 */
package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;

import java.io.InputStream;

public class CoverageImporter
  {
  final CoverageFactoriesManager _factoriesManager;

  public CoverageImporter( CoverageFactoriesManager factoriesManager )
    {
    _factoriesManager = factoriesManager;
    }

  public ImportIterator importCoverage( InputStream reportStream, IWorkspaceInfoProvider workspaceInfo, IProgressMonitor monitor )
    {
    // A new iterator is built on every call, so separate imports share only the factories manager.
    CoverageImportIterator cvgImportIterator = new CoverageImportIterator( _factoriesManager, reportStream, workspaceInfo, monitor );
    return new ImportIterator( cvgImportIterator );
    }
  }
