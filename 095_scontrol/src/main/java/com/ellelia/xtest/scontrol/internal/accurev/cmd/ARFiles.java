/*
 * Lists the repository paths under a stream location by running accurev files with XML output and
 * parsing each element entry. listFiles executes the command and feeds the output to a SAX handler
 * that filters entries by controlled status and, unless deleted files were requested, by defunct
 * status, then splits the rest into files and directories. File paths are collected as strings;
 * when recursive, each directory spawns a new ARFiles for its child path whose result is appended,
 * so the listing walks the tree depth first through separate accurev runs.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.ARPath;
import com.ellelia.xtest.scontrol.internal.accurev.ARRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ARFiles extends ARFileCommand {

   private String _sStream = null;
   private final boolean _bRecursive;
   private final boolean _bIncludeDeleted;

   private final ARSourceControl _scontrol;

   /**
    * Creates object that will list files from a given stream, slot or directory.
    *
    * @param scontrol         Source control instance.
    * @param path             Path to list.
    * @param bRecursive       Is search recursive.
    * @param bIncludeDeleted  Include defuncted files.
    */
   public ARFiles( ARSourceControl scontrol, ARPath path, boolean bRecursive,
                   boolean bIncludeDeleted ) {
      super( scontrol, path );
      // A null path never reaches this line, because the parent constructor rejects it with
      // IllegalArgumentException.
      _sStream = path.getStream();
      _bRecursive = bRecursive;
      _bIncludeDeleted = bIncludeDeleted;
      _scontrol = scontrol;
   }

   public List<String> listFiles() throws SourceControlException {
      final List<String> repositoryPaths = new ArrayList<String>();
      executeCommand();
      ARRepositoryProperties properties = getProperties();
      // Missing properties count as not being in virtual versions mode; the flag decides how
      // ARUtil judges whether a status is controlled.
      boolean bBackingStatusMode = properties != null && properties.isVirtualVersionsMode();
      ARFilesHandler handler = new ARFilesHandler( _sStream, _bIncludeDeleted, bBackingStatusMode );
      parseXML( new ByteArrayInputStream( getOutputBuffer(), 0, getOutputBufferLength() ),
                handler );
      List<ARPath> files = handler.getFiles();
      for( ARPath path : files ) {
         repositoryPaths.add( path.toString() );
      }

      // Directory entries themselves never appear in the result; without recursion they are
      // dropped, and with it only their contents are added, after all files of this level.
      if( _bRecursive ) {
         List<ARPath> dirs = handler.getDirs();
         for( ARPath dirPath : dirs ) {
            listDir( repositoryPaths, dirPath );
         }
      }
      return repositoryPaths;
   }

   private void listDir( List<String> result, ARPath dirPath )
   throws SourceControlException
   {
      // Only the last name of the listed directory is kept and combined with this command's own
      // depot path, while the element id comes from the directory entry; for example own path /src
      // and entry /src/util give /src combined with util. The child command always recurses
      // further.
      File dir = new File( dirPath.getDepotRelativePath() );
      String sName = dir.getName();
      ARFiles cmd = null;
      ARPath path = getRepositoryPath();
      ARPath childPath =
      new ARPath( path.getStream(), ARPath.combine( path.getDepotRelativePath(), sName ),
                  dirPath.getElementId() );
      cmd = new ARFiles( _scontrol, childPath, true, _bIncludeDeleted );
      result.addAll( cmd.listFiles() );
   }

   @Override
   protected String[] getCommand() {
      final List<String> cmd = new ArrayList<String>();
      cmd.add( FILES );
      cmd.add( "-fx" ); //$NON-NLS-1$
      if( getRepositoryPath() != null ) {
         ARPath path = getRepositoryPath();
         cmd.add( "-s" ); //$NON-NLS-1$
         cmd.add( _sStream );
         cmd.add( getQuotedDepotRelativePath( path ) );
      } else {
         cmd.add( getQuotedPath() );
      }
      return getFullCommand( cmd.toArray( new String[cmd.size()] ) );
   }

   @Override
   protected String getId() {
      return FILES;
   }

   private static final String FILES = "files"; //$NON-NLS-1$

   private static final class ARFilesHandler extends DefaultHandler {

      private ARFilesHandler( String sStream, boolean bIncludeDeleted, boolean bBackingStatusMode ) {
         _bIncludeDeleted = bIncludeDeleted;
         _bBackingStatusMode = bBackingStatusMode;
         _sStream = sStream;
      }

      @Override
      public void startElement( String uri, String localName, String qName, Attributes attributes )
      throws SAXException
      {
         if( "element".equals( qName ) ) {
            String sStatus = attributes.getValue( "status" );
            // Only the status string is known here, so the other fields are left null and -1.
            ARStat.Status status = new ARStat.Status( null, null, sStatus, -1 );
            if( !ARUtil.isControlledStatus( status, _bBackingStatusMode ) ) {
               return;
            }
            // Entries with either defunct marker are skipped unless deleted files were requested.
            if( !_bIncludeDeleted &&
                (status.hasStatus( "(defunct)" ) || status.hasStatus( "(defunct-target)" )) )
            {
               return;
            }
            String sLocation = attributes.getValue( "location" );
            if( sLocation.charAt( 0 ) == '.' ) {
               sLocation = IStringConstants.FILE_SEPARATOR + sLocation;
            }
            String sId = attributes.getValue( "id" );
            // Stays -1 when the id attribute is missing or not an integer.
            int id = -1;
            if( sId != null ) {
               try {
                  id = Integer.parseInt( sId );
               } catch( NumberFormatException e ) {
                  Logger.getLogger().warn( e ); // May never happen. <id> must always be integer in XML.
               }
            }
            ARPath path = new ARPath( _sStream, sLocation, id );
            String sIsDir = attributes.getValue( "dir" ); // "yes"   // NOI18N: this is XML-String not for UI
            // Unlike the stream diff parser, a missing dir attribute counts as a file; only the
            // exact value yes marks a directory.
            if( sIsDir != null && YES.equals( sIsDir ) ) {
               _dirs.add( path );
            } else {
               _files.add( path );
            }
         }
      }

      private List<ARPath> getFiles() {
         return _files;
      }

      private List<ARPath> getDirs() {
         return _dirs;
      }

      private final List<ARPath> _files = new ArrayList<ARPath>();
      private final List<ARPath> _dirs = new ArrayList<ARPath>();

      private final boolean _bIncludeDeleted;
      private final boolean _bBackingStatusMode;
      private final String _sStream;
      private static final String YES = "yes"; // NOI18N: this is XML-String not for UI

   }


}
