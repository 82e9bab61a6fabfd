/*
 * Report format version 1 writes the filtered locations and then the coverage data, with no test
 * section, so getTestRef has no references to hand out and gives null for every test case.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.locations.ILocationsReferences;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.internal.storage.ICoverageStorage;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class CoverageExporterV1 extends CoverageExporter
{
  public CoverageExporterV1( CoverageFactoriesManager factoriesManager, 
                             ILocationsReferences locationReferences, 
                             ICoverageStorage storage )
  {
    super( factoriesManager, locationReferences, storage );
  }

  @Override
  public void exportImpl( IParasoftServiceContext context ) throws CoverageException
  {
    try
    {
      // The mapping returned here decides which stored coverage entries writeCoverageInfos emits.
      Map<String, String> locRefMapping = writeLocations( context );
      writeCoverageInfos( locRefMapping );
    }
    catch( XMLStreamException e )
    {
      throw new CoverageException( e );
    }
  }
  
  @Override
  public String getReportVersion()
  {
    return ICoverageSessionManager.COVERAGE_REPORT_VER1;
  }
  
  @Override
  public String getTestRef( TestCaseIdentifier tcId )
  {
    return null;
  }
  
}
