package com.ellelia.xtest.cpp.coverageanalyzer.metrics;

import com.ellelia.xtest.cpp.coverage.CoverageUtil;
import com.ellelia.xtest.cpp.coverage.Logger;
import com.ellelia.xtest.cpp.coverage.clog.CoverageDataFileIdEvent;
import com.ellelia.xtest.cpp.coverage.clog.Event;
import com.ellelia.xtest.cpp.coverage.clog.FastCoverageEvent;
import com.ellelia.xtest.cpp.coverage.clog.FunctionEvent;
import com.ellelia.xtest.cpp.coverage.clog.FunctionMemberEvent;
import com.ellelia.xtest.cpp.coverage.clog.HeaderEvent;
import com.ellelia.xtest.cpp.coverage.clog.ICoverageEventProcessor;
import com.ellelia.xtest.cpp.coverage.clog.IWarningListener;
import com.ellelia.xtest.cpp.coverage.clog.LogReaderException;
import com.ellelia.xtest.cpp.coverage.clog.TestStartEvent;
import com.ellelia.xtest.cpp.coverage.clog.TestStopEvent;
import com.ellelia.xtest.cpp.coverage.map.FastCoverageTabElement;
import com.ellelia.xtest.cpp.coverage.map.Function;
import com.ellelia.xtest.cpp.coverage.map.MapUniqueId;
import com.ellelia.xtest.cpp.coverageanalyzer.CoverageData;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base class for line and decision processors.
 */
public abstract class ACoverageEventProcessor implements ICoverageEventProcessor {

  /**
   * Sentinel compared by identity in isEmptyTestCaseId; an equal-valued identifier built elsewhere
   * is not treated as empty, so only this instance marks "no test case".
   */
  private static final TestCaseIdentifier _EMPTY_TEST_CASE_ID = new TestCaseIdentifier( "", null, null );
  private static final String TC_PROVIDER_ID = "cpptest.provider";

  /**
   * Shared placeholder value for the WeakHashMap sets below; only key presence matters.
   */
  private static final Object _EMPTY = new Object(); // Just to put something into a WeakHashMap - value is not important.

  /**
   * Set by fast-coverage handlers when a table byte equals 2; never reset here, so it stays true
   * for the processor's lifetime.
   */
  protected boolean _corrupted = false;

  /**
   * Created in initializeCoverageEventProcessing and nulled in finalizeCoverageEventProcessing;
   * processEvent and getUniqueId fail with NullPointerException outside that window.
   */
  private Map<TwoInt, MapUniqueId> _coverageDataFileIdToUniqueIdMap = null; // <coverage data file id, static data unique id>

  /**
   * A null value is stored on test stop, and getTestCaseId then falls back to the global id, the
   * same as for an unknown pid.
   */
  private final Map<Integer,TestCaseIdentifier> _pidToTestCaseIdentifier = new HashMap<Integer,TestCaseIdentifier>();
  private TestCaseIdentifier _globalTestCaseId = _EMPTY_TEST_CASE_ID;

  private final CoverageData _coverageData;

  /**
   * Keyed by hash code, so two distinct unique ids with equal hashes share one warning; used only
   * to log each missing id once.
   */
  private Map<Integer,Object> _loggedMissingFunctionStaticIds = null; // <hash of static data unique id, empty value>
  private Map<Integer,Object> _loggedMissingFastCoverageStaticIds = null; // <hash of static data unique id, empty value>
  
  /**
   * Immutable holder of a session id, pid and name.
   */
  protected static class Session {

    public Session( int id, int pid, String name ) {
      _id = id;
      _pid = pid;
      _name = name;
    }

    public int getId()
    {
      return _id;
    }

    public int getPid()
    {
      return _pid;
    }

    public String getName()
    {
      return _name;
    }


    private final int _id;
    private final int _pid;
    private final String _name;
  }

  /**
   * Constructor.
   */
  protected ACoverageEventProcessor( CoverageData coverageData ) {
    _coverageData = coverageData;
  }

  @Override
  public void initializeCoverageEventProcessing() {

    // M: Initialize maps and variables.
    
    _coverageDataFileIdToUniqueIdMap = new HashMap<TwoInt, MapUniqueId>();

    // The map is final, so it is cleared rather than replaced; test state from an earlier run does
    // not leak into this one.
    _pidToTestCaseIdentifier.clear();

    _loggedMissingFunctionStaticIds = new WeakHashMap<Integer,Object>();
    _loggedMissingFastCoverageStaticIds = new WeakHashMap<Integer,Object>();
  }
  
  /**
   * Dispatches one log event; a later CoverageDataFileIdEvent cannot retroactively resolve earlier
   * events whose file id was not yet registered.
   */
  public void processEvent( Event event, IWarningListener listener ) throws LogReaderException {

    String funcName = null;
    MapUniqueId currentMuid = null;

    if( event instanceof FunctionMemberEvent ) {
      // Only event kinds accepted by the subclass get a function name; others leave funcName null
      // and skip handleEvent.
      if( willHandleEvent(event) ) {
        FunctionMemberEvent memberEvent = (FunctionMemberEvent)event;
        
        // M: Get name and unique id of function.

        // C: FastCoverageEvent is handled as batch of these events.

        funcName = getFunctionName( event.getPid(), memberEvent.getStaticDataFileId(), 
            memberEvent.getFunctionDefId(), listener );

        // Looked up again after getFunctionName, so a missing id reports its warning twice for one
        // event.
        currentMuid = getUniqueId( event.getPid(), memberEvent.getStaticDataFileId(), listener );
      }
    } else if( event instanceof FastCoverageEvent ) {

      // M: Handle short, non-regular, coverage package.

      FastCoverageEvent fastCovEvent = (FastCoverageEvent)event;
      Map<String, List<FastCoverageTabElement>> fastCoverageTabElements =
        getFastCoverageTabElements( event.getPid(), fastCovEvent.getStaticDataFileID(), listener );

      // Warns a second time if getFastCoverageTabElements already failed to resolve the id.
      currentMuid = getUniqueId( event.getPid(), fastCovEvent.getStaticDataFileID(), listener );

      if (fastCoverageTabElements != null) {

        // C: List for each function.

        int funcId = 1;

        // funcId is the 1-based position in map iteration order, e.g. the third entry gets 3; it
        // is passed as the function id of the synthesized events.
        for( Map.Entry<String, List<FastCoverageTabElement>> entry: fastCoverageTabElements.entrySet() ) {
          funcName = entry.getKey();

          // A conflicted name is counted only for the unique id recorded for it; events from any
          // other map file, or with an unknown id, are dropped.
          if (_coverageData.conflictedFunctions.containsKey(funcName) && // is conflicted function
              (currentMuid == null || // muid for event is not known
               !currentMuid.equals(_coverageData.conflictedFunctions.get(funcName)))) // muid for the referenced function is different from the conflicted one
          {
            // C: Conflicted function, skip all events for it.

            funcId++;
            // funcId is still advanced so later functions keep their positions.
            continue;
          }

          // M: Get data for one function.

          Function functionData = _coverageData.functionName2Function.get(funcName);

          for( FastCoverageTabElement fastCoverageTabElement: entry.getValue() ) {

            // C: Each function can have one or more FastCoverageTabElement
            //    -> separate block(s) in package for each function has its own element.

            handleFastCoverageEvent( fastCovEvent, fastCoverageTabElement, funcId, funcName, functionData );
          }

          funcId++;  // index of function in one FastCoverageEvent (starting from 1)
        }
      }
      // Fast events were already fully handled per element, so the common handleEvent below must
      // not run again.
      funcName = null; // Signal to skip regular packages logic.
    } else if( event instanceof CoverageDataFileIdEvent ) {

      // M: Handle regular coverage runtime package coverage map.

      CoverageDataFileIdEvent covDataFileIdEvent = (CoverageDataFileIdEvent)event;

      // Key order is (file id, pid), matching the lookup in getUniqueId; the same file id from
      // different processes maps separately.
      _coverageDataFileIdToUniqueIdMap.put( getMapKey(covDataFileIdEvent.getId(), covDataFileIdEvent.getPid()),
                                            covDataFileIdEvent.getUniqueId() );
    } else if( event instanceof TestStartEvent ) {
      TestStartEvent testStarEvent = (TestStartEvent)event;
      String sTestId = TC_PROVIDER_ID + "://" + testStarEvent.getTestName();
      TestCaseIdentifier testId = createTestCaseIdentifier( sTestId, null, null );
      // A second start for the same pid replaces the first test without a stop.
      _pidToTestCaseIdentifier.put( CoverageUtil.getIntegerFromPool(testStarEvent.getPid()), testId );
    } else if( event instanceof TestStopEvent ) {
      _pidToTestCaseIdentifier.put( CoverageUtil.getIntegerFromPool(event.getPid()), null );
    } else if( event instanceof HeaderEvent ) {
      // C: No action.
    } else if( event instanceof FunctionEvent ) {
      // C: No action.
    } else {
      // Reached also for a null event, which is logged rather than thrown.
      Logger.getLogger().error("Unknown event "+ (event != null ? event.getClass().getName() : "NULL"));
    }

    // Same conflict rule as for fast events: a conflicted name passes only with its recorded
    // unique id.
    if ( (funcName != null) && // regular event, valid function name
         (!_coverageData.conflictedFunctions.containsKey(funcName) || // NOT conflicted function
          (currentMuid != null && currentMuid.equals(_coverageData.conflictedFunctions.get(funcName)))) ) // OR valid muid for conflicted function
    {
      handleEvent( event, funcName, _coverageData.functionName2Function.get(funcName) );
    }
  }

  public boolean isCorrupted() {
    return _corrupted;
  }
  
  /**
   * Fallback test case for pids with no active test; replaces the empty sentinel, so coverage is
   * no longer treated as outside test cases.
   */
  public void setGlobalTestCaseId( String sTestCaseId ) {
    _globalTestCaseId = createTestCaseIdentifier( sTestCaseId, null, null );
  }
    
  protected abstract boolean willHandleEvent(Event event);

  protected abstract void handleEvent( Event event, String sFuncName, Function funcData );

  /**
   * Default ignores fast packages; subclasses expand the elements they understand.
   */
  protected void handleFastCoverageEvent( FastCoverageEvent event, FastCoverageTabElement fastCoverageTabElement, int funcId, String funcName, Function funcData ) {
    // C: No action.
  }
  
  protected final Map<String, Function> getFunctionData() {
  	return _coverageData.functionName2Function;
  }
  
  protected final Function getFunctionData( String sFunctionName ) {
    return _coverageData.functionName2Function.get( sFunctionName );
  }
  
  /**
   * Convenience method.
   */
  protected static final TwoInt getMapKey(int id1, int id2) {
    // A new key object per call; TwoInt is used as a hash key, so lookups depend on its equality
    // over both ints.
    return new TwoInt(id1, id2);
  }
  
  /**
   * Return {@link MapUniqueId} for specified coverage data file id.
   */
  protected final MapUniqueId getUniqueId( int pid, int staticDataFileId, IWarningListener listener ) {
    
    // Null when no CoverageDataFileIdEvent for this file id and pid came first; a warning goes to
    // the listener each time.
    MapUniqueId uniqueId = _coverageDataFileIdToUniqueIdMap.get(getMapKey(staticDataFileId, pid));

    if (uniqueId == null) {
      String sWarnMsg = Messages.getFormatted( Messages.CORRUPTED_RECORD_NON_INITIALIZED_STATIC_DATA_ID,
                                               new Object[] { String.valueOf( staticDataFileId ) } );
      listener.reportWarning(sWarnMsg);
    }

    return uniqueId;
  }

  /**
   * Return function name for specified function definition id and coverage data file id.
   *
   * @return function name or null, if it was not possible to get function name
   */
  protected final String getFunctionName( int pid, int staticDataFileId, int funcDefId, IWarningListener listener ) {
    
    MapUniqueId uniqueId = getUniqueId( pid, staticDataFileId, listener );
    if( uniqueId == null ) {
      return null;
    }

    if( _coverageData.ignoredMapFileIds.contains( uniqueId ) ) {
      // C: Data from this map file is ignored.

      return null;
    }

    Set<Integer> filteredFunctionIds = _coverageData.filteredFunctionIds.get(uniqueId);
    if (filteredFunctionIds != null && filteredFunctionIds.contains(funcDefId)) {
      return null;
    }

    String[] idMap = _coverageData.funcIdToNameMap.get(uniqueId);
    
    if (idMap == null) {
      int idHash = uniqueId.hashCode();
      // Logs once per unique id hash for the run, not once per event.
      if (!_loggedMissingFunctionStaticIds.containsKey(idHash)) {
        Logger.getLogger().warn("Unknown static data unique id: " + uniqueId);
        _loggedMissingFunctionStaticIds.put(idHash, _EMPTY);
      }
      return null;
    }

    // Ids index the name array directly, so valid values are 0 to length-1.
    if (funcDefId >= idMap.length || funcDefId < 0) {
      Logger.getLogger().warn("Unknown function def id: " + funcDefId);
      return null;
    }

    return idMap[funcDefId];
  }

  /**
   * Return coverage tuples for fast format of coverage runtime package for specified coverage data file id.
   */
  Map<String, List<FastCoverageTabElement>> getFastCoverageTabElements( int pid, int staticDataFileId, IWarningListener listener ) {
  
    MapUniqueId uniqueId = getUniqueId( pid, staticDataFileId, listener );
    if( uniqueId == null ) {
      return null;
    }
    if( _coverageData.ignoredMapFileIds.contains( uniqueId ) ) {
      // C: Data from this map file is ignored.
      
      return null;
    }
    
    Map<String, List<FastCoverageTabElement>> fastCoverageTabElements = _coverageData.fastCoverageTabElements.get( uniqueId );
    if( fastCoverageTabElements == null ) {
      int idHash = uniqueId.hashCode();
      if (!_loggedMissingFastCoverageStaticIds.containsKey(idHash)) {
        Logger.getLogger().warn("Missing static fast coverage data: " + uniqueId);
        _loggedMissingFastCoverageStaticIds.put(idHash, _EMPTY);
      }
      return null;
    }
    return fastCoverageTabElements;
  }

  @Override
  public void finalizeCoverageEventProcessing() {
    // Releases run-time maps; processing again needs initializeCoverageEventProcessing first.
    _coverageDataFileIdToUniqueIdMap = null;

    _loggedMissingFunctionStaticIds = null;
    _loggedMissingFastCoverageStaticIds = null;
  }

  protected TestCaseIdentifier getTestCaseId(int pid) {
    TestCaseIdentifier testCaseId = _pidToTestCaseIdentifier.get( pid );
    return testCaseId != null ? testCaseId : _globalTestCaseId;
  }

  protected static boolean isEmptyTestCaseId( TestCaseIdentifier testCaseId ) {
    return testCaseId == _EMPTY_TEST_CASE_ID;
  }

  private static TestCaseIdentifier createTestCaseIdentifier( String sTestId, String sTestCaseId,
                                                                String sTestProperties )
  {
    return new TestCaseIdentifierWithHashCode( sTestId, sTestCaseId, sTestProperties );
  }


  /**
   * Caches the hash once at construction, so the identifier's fields must not change after
   * creation while used as a key.
   */
  private static class TestCaseIdentifierWithHashCode extends TestCaseIdentifier {

    public TestCaseIdentifierWithHashCode( String sTestId, String sTestCaseId, String sTestProperties ) {
      super( sTestId, sTestCaseId, sTestProperties );
    }

    @Override
    public int hashCode() {
      return _iHashCode;
    }

    
    private final int _iHashCode = super.hashCode();
  }
}
