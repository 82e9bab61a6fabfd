/*
 * Identifies a file or directory in a Serena repository by an item spec, a workset id and a
 * workset-relative path, and converts it to and from a colon-separated external form that parse
 * reads back. A directory is marked by an item spec built with asDir, whose item id is the
 * UNDEFINED placeholder; getParent always produces such a directory path in the same workset.
 * Equality comes in two strengths: equalsPath matches the item identity only, while equals also
 * requires the same revision, item type and relative path.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;

import java.io.File;

/**
 * Serena implementation of the IRepositoryPath interface
 */
public class SDPath implements IRepositoryPath {

  /**
   * @param itemSpec where the file lives
   * @param sRelativePath the path relative to the current directory
   */
  public SDPath( SDItemSpec itemSpec, String sWorksetId, String sRelativePath ) {

    _sWorksetId = sWorksetId;
    _itemSpec = itemSpec;

    // make sure the relative path is stored in the normalized workset form
    _sRelativePath = SDUtil.normalizeWorksetPath( sRelativePath );
  }

  /**
   * Matches item identity only: product id, item id and variant, compared case-sensitively.
   * Revision, item type, workset and relative path are ignored.
   */
  @Override
  public boolean equalsPath( IRepositoryPath path ) {
    if( !(path instanceof SDPath) )
      return false;
    SDPath other = (SDPath)path;
    return (_itemSpec.getItemId().equals( other._itemSpec.getItemId() )
            && _itemSpec.getProductId().equals( other._itemSpec.getProductId() )
            && UString.equals( _itemSpec.getVariant(), other._itemSpec.getVariant() ));
  }

  @Override
  public String getFileName() {
    return new File( _sRelativePath ).getName();
  }

  @Override
  public String toDisplayForm() {
    SDWorkset wsInfo = SDWorkset.fromPath( this );
    return wsInfo.getWorksetSpec() + ';' + getRelativePath();
  }

  /**
   * @see com.ellelia.xtest.scontrol.api.IRepositoryPath#toExternalForm()
   */
  @Override
  public String toExternalForm() {

    // The form is the item spec with its revision, followed by ":worksetId:relativePath" only when
    // both are non-null, e.g. "PROD:FOO C.A-SRC;1:WS:dir/foo.c".
    StringBuffer sbResult = new StringBuffer();
    // Always include the revision.
    sbResult.append( _itemSpec.toString( true ) );
    if( (_sRelativePath != null) && (_sWorksetId != null) ) {
      sbResult.append( SEPARATOR );
      sbResult.append( _sWorksetId );
      sbResult.append( SEPARATOR );
      sbResult.append( _sRelativePath );
    }
    return sbResult.toString();
  }

  /**
   * Parse the external form of a SDPath.
   */
  public static SDPath parse( String sRepositoryPath ) {

    // The item spec contains one ':' itself, so the second and third colons bound the workset id,
    // and everything after the third is the relative path, which may hold more colons. For the
    // example above this gives workset "WS" and path "dir/foo.c".
    int colonIndex = sRepositoryPath.indexOf( ':' );
    String sItemSpec = sRepositoryPath;
    String sRelativePath = null;
    String sWorksetId = null;

    if( (colonIndex > 0) && (sRepositoryPath.length() > colonIndex) ) {
      int secondColonIndex = sRepositoryPath.indexOf( ':', colonIndex + 1 );
      int thirdColonIndex = sRepositoryPath.indexOf( ':', secondColonIndex + 1 );

      if( (secondColonIndex != -1) && (thirdColonIndex != -1) ) {
        sItemSpec = sRepositoryPath.substring( 0, secondColonIndex );
        sWorksetId = sRepositoryPath.substring( secondColonIndex + 1, thirdColonIndex );
        sRelativePath = sRepositoryPath.substring( thirdColonIndex + 1 );
      }
    }

    // create the item spec first so any parsing errors are discovered 
    SDItemSpec itemSpec = SDItemSpec.parse( sItemSpec );
    if( itemSpec == null ) {
      return null;
    }
    if( sRelativePath == null ) {
      sRelativePath = "";
    }
    // A path without a workset section yields null, so SDHelper falls back to a generic
    // RepositoryPath.
    if( sWorksetId == null ) {
      Logger.getLogger().warn( "Illegal repository path - missing workset identifier" );
      return null;
    }
    return new SDPath( itemSpec, sWorksetId, sRelativePath );
  }

  /**
   * "dir/foo.c" gives "dir"; a top-level name has no parent and maps to "".
   */
  public SDPath getParent() {
    String sParent = new File( _sRelativePath ).getParent();
    if( sParent == null ) {
      sParent = "";
    }
    return new SDPath( SDItemSpec.asDir( _itemSpec.getProductId() ), _sWorksetId, sParent );
  }

  public String getRelativePath() {
    return _sRelativePath;
  }

  /**
   * Returns the workset Id.
   */
  public String getWorksetId() {
    return _sWorksetId;
  }

  public SDItemSpec getItemSpec() {
    return _itemSpec;
  }

  @Override
  public String toString() {
    return toExternalForm();
  }

  /**
   * Required by hashCode contract
   */
  @Override
  public int hashCode() {
    // Directory specs from asDir differ only by product, so directories hash by relative path.
    // File specs hash by their lowercased string, which matches the case-insensitive compare in
    // equals.
    if( isDir() ) {
      return _sRelativePath.hashCode();
    }
    return _itemSpec.hashCode();
  }

  public boolean isDir() {
    return SDItemSpec.UNDEFINED.equals( _itemSpec.getItemId() );
  }

  @Override
  public boolean equals( Object o ) {
    if( !(o instanceof SDPath) ) {
      return false;
    }

    SDPath other = (SDPath)o;
    SDItemSpec otherItemSpec = other.getItemSpec();
    if( !otherItemSpec.toString().equalsIgnoreCase( _itemSpec.toString() ) ) {
      return false;
    }

    if( !UString.equals( other.getRelativePath(), _sRelativePath ) ) {
      return false;
    }
    return true;
  }

  private final String _sRelativePath;
  private final SDItemSpec _itemSpec;
  private final String _sWorksetId;
  private static final long serialVersionUID = 1L;
  private static final String SEPARATOR = ":";
}
