/*
 * Runs one svn status --xml --no-ignore -v call and reads the XML to report an SVNFileStatus for
 * each of a chosen set of files. The SAX handler walks entry elements, keeps only those whose path
 * resolved against the run directory equals one of the requested files, and gathers per-entry
 * state from wc-status and commit before storing a result when the entry closes. Requested files
 * that svn does not list get no map entry.
 */
package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.svn.SVNFileStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Returns status info of multiple files at once.
 */
public class SVNBatchStatus extends SVNCommand {

  public SVNBatchStatus( String sBaseDir, File[] aFilesToCheck, String sUser, String sPassword, IScmPreferences prefs ) {
    // With exactly one file the command targets that file itself; otherwise, including an empty
    // array, it targets the base directory and reports everything below it.
    super( aFilesToCheck.length == 1? aFilesToCheck[0].getAbsolutePath(): sBaseDir, sUser, sPassword, prefs );
    _examineFiles = new HashSet<File>( Arrays.asList( aFilesToCheck ));
  }

  public synchronized Map<File, SVNFileStatus> getStatuses() throws SourceControlException {
    executeCommand();
    ListHandler handler = new ListHandler();
    // Parses the raw output bytes up to the buffer length, with a fresh handler each call so
    // results do not mix between calls.
    parseXML( new ByteArrayInputStream( getOutputBuffer(), 0, getOutputBufferLength() ), handler );
    return handler.getStatuses();
  }

  protected String[] getCommand() {
    List<String> result = new ArrayList<String>( 4 );
    result.add( "--xml" );
    result.add( "--no-ignore" );
    result.add( "-v" );
    // --no-ignore makes ignored files show up so they can be reported as ignored, and -v lists
    // unchanged files too so they get a normal status.
    result.add( "status" );
    result.add( quotedPath() );
    
    String[] asCmd = createCommand( result.toArray( new String[ result.size() ] ));
    
    return asCmd;
  }
  
  protected String getId() {
    return "status";
  }


  
  private final class ListHandler extends DefaultHandler {
    
    @Override
    public void startElement( String uri, String localName, 
                              String qName, Attributes attributes) throws SAXException {
      if( ENTRY.equals( qName ) ) {
        entryStarted();
        _currentFile = new File( getRunDirectory(), attributes.getValue( PATH ));
        // Matching uses File equality, so the requested files must use the same path form as the
        // run directory joined with svn's relative path.
        if( !_examineFiles.contains( _currentFile ) ) {
          _currentFile = null; // it's not a file we're interested in - skipping it
        }
      } else if( _currentFile != null && WC_STATUS.equals( qName ) ) {
        String sStatus = attributes.getValue( ITEM );
        // Added, unversioned, external and ignored items count as not controlled; among controlled
        // items any state but normal, such as modified or conflicted, counts as modified.
        _bControlled = !NON_CONTROLLED_STATES.contains( sStatus );
        if( _bControlled ) {
          _bModified = !ITEM_STATUS_NORMAL.equals( sStatus );
        } else {
          _bIgnored = ITEM_STATUS_IGNORED.equals( sStatus );
        }
      } else if( _currentFile != null && COMMIT.equals( qName ) ) {
        // The commit revision becomes the working revision; an entry without a commit element
        // keeps null.
        _sWorkingRevision = attributes.getValue( REVISION );
      }
    }
    
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException {
      if( _currentFile != null && ENTRY.equals( qName ) ) {
        if( _bControlled ) {
          SVNFileStatus status = _bModified? SVNFileStatus.createModified( _sWorkingRevision ) : SVNFileStatus.createNormal( _sWorkingRevision );
          _statuses.put( _currentFile, status );
        } else {
          SVNFileStatus status = _bIgnored? SVNFileStatus.createIgnored() : SVNFileStatus.createUncontrolled();
          _statuses.put( _currentFile, status );
        }
      }
    }
    
    Map<File, SVNFileStatus> getStatuses() {
      return _statuses;      
    }

    /**
     * Clears the flags at every entry start so values from a previous entry never carry over.
     */
    private void entryStarted() {
      _bIgnored = false;
      _bControlled = false;
      _bModified = false;
      _sWorkingRevision = null;
    }

    private final Map<File, SVNFileStatus> _statuses = new HashMap<File, SVNFileStatus>();

    private File _currentFile = null;
    private boolean _bControlled = false;
    private boolean _bModified = false;
    private boolean _bIgnored = false;
    private String _sWorkingRevision = null;
    
    private static final String PATH = "path";
    private static final String ENTRY = "entry";
    private static final String WC_STATUS = "wc-status";
    private static final String COMMIT = "commit";
    private static final String ITEM = "item";
    private static final String REVISION = "revision";

  };
  
  private final Set<File> _examineFiles;

  private static final Set<String> NON_CONTROLLED_STATES = new HashSet<String>();
  static{
    NON_CONTROLLED_STATES.add( "added" );
    NON_CONTROLLED_STATES.add( "unversioned" );
    NON_CONTROLLED_STATES.add( "external" );
    NON_CONTROLLED_STATES.add( "ignored" );
  }
  
  private static final String ITEM_STATUS_NORMAL = "normal";
  private static final String ITEM_STATUS_IGNORED = "ignored";
  
}
