/*
 * Turns statement events into covered source lines, per file and per test case. Each statement id
 * is looked up in the function's statements to get its start location. By default a line is
 * reported with the function name, once for every statement event. When
 * CPPTEST_COVERAGE_LINE_PER_FUNCTION is set to a value that Boolean.valueOf reads as false, a line
 * is reported without a function name. In that mode the fields _file, _lineNo, _columnNo and
 * _stmtId remember the last statement seen across calls, so the order of events decides which ones
 * are skipped. Fast coverage packages are split into synthetic StatementEvents first.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.metrics;

import com.ellelia.xtest.coverage.api.results.ICoverageInfoBuilder;
import com.ellelia.xtest.coverage.api.results.ILineCoverageInfoBuilder;
import com.ellelia.xtest.cpp.coverage.CoverageUtil;
import com.ellelia.xtest.cpp.coverage.clog.Event;
import com.ellelia.xtest.cpp.coverage.clog.FastCoverageEvent;
import com.ellelia.xtest.cpp.coverage.clog.StatementEvent;
import com.ellelia.xtest.cpp.coverage.map.Element;
import com.ellelia.xtest.cpp.coverage.map.FastCoverageTabElement;
import com.ellelia.xtest.cpp.coverage.map.Function;
import com.ellelia.xtest.cpp.coverage.map.SourceLocation;
import com.ellelia.xtest.cpp.coverageanalyzer.CoverageData;
import com.ellelia.xtest.cpp.coverageanalyzer.Logger;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Calculate events which make statement covered, as an event is defined 
 * statement covered event from events in log file (.clog).
 */
public class LineCoverageEventProcessor extends ACoverageEventProcessor {

  /**
   * Line coverage builders for each source file, under the "LC" key; lines in files with no
   * builder are not recorded.
   */
  private final Map<File, ICoverageInfoBuilder> _file2LineCoverageBuilder;

  private final boolean _processCoverageOnlyForTestCases;
  private final boolean _bLinePerFunctionMode;

  /**
   * Location of the last statement handled when line-per-function mode is off. These fields start
   * with no file, so the first statement is always reported.
   */
  private File _file = null;
  private int _lineNo = 0;
  private int _columnNo = 0;
  private int _stmtId = -1;

  private static final String _ENV_CPPTEST_COVERAGE_LINE_PER_FUNCTION = "CPPTEST_COVERAGE_LINE_PER_FUNCTION";
  
  /**
   * Constructor.
   * 
   * @param processCoverageOnlyForTestCases if true, coverage is not assigned to code 
   * outside test cases
   */
  public LineCoverageEventProcessor( CoverageData coverageData, boolean processCoverageOnlyForTestCases ) {
    super( coverageData );
    
    _file2LineCoverageBuilder = coverageData.getFile2CoverageInfoBuilder( "LC" );
    _processCoverageOnlyForTestCases = processCoverageOnlyForTestCases;

    // Read once, when the processor is constructed.
    String sLinePerFunctionMode = System.getenv( _ENV_CPPTEST_COVERAGE_LINE_PER_FUNCTION );

    // LINE PER FUNCTION MODE is ON by default.
    _bLinePerFunctionMode = UString.isEmptyString(sLinePerFunctionMode) || Boolean.valueOf( sLinePerFunctionMode );
  }
  
  @Override
  protected boolean willHandleEvent(Event event) {
    // Only statement events reach handleEvent through the base class's regular path.
    return event instanceof StatementEvent;
  }

  @Override
  protected void handleEvent(Event event, String sFuncName, Function funcData) {
    if( event instanceof StatementEvent ) {
      if( funcData == null ) {
        Logger.getLogger().warn("No function data for name "+ sFuncName +", check if static data is valid");
        return;
      }
      // Statement ids from the log are keys into the function's statement map; fast packages
      // produce ids starting at 1.
      Element statement = (funcData.getStatements().get(
          CoverageUtil.getIntegerFromPool( event.getId() )));

      if (statement == null) {
        Logger.getLogger().warn("Covered statement not found. Id= " + event.getId() + ", func: " + sFuncName);
        return;
      }

      SourceLocation location = statement.getRange().getBeginLocation();
      File file = location.getFile();
      int lineNo = location.getLine();
      int columnNo = location.getColumn();

      if (_bLinePerFunctionMode) {
        addCoveredLine((StatementEvent)event, file, lineNo, sFuncName);
      } else {
        // Report a line only once for consecutive statements on it.
        if (!UObject.equals(file, _file) || lineNo != _lineNo || columnNo < _columnNo ||
            (columnNo == _columnNo && event.getId() == _stmtId)) {
          addCoveredLine((StatementEvent)event, file, lineNo, null);
        }

        // Updated even when the line was not reported, so that a run of statements on one line
        // yields one report.
        _file = file;
        _lineNo = lineNo;
        _columnNo = columnNo;
        _stmtId = event.getId();
      }
    }
  }

  @Override
  protected void handleFastCoverageEvent(FastCoverageEvent event, FastCoverageTabElement fastCoverageTabElement, int funcId, String funcName, Function funcData) {
    // Only elements of coverage type 2 are expanded; other types are left to other processors.
    if( fastCoverageTabElement.getCoverageType() == 2 ) {

      // C: Expand bitmap of bytes in package to separate statement events.

      for( int stmtId=0; stmtId < fastCoverageTabElement.getSize(); ++stmtId ) {
        byte b = event.getTable()[fastCoverageTabElement.getOffset() + stmtId];
        if( b == 1 ) {
          // Byte index 0 maps to statement id 1. The pid and static data file id are copied from
          // the package, so the test case lookup still works.
          handleEvent( new StatementEvent(stmtId + 1, event.getPid(), event.getStaticDataFileID(), 1, funcId),
                       funcName, funcData );
        } else if( b == 2 ) {
          // A byte of 2 marks the processor corrupted; values other than 1 and 2 are ignored.
          _corrupted = true;
        }
      }
    }
  }

  private void addCoveredLine( StatementEvent event, File file, int lineNo, String sFuncName ) {

    // M: Report statement!

    TestCaseIdentifier testId = getTestCaseId( event.getPid() );

    ILineCoverageInfoBuilder lineCovBuilder = (ILineCoverageInfoBuilder)_file2LineCoverageBuilder.get( file );

    // Calculate new coverage if we always process coverage OR if we have test case.
    if( lineCovBuilder != null && (!_processCoverageOnlyForTestCases || !isEmptyTestCaseId( testId)) )
    {
      // Each call reports exactly one line.
      List<Integer> lines = new ArrayList<Integer>( 1 );
      lines.add( lineNo );

      // A non-null name means line-per-function mode, so the line is also credited to that
      // function.
      if (sFuncName != null) {
        // C: Line per function mode is ON, coverage for functions is calculated per line, too.

        lineCovBuilder.addCoveredLines( testId, sFuncName, lines );
      } else {
        lineCovBuilder.addCoveredLines( testId, lines );
      }
    }
  }
}
