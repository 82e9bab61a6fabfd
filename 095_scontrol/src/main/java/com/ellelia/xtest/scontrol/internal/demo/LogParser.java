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

/**
 * Parses SGML-like files containing, last file revisions.
 * Entire file content is stored with comment in CDATA block.
 */
final class LogParser
{

  /**
   * Revision entry of log file.
   */
  public static class LogEntry implements Comparable<LogEntry>
  {
    /**
     * Entries keep the order in which they appear in the log file; compareTo is available for
     * sorting by date.
     */
    public String name;
    public String author;
    long date;
    public String comment;
    public String body;

    LogEntry( String sName,
                       String aAuthor,
                       long lDate,
                       String sComment,
                       String sBody )
    {
      this.name = sName;
      this.author = aAuthor;
      this.date = lDate;
      this.comment = sComment;
      this.body = sBody;
    }

    /**
     * LogEntry comparison to make sorting in the ascending order.
     */
    public int compareTo( LogEntry entry )
    {
      // Dates are compared explicitly rather than by subtraction, which could overflow a long.
      return (date < entry.date) ? -1 : ((date > entry.date) ? 1 : 0);
    }
  }

  /**
   * Parses log entries for given file.
   * If no entries can be found, an empty list is returned.
   */
  public static List<LogEntry> parseLogForFile( File file )
      throws SourceControlException
  {
    // The log location is derived from the file by DemoSourceControl.getLogFile.
    File logFile = DemoSourceControl.getLogFile( file );
    return parse( logFile );
  }

  /**
   * Parses log entries from SGML XML file.
   */
  private static List<LogEntry> parse( File logFile )
      throws SourceControlException
  {
    List<LogEntry> entries = new ArrayList<LogEntry>();
    try {
      DocumentBuilder builder =
          XMLUtil.getDocumentBuilderFactory().newDocumentBuilder();
      // A missing or malformed log file raises a SourceControlException, not an empty list.
      Document doc = builder.parse( logFile );
      NodeList revNodes = doc.getElementsByTagName( REV_TAG );
      int length = revNodes.getLength();
      for( int i = 0; i < length; ++i ) {
        Element rev = (Element)revNodes.item( i );
        String name = rev.getAttribute( NAME_ATTR );
        String author = rev.getAttribute( AUTHOR_ATTR );
        String date = rev.getAttribute( DATE_ATTR );
        String comment = rev.getAttribute( COMMENT_ATTR );
        String body = getCharacterDataFromElement( rev );
        // Dates must match "yyyy-MM-dd HH:mm:ss" in the formatter's default time zone. An empty or
        // malformed date fails the whole file.
        long time = DATE_FORMAT.parse( date ).getTime();
        entries.add(
            new LogEntry( name, author, time, comment, body ) );
      }
      return entries;
    }
    catch( Exception exc ) {
      // Any error, including a bad date in a single entry, discards all entries.
      throw new SourceControlException( exc );
    }
  }

  /**
   * Gets CDATA content from XML element.
   * @param e An XML element.
   * @return Content of CDATA found in this element.
   * If CDATA is not found an empty string is returned.
   */
  private static String getCharacterDataFromElement(Element e) {
    NodeList nodes = e.getChildNodes();
    int length = nodes.getLength();
    for( int i=0; i<length; i++ ) {
      // Only the first CDATA section is used, and its text is trimmed, so leading and trailing
      // whitespace of the stored content is lost.
      if(nodes.item( i ) instanceof CDATASection) {
        CDATASection section = (CDATASection) nodes.item(i);
        return section.getData().trim();
      }
    }
    return "";
  }

  private LogParser()
  {
  }

  /** Tag of revision. */
  private static final String REV_TAG = "rev";

  /** Name of revision name attribute. */
  private static final String NAME_ATTR = "name";

  /** Name of revision author attribute. */
  private static final String AUTHOR_ATTR = "author";

  /** Name of revision last modification date attribute. */
  private static final String DATE_ATTR = "date";

  /** Name of revision comment attribute. */
  private static final String COMMENT_ATTR = "comment";

  /** Formatter of date of last file modification. */
  private final static ConcurrentDateFormat DATE_FORMAT =
      new ConcurrentDateFormat( "yyyy-MM-dd HH:mm:ss" );
}
