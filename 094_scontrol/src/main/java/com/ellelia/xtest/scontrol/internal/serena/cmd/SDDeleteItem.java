/*
 * Deletes one item from source control with a DI command made of the quoted full item spec
 * followed by the workset argument; the spec and the workset are fixed at construction.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDItemSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;

public class SDDeleteItem extends AbstractSDExecCommand {

  public SDDeleteItem( SDSourceControl scontrol, SDWorkset wsInfo, SDItemSpec itemSpec ) {
    super( scontrol );
    _itemSpec = itemSpec;
    _wsInfo = wsInfo;
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.serena.cmd.AbstractSDExecCommand#getCliCommand()
   */
  protected String getCliCommand() throws SourceControlException {
    // Produces a line of the form DI "<item spec>" plus whatever appendWorksetArg adds for the
    // workset.
    final StringBuffer sbResult = new StringBuffer();
    sbResult  .append( DI )
              .append( ' ' )
              .append( quote( _itemSpec.toString() ) );
    
    appendWorksetArg( sbResult, _wsInfo );
    
    return sbResult.toString();
  }

  /*
   * @see AbstractSDExecCommand#getId()
   */
  protected String getId() {
    return DI;
  }

  // PRIVATE DATA
  
  private final SDItemSpec _itemSpec;
  private final SDWorkset _wsInfo;
  
  private final static String DI = "DI";
}
