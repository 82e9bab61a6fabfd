/*
 * Gathers the distinct environments of functional results into a sorted XML data file and marks
 * the test suite each environment belongs to with its reference id. processResults runs once per
 * batch, and the reference map and processed-id set are fields, so each environment is stored once
 * per session. forceFlush then flushes the sorter, merges its files and registers the result with
 * the session data.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.reports.xml.sorter.EnvironmentXmlSorter;
import com.ellelia.xtest.results.api.IEnvironment;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.IFunctionalResult;
import com.ellelia.xtest.testcases.api.ITestArtifact;
import com.ellelia.xtest.testcases.api.ITestSuite;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnvironmentManager {
  
  private final EnvironmentXmlSorter _sorter;
  
  private IEnvironmentReferences _environmentReferences = null;
  
  private final Set<String> _processedEnvironments = new HashSet<>();
  
  public EnvironmentManager(IParasoftServiceContext context) {
    _sorter = new EnvironmentXmlSorter( context, "environments.xml", "environments", new EnvironmentStorage(), "environment", "EnvData" );
    _environmentReferences = new EnvironmentReferences();
  }
  
  public IEnvironmentReferences getEnvironmentReferences(){
    return _environmentReferences;
  }
  
  /**
   * Only IFunctionalResult instances that have both an environment and a test contribute, and all
   * other results are skipped.
   */
  public void processResults(PartialReportGenerationInfo generationInfo, IResult[] aResults) throws ReportException{
    List<IEnvironment> sorterResults = new ArrayList<IEnvironment>();
    for( IResult result : aResults ) {
      IEnvironment environment=null;
      ITestSuite topTestSuite=null;
      ITestArtifact test=null;

      if(result instanceof IFunctionalResult){
        IFunctionalResult functionalTest = (IFunctionalResult) result;
        environment = functionalTest.getEnvironment();
        test = functionalTest.getTest();
      }


      if( environment!=null && test!=null ) {
        // find the ancestor suite the environment belongs to
        String topTestSuiteId = environment.getTestId();
        ITestSuite testSuite = test.getParentSuite();
        while( testSuite != null ) {
          if( topTestSuiteId.equals(testSuite.getId()) ) {
            topTestSuite = testSuite;
            break;
          }
          testSuite = testSuite.getParentSuite();
        }

        String environmentRef = _environmentReferences.getReferenceId(environment);
        // With no matching ancestor, no suite gets the envRef attribute, but the environment is
        // still queued for storage below.
        if( topTestSuite != null ) {
          topTestSuite.addAttribute("envRef", environmentRef);
        }
        // Repeats are removed by reference id across all batches, so an environment shared by many
        // tests is written only once.
        if( !_processedEnvironments.contains(environmentRef) ) {
          sorterResults.add(environment);
          _processedEnvironments.add(environmentRef);
        }
      }
    }
    _sorter.addItems(generationInfo, sorterResults);
  }

  /**
   * The flush comes before the merge so that buffered environments end up in the merged file.
   */
  public void forceFlush( PartialReportGenerationInfo generationInfo ) throws ReportException {
    _sorter.forceFlush(generationInfo);
    File mergeResultFile = _sorter.mergeResultFiles(generationInfo);
    ResultsSessionData sessionData = generationInfo.getSessionData();
    sessionData.addXmlDataFile(mergeResultFile.toString());
    
  }

}
