/*
 * Runs accurev show -fx streams, optionally limited to given stream names, and parses the XML
 * output with a SAX handler. The result maps depot name to a map from stream number to
 * ARStreamInfo. getStreams executes the command and then parses the captured output buffer, while
 * parseOutput can be called alone on any buffer. Only stream elements are read, each giving name,
 * depot, type, number and basis (parent) number. A duplicate number within one depot replaces the
 * earlier entry.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Command gets info about depot trees from accurev
 */
public class ARShowStreams extends ARAuthorizedAccessCommand {
//  stream
//  ms_stream
//  workspace
//  snapshot
//  passthrough

  public static final String PASSTHROUGH_STREAM_TYPE = "passthrough";
  public static final String NORMAL_STREAM_TYPE = "normal";
  public static final String WS_STREAM_TYPE = "workspace";

  /**
   * Holds one stream element; the type string is exposed only through the three is- tests, which
   * compare case-sensitively and are all false for a null type or any other type such as snapshot.
   */
  public static class ARStreamInfo {
    private final String _sStreamInfo;
    /**
     * Null when the element had no basisStreamNumber attribute.
     */
    private final Integer _parentId;
    private final Integer _id;
    private final String _sType;
    private final String _sDepot;

    public ARStreamInfo( String sName, String sDepot, Integer parentId, Integer id, String sType ) {
      _sStreamInfo = sName;
      _parentId = parentId;
      _id = id;
      _sType = sType;
      _sDepot = sDepot;
    }

    public String getName() {
      return _sStreamInfo;
    }

    public String getDepot() {
      return _sDepot;
    }

    public Integer getParentId() {
      return _parentId;
    }

    public Integer getId() {
      return _id;
    }

    public boolean isNormal() {
      return NORMAL_STREAM_TYPE.equals( _sType );
    }

    public boolean isWorkspace() {
      return WS_STREAM_TYPE.equals( _sType );
    }

    public boolean isPassThrough() {
      return PASSTHROUGH_STREAM_TYPE.equals( _sType );
    }
  }

  /**
   * @param asStreamNames stream names to show, when <code>null</code> no stream names are
   * passed to the command.
   */
  public ARShowStreams( RepositoryDescription desc, IScmPreferences prefs, String[] asStreamNames ) {
    super( desc, prefs );
    _asStreamNames = asStreamNames;
  }

  /**
   * Parses only the first getOutputBufferLength() bytes of the buffer.
   */
  public Map<String, Map<Integer, ARStreamInfo>> getStreams() throws SourceControlException {
    executeCommand();
    return parseOutput( getOutputBuffer(), getOutputBufferLength() );
  }

  /**
   * Needs no command instance, so any captured XML output can be parsed this way.
   */
  public static Map<String, Map<Integer, ARStreamInfo>> parseOutput( byte[] aOutputBuffer, int bufferLenght ) {
    final ShowStreamsHandler handler = new ShowStreamsHandler();

    parseXML( new ByteArrayInputStream( aOutputBuffer, 0, bufferLenght ), handler );
    return handler.getStreams();
  }

  @Override
  protected String[] getCommand() {
    List<String> list = new ArrayList<String>();
    list.add( SHOW );
    list.add( "-fx" );
    list.add( STREAMS );
    // A null array adds no names; each name becomes its own argument without quoting.
    if( _asStreamNames != null ) {
      for( String sStreamName : _asStreamNames ) {
        list.add( sStreamName );
      }
    }
    return getFullCommand( list.toArray( new String[ list.size() ] ) );
  }

  @Override
  protected String getId() {
    return "show_streams";
  }

  @Override
  protected String getCmdForProfiling( String[] asCommand ) {
    // Appends " streams" to the base profiling text so the label carries the subcommand.
    StringBuffer sb = new StringBuffer( super.getCmdForProfiling( asCommand ) );
    sb.append( ' ' ).append( STREAMS );
    return sb.toString();
  }

  private static final class ShowStreamsHandler extends DefaultHandler {
    public ShowStreamsHandler() {
      _streams = new HashMap<String, Map<Integer, ARStreamInfo>>();
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
      // Matched on qName, so the element must be unprefixed; all other elements are ignored.
      if( "stream".equals( qName ) ) {
        String sType = attributes.getValue( "type" );

        String sStreamName = attributes.getValue( "name" );

        String sDepotName = attributes.getValue( "depotName" );

        // A missing or non-numeric streamNumber throws NumberFormatException out of the parse,
        // since new Integer parses the text.
        Integer id = new Integer( attributes.getValue( "streamNumber" ) );

        String sParentId = attributes.getValue( "basisStreamNumber" );
        Integer parentId = sParentId == null ? null : new Integer( sParentId );

        ARStreamInfo info = new ARStreamInfo( sStreamName, sDepotName, parentId, id, sType );

        // Groups by depot name, creating each inner map on first use; for example depotName "D1",
        // streamNumber "3" and basisStreamNumber "1" end up at _streams["D1"][3] with parent id 1.
        // A missing depotName groups under a null key, which HashMap allows.
        Map<Integer, ARStreamInfo> streamsInDepot = _streams.get( sDepotName );
        if( streamsInDepot == null ) {
          streamsInDepot = new HashMap<Integer, ARStreamInfo>( 64 );
          _streams.put( sDepotName, streamsInDepot );
        }
        streamsInDepot.put( id, info );
      }
    }

    private Map<String, Map<Integer, ARStreamInfo>> getStreams() {
      return _streams;
    }

    /**
     * Filled during parsing and returned directly by getStreams.
     */
    private final Map<String, Map<Integer, ARStreamInfo>> _streams;
  }

  private final String[] _asStreamNames;
  private static final String STREAMS = "streams";
  private static final String SHOW = "show";
}
