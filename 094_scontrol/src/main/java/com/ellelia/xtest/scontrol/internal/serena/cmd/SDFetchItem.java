/*
 * Fetches an item's content into a file and returns it as bytes, keeping the most recent results
 * in a small cache shared by all instances. fetch first looks in the cache. On a miss it runs an
 * FI command that writes to the given output file or to a temporary one, reads the file back and
 * stores the bytes. The cache key is the item spec string built with the same flag as the
 * command's spec argument, and resetCaches empties the cache.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDItemSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDFetchItem extends AbstractSDExecCommand {

  public SDFetchItem( SDSourceControl scontrol, SDWorkset wsInfo, SDItemSpec itemSpec, File outputFile,
      boolean bDefaultRevision ) {
    super( scontrol );
    _itemSpec = itemSpec;
    _outputFile = outputFile;
    _wsInfo = wsInfo;
    _bDefaultRevision = bDefaultRevision;
  }

  /**
   * This form leaves the output file unset, so fetch supplies a temporary one, and the
   * default-revision flag is false.
   */
  public SDFetchItem( SDSourceControl scontrol, SDWorkset wsInfo, SDItemSpec itemSpec ) {
    super( scontrol );
    _itemSpec = itemSpec;
    _wsInfo = wsInfo;
    _bDefaultRevision = false;
  }

  public synchronized byte[] fetch() throws SourceControlException, IOException {
    byte[] content = CONTENT_CACHE.getContent( _itemSpec, _bDefaultRevision );
    if( content != null ) {
      return content;
    }

    boolean bDeleteOutputFile = false;
    // getCliCommand reads _outputFile, so the temporary file must be assigned before the command
    // runs. The finally block deletes it whether or not the run succeeds.
    if( _outputFile == null ) {
      IScmPreferences preferences = getPreferences();
      IParasoftServiceContext context = preferences.getContext();
      _outputFile = FileUtil.createTempFile( context, "xtest_serena", ".tmp" );
      bDeleteOutputFile = true;
    }
    try {
      super.executeCommand();
      content = IOUtils.toByteArray( _outputFile );
      // Only a run that completes without an exception stores its content.
      CONTENT_CACHE.setContent( _itemSpec, content, _bDefaultRevision );
    } finally {
      if( bDeleteOutputFile && _outputFile != null ) {
        _outputFile.delete();
      }
    }
    return content;
  }

  public static void resetCaches() {
    CONTENT_CACHE.resetCache();
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.serena.cmd.AbstractSDExecCommand#getCliCommand()
   */
  protected String getCliCommand() {
    final StringBuffer sbCommand = new StringBuffer();
    sbCommand.append( FI );
    sbCommand.append( ' ' );
    sbCommand.append( quote( _itemSpec.toString( !_bDefaultRevision ) ) );
    sbCommand.append( " /USER_FILENAME=" ).append( quote( _outputFile.getAbsolutePath() ) );
    sbCommand.append( " /NOEXPAND" ); // do not expand substitutions in the fetched content
    appendWorksetArg( sbCommand, _wsInfo );

    if( _outputFile.exists() ) {
      sbCommand.append( " /OVERWRITE" );
    }

    return sbCommand.toString();
  }

  @Override
  protected String getId() {
    return FI;
  }

  // PRIVATE DATA

  private final SDItemSpec _itemSpec;
  private final SDWorkset _wsInfo;
  private final boolean _bDefaultRevision;

  private File _outputFile = null;

  public static final class ContentCache {

    private ContentCache( int maxSize ) {
      _maxSize = maxSize;
    }

    public byte[] getContent( SDItemSpec itemSpec, boolean bDefaultRevision ) {
      String sKey = itemSpec.toString( !bDefaultRevision );
      return _itemContent.get( sKey );
    }

    public void setContent( SDItemSpec itemSpec, byte[] content, boolean bDefaultRevision ) {
      // Evicts in insertion order: with a limit of 3 and keys A, B and C stored, adding D removes
      // A first. Reads do not reorder the entries.
      if( _itemContent.size() == _maxSize ) {
        String sFirstKey = _fifo.remove( 0 );
        _itemContent.remove( sFirstKey );
      }

      String sKey = itemSpec.toString( !bDefaultRevision );
      _itemContent.put( sKey, content );
      _fifo.add( sKey );
    }

    private void resetCache() {
      _itemContent.clear();
      _fifo.clear();
    }

    private final Map<String, byte[]> _itemContent = new HashMap<String, byte[]>();
    private final List<String> _fifo = new ArrayList<String>();
    /**
     * The initial 5 is replaced by the constructor argument, so the shared cache holds 3 entries.
     */
    private int _maxSize = 5;

  }

  // Cache of fetched item content
  private static final ContentCache CONTENT_CACHE = new ContentCache( 3 );

  private static final String FI = "FI";
}
