/*
 * Runs svn diff in summarize mode with XML output, comparing the target path against the command's
 * own path, and turns the result into a list of path and modification pairs. diff() first executes
 * the command, then feeds the captured output bytes to a SAX Handler and returns the list that
 * handler built. The handler carries the current modification and the path text collected so far
 * from the start, text and end callbacks of each path element. Directory entries and entries whose
 * item is none add nothing.
 */
package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds differences in comparing <b>path</b> from <b>URL2</b> and <b>URL1</b>
 */
public class SVNDiffPaths extends SVNCommand {

  /**
   * Passed to svn, quoted, ahead of the command's own path as the first of the two compared
   * targets.
   */
  private final String _sTargetPath;

  /**
   * The constant names match the item attribute values svn writes, because the handler maps them
   * by exact name through Enum.valueOf.
   */
  public enum Modification{
    deleted,
    added,
    modified
  }

  //----------------------------------------------------------------------------

  public SVNDiffPaths( String sPath, String sTargetPath, String sUser, String sPassword, IScmPreferences prefs ) {
    super( sPath, sUser, sPassword, prefs );
    _sTargetPath = sTargetPath;
  }

  //----------------------------------------------------------------------------

  public List<DiffInfoContainer> diff() throws SourceControlException {
    executeCommand();
    Handler handler = new Handler();
    // Only the filled part of the output buffer is parsed; parse errors are just logged, so the
    // returned list may be partial or empty.
    parseXML( new ByteArrayInputStream( getOutputBuffer(), 0, getOutputBufferLength() ), handler );
    return handler._result;
  }

  //----------------------------------------------------------------------------
  // Command implementation
  //----------------------------------------------------------------------------

  @Override
  protected String[] getCommand() {
    // Example: target "URL2" and path "x" give the arguments diff --xml --summarize "URL2" "x",
    // placed after the common svn options.
    return createCommand( new String[]{ DIFF, XML_OUTPUT_FLAG, SUMMARIZE, quote( _sTargetPath ), quotedPath() } );
  }

  @Override
  protected String getId() {
    return DIFF;
  }

  //----------------------------------------------------------------------------

  private final class Handler extends DefaultHandler {

    /**
     * Set when an accepted path element starts and cleared once its entry is stored; while it is
     * set, text is collected.
     */
    private Modification _modification = null;

    private String _sPath = null;

    private final List<DiffInfoContainer> _result = new ArrayList<DiffInfoContainer>();

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes )
      throws SAXException {

      if( PATH.equals( qName ) ) {
        String sKind = attributes.getValue( KIND_ATTR );
        if( DIR.equals( sKind ) ) {
          // ignore DIRs
          return;
        }
        if( NONE.equals( attributes.getValue( ITEM ) ) ) {
          // no modification on path
          return;
        }
        try {
          // An item value outside the enum, for example "replaced", is logged at debug level and
          // that entry is skipped.
          _modification = Enum.valueOf( Modification.class, attributes.getValue( ITEM ) );
        }
        catch( IllegalArgumentException iae ) {
          Logger.getLogger().debug( MessageFormat.format( "Got unknown item attribute={0}", //$NON-NLS-1$
                                                          attributes.getValue( ITEM ) ) );
          return;
        }
        if( _modification == null ) {
          Logger.getLogger().warn( MessageFormat.format( "Got unknown modification={0}", //$NON-NLS-1$
                                                         attributes.getValue( ITEM ) ) );
          return;

        }
      }
    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException {
      // Text outside an accepted path element, such as whitespace between elements, is not
      // collected.
      if( _modification == null ) {
        return;
      }
      // The path text is appended to anything read before, so a value split across several callbacks
      // is kept whole.
      String sPiece = new String( ch, start, length );
      _sPath = _sPath == null ? sPiece : _sPath + sPiece;
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException {
      if( PATH.equals( qName ) ) {
        if( _modification == null || _sPath == null ) {
          return;
        }

        _result.add( new DiffInfoContainer( _sPath, _modification ) );
        // Clearing both fields lets the next path element start from an empty state.
        _modification = null;
        _sPath = null; // just in case, if parser will return XML with out chars() being called
      }
    }
  }

  /**
   * Container to keep SVN path with its modification
   */
  public static class DiffInfoContainer {

    /**
     * Holds the path text exactly as svn printed it, which may be a URL or a relative path.
     */
    public final String sUrl;

    public final Modification modification;

    //----------------------------------------------------------------------------

    public DiffInfoContainer( String sPath, Modification modify ) {
      sUrl = sPath;
      modification = modify;
    }
  }

  //----------------------------------------------------------------------------

  private static final String NONE = "none";

  private static final String DIR = "dir";

  private static final String ITEM = "item";

  private static final String PATH = "path";

  private static final String KIND_ATTR = "kind";

  private static final String DIFF = "diff"; //$NON-NLS-1$

  private static final String SUMMARIZE = "--summarize"; //$NON-NLS-1$
}
