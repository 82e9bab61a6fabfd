/*
 * Root of a suite's flow tree: it has no parent and collects its tests plus its before-class and
 * after-class calls in the order added. The traverser visits the before-class calls, then each
 * test, then the after-class calls. Its location is resolved by class id from the run input data.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

import com.ellelia.xtest.common.ui.testassist.JUnitRunInputData;

import java.util.ArrayList;
import java.util.List;

public class Suite extends FlowTreeNode {

  private final List<ExecutedTest> _tests = new ArrayList<ExecutedTest>();
  private final List<MethodCall> _beforeClass = new ArrayList<MethodCall>();
  private final List<MethodCall> _afterClass = new ArrayList<MethodCall>();
  private final long _classId;
  private final String _sName;

  public Suite( long id, long classId, String sName, JUnitRunInputData inputData ) {
    super( id, null, inputData );
    _classId = classId;
    _sName = sName;
  }

  public void addTest( ExecutedTest test ) {
    _tests.add( test );
  }

  public void addBeforeClass( MethodCall call ) {
    _beforeClass.add( call );
  }

  public void addAfterClass( MethodCall call ) {
    _afterClass.add( call );
  }

  /**
   * Getters return fresh arrays, so changes to them do not affect the suite.
   */
  public ExecutedTest[] getTests() {
    return _tests.toArray( new ExecutedTest[_tests.size()] );
  }

  public MethodCall[] getBeforeClass() {
    return _beforeClass.toArray( new MethodCall[_beforeClass.size()] );
  }

  public MethodCall[] getAfterClass() {
    return _afterClass.toArray( new MethodCall[_afterClass.size()] );
  }

  @Override
  public String getName() {
    return _sName;
  }

  /**
   * A suite with only before-class or after-class calls still counts as having data.
   */
  public boolean hasData() {
    return !_tests.isEmpty() || !_beforeClass.isEmpty() || !_afterClass.isEmpty();
  }
  
  @Override
  public LocationInfo getLocation() {
    return _inputData.getClassLocation( _classId );
  }
}
