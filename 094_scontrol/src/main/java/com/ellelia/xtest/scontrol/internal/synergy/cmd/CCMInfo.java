/*
 * Runs the ccm info command for one path or several files and turns its output into a map from
 * each requested File to an Info holding object spec, status, task list and creation and
 * modification times. The format argument asks for five properties; in web mode the two time
 * properties go through SynergyUtil.toDateFormatProperty. getProperties executes the command, and
 * if it fails it still parses standard output when either stream reports a version that could not
 * be identified. toProperties then matches parsed entries back to the requested files, first by
 * base name and then by the full spec string.
 */
package com.ellelia.xtest.scontrol.internal.synergy.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyObjectSpec;
import com.ellelia.xtest.scontrol.internal.synergy.SynergySourceControl;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CCMInfo extends CCMCommand {

  /**
   * Fixes token order for parseInfos: 0 object name, 1 status, 2 task, 3 create time, 4 modify
   * time; the line filter compares against this array's length.
   */
  private static final String INFO_CMD = "info";
  private static final String[] PROPERTIES  = new String[] {
    "%objectname",
    "%status",
    "%task",
    "%create_time",
    "%modify_time" };
  
  /**
   * Keeps the same five properties in the same order as PROPERTIES, so the token-count check and
   * index mapping in parseInfos hold in web mode too.
   */
  private static final String[] WEB_PROPERTIES  = new String[] {    
    "%objectname",
    "%status",
    "%task",    
    SynergyUtil.toDateFormatProperty( "create_time" ),    
    SynergyUtil.toDateFormatProperty( "modify_time" )    
  };
  
  /**
   * Searched for in both stderr and stdout to decide whether a failed command still yields usable
   * output.
   */
  private static final String UNKNOWN_VERSION_MSG = "could not be identified";
  
  /**
   * Holds the caller's File objects, which become the keys of the map returned by getProperties.
   */
  private final File[] _aFiles;
  private final String _sDelimiter;

  public CCMInfo( SynergySourceControl sourceControl, String sFilePath )
      throws SourceControlException
  {
    super( sourceControl, getArgs( sourceControl.isWebMode() ), sFilePath );   
    _aFiles = new File[] { new File( sFilePath ) };
    _sDelimiter = sourceControl.getDelimiter();
  }

  public CCMInfo( SynergySourceControl sourceControl, File[] aFiles )
      throws SourceControlException
  {
    // The command gets the converted paths, while _aFiles keeps the original File objects for
    // matching results later.
    super( sourceControl, getArgs( sourceControl.isWebMode() ), toAbsolutePaths( aFiles ) );
    _aFiles = aFiles;
    _sDelimiter = sourceControl.getDelimiter();
  }

  private static String[] getArgs( boolean bWebMode ) {
    return bWebMode ?
      new String[] { INFO_CMD, "-f", getFormatParam( WEB_PROPERTIES ) } :
      new String[] { INFO_CMD, "-f", getFormatParam( PROPERTIES ) };    
  }

  /**
   * Parse the information about the file versions.
   *
   * @return the map containing file objects and their properties
   */
  public Map<File, Info> getProperties() throws SourceControlException {
    // On failure the exception is rethrown only when neither stream contains UNKNOWN_VERSION_MSG;
    // otherwise whatever stdout holds is parsed, so the map may cover only some files.
    String sOutput = null;
    try {
      executeCommand();
      sOutput = getStdOut();
    } catch ( SourceControlException e ) {
      // try to extract all information we can get
      sOutput = getStdOut();
      String sError = getStdErr();
      // if error is caused by inability to identify version parse it further
      if( sError.indexOf( UNKNOWN_VERSION_MSG ) == -1 &&
          sOutput.indexOf( UNKNOWN_VERSION_MSG ) == -1 )
      {
        throw e;
      }
    }
    return toProperties( sOutput );
  }

  private Map<File, Info> toProperties( String sOutput ) {
    Map<File, Info> result = new HashMap<File, Info>();

    List<Info> parsedInfos = parseInfos( sOutput, _sDelimiter );

    // try some optimization
    if( _aFiles.length == 1 && parsedInfos.size() == 1 ) {
      result.put( _aFiles[0], parsedInfos.get( 0 ) );
    } else {
      // Keyed by File.getName(); if two requested files share a base name, the later one replaces
      // the earlier in this map.
      Map<String, File> nameToFile = getFileNamesMap( _aFiles );

      for( Info info : parsedInfos ) {
        File file = nameToFile.get( info.getName() );

        if( file == null ) {
          // Fallback lookup uses the whole spec rendered with the session delimiter, for entries
          // whose plain name does not match a file name.
          file = nameToFile.get( info.getSpec().toString( _sDelimiter ) );
        }

        // Unmatched entries are logged and dropped, so the result can hold fewer entries than
        // files requested.
        if( file == null ) {
          Logger.getLogger().warn( "Cannot find file for name: " + info.getName() );
        } else {
          result.put( file, info );
        }
      }
    }

    return result;
  }

  public static List<Info> parseInfos( String sOutput, String sDelimiter ) {
    // build a list of output lines
    List<String> lines = getLines( sOutput );

    // create list of extracted elements
    List<Info> parsedInfos = new ArrayList<Info>( lines.size() );

    // parse output and find properties
    for( String sLine : lines ) {
      String[] tokens = splitFormattedLine( sLine );
      // Lines that do not split into exactly five tokens, such as headers or message text, are
      // skipped.
      if( tokens.length != PROPERTIES.length ) {
        continue;
      }

      String sObjSpec = tokens[ 0 ].trim();
      if( UString.isEmpty( sObjSpec ) ) {
        continue;
      }

      // "<void>" in any of these four fields becomes null; other values are kept trimmed.
      String sStatus = checkVoid( tokens[ 1 ].trim() );
      String sTasks = checkVoid( tokens[ 2 ].trim() );
      String sCreateTime = checkVoid( tokens[ 3 ].trim() );
      String sModifyTime = checkVoid( tokens[ 4 ].trim() );

      SynergyObjectSpec spec = SynergyObjectSpec.create( sObjSpec, sDelimiter );
      Info info = new Info( spec, sStatus, sTasks, sCreateTime, sModifyTime );

      parsedInfos.add( info );
    }
    return parsedInfos;
  }

  private static Map<String, File> getFileNamesMap( File[] aFiles ) {
    Map<String, File>result = new HashMap<String, File>();
    for( File file : aFiles ) {
      result.put( file.getName(), file );
    }
    return result;
  }

  private static String checkVoid( String sStatus ) {
    return "<void>".equals( sStatus ) ? null : sStatus;
  }

  /**
   * Immutable snapshot of one object's properties; fields may be null where the output said
   * "<void>".
   */
  public static final class Info implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SynergyObjectSpec _spec;
    private final String _sStatus;
    private final String _sTasks;
    private final String _sCreateTime;
    private final String _sModifyTime;

    private Info( SynergyObjectSpec spec,
                  String sStatus, String sTasks,
                  String sCreateTime, String sModifyTime )
    {
      _spec = spec;
      _sStatus = sStatus;
      _sTasks = sTasks;
      _sCreateTime = sCreateTime;
      _sModifyTime = sModifyTime;
    }
    
    /**
     * Builds an Info whose spec carries only the name and whose status, task and time fields are
     * all null, so getTask returns null and isModified returns false.
     */
    public static Info createEmptyInfo( String sFileName ) {
      return new Info( new SynergyObjectSpec( sFileName, null, null, null), null, null, null, null );
    }
    
    public String getName() {
      return _spec.getName();
    }

    public SynergyObjectSpec getSpec() {
      return _spec;
    }

    public boolean isCheckedOut() {
      return SynergyUtil.isCheckedOut( _sStatus );
    }

    /**
     * True only for a checked-out object with both timestamps present whose parsed modify time is
     * strictly later; for example, create 1000 and modify 2000 give true, while equal values give
     * false.
     */
    public boolean isModified() {
      if( !isCheckedOut() ) {
        return false;
      }
      
      if ( UString.isEmpty( _sCreateTime ) || UString.isEmpty( _sModifyTime ) ) {
        return false;
      }

      long createTime = SynergyUtil.parseDate( _sCreateTime );
      long modifyTime = SynergyUtil.parseDate( _sModifyTime );
      if ( modifyTime > createTime ) {
        return true;
      }

      return false;
    }

    public String getVersion() {
      return _spec.getVersion();
    }

    public String getTask() {
      if( UString.isEmpty( _sTasks ) ) {
        return null;
      }
      // Only the first task counts: "12, 15" yields "12". A string made only of commas splits into
      // an empty array, so the untrimmed original is returned instead.
      String[] asTasks = _sTasks.split( "," );
      return asTasks.length > 0 ? asTasks[0].trim() : _sTasks;
    }

    public boolean isEmpty() {
      return !_spec.isComplete();
    }
  }
}
