/*
 * Builds a query for items with given names under one parent directory of a workset. A single name
 * is passed inline, while several names are written to a temporary file and the command receives
 * that file's path. The parent directory is sent as a directory UID when DirUIDCache has one for
 * it, or else as a quoted relative path. The temporary file is kept in a field so that
 * executeCommand can delete it once the command has run.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Query for items with particular name.
 */
public class SDQueryItemByName extends SDQueryItem {

  /**
   * Set only by getAction when more than one name is queried. It stays null otherwise, and then
   * the cleanup in executeCommand does nothing.
   */
  private File _multiFile = null;

  private final String[] _asFiles;
  private final String _sParentRelativePath;
  private final boolean _bRecursive;

  protected SDQueryItemByName( final SDSourceControl scontrol, final SDWorkset wsInfo,
                               final String sFilename, final String sParentRelativePath,
                               final boolean bLatest, final Boolean extracted,
                               final boolean recursive ) {
    // Wraps the single name in a one-element array, so getAction takes the inline QueryItemsByName
    // form.
    this( scontrol, wsInfo, new String[] {
      sFilename
    }, sParentRelativePath, bLatest, extracted, recursive );
  }

  protected SDQueryItemByName( final SDSourceControl scontrol, final SDWorkset wsInfo,
                               final String[] asFileNames, final String sParentRelativePath,
                               final boolean bLatest, final Boolean extracted,
                               final boolean recursive ) {
    super( scontrol, wsInfo, bLatest, extracted );
    _asFiles = asFileNames;
    _sParentRelativePath = sParentRelativePath;
    _bRecursive = recursive;
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  protected String getId() {
    return "QueryItemsByName";
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  protected String[] getAction() throws SourceControlException {
    final List<String> result = new ArrayList<String>();
    // A length of exactly 1 selects the single-name action. Any other length, zero included,
    // selects the multi-name action backed by a file.
    if( _asFiles.length == 1 ) {
      result.add( "QueryItemsByName" );
    } else {
      result.add( "QueryMultipleItemsByName" );
    }
    result.add( _wsInfo.getProductId() );
    result.add( _wsInfo.getWorksetId() );

    if( _asFiles.length == 1 ) {
      result.add( quote( _asFiles[0] ) );
    } else {
      // The file is stored in the field before its path is added, so executeCommand can delete it
      // even if the command fails.
      _multiFile = getMultiFile();
      result.add( quote( _multiFile.getAbsolutePath() ) );
    }
    // An empty path addresses the workset root. A recursive root query sends ParentID "-" with an
    // empty path, and a non-recursive one sends ParentID "0" with path "-".
    if( UString.isEmpty( _sParentRelativePath ) ) {
      if( _bRecursive ) {
        result.add( "-" );
        result.add( "" );
      } else {
        result.add( "0" );
        result.add( "-" );
      }
    } else {
      // Cache key is the workset spec, then ':', then this relative path. A hit lets a
      // non-recursive query name the directory by UID instead of by path.
      final String sDirUID = DirUIDCache.getId( _wsInfo, _sParentRelativePath );
      // Example: a non-recursive query with cached UID "123" adds "123", "-", while a recursive
      // query or a cache miss adds "-" and the quoted path.
      if( _bRecursive || sDirUID == null ) {
        result.add( "-" );
        result.add( quote( _sParentRelativePath ) );
      } else {
        result.add( sDirUID );
        result.add( "-" );
      }
    }
    result.add( _bLatest ? "1" : "-" );
    result.add( _extracted == null ? "-" : _extracted.booleanValue() ? "Y" : "N" );
    result.add( _bRecursive ? "1" : "0" );
    return result.toArray( new String[result.size()] );
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  public int executeCommand() throws SourceControlException {
    // The finally block removes the names file whether the command succeeds or throws.
    try {
      return super.executeCommand();
    } finally {
      if( _multiFile != null ) {
        _multiFile.delete();
      }
    }
  }

  /**
   * Creates the temp file through the preferences' service context and writes every queried name
   * into it. An IOException is rethrown wrapped in a SourceControlException.
   */
  private File getMultiFile() throws SourceControlException {
    final IScmPreferences preferences = getPreferences();
    final IParasoftServiceContext context = preferences.getContext();
    try {
      File multiFile;
      multiFile = FileUtil.createTempFile( context, "serena", ".tmp" );
      FileUtil.writeFile( multiFile, Arrays.asList( _asFiles ) );
      return multiFile;
    } catch( final IOException e ) {
      throw new SourceControlException( e );
    }
  }

}
