/*
 * Base for report entries that keeps the location reference, id and name given to the constructor.
 * From the id it derives project, class name, qualified name and method name, and marks the entry
 * fully initialized only when that parse succeeds. Subclasses can run the parse again later with
 * another id.
 */
package com.ellelia.jtest.tiacmd.dto;

import com.ellelia.jtest.tiacmd.utils.ParserUtils;

public abstract class AbstractData implements IData
{
  protected static final String LOCREF_PROPERTY = "locRef";
  protected static final String ID_PROPERTY = "id";
  protected static final String NAME_PROPERTY = "name";
  protected static final String PROJECT_PROPERTY = "project";
  protected static final String METHODNAME_PROPERTY = "methodName";
  protected static final String QUALIFIEDNAME_PROPERTY = "qualifiedName";
  protected static final String CLASSNAME_PROPERTY = "className";
  protected final String _sLocRef;
  protected final String _sId;
  protected final String _sName;
  /**
   * These fields stay null until resolveQualifies accepts an id.
   */
  private String _sProject = null;
  private String _sMethodName = null;
  private String _sFullyQualifiedName = null;
  private String _sClassName = null;
  private boolean _bIsFullyInitialized = false;

  protected AbstractData(final String sLocRef, final String sId, final String sName)
  {
    this._sLocRef = sLocRef;
    this._sId = sId;
    this._sName = sName;
    resolveQualifies(sId);
  }

  @Override
  public String getLocRef()
  {
    return _sLocRef;
  }

  @Override
  public String getId()
  {
    return _sId;
  }

  @Override
  public String getName()
  {
    return _sName;
  }

  @Override
  public String getProject()
  {
    return _sProject;
  }

  @Override
  public String getMethodName()
  {
    return _sMethodName;
  }

  @Override
  public String getFullyQualifiedName()
  {
    return _sFullyQualifiedName;
  }

    @Override
    public String getClassName() {
        return _sClassName;
    }

  protected void resolveQualifies(final String sId)
  {
    if(sId == null){
      return;
    }
    // The id must split on '#' into exactly four parts. For example, "p#C#a.b.C#m" gives class
    // "C", qualified name "a.b.C" and method "m", with the project derived from "p". split drops
    // trailing empty parts, so "p#C#a.b.C#" yields three parts and is rejected.
    String[] parts = sId.split("#");
    // On rejection, values and the flag from any earlier successful parse are left in place, not
    // cleared.
    if(parts == null || parts.length != 4){
      return;
    }
    else{
      this._sProject = ParserUtils.getProjectId(parts[0]);
      this._sClassName = parts[1];
      this._sFullyQualifiedName = parts[2];
      this._sMethodName = parts[3];
      this._bIsFullyInitialized = true;
    }
  }

  @Override
  public boolean isFullyInitialized()
    {
        return _bIsFullyInitialized;
    }

}
