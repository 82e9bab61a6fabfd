package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.FileEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the output of the perforce command 'p4 annotate'.
 */
public final class PerforceAnnotationParser {

  private PerforceAnnotationParser() {
  }

  public static FileAnnotations parseOutput( List<String> lOutput, FileEntry fileEntry, PerforceRepositoryProperties.AuthorshipMode mode ) {
    FileAnnotations annotations = new FileAnnotations();

    // caution: 'annotate' does not return ALL file revisions that have an impact
    // on the targeted revision (e.g.between rev. 20 and HEAD), but only those in which text is really affected.
    List<FileEntry> fileHistory = FileEntry.getFileLog( fileEntry.getEnv(), fileEntry.getPreferences(), fileEntry.getDepotPath(), true, fileEntry.getClientPath() );
    // History entries are keyed by change number, because annotate is called with numbers that are
    // looked up here as changes.
    Map<String, FileEntry> entriesMap = new HashMap<String, FileEntry>();
    for( FileEntry entry : fileHistory ) {
      entriesMap.put( String.valueOf( entry.getHeadChange() ), entry );
    }

    for( String line : lOutput ) {

      line = line.trim();
      // Header lines that start with "//" hold the depot path, not annotation data.
      if( line.startsWith( "//" ) || UString.isEmptyTrimmed( line ) ) {
        continue;
      }

      // parse line pattern like: 1234: lOwner 09/06/05 14:57:55
      int index = -1;
      int rev = -1;
      try {
        index = line.indexOf( ':' );
        if( index <= 0 ) {
          Logger.getLogger().warn( "Unexpected annotation line: " + line );
          continue;
        }
        rev = Integer.parseInt( line.substring( 0, index ) );

      } catch( NumberFormatException e ) {
        Logger.getLogger().warn( "Unexpected revision value: " + line );
        continue;
      }

      FileEntry entry = entriesMap.get( String.valueOf( rev ) );
      if( entry == null ) {
        // all lines from file annotation must have entry in history
        Logger.getLogger().warn( "Cannot find revision " + line + " in history" );
        continue;
      }

      // The head time is in seconds and is multiplied by 1000 to give milliseconds; for example
      // 1125933475 becomes 1125933475000.
      FileAnnotations.AnnotationLine aLine = new FileAnnotations.AnnotationLine( String.valueOf( entry.getHeadRev() ), 1000L * entry.getHeadTime(), entry.getOwner( mode ) );
      annotations.addLineAnnotation( aLine );
    }

    return annotations;

  }

}
