package com.ellelia.xtest.scontrol.internal.perforce;

/**
 * Represents a perforce integs entry, i.e. a dependency between a path on a branch to a path on another.
 * <pre>
 *   //depot/3.1/dir    - moved from //depot/trunk/dir
 * </pre>
 * can be represented as:
 * <pre>
 *   first path: //depot/3.1/dir    second path: //depot/trunk/dir    type: Type.MovedFrom
 * </pre> 
 *  
 */
public final class IntegrationRecord
{

  /**
   * The boolean tells whether the first path was integrated from the second; "from" types carry
   * true, "into" types false.
   */
  public enum Type {
    BranchFrom( "- branch from", true),
    BranchInto( "- branch into", false),
    MergeFrom( "- merge from", true),
    MergeInto( "- merge into", false),
    MovedFrom( "- moved from", true),
    MovedInto( "- moved into", false),
    CopyFrom( "- copy from", true),
    CopyInto( "- copy into", false),
    /**
     * Ignored counts as a "from" record, its counterpart IgnoredBy as "into".
     */
    Ignored( "- ignored", true),
    IgnoredBy( "- ignored by", false),
    DeleteFrom( "- delete from", true),
    DeleteInto( "- delete into", false),
    EditFrom( "- edit from", true),
    EditInto( "- edit into", false),
    AddFrom( "- add from", true),
    AddInto( "- add into", false);

    private String _sKeyword;
    private boolean _bIntegrationFrom;
    
    private Type(String sKeyword, boolean bIntegrationFrom) {
      _sKeyword = sKeyword;
      _bIntegrationFrom = bIntegrationFrom;
    }

    /**
     * The text as it appears in the integs output, which toString reproduces.
     */
    public String getKeyword() {
      return _sKeyword;
    }
    
     /**
       * Whether the record states that the first path was integrated from the second one.
       */
    public boolean isIntegrationFrom() {
      return _bIntegrationFrom;
    }
    
  }

  private final String _sPath1;
  private final String _sPath2;
  private final Type _type;

  public IntegrationRecord( String sPath1, String sPath2, Type type ) {
    _sPath1 = sPath1;
    _sPath2 = sPath2;
    _type = type;
  }
  
  public String getPath1() {
    return _sPath1;
  }
  public String getPath2() {
    return _sPath2;
  }

  public Type getType() {
    return _type;
  }
  
  @Override
  public String toString() {
    return getPath1() + " " + getType().getKeyword() + " " + getPath2();
  }

}
