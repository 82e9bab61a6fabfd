package com.ellelia.xtest.common.ui.xeditors;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.function.Function;

/**
 * Checks that an editor holds a URL, or (without a warning message) a file path. With a warning
 * message a URL of the plain <code>http</code> protocol is accepted with that warning. Variables in
 * the value are resolved first; an empty value is valid only when allowed; in directory mode an
 * existing path must be a directory.
 */
public class URLValidator implements IXEditorValidator {

  private final IXEditor _editor;

  private final String _sErrorMessage;

  private final String _sWarningMessage;

  private boolean _bEmptyPathAllowed = false;

  private boolean _bDirectoryMode = false;

  private Function<String, String> _variablesResolving = Function.identity();

  public URLValidator( IXEditor editor, String sErrorMessage ) {
    this( editor, sErrorMessage, null );
  }

  public URLValidator( IXEditor editor, String sErrorMessage, String sWarningMessage ) {
    _editor = editor;
    _sErrorMessage = sErrorMessage;
    _sWarningMessage = sWarningMessage;
  }

  public void setEmptyPathAllowed( boolean bAllowed ) {
    _bEmptyPathAllowed = bAllowed;
  }

  public void setDirectoryMode( boolean bDirectoryMode ) {
    _bDirectoryMode = bDirectoryMode;
  }

  public void setVariablesResolving( Function<String, String> resolving ) {
    _variablesResolving = resolving != null ? resolving : Function.<String>identity();
  }

  @Override
  public XEditorValidatorResult validate( Object value ) {
    // A disabled editor always passes, so a value it holds cannot make the page invalid.
    if( !_editor.isEnabled() ) {
      return XEditorValidatorResult.createOkResult();
    }
    // A null value counts as empty, and blanks around the value are trimmed before any check.
    String sValue = value == null ? "" : value.toString().trim(); //$NON-NLS-1$
    if( sValue.length() == 0 ) {
      return _bEmptyPathAllowed ? XEditorValidatorResult.createOkResult() :
                                  XEditorValidatorResult.createErrorResult( _sErrorMessage );
    }
    // Variables are resolved only for a non-empty value; a null from the resolver is an error.
    String sResolved = _variablesResolving.apply( sValue );
    if( sResolved == null ) {
      return XEditorValidatorResult.createErrorResult( _sErrorMessage );
    }
    File file = null;
    // A drive letter is not a scheme, so "C:\dir" is checked as a path and not as a URL.
    if( hasScheme( sResolved ) ) {
      try {
        // A scheme with no protocol handler makes the constructor throw MalformedURLException, so
        // it is an error.
        URL url = new URL( sResolved );
        if( "file".equals( url.getProtocol() ) ) { //$NON-NLS-1$
          // A file URL goes on to the path checks below, including directory mode.
          file = new File( url.getPath() );
        } else if( _sWarningMessage != null && "http".equals( url.getProtocol() ) ) { //$NON-NLS-1$
          return XEditorValidatorResult.createWarningResult( _sWarningMessage );
        } else {
          // Any other protocol is accepted, and so is http when no warning message is set.
          return XEditorValidatorResult.createOkResult();
        }
      } catch( MalformedURLException e ) {
        return XEditorValidatorResult.createErrorResult( _sErrorMessage );
      }
    } else if( _sWarningMessage != null ) {
      // a URL is required
      return XEditorValidatorResult.createErrorResult( _sErrorMessage );
    } else {
      try {
        // Paths.get throws InvalidPathException for a string the default file system cannot hold
        // as a path.
        file = Paths.get( sResolved ).toFile();
      } catch( InvalidPathException e ) {
        return XEditorValidatorResult.createErrorResult( _sErrorMessage );
      }
    }
    // A path that does not exist yet passes; only an existing file that is not a directory fails.
    if( _bDirectoryMode && file.exists() && !file.isDirectory() ) {
      return XEditorValidatorResult.createErrorResult( _sErrorMessage );
    }
    return XEditorValidatorResult.createOkResult();
  }

  /**
   * @return <code>true</code> if the value starts with a URL scheme (longer than a drive letter)
   */
  private static boolean hasScheme( String sValue ) {
    int idx = sValue.indexOf( ':' );
    // Rejects a missing colon (-1), a leading colon (0) and a one-letter prefix (1), such as "C:".
    if( idx < 2 ) {
      return false;
    }
    // Each character before the colon must be a letter, digit, '+', '-' or '.'; "my file:x" fails
    // on the space.
    for( int i = 0; i < idx; i++ ) {
      char c = sValue.charAt( i );
      if( !(Character.isLetterOrDigit( c ) || c == '+' || c == '-' || c == '.') ) {
        return false;
      }
    }
    return true;
  }
}
