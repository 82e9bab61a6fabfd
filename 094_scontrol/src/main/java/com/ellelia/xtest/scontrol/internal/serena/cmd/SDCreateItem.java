/*
 * Adds a local file to source control as a new item by running a CI command. The private
 * constructor fills in any item spec, part spec or workset-relative path that the public
 * constructors leave out. createItem runs the command and parses the new item spec from its
 * standard output, while getCliCommand builds the argument list from the stored fields.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDItemSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDPartSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDUtil;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;

import java.io.File;

public class SDCreateItem extends AbstractSDExecCommand {

  private final File _localFile;
  private final SDItemSpec _itemSpec;
  private final SDPartSpec _partSpec;
  private final String _sComment;
  private final SDWorkset _wsInfo;
  private final String _sWorksetPath;

  public SDCreateItem( SDSourceControl scontrol, SDWorkset wsInfo, File localFile, String sComment )
      throws SourceControlException {
    this( scontrol, wsInfo, null, null, localFile, sComment, null );
  }

  public SDCreateItem( SDSourceControl scontrol, SDWorkset wsInfo, File localFile, String sWorksetPath,
      String sComment )
      throws SourceControlException {
    this( scontrol, wsInfo, null, null, localFile, sComment, sWorksetPath );
  }

  public SDCreateItem( SDSourceControl scontrol, SDWorkset wsInfo, SDPartSpec partSpec, SDItemSpec itemSpec,
      File localFile, String sComment ) throws SourceControlException {
    this( scontrol, wsInfo, partSpec, itemSpec, localFile, sComment, null );
  }

  /**
   * When no workset path is given, the missing specs and the path are all derived from the local
   * file using the repository description and preferences. When a path is given, it is kept as is
   * and the missing specs come from the workset instead. Specs passed in are never replaced.
   */
  private SDCreateItem( SDSourceControl scontrol, SDWorkset wsInfo, SDPartSpec partSpec, SDItemSpec itemSpec,
      File localFile, String sComment, String sWorksetPath )
      throws SourceControlException {
    super( scontrol );
    RepositoryDescription desc = scontrol.getRepositoryDescription();
    IScmPreferences prefs = scontrol.getPreferences();

    _localFile = localFile;
    _sComment = sComment;
    _wsInfo = wsInfo;

    if( sWorksetPath == null ) {
      if( itemSpec == null) {
        itemSpec = SDUtil.createItemSpec( desc, prefs, _localFile, null, null );
      }
      if( partSpec == null) {
        partSpec = SDUtil.getTopLevelPartSpec( desc, prefs, _localFile );
      }
      sWorksetPath = SDUtil.getWorksetRelativePath( desc, prefs, _localFile );
    }
    else {
      if( itemSpec == null) {
        itemSpec = SDUtil.createItemSpec( _wsInfo, _localFile );
      }
      if( partSpec == null) {
        partSpec = SDUtil.getPartSpec( _wsInfo );
      }
    }

    _partSpec = partSpec;
    _itemSpec = itemSpec;
    _sWorksetPath = sWorksetPath;
  }

  /**
   * Runs the command, then cuts the new spec out of standard output, from the product id followed
   * by a colon up to the first space after the semicolon. For output "Created P:X;1 ok" with
   * product id P, this yields "P:X;1".
   */
  public SDItemSpec createItem() throws SourceControlException {
    super.executeCommand();

    // The created item spec starts at "<product id>:" and ends at the first space after ';'
    final int startIdx = getStdOut().indexOf( _itemSpec.getProductId() + ':' );
    // This is the first semicolon anywhere in the output, not the first one after startIdx.
    final int endIdx1 = getStdOut().indexOf( ';' );
    final int endIdx2 = getStdOut().indexOf( ' ', endIdx1+1 );
    final String sItemSpec = getStdOut().substring( startIdx, endIdx2 );
    SDItemSpec result = SDItemSpec.parse( sItemSpec );
    
    return result;
  }

  @Override
  protected String getCliCommand() throws SourceControlException {
    RepositoryDescription description = getDescription();
    SDRepositoryProperties props = (SDRepositoryProperties)description.getRepositoryProperties();
    boolean bAutoIdGeneration = props.isAutoIdGeneration();

    final String sLibraryName = toLibraryName( _localFile );

    final StringBuffer sbCommand = new StringBuffer( CI );
    // When autoID generation is enabled, the item id must be blank
    sbCommand.append( ' ' );
    // With automatic id generation on, the id slot is sent empty. The revision is always sent
    // empty, so only the product id, variant and item type are copied from the stored spec.
    final String sItemId = bAutoIdGeneration ? "" : _itemSpec.getItemId();

    // revision is left blank
    final String sRevision = "";
    final SDItemSpec spec = new SDItemSpec( _itemSpec.getProductId(), sItemId, _itemSpec.getVariant(),
        _itemSpec.getItemType(), sRevision );

    sbCommand.append( quote( spec.toString() ) );

    sbCommand.append( " /USER_FILENAME=" );
    sbCommand.append( quote( _localFile.getAbsolutePath() ) );
    sbCommand.append( " /FILENAME=" );
    sbCommand.append( quote( sLibraryName ) );
    sbCommand.append( " /PART=" );
    sbCommand.append( quote( _partSpec.toString() ) );
    appendWorksetArg( sbCommand, _wsInfo );
    sbCommand.append( " /WS_FILENAME=" );
    // The stored workset path is normalized only here, when the argument is written.
    sbCommand.append( quote( SDUtil.normalizeWorksetPath( _sWorksetPath ) ) );

    // comment
    if( UString.isNonEmpty( _sComment ) ) {
      sbCommand.append( " /COMMENT=" ).append( quoteComment( _sComment ) );
    }
    sbCommand.append( " /KEEP" );

    return sbCommand.toString();
  }

  @Override
  protected String getId() {
    return CI;
  }

  /**
   * Builds a library file name by inserting a dash and the current time in milliseconds before the
   * last extension. "Test.java" becomes "Test-<millis>.java" and "a.b.c" becomes "a.b-<millis>.c",
   * while a name without a dot such as "Makefile" gets "-<millis>" appended.
   */
  private static String toLibraryName( File localPath ) {
    final String sName = localPath.getName();
    final int dotIndex = sName.lastIndexOf( '.' );
    if( dotIndex >= 0 ) {
      return sName.substring( 0, dotIndex ) + '-' + System.currentTimeMillis() + sName.substring( dotIndex );
    }
    return sName + '-' + System.currentTimeMillis();
  }

  // PRIVATE DATA

  private static final String CI = "CI";
}
