/*
 * Cancels an item update with the client's CIU command sent through ExecCommand. The command is
 * CIU, then the quoted item spec (from its toString(true) form), then " /WORKSET=" and the quoted
 * workset spec when a workset is given. When the workset is null the argument is left out.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDItemSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;

public class SDCancelItemUpdate extends AbstractSDExecCommand
{
  //////////////////////
  // Fields

  private final SDItemSpec _itemSpec;
  private final SDWorkset _wsInfo;

  private final static String CIU = "CIU";


  //////////////////////
  // Methods

  public SDCancelItemUpdate( SDSourceControl scontrol, SDWorkset wsInfo, SDItemSpec itemSpec )
  {
    super( scontrol );

    _itemSpec = itemSpec;
    _wsInfo = wsInfo;
  }


  @Override
  protected String getCliCommand() throws SourceControlException
  {
    StringBuffer sbCommand = new StringBuffer();
    sbCommand.append( CIU );
    sbCommand.append( ' ' );
    sbCommand.append( quote( _itemSpec.toString( true ) ) );
    appendWorksetArg( sbCommand, _wsInfo );
    return sbCommand.toString();
  }


  @Override
  protected String getId()
  {
    return "CIU";
  }
}
