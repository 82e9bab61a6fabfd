/*
 * Reads the XML log kept beside a controlled file and turns each rev element into a LogEntry
 * holding the name, author, time, comment and full text body. DemoSourceControl.getLogFile decides
 * where the log lives, so the parser and the source control agree on its location. Any failure,
 * from a missing file to a malformed date, is raised as a single SourceControlException, and no
 * partial list is returned.
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ConcurrentDateFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class LogParser {

  public static class LogEntry implements Comparable<LogEntry> {

    LogEntry( String name, String author, long date, String comment, String body ) {
      this.name = name;
      this.author = author;
      this.date = date;
      this.comment = comment;
      this.body = body;
    }
    public String author;
    public String comment;
    public String name;
    /**
     * Milliseconds since the epoch, parsed from the date attribute.
     */
    long date;
    public String body;

    @Override
    public int compareTo( LogEntry entry ) {
      // Orders entries by logged time only; two entries with the same time compare as 0 whatever
      // their names.
      return this.date < entry.date
                                   ? -1
                                   : this.date > entry.date
                                                            ? 1
                                                            : 0;
    }
  }

  private LogParser() {
    // utility class
  }

  public static List<LogEntry> parseLogForFile( File file ) throws SourceControlException {
    File logFile = DemoSourceControl.getLogFile( file );
    return parse( logFile );
  }

  private static List<LogEntry> parse( File logFile ) throws SourceControlException {
    List<LogEntry> entries = new ArrayList<LogEntry>();
    try {
      DocumentBuilder builder = XMLUtil.getDocumentBuilderFactory()
        .newDocumentBuilder();
      Document doc = builder.parse( logFile );

      // getElementsByTagName matches rev elements at any depth in document order, and callers rely
      // on this when they take the last entry as current.
      NodeList revNodes = doc.getElementsByTagName( REV_TAG );
      for( int i = 0, length = revNodes.getLength(); i < length; i++ ) {
        Element rev = (Element)revNodes.item( i );
        // A missing attribute comes back as an empty string under DOM rules; an empty date then
        // fails to parse and aborts the whole log.
        String name = rev.getAttribute( NAME_ATTR );
        String author = rev.getAttribute( AUTHOR_ATTR );
        String date = rev.getAttribute( DATE_ATTR );
        String comment = rev.getAttribute( COMMENT_ATTR );
        String body = getCharacterDataFromElement( rev );

        long time = DATE_FORMAT.parse( date ).getTime();
        entries.add( new LogEntry( name, author, time, comment, body ) );
      }
    } catch( Exception ex ) {
      throw new SourceControlException( ex );
    }
    return entries;
  }

  private static String getCharacterDataFromElement( Element e ) {
    NodeList list = e.getChildNodes();
    for( int i = 0, length = list.getLength(); i < length; i++ ) {
      // Only the first CDATA child counts, trimmed of surrounding whitespace; plain text children
      // are ignored, and an element with no CDATA has an empty body.
      if( list.item( i ) instanceof CDATASection ) {
        CDATASection child = (CDATASection)list.item( i );
        return child.getData().trim();
      }
    }
    return ""; //$NON-NLS-1$
  }

  private static final String REV_TAG = "rev"; //$NON-NLS-1$
  private static final String NAME_ATTR = "name"; //$NON-NLS-1$
  private static final String AUTHOR_ATTR = "author"; //$NON-NLS-1$
  private static final String DATE_ATTR = "date"; //$NON-NLS-1$
  private static final String COMMENT_ATTR = "comment"; //$NON-NLS-1$
  /**
   * Log dates must match this pattern, with 24-hour time given to the second.
   */
  private static final ConcurrentDateFormat DATE_FORMAT = new ConcurrentDateFormat( "yyyy-MM-dd HH:mm:ss" );

}
