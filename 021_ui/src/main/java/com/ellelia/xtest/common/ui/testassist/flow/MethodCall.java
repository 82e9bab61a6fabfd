/*
 * One recorded method invocation in the flow tree, with its sub-calls as children. Class, method
 * and exception data are stored as ids and resolved through the run input data when asked for.
 * Sub-calls, arguments, call type, result, instance and exception id are filled in after
 * construction through the setters.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.ui.testassist.JUnitRunInputData;
import com.ellelia.xtest.resource.api.IFile;

import java.util.ArrayList;
import java.util.List;

public class MethodCall extends FlowTreeNode {

  public enum CallType {
    BeforeClass, Before, Test, After, AfterClass, OtherThread
  }

  private final long _classId;
  private final long _methodId;
  private final int _line;
  /**
   * -1 means no instance id has been set.
   */
  private long _instanceId = -1L;
  private Object _result = null;
  private IArgValue[] _args = null;
  private final List<MethodCall> _subCalls = new ArrayList<MethodCall>();
  /**
   * New calls default to Test until setCallType changes them; ExecutedTest selects top-level calls
   * by this value.
   */
  private CallType _callType = CallType.Test;
  /**
   * Any id of zero or below makes getExceptionInfo return null.
   */
  private long _exceptionId = -1L;

  public MethodCall(long id, long classId, long methodId, int line, FlowTreeNode parent,
      JUnitRunInputData inputData) {
    super(id, parent, inputData);
    _classId = classId;
    _methodId = methodId;
    _line = line;
  }

  @Override
  public String getName() {
    return _inputData.getMethodName(_methodId, false);
  }

  public MethodCall[] getSubCalls() {
    return _subCalls.toArray(new MethodCall[0]);
  }

  public ClassInfo getActualClassInfo() {
    return _inputData.getClassInfo(_classId);
  }

  public MethodInfo getMethodInfo() {
    return _inputData.getMethodInfo(_methodId);
  }

  public ExceptionInfo getExceptionInfo() {
    if (_exceptionId <= 0L) {
      return null;
    }
    return _inputData.getExceptionInfo(_exceptionId);
  }

  @Override
  public LocationInfo getLocation() {
    return _inputData.getMethodLocation(_methodId);
  }

  public LocationInfo getCallLocation() {
    if (_line < 0) {
      return null;
    }

    FlowTreeNode parent = getParent();
    if (!(parent instanceof MethodCall)) {
      return null;
    }

    ClassInfo parentClassInfo = ((MethodCall) parent).getActualClassInfo();
    if (parentClassInfo == null) {
      return null;
    }

    IFile file = parentClassInfo.getFile();
    if (file == null) {
      return null;
    }

    ISourceRange sourceRange = new SourceRange(_line);
    return new LocationInfo(file, sourceRange);
  }

  public CallType getCallType() {
    return _callType;
  }

  public boolean isTopCall() {
    return !(getParent() instanceof MethodCall);
  }

  public void addSubCall(MethodCall call) {
    _subCalls.add(call);
  }

  public void setExceptionId(long exceptionId) {
    _exceptionId = exceptionId;
  }

  public long getExceptionId() {
    return _exceptionId;
  }

  public void setCallType(CallType callType) {
    _callType = callType;
  }

  public void setInstanceId(long id) {
    _instanceId = id;
  }

  public long getInstanceId() {
    return _instanceId;
  }

  public void setResult(Object result) {
    _result = result;
  }

  public Object getResult() {
    return _result;
  }

  public void setArguments(IArgValue[] args) {
    _args = args;
  }

  public IArgValue[] getArguments() {
    // Never returns null: unset arguments come back as a shared empty array.
    return _args != null ? _args : NO_ARGS;
  }

  private static final IArgValue[] NO_ARGS = new IArgValue[0];

  public static final String OVERLIMIT_SUB_CALLS_KEY = "overlimit-sub-calls"; //$NON-NLS-1$

  public static final String PROPS_CHANGE_KEY = "props-change"; //$NON-NLS-1$

  public static final String NEW_FILES_KEY = "new-files"; //$NON-NLS-1$

  public static final String NEW_FILES_SEPARATOR = "|"; //$NON-NLS-1$
}
