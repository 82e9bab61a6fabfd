package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.problems.AbstractSetupProblem;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.reports.xml.sorter.ExecutionResultXmlSorter;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.IExecutionResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class provides main entry point for processing results and preparing tests
 * structure .xml file.
 * Execution results are first streamed to smaller separate xml files using ExecutionResultXmlSorter which uses 
 * ExecutionStorage. Items in those files are ordered according to their position in TestsStructureTree.
 * Violations are not stored in those files, they only update statistics of the corresponding tree nodes.
 * At the end of the process all of those smaller files are merged into one big structure.
 */
public class TestsStructureProvider {
  
  private final ExecutionResultXmlSorter _sorter;
  private final TestsStructureTree _tree = new TestsStructureTree();
  private final ExecutionStatistics _executionStatistics = new ExecutionStatistics();
  private boolean _bDuplicatedTestcasesReported = false;
  
  public TestsStructureProvider(IParasoftServiceContext context) {
    _sorter = new ExecutionResultXmlSorter(context,"executionDetails.xml","exec_details", new ExecutionStorage(_tree.getParentsToStore()), "executedTestsDetails", "ExecutedTestsDetails", _tree);
  }

  /**
   * Main entry point. Processes results: execution results are added to the tree and passed to the sorter,
   * violations update statistics of their test nodes.
   * Reports a setup problem once when a duplicated test case is found.
   * @param generationInfo
   * @param aResults
   * @throws ReportException
   */
  public void processResults(PartialReportGenerationInfo generationInfo, IResult[] aResults) throws ReportException {
    // Statistics are fed the whole batch, violations included, before the tree is updated, so they
    // do not depend on the tree state of this batch.
    _executionStatistics.processResults(Arrays.asList(aResults));
    List<IExecutionResult> sorterResults = new ArrayList<IExecutionResult>();
    boolean bDuplicatedTestcase = false;
    for (IResult result : aResults) {
      if (result instanceof IExecutionResult){
        // Once the problem has been reported, the duplicate lookup is skipped, but duplicates are
        // still counted through addNode below.
        if (!_bDuplicatedTestcasesReported) { //Skip further checks if already reported
          // The check must run before addNode, because addNode inserts the key and every result
          // would then look duplicated.
          bDuplicatedTestcase = bDuplicatedTestcase || _tree.isDuplicatedNode((IExecutionResult) result);
        }
        _tree.addNode((IExecutionResult) result);
        sorterResults.add((IExecutionResult) result);
      }
      // A result that is both an execution result and a violation is handled by both branches.
      if (result instanceof IExecutionViolation){
        _tree.addNode((IExecutionViolation) result);
      }
    }
    // The sorter gets only execution results. Violations change node statistics only and are never
    // written to the item files.
    _sorter.addItems(generationInfo,sorterResults);
    // The problem is reported at most once per provider. Its error text reads the live duplicate
    // count, so later duplicates are still reflected.
    if (!_bDuplicatedTestcasesReported && bDuplicatedTestcase) {
      TestsStructureSetupProblem testsStructureSetupProblem = new TestsStructureSetupProblem(this);
      SetupProblemsUtil.reportSetupProblem(testsStructureSetupProblem, generationInfo.getContext());
      _bDuplicatedTestcasesReported = true;
    }
  }
  
  /**
   * Manages final stage of generating report, after everything is stored into smaller files and all results are processed.
   * Processes one big file from smaller files
   * @param generationInfo
   * @throws ReportException
   */
  public void forceFlush(PartialReportGenerationInfo generationInfo) throws ReportException{
    // Pending items must be flushed before merging, or the last partial batch would be missing
    // from the merged file.
    _sorter.forceFlush(generationInfo);
    File mergeResultFile = _sorter.mergeResultFiles(generationInfo);
    ResultsSessionData sessionData = generationInfo.getSessionData();
    File finalMergedFile = finalMerge(mergeResultFile, sessionData);
    sessionData.addXmlDataFile(finalMergedFile.toString());
  }
  
  public ExecutionStatistics getExecutionStatistics(){
    // The statistics are refreshed from the root on every call, so they follow the current tree.
    _executionStatistics.readFromRootNode(_tree.getRoot());
    return _executionStatistics;
  }
  
  public TestStatistics getRootStatistics(){
    return _tree.getRoot().getStatistics();
  }
  
  /**
   * Merges previously generated smaller ExecutionItems file into one full execution structure
   * @param mergeResultFile
   * @param sessionData
   * @throws ReportException 
   */
  private File finalMerge(File mergeResultFile, ResultsSessionData sessionData) throws ReportException {
    TestsStructureWriter structureWriter = new TestsStructureWriter(_tree, mergeResultFile,sessionData);
    return structureWriter.store();
  }
  
  /**
   * SetupProblem implementation for duplicated TestModel items
   */
  public class TestsStructureSetupProblem extends AbstractSetupProblem{
    
    private final TestsStructureProvider _parent;
    
    protected TestsStructureSetupProblem(TestsStructureProvider parent) {
      super(Messages.TESTS_STUCTURE_PROBLEM, Messages.TESTS_STUCTURE_PROBLEM_MESSAGE, 1);
      _parent = parent;
    }

    @Override
    public String[] getErrors() {
      // This reads the count when errors are requested, not when the problem was created. A count
      // of 0 gives no error lines.
      int duplicatedTestCasesCount = _parent.getExecutionStatistics().getDuplicatedTestCasesCount();
      if (duplicatedTestCasesCount == 0) {
        return UString.EMPTY;
      }
      else if (duplicatedTestCasesCount == 1) {
        return new String[] {Messages.TESTS_STUCTURE_SINGLE_PROBLEM_MESSAGE_DETAIL};
      }
      else {
        return new String[] {NLS.getFormatted(Messages.TESTS_STUCTURE_PROBLEM_MESSAGE_DETAIL, duplicatedTestCasesCount)};
      }
    }
    
  }
}
