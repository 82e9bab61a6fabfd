/*
 * Parses context data files into an index of TYPE and FUNCTION regions and finds the region that
 * encloses a given line of a given file. FILE records map numeric ids to file names, and later
 * TYPE or FUNCTION records point at those ids, so an id must appear before it is used. collectData
 * fills one shared map that getEntry reads, and several files merge into it.
 */
package com.ellelia.xtest.cpp.filter.violationmessagedecorator;

import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.common.UObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class ContextDataEntryManager {

  /**
   * Maps file name to start line to end line to entry. The inner TreeMaps keep their keys sorted
   * so getEntry can use floor and ceiling lookups, and a second record with the same file, start
   * and end replaces the first.
   */
  private final Map<String, NavigableMap<Integer, NavigableMap<Integer, ContextDataEntry>>> _entryMap = new HashMap<>();

  /**
   * Collect context data from the file and store it in internal recources.
   * @param dataFile - data file with context elements
   */
  public void collectData( File dataFile ) {

    try ( BufferedReader reader = new BufferedReader(
        new InputStreamReader( Files.newInputStream( dataFile.toPath() ), EncodingUtil.getNativeEncoding() ) ) ) {
      String sLine;
      Map<Integer, String> files = new HashMap<>();
      // Holds the start-line map for the previous record's file, so consecutive records in one
      // file skip the HashMap lookup.
      NavigableMap<Integer, NavigableMap<Integer, ContextDataEntry>> lastMap = null;
      String sLastFile = null;
      while ( (sLine = reader.readLine()) != null ) {
        if ( IContextDataFileConstants.FILE.equals( sLine ) ) {
          String sFileName = ViolationMessageDecoratorUtil.STRING_POOL.get( reader.readLine() );
          Integer fileId = Integer.valueOf( reader.readLine() );
          if ( sFileName != null && fileId != null ) {
            files.put( fileId, sFileName );
          } else {
            Logger.getLogger().warn( "Cannot read context data file: Bad file record in " + dataFile.getAbsolutePath() );
            break;
          }
        } else if ( IContextDataFileConstants.TYPE.equals( sLine ) ||
            IContextDataFileConstants.FUNCTION.equals( sLine ) ) {
          // TYPE records have five value lines after the keyword: mangled name, name, start line,
          // end line and file id. FUNCTION records add a display name after the name, which is
          // read only in that case.
          String sMangledName = ViolationMessageDecoratorUtil.STRING_POOL.get( reader.readLine() );
          String sName = ViolationMessageDecoratorUtil.STRING_POOL.get( reader.readLine() );
          String sDisplayName = null;
          if ( IContextDataFileConstants.FUNCTION.equals( sLine ) ) {
            sDisplayName = ViolationMessageDecoratorUtil.STRING_POOL.get( reader.readLine() );
          }
          // A missing or non-numeric line makes Integer.valueOf throw, which ends this file's read
          // in the catch below; entries stored before that point are kept.
          Integer startLine = Integer.valueOf( reader.readLine() );
          Integer endLine = Integer.valueOf( reader.readLine() );
          Integer fileID = Integer.valueOf( reader.readLine() );
          if ( sMangledName == null || sName == null ||
              startLine == null || endLine == null || fileID == null ) {
            Logger.getLogger().warn( "Cannot read context data file: Bad record in " + dataFile.getAbsolutePath() );
            break;
          }
          String sFileName = files.get( fileID );
          // A record naming an undeclared file id is skipped with a warning, and reading goes on
          // with the next line.
          if ( sFileName == null ) {
            Logger.getLogger().warn( "Unknown file id: " + fileID + " in " + dataFile.getAbsolutePath() );
            continue;
          }

          ContextDataEntry entry = new ContextDataEntry();
          entry.sKind = sLine;
          entry.sMangledName = sMangledName;
          entry.sName = sName;
          entry.sDisplayName = sDisplayName;
          entry.sFile = sFileName;

          // create or get from cache nested maps
          if ( lastMap == null || ! UObject.equals( entry.sFile, sLastFile ) ) {
            lastMap = _entryMap.get( entry.sFile );
            if ( lastMap == null ) {
              lastMap = new TreeMap<>();
              _entryMap.put( entry.sFile, lastMap );
            }
          }
          NavigableMap<Integer, ContextDataEntry> map = lastMap.get( startLine );
          if ( map == null ) {
            map = new TreeMap<>();
            lastMap.put( startLine, map );
          }

          map.put( endLine, entry );
        } else {
          if ( ! sLine.trim().isEmpty() ) {
            Logger.getLogger().warn( "Unknown line in " + dataFile.getAbsolutePath() + " : " + sLine );
          }
        }
      }
    } catch ( Exception e ) {
      Logger.getLogger().warn( e );
    }
  }

  /**
   * Get maximum context from given file, which includes given line
   * @param sFile
   * @param violationLine
   * @return data entry from the cache
   */
  public ContextDataEntry getEntry( String sFile, int violationLine ) {

    NavigableMap<Integer, NavigableMap<Integer, ContextDataEntry>> floorMap = _entryMap.get( sFile );
    if ( floorMap == null ) {
      return null;
    }

    Map.Entry<Integer, NavigableMap<Integer, ContextDataEntry>> floorEntry = floorMap.floorEntry( violationLine );
    while ( floorEntry != null ) {
      NavigableMap<Integer, ContextDataEntry> ceilingMap = floorEntry.getValue();
      Map.Entry<Integer, ContextDataEntry> ceilingEntry = ceilingMap.ceilingEntry( violationLine );
      if ( ceilingEntry != null ) {
        return ceilingEntry.getValue();
      }
      // No region starting here reaches the line, so the search steps to the next lower start
      // line.
      floorEntry = floorMap.floorEntry( floorEntry.getKey() - 1 );
    }

    return null;
  }

}
