/*
 * Value object that pairs a test method with the unit that holds it, so results can be compared
 * and used in hash-based collections. Both fields are set only in the constructor.
 */
package com.ellelia.xtest.testassist.api.cbtest;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelUnit;

public class TestMethodData {
  private IModelMethod _testMethod;
  private IModelUnit _testUnit;

  public TestMethodData(IModelMethod testMethod, IModelUnit testUnit) {
    _testMethod = testMethod;
    _testUnit = testUnit;
  }

  public IModelMethod getTestMethod() {
    return _testMethod;
  }

  public IModelUnit getTestUnit() {
    return _testUnit;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TestMethodData)) {
      return false;
    }

    TestMethodData that = (TestMethodData)obj;

    // Null-safe comparison: two null methods count as equal, while a null and a non-null value
    // never match.
    if (_testMethod != null ? !_testMethod.equals(that._testMethod) : that._testMethod != null) {
      return false;
    }
    if (_testUnit != null ? !_testUnit.equals(that._testUnit) : that._testUnit != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // A null field counts as 0 so that equal objects hash alike; for example, method hash 2 and
    // unit hash 5 give 31*2+5 = 67.
    int result = _testMethod != null ? _testMethod.hashCode() : 0;
    result = 31 * result + (_testUnit != null ? _testUnit.hashCode() : 0);
    return result;
  }
}
