/*
 * Suite entry whose equality and hash use only location reference, id and name, so parsing the id
 * again never changes them.
 */
package com.ellelia.jtest.tiacmd.dto;

import com.ellelia.jtest.tiacmd.utils.DTOStampPrinter;

import java.util.Objects;

public class SuiteData extends AbstractData implements ISuiteData
{
  private static final String RECORD_NAME = "SuiteData";
  private static final String STAMP_PATTERN = DTOStampPrinter.prepareRecordPattern(RECORD_NAME, ID_PROPERTY, NAME_PROPERTY, LOCREF_PROPERTY, PROJECT_PROPERTY, METHODNAME_PROPERTY, QUALIFIEDNAME_PROPERTY, CLASSNAME_PROPERTY);

  /**
   * Returns the name rather than the qualified name parsed from the id, and the stamp uses this
   * value.
   */
  @Override
  public String getFullyQualifiedName() {
        return getName();
    }

  public SuiteData(final String sLocRef, final String sId, final String sName)
  {
    super(sLocRef, sId, sName);
  }

  /**
   * Runs the id parse again with another id, replacing project, class, qualified and method names
   * when that id has four parts. The stored id itself stays unchanged.
   */
  public void refillParentQualifies(final String sId)
  {
    resolveQualifies(sId);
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
    final SuiteData suiteData = (SuiteData)o;
    return  Objects.equals(_sLocRef, suiteData._sLocRef) && Objects.equals(_sId, suiteData._sId) &&
            Objects.equals(_sName, suiteData._sName);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_sLocRef, _sId, _sName);
  }

  @Override
  public String toString()
  {
    return getStamp();
  }

  @Override
  public String getStamp()
  {
    // Values must stay in the same order as the property names given to the pattern.
    return DTOStampPrinter.prepareRecord(STAMP_PATTERN, getId(), getName(), getLocRef(), getProject(), getMethodName(), getFullyQualifiedName(), getClassName());
  }

}
