/*
 * Test entry built from report data. Besides the base identity it holds fail and incomplete flags,
 * a class id and an unmodifiable view of its enclosing suites. Its stamp lists every field plus
 * the parent suite ids. Equality adds the parent list to location reference, id and name, while
 * isSimilarTo matches on looser criteria.
 */
package com.ellelia.jtest.tiacmd.dto;

import com.ellelia.jtest.tiacmd.utils.DTOStampPrinter;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TestData extends AbstractData implements ITestData
{
  private static final String RECORD_NAME = "TestData";
  private static final String FAIL_PROPERTY = "fail";
  private static final String INCOMPLETE_PROPERTY = "incomplete";
  private static final String CLASS_ID_PROPERTY = "classId";
  private static final String PARENTS_PROPERTY = "parents";
  private static final String EMPTY = "";
  private static final String PARENT_SEPARATOR = ", ";
  /**
   * Property order here must match the order of values passed in getStamp.
   */
  private static final String STAMP_PATTERN =
   DTOStampPrinter.prepareRecordPattern(
    RECORD_NAME,
    ID_PROPERTY, NAME_PROPERTY, LOCREF_PROPERTY, PROJECT_PROPERTY, METHODNAME_PROPERTY, QUALIFIEDNAME_PROPERTY, CLASSNAME_PROPERTY,
    FAIL_PROPERTY, INCOMPLETE_PROPERTY, CLASS_ID_PROPERTY, PARENTS_PROPERTY);

  private final boolean _bFail;
  private final boolean _bIncomplete;
  private final String _sClassId;

  private final List<ISuiteData> _cParentSuites;

  public TestData(final String sLocRef, final String sId, final String sName, final boolean bFail, final boolean bIncomplete,
                  final String sClassId, final List<SuiteData> cWrappingSuites)
  {
    super(sLocRef, sId, sName);
    this._bFail = bFail;
    this._bIncomplete = bIncomplete;
    this._sClassId = sClassId;
    // A null suite list throws NullPointerException, and the view reflects later changes to the
    // caller's list.
    this._cParentSuites = Collections.unmodifiableList(cWrappingSuites);
  }


  @Override
  public String getClassId(){
    return _sClassId;
  }

  @Override
  public boolean isFail()
  {
    return _bFail;
  }

  @Override
  public boolean isIncomplete()
  {
    return _bIncomplete;
  }

  @Override
  public List<ISuiteData> getParentSuites(){
    return _cParentSuites;
  }

  @Override
  public boolean isSimilarTo(final List<ITestData> searchTests)
  {
    // A match needs equal project, class name, name and location reference, with two nulls
    // counting as equal. Id, method and qualified names are not compared directly. An empty list
    // gives false.
    return searchTests.stream().anyMatch(testData ->
     Objects.equals(getProject(), testData.getProject()) &&
     Objects.equals(getClassName(), testData.getClassName()) &&
     Objects.equals(_sName, testData.getName()) &&
     Objects.equals(_sLocRef, testData.getLocRef())
    );
  }

  @Override
  public boolean equals(final Object o)
  {
   if(this == o){
    return true;
   }
   if(o == null || getClass() != o.getClass()){
    return false;
   }
   final TestData testData = (TestData)o;
   // Parent suites are compared as lists, so the same suites in another order make the tests
   // unequal.
   return Objects.equals(_sLocRef, testData._sLocRef) && Objects.equals(_sId, testData._sId) &&
           Objects.equals(_sName, testData._sName) && Objects.equals(_cParentSuites, testData._cParentSuites);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_sLocRef, _sId, _sName, _cParentSuites);
  }

  @Override
  public String toString()
  {
    return getStamp();
  }

  @Override
  public String getStamp()
  {
    String sParents = EMPTY;
    final int suitesCount = _cParentSuites.size();
    // Joins parent ids with ", " and adds no separator after the last one: ids s1 and s2 give "s1,
    // s2", and no parents give an empty string.
    for(int i=0; i<suitesCount; i++)
    {
     sParents += _cParentSuites.get(i).getId();
     if((i+1) < suitesCount){
      sParents += PARENT_SEPARATOR;
     }
    }
    return DTOStampPrinter.prepareRecord(STAMP_PATTERN, getId(), getName(), getLocRef(), getProject(), getMethodName(), getFullyQualifiedName(), getClassName(), Boolean.toString(_bFail), Boolean.toString(_bIncomplete), _sClassId, sParents);

  }
}
