package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.scontrol.FileRevisionStatus;

/**
 * Object holds AR file status.
 */
class ARFileStatus extends FileRevisionStatus {
 
  private final boolean _bIgnored; 
  
  /**
   * The ignored flag is kept only here; the parent class stores the controlled, modified and
   * working revision values.
   */
  ARFileStatus( boolean bControlled, boolean bModified, boolean bIgnored, String sWorkingRevision ) {
    super( bControlled, bModified, sWorkingRevision );
    _bIgnored = bIgnored;
  }

  /**
   * @return true if file is ignored.
   */
  public boolean isIgnored(){
    return _bIgnored;
  }
  
  private static final long serialVersionUID = 7092243278127069388L;


}
