/*
 * Compares two stream versions with accurev diff in XML form and returns one ARDiffChange per
 * relevant Change element. getChanges first looks up the pair of stream names in a static map
 * shared by every instance, and only on a miss runs the command and the SAX handler, storing the
 * parsed list; resetCache empties the map so later calls run accurev again. The handler builds
 * each change across events: a Change start creates it, Stream1 and Stream2 children fill its
 * before and after sides, and the Change end decides whether to keep it.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.Change.ChangeType;
import com.ellelia.xtest.scontrol.internal.accurev.ARPath;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ARDiffStreams extends ARAuthorizedAccessCommand {

  public ARDiffStreams( ARSourceControl scontrol, String sStream1, String sStream2 ) {
    super( scontrol );
    _sStream1 = sStream1;
    _sStream2 = sStream2;
  }

  public static void resetCache() {
    _CACHE.clear();
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmd = new ArrayList<String>();
    cmd.add( DIFF );
    cmd.add( "-fx" );
    cmd.add( "-i" );
    cmd.add( "-a" );
    cmd.add( "-v" );
    cmd.add( _sStream1 );
    cmd.add( "-V" );
    cmd.add( _sStream2 );
    String[] asCmd = cmd.toArray( new String[cmd.size()] );
    return getFullCommand( asCmd );
  }

  @Override
  protected boolean isErrorCode( int exitCode ) {
    // Exit codes 0 and 1 are both accepted, so a run that reports differences is not treated as a
    // failure; 2 or above is an error.
    if( exitCode > 1 ) {
      return true;
    }
    return false;
  }

  public List<ARDiffChange> getChanges() throws SourceControlException {
    Pair<String, String> key = new Pair<String, String>( _sStream1, _sStream2 );
    // Between this lookup and the put, another thread with the same stream pair may also miss and
    // run the command; the later put replaces the earlier list.
    List<ARDiffChange> result = _CACHE.get( key );
    if( result == null ) {
      executeCommand();
      // The very list stored in the cache is returned, here and on every later hit for the same
      // pair.
      result = parseChanges( getOutputBuffer(), getOutputBufferLength() );
      _CACHE.put( key, result );
    }
    return result;
  }

  public List<ARDiffChange> parseChanges( byte[] buffer, int length ) {
    ARDiffHandler handler = new ARDiffHandler();
    parseXML( new ByteArrayInputStream( buffer, 0, length ), handler );
    return handler.getChanges();
  }

  @Override
  protected String getId() {
    return DIFF;
  }

  private final class ARDiffHandler extends DefaultHandler {

    private ARDiffChange _current = null;

    private final List<ARDiffChange> _changes = new ArrayList<ARDiffChange>();

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes )
    throws SAXException {
      if( CHANGE.equals( qName ) ) {
        String sWhat = attributes.getValue( WHAT );

        _current = new ARDiffChange();
        _current.changeType = getChangeType( sWhat );
      } else {
        boolean bBefore = STREAM1.equals( qName );
        boolean bAfter = STREAM2.equals( qName );
        if( bBefore || bAfter ) {
          // Only an IsDir value of exactly no marks a file; a missing attribute counts as a
          // directory, so the element is skipped and that side of the change stays null.
          boolean bIsDir = !("no".equals( attributes.getValue( ISDIR ) ));
          if( bIsDir ) {
            return; // directories do not matter for diff
          }
          String sPath = attributes.getValue( NAME );
          String eid = attributes.getValue( EID );
          String sVersion = attributes.getValue( VERSION );
          if( bBefore ) {
            _current.pathBefore = getPath( _sStream1, sPath, eid );
            _current.versionBefore = sVersion;
          } else {
            _current.pathAfter = getPath( _sStream2, sPath, eid );
            _current.versionAfter = sVersion;
          }
        }
      }
    }

    @Override
    public void endElement( String uri, String localName, String qName )
    throws SAXException {
      if( CHANGE.equals( qName ) ) {
        // A change is kept only if its What mapped to a known type and at least one file side was
        // recorded; for instance a Change whose Stream entries were all directories is dropped.
        if( _current != null && _current.changeType != ChangeType.None ) {
          if( _current.pathBefore != null || _current.pathAfter != null ) { // allow absence of one of those
            // When only the before side exists, as for a deleted file, the after side is filled
            // with the same depot path and element id under the second stream; a missing before
            // side is left null.
            if( _current.pathAfter == null ) {
              _current.pathAfter = new ARPath( _sStream2, _current.pathBefore.getDepotRelativePath(), _current.pathBefore.getElementId() );
            }
            _changes.add( _current );
          }
        }
        // Cleared after every Change, kept or not, so the next Change starts fresh.
        reset();
      }
    }

    List<ARDiffChange> getChanges() {
      return _changes;
    }

    private void reset() {
      _current = null;
    }

    private ChangeType getChangeType( String sWhat ) {
      // version, created and not found map to Version, Added and Deleted; any other value,
      // including a missing attribute, becomes None and the change is later dropped.
      if( "version".equals( sWhat ) ) {
        return ChangeType.Version;
      } else if( "created".equals( sWhat ) ) {
        return ChangeType.Added;
      } else if( "not found".equals( sWhat ) ) {
        return ChangeType.Deleted;
      } else {
        Logger.getLogger().info( "Skipping Change with 'What' attribute: " + sWhat ); //$NON-NLS-1$
        return ChangeType.None;
      }
    }

    private ARPath getPath( String sStream, String path, String eid ) {
      // A null or non-numeric eid leaves the element id at -1 instead of failing the parse.
      int elementId = -1;
      try {
        elementId = Integer.parseInt( eid );
      } catch( NumberFormatException e ) {
        Logger.getLogger().warn( "Expected integer. Got: " + eid ); //$NON-NLS-1$
      }
      return new ARPath( sStream, path, elementId );
    }

  }

  public static class ARDiffChange {

    ARPath pathBefore = null;

    ARPath pathAfter = null;

    String versionBefore = null;

    String versionAfter = null;

    Change.ChangeType changeType = null;

    public ARPath getPathBefore() {
      return pathBefore;
    }

    public ARPath getPathAfter() {
      return pathAfter;
    }

    public String getVersionBefore() {
      return versionBefore;
    }

    public String getVersionAfter() {
      return versionAfter;
    }

    public ChangeType getChangeType() {
      return changeType;
    }

  }

  private final String _sStream1;
  private final String _sStream2;

  private static final String DIFF = "diff"; //$NON-NLS-1$

  private static final String CHANGE = "Change"; //$NON-NLS-1$
  private static final String WHAT = "What"; //$NON-NLS-1$

  private static final String STREAM1 = "Stream1"; //$NON-NLS-1$
  private static final String STREAM2 = "Stream2"; //$NON-NLS-1$
  private static final String NAME = "Name"; //$NON-NLS-1$
  private static final String EID = "eid"; //$NON-NLS-1$
  private static final String VERSION = "Version"; //$NON-NLS-1$
  private static final String ISDIR = "IsDir"; //$NON-NLS-1$

  private static final Map<Pair<String, String>, List<ARDiffChange>> _CACHE = new ConcurrentHashMap<Pair<String, String>, List<ARDiffChange>>();

}
