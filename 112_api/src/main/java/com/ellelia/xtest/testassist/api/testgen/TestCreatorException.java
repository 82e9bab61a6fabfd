package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.testassist.api.TestAssistException;

/**
 * Test generation failure that can also list files affected by the failure. Each file is appended
 * to the message with its description and hash.
 */
public class TestCreatorException extends TestAssistException
{
  /**
   * Serializable through Throwable, so an explicit version id is declared.
   */
  private static final long serialVersionUID = 1L;

  
  /**
   * Describes one file involved in a failure: a text description, the file, and a hash recorded
   * for it.
   */
  static public class AffectedFile {
    
    public AffectedFile( String description_i, IFile file_i, Integer hashCode_i ) {
      _description = description_i;
      _file = file_i;
      // A null hash is stored as 0, so getFileHash never fails on unboxing.
      _fileHash = (hashCode_i == null) ? 0 : hashCode_i.intValue();
    }
    
    private final String _description;
    private final IFile _file;
    private final int _fileHash;
    
    public String getDescription() {
      return _description;
    }
    
    public IFile getFile() {
      return _file;
    }
    
    public int getFileHash() {
      return _fileHash;
    }
  }

  /**
   * Constructor for creating exception with given message and affected files information.
   * @param message_i - message to display
   * @param affectedFiles_i - details about affected files - the file reference, hash code 
   */
  public TestCreatorException( String message_i, AffectedFile ... affectedFiles_i ) {
    // The message is built before the fields are set, so createMessage must stay static and use
    // only its arguments.
    super( createMessage( message_i, null, affectedFiles_i ) );
    _affectedFiles = affectedFiles_i;
  }


  /**
   * Constructor for creating exception with given cause and affected files information.
   * @param cause_i -- cause of exception
   * @param affectedFiles_i - details about affected files - the file reference, hash code 
   */
  public TestCreatorException( Throwable cause_i, AffectedFile ... affectedFiles_i ) {
    // The message falls back to the cause's own message when none is given.
    super( createMessage(null, cause_i, affectedFiles_i), cause_i );
    _affectedFiles = affectedFiles_i;
  }

  /**
   * Constructor for creating exception with given message, cause and affected files information.
   * @param message_i - message to display
   * @param cause_i -- cause of exception
   * @param affectedFiles_i - details about affected files - the file reference, hash code 
   */
  public TestCreatorException( String message_i, Throwable cause_i, AffectedFile ... affectedFiles_i ) {
    super( createMessage( message_i, cause_i, affectedFiles_i ), cause_i );
    _affectedFiles = affectedFiles_i;
  }

  
  /**
   * Same array the varargs caller passed. It is null only when a caller explicitly passes null.
   */
  private final AffectedFile[] _affectedFiles;
  
  public AffectedFile [] getAffectedFiles() {
    return _affectedFiles;
  }
  
  private static final String createMessage( String aMessage, Throwable aCause, AffectedFile[] affectedFiles_i ) {
    StringBuilder builder = new StringBuilder();
    if( aMessage != null ) {
      builder.append( aMessage );
    } 
    else if( aCause != null ) {
      // A cause with no message adds nothing, so the text may start directly with the file lines.
      if( aCause.getMessage() != null ) {
        builder.append( aCause.getMessage() );
      }
    }
    if( affectedFiles_i != null ) {
      String ls = getLineSeparator();
      for( AffectedFile af : affectedFiles_i ) {
        builder.append( ls ).append("    ");
        builder.append( af.getDescription() ).append( ": " );
        IFile file = af.getFile();
        // A null file is printed as "null", and its hash is then omitted.
        builder.append( file );
        if( file != null ) {
          builder.append( ", hash=" ).append( af.getFileHash() );
        }
      }
    }
    return builder.toString();
  }
  
  private static String getLineSeparator() {
    // Uses the platform separator so the listing reads naturally in local logs; falls back to "\n"
    // if the property is absent.
    String ls = System.getProperty( "line.separator" );
    if( ls == null ) {
      ls = "\n";
    }
    return ls;
  }
}
