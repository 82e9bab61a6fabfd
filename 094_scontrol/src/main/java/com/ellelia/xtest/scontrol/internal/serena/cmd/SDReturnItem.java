/*
 * Builds the CLI text for RI with /KEEP, so an item is returned to the repository while staying
 * checked out. It can run on its own, or be queued in SDMultiCommand through addExecCommand, which
 * wraps this text as an ExecCommand line.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDItemSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;

/**
 * Returns item to repository while keeping it checked out in workset (RI /KEEP).
 */
/*------------------------------------------------------------------------------------------*/
public class SDReturnItem extends AbstractSDExecCommand {

  private final SDItemSpec _itemSpec;
  private final String _sComment;
  private final SDWorkset _wsInfo;

  /**
   * The same constant is both the CLI verb and the command ID.
   */
  private static final String RI = "RI";

  public SDReturnItem( final SDSourceControl scontrol, final SDWorkset wsInfo,
                       final SDItemSpec itemSpec, final String sComment ) {
    super( scontrol );
    _itemSpec = itemSpec;
    _sComment = sComment;
    _wsInfo = wsInfo;
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  protected String getCliCommand() throws SourceControlException {
    final StringBuffer sbCommand = new StringBuffer();
    sbCommand.append( RI );
    // The item spec is quoted so that it stays one CLI argument.
    sbCommand.append( ' ' ).append( quote( _itemSpec.toString( false ) ) );
    sbCommand.append( " /KEEP" );
    // The workset argument is appended by the base class helper, after /KEEP and before any
    // comment.
    appendWorksetArg( sbCommand, _wsInfo );
    // A null or empty comment leaves out /COMMENT entirely. Otherwise the text has the form RI
    // "<spec>" /KEEP <workset> /COMMENT=<quoted comment>.
    if( UString.isNonEmpty( _sComment ) ) {
      sbCommand.append( " /COMMENT=" ).append( quoteComment( _sComment ) );
    }
    return sbCommand.toString();
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  protected String getId() {

    // Reuses the CLI verb as the command ID.
    return RI;
  }
}
