package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.internal.DateTimeParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Parsed content of a CVS Entries file, keyed by file name; directory lines and lines not starting
 * with '/' are left out.
 */
class Entries {

  Entries( File entriesFile ) {
    readEntries( entriesFile );
  }

  /**
   * The returned set is backed by the internal map.
   */
  public Set<String> getFileNames() {
    return _files.keySet();
  }

  public String getRevision( String sFileName ) {
    Entry entry = _files.get( sFileName );
    if( entry == null ) {
      return null;
    }
    return entry.getRevision();
  }

  /** 
   * Returns true if the time stamp in the Entry is earlier (< ) than the 
   * last modified time stamp of the file.
   */
  public boolean isLocallyModified( File file ) {
    Entry entry = _files.get( file.getName() );
    if( entry == null ) {
      return false;
    }
    // If the stored time stamp is before (less than) the time stamp of the 
    // on-disk file, then the file has been locally modified.
    String sTimeStamp = entry.getTimestamp();
    if( sTimeStamp != null ) {
      long time = DateTimeParser.parseDate( sTimeStamp );
      if( time > 0 ) {
        // The file time is shifted by the local zone offset before comparing, so the Entries stamp
        // is compared as GMT.
        long lastModified = convertToGmt( file.lastModified() );
        if( lastModified > time ) {
          return true;
        }
      }
      else {
        Logger.getLogger().warn( "Cannot parse CVS/Entries date: " + sTimeStamp );
      }
    }
    // Either the Entry has no time stamp, the time stamp isn't valid,
    // or the file's last modified timestamp equals or is older than
    // the time stamp for the file in the Entry.
    return false;
  }

  private void readEntries( File entriesFile ) {
    Logger.getLogger().debug( "Parsing Entries file: " + entriesFile.getPath() );
    List<String> lines = new ArrayList<String>();
    try {
      // A read error is only logged; the entries read so far are still parsed.
      FileUtil.readFile( entriesFile, lines );
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
    }

    Iterator<String> iterator = lines.iterator();
    while( iterator.hasNext() ) {
      String sLine = iterator.next();
      if( UString.isEmptyTrimmed( sLine ) ) {
        continue;
      }
      if( sLine.charAt( 0 ) != '/' ) {
        continue;
      }
      StringTokenizer tokenizer = new StringTokenizer( sLine, "/" ); //$NON-NLS-1$
      // The line starts with '/', so the first token is the file name and the next two are
      // revision and time stamp; StringTokenizer skips empty fields, so a missing revision shifts
      // later fields forward.
      String sFileName = tokenizer.nextToken().trim();

      String sRevision = null;
      if( tokenizer.hasMoreTokens() ) {
        sRevision = tokenizer.nextToken();
      }
      // Revision "0" marks a file that was added but not committed yet.
      if( "0".equals( sRevision ) ) { //$NON-NLS-1$
        // Entries with revision 0 are skipped.
        continue;
      }

      String sTimestamp = null;
      if( tokenizer.hasMoreTokens() ) {
        sTimestamp = tokenizer.nextToken();
      }

      _files.put( sFileName, new Entry( sRevision, sTimestamp ) );
    }
  }

  private static long convertToGmt( long date ) {
    TimeZone tz = TimeZone.getDefault();
    // Subtracts the raw offset and then, only if still in daylight time after the extra shift, the
    // DST saving; e.g. at UTC+1 with DST, local 12:00 becomes 10:00.
    Date ret = new Date( date - tz.getRawOffset() ); // just subtract by the offset
    // if we are in DST, subtract the daylight savings (which is added to the offset)
    if( tz.inDaylightTime( ret ) ) {
      Date dstDate = new Date( ret.getTime() - tz.getDSTSavings() );
      // check to make sure we have not crossed back into standard time
      if( tz.inDaylightTime( dstDate ) ) {
        ret = dstDate;
      }
    }
    return ret.getTime();
  }

  private static class Entry {

    Entry( String sRevision, String sTimestamp ) {
      _sRevision = sRevision;
      _sTimestamp = sTimestamp;
    }

    String getRevision() {
      return _sRevision;
    }

    String getTimestamp() {
      return _sTimestamp;
    }

    private final String _sRevision;
    private final String _sTimestamp;
  }

  private final Map<String,Entry> _files = new HashMap<String,Entry>();

  /**
   * Entry's prefix which indicates that entry is directory.
   */
  @SuppressWarnings( "unused" )
  private static final String DIR = "D"; //$NON-NLS-1$
}
