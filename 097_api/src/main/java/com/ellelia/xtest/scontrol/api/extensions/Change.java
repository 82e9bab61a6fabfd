package com.ellelia.xtest.scontrol.api.extensions;

import com.ellelia.xtest.scontrol.api.IRepositoryPath;

import java.io.File;
import java.io.Serializable;

/**
 * This class represents change that was made to source file.
 * 
 */
public class Change implements Serializable
  {
  /**
   *  Types of file change
   */
  public enum ChangeType
    {
    None,    // no change
    Version, // version of file changed
    Added,   // file was added to repository
    Deleted  // file was deleted from repository
    }

  /**
   * Constructs Change object.
   * 
   * @param fileLocal absolute path to file.
   * @param type type of file change.
   * @param path1 path to the rev1 of the file (ignored by some types).
   * @param sRev1 rev1 of the file.
   * @param path2 path to the rev2 of the file (ignored by some types).
   * @param sRev2 rev2 of the file.
   */
  public Change( File fileLocal,
              ChangeType type,
              IRepositoryPath path1,
              String sRev1,
              IRepositoryPath path2,
              String sRev2 )
    {
    // Stores references without copying or validation; any argument may be null, and null paths or
    // revisions are accepted for types that ignore them.
    _localFile = fileLocal;
    _changeType = type;
    _pathBefore = path1;
    _pathAfter = path2;
    _sVersionBefore = sRev1;
    _sVersionAfter = sRev2;
    }

  /**
   * Absolute path to file or files diffed.
   * 
   * @return absolute path to file.
   */
  public File getLocalFile()
    {
    return _localFile;
    }

  /**
   * Path to the rev1 of the file. 
   * <p>
   * Note: The value may be null if source control system does not support
   * branches or for some change types (ignored by some types).
   * 
   * @return absolute path/url to file or files diffed.
   */
  public IRepositoryPath getPathBefore()
    {
    return _pathBefore;
    }

  /**
   * Revision diffed.
   * 
   * @return revision.
   */
  public String getVersionBefore()
    {
    return _sVersionBefore;
    }

  /**
   * Path to the rev2 of the file. 
   * <p>
   * Note: The value may be null if source control system does not support
   * branches or for some change types (ignored by some types).
   * 
   * @return absolute path/url to file or files diffed.
   */
  public IRepositoryPath getPathAfter()
    {
    return _pathAfter;
    }

  /**
   * Revision diffed.
   * 
   * @return revision.
   */
  public String getVersionAfter()
    {
    return _sVersionAfter;
    }

  /**
   * Type of file change.
   * 
   * @return {@see Change.ChangeType}.
   */
  public ChangeType getType()
    {
    return _changeType;
    }

  /**
   * Multi-line description of the change.
   */
  @Override
  public String toString()
    {
    // Uses the platform line separator, so the text differs between Windows and Unix; tests
    // comparing this output must not hard-code "\n".
    String ls = System.getProperty( "line.separator" );
    StringBuilder sb = new StringBuilder();
    sb.append( "CHANGE[" ).append( ls );
    sb.append( "   Type: " ).append( _changeType ).append( ls );
    // Throws NullPointerException if the change was built with a null local file, since the
    // constructor does not check it.
    sb.append( "   File: " ).append( _localFile.getAbsolutePath() ).append( ls );
    // Paths may be null for some change types, so they are guarded here; revisions below are
    // appended as-is and print "null" without a check.
    sb.append( "   Path1: " ).append( _pathBefore != null ? _pathBefore.toExternalForm() : "null" ).append( ls );
    sb.append( "   Path2: " ).append( _pathAfter != null ? _pathAfter.toExternalForm() : "null" ).append( ls );
    sb.append( "   Rev1: " ).append( _sVersionBefore ).append( ls );
    sb.append( "   Rev2: " ).append( _sVersionAfter ).append( ls );
    sb.append( ']' ).append( ls );
    return sb.toString();
    }

  /**
   * All fields are final, so a Change is immutable after construction apart from the state of the
   * objects it references.
   */
  private final File       _localFile;
  private final IRepositoryPath     _pathBefore;
  private final IRepositoryPath     _pathAfter;
  private final String     _sVersionBefore;
  private final String     _sVersionAfter;
  private final ChangeType _changeType;

  /**
   * Serialized form depends on these fields; a change to them calls for a new serialVersionUID to
   * keep old streams from being read as the new layout.
   */
  private static final long serialVersionUID = 1L;
  }
