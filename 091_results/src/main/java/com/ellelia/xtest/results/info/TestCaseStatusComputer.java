package com.ellelia.xtest.results.info;

import com.ellelia.xtest.common.math.UInteger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used to determine a test case overall status according to the current test process events.
 * A status replaces the stored one only if its priority is higher.
 * Scheme of priorities:
 * - ITestCaseResult.TEST_CASE_SKIPPED priority value is 1;
 * - ITestCaseResult.TEST_CASE_SUCCESSED priority value is 2;
 * - ITestCaseResult.TEST_CASE_FAILED priority value is 3;
 * - ITestCaseResult.TEST_CASE_ERROR priority value is 4;
 * - other statuses have priority 0.
 */
public class TestCaseStatusComputer {

  /**
   * Creates the computer with the default status priorities.
   */
  public TestCaseStatusComputer() {
    initialize();
  }

  /**
   * Processes the update request related to the test statuses. 
   * Returns true if real status change happened and false if not.
   */
  public synchronized boolean update( String sTestId, int inStatus ) {
    // Example: FAILED (priority 3) then SKIPPED (priority 1) keeps FAILED and returns false; ERROR
    // (priority 4) would replace it.
    Integer inputStatus = UInteger.get( inStatus );
    Integer oldStatus = (Integer) _testsRunStatus.get( sTestId );
    // test status, which will be used to update the current test run status.
    Integer newStatus = null;

    // The first status for a test is always stored, whatever its priority, even an unlisted one
    // with priority 0.
    if ( oldStatus != null ) {

      Integer inputStatusPriority = (Integer)_properites.get( inputStatus );
      Integer oldStatusPriority = (Integer)_properites.get( oldStatus );

      if ( inputStatusPriority == null ) { 
        inputStatusPriority = UInteger.get( 0 );
      }

      if ( oldStatusPriority == null ) {
        oldStatusPriority = UInteger.get( 0 );
      }

      // Strictly greater only, so repeating the same status is not a change and is not recorded
      // again.
      if ( inputStatusPriority.compareTo( oldStatusPriority ) > 0 ) {
        newStatus = inputStatus;
      }

    } else {
      // status for new test
      newStatus = inputStatus;
    }

    if( newStatus != null ) {

      _testsRunStatus.put( sTestId, newStatus );

      // Each test ID is kept once until the next reset, however many times it changes.
      _lastChangedTestStatuses.add( sTestId );

      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the list of all registered statuses.
   */
  public synchronized Integer[] getStatuses() {
    // getStatuses and getTestsFor are synchronized like update, so iteration never overlaps a
    // concurrent update.
    Set statuses = new HashSet();

    for ( Iterator itStatuses = _testsRunStatus.values().iterator(); itStatuses.hasNext(); ) {
      Integer status = (Integer)itStatuses.next();
      statuses.add( status );
    }

    return (Integer[]) statuses.toArray( new Integer[ statuses.size() ] );
  }

  /**
   * Retrieves all IDs of tests which hold the given status.
   * If status is null - returns all stored tests IDs or
   * empty array if none of tests were registered.
   */
  public synchronized String[] getTestsFor( Integer status ) {

    Set tests = new HashSet();
    Integer currStatus = null;
    String sTestId = null;

    for ( Iterator itResults = _testsRunStatus.entrySet().iterator(); itResults.hasNext(); ) {

      Map.Entry entry = (Map.Entry)itResults.next();
      currStatus = (Integer)entry.getValue();
      sTestId = (String)entry.getKey();

      // A null status means no filtering, so every stored test ID is returned.
      if ( ( status == null ) || status.equals( currStatus ) ) {
        tests.add( sTestId );
      }
    }

    return (String[]) tests.toArray( new String[ tests.size() ] );
  }

  /**
   * Creates the ITestCaseResult array from the given test cases IDs.
   */
  public synchronized ITestCaseResult[] createTestCaseResults( String[] aTestIds ) {
    // tests sets organized by their statuses
    Map<Integer, Set<String>> testsByStatusMap = new HashMap<Integer, Set<String>>();
    Set<String> testsSet = null;
    Integer status;

    for ( String aTestId : aTestIds ) {

      // An unregistered ID has no stored status and is grouped under UNKNOWN.
      status = (Integer)_testsRunStatus.get( aTestId );
      if ( status == null ) {
        status = UInteger.get( ITestCaseResult.UNKNOWN );
      }

      testsSet = testsByStatusMap.get( status );

      if ( testsSet == null ) {
        testsSet = new HashSet<String>();
        testsByStatusMap.put( status, testsSet );
      }

      testsSet.add( aTestId );
    }

    // create instances of TestCaseResult
    List<ITestCaseResult> results = new ArrayList<ITestCaseResult>();
    ITestCaseResult result = null;
    Iterator<Map.Entry<Integer, Set<String>>> itStatusesTests = testsByStatusMap.entrySet().iterator();
    Map.Entry<Integer, Set<String>> entry = null;
    Set<String> tests = null;

    while ( itStatusesTests.hasNext() ) {
      entry = itStatusesTests.next();
      status = entry.getKey();
      tests = entry.getValue();

      result = new TestCaseResult( tests.toArray( new String[ tests.size() ] ), status.intValue() );
      results.add( result );
    }

    return results.toArray( new ITestCaseResult[ results.size() ] );
  }

  /**
   * Returns the IDs of tests whose status changed since the last call
   * and clears the collection.
   */
  public synchronized String[] resetLastChangedTestsCollection() {
    // Copy and clear happen under the same lock, so no change recorded by update is lost between
    // them.
    String[] aChangedTestsStatuses = (String[]) _lastChangedTestStatuses.toArray( new String[ _lastChangedTestStatuses.size() ] );
    _lastChangedTestStatuses.clear();
    return aChangedTestsStatuses;
  }

  // -- protected methods -----------------------------------------------------

  /**
   * Fills all data members and structures with the initial set of values.
   * Can be overridden to provide other test statuses or other priorities for them.
   */
  protected void initialize() {
    // Called from the constructor, so an override runs before subclass fields are initialized.
    _properites.put( UInteger.get( ITestCaseResult.TEST_CASE_ERROR ), UInteger.get( 4 ));
    _properites.put( UInteger.get( ITestCaseResult.TEST_CASE_FAILED ), UInteger.get( 3 ));
    _properites.put( UInteger.get( ITestCaseResult.TEST_CASE_SUCCESSED ), UInteger.get( 2 ));
    _properites.put( UInteger.get( ITestCaseResult.TEST_CASE_SKIPPED ), UInteger.get( 1 ));
  }

  // -- data members ----------------------------------------------------------

  /**
   * Keeps the current statuses of tests (ITestCaseResult.TEST_CASE_XXX types) by tests IDs.
   */
  private final Map _testsRunStatus = new HashMap();
  /**
   * Priorities of the statuses.
   */
  private final Map _properites = new HashMap();
  /**
   * IDs of tests whose status changed since the last reset.
   */
  private final Set _lastChangedTestStatuses = new HashSet();
}
