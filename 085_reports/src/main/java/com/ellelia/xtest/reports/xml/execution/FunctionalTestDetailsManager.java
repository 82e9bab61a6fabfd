/*
 * Collects functional outputs from results and passes one FunctionalTestDetail per test id to a
 * sorter that writes them with FunctionalTestDetailsStorage. Test ids are remembered across calls,
 * so outputs for a test are kept only from the first result seen. After the last processResults
 * call, forceFlush writes the pending items, merges the sorter's files and registers the merged
 * file with the session data.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.reports.xml.sorter.FunctionalTestDetailsXmlSorter;
import com.ellelia.xtest.results.api.IFunctionalOutput;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.IFunctionalResult;
import com.ellelia.xtest.testcases.api.ITestArtifact;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FunctionalTestDetailsManager
{
  public FunctionalTestDetailsManager( IParasoftServiceContext context )
  {
    _sorter = new FunctionalTestDetailsXmlSorter( context, FUNC_TEST_DETAILS_FILE_NAME,
                                                  "funcTestDetails",
                                                  new FunctionalTestDetailsStorage(), "funcTestDetails", "FuncTestDetails" );
  }

  /**
   * Results that are not functional, or that lack a test, outputs or test id, are skipped. The
   * sorter receives the new items even when the list is empty.
   */
  public void processResults( PartialReportGenerationInfo generationInfo, IResult[] aResults )
    throws ReportException
  {
    List<FunctionalTestDetail> sorterResults = new ArrayList<FunctionalTestDetail>();
    for( IResult result : aResults ) {
      ITestArtifact testArtifact = null;
      List<IFunctionalOutput> outputs = null;

      if( result instanceof IFunctionalResult ) {
        testArtifact = ((IFunctionalResult)result).getTest();
        outputs = ((IFunctionalResult)result).getOutputs();
      }

      if( testArtifact == null || outputs == null ) {
        continue;
      }

      String testId = testArtifact.getId();
      if( testId == null ) {
        continue;
      }

      // The first result for a test id wins, and later results with the same id are dropped, even
      // within the same array.
      if( !_processedFunctionalTestDetails.contains( testId ) ) {
        sorterResults.add( new FunctionalTestDetail( testId, outputs ) );
        _processedFunctionalTestDetails.add( testId );
      }
    }

    _sorter.addItems( generationInfo, sorterResults );
  }

  public void forceFlush( PartialReportGenerationInfo generationInfo )
    throws ReportException
  {
    _sorter.forceFlush( generationInfo );
    // The merged file is registered only after the flush, so it contains every item added before
    // this call.
    File mergeResultFile = _sorter.mergeResultFiles( generationInfo );
    ResultsSessionData sessionData = generationInfo.getSessionData();
    sessionData.addXmlDataFile( mergeResultFile.toString() );

  }

  /**
   * Grows for the manager's lifetime and is never cleared.
   */
  private final Set<String> _processedFunctionalTestDetails = new HashSet<String>();

  private final FunctionalTestDetailsXmlSorter _sorter;

  private static final String FUNC_TEST_DETAILS_FILE_NAME = "func_test_details.xml"; //$NON-NLS-1$

}
