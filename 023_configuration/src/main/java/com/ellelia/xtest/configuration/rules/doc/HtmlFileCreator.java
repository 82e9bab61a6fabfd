/*
 * Writes HTML documentation pages to a file through a PrintWriter opened in the constructor. A
 * page is built by calling writeHeader, then body writers and link helpers, then closeFile, which
 * appends the closing tags and closes the stream. createFrameFile instead writes a complete
 * two-frame page and closes the stream itself. Text is escaped by encodeHtmlText; normal body text
 * is then post-processed to restore escaped anchors and to link bare URLs. The shared frame names
 * let links written by createALink open in the rule frame of the frameset.
 */
package com.ellelia.xtest.configuration.rules.doc;

import com.ellelia.xtest.common.UIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class HtmlFileCreator implements IFileCreator
{
  /**
   * Also written into the meta charset tag; when null, no tag is written and the stream uses the
   * default encoding.
   */
  private final String _html_encoding;
  private final IDocFormatProvider _docFormatProvider;

  /**
   * Protected so subclasses can open their own stream by overriding initializeStream; every writer
   * method tolerates it being null.
   */
  protected PrintWriter _html;
  protected StringWriter _text;

  private static final String FRAME_NAME_INDEX = "index";
  private static final String FRAME_NAME_RULE  = "rule";

  /**
   * Create a HtmlFileCreator
   * 
   * @param fileName: name of output file
   * @param html_encoding: a supported encoding i.e. "UTF-8", null for default encoding
   * @throws IOException
   */
  public HtmlFileCreator( String fileName, String html_encoding ) throws IOException
  {
    this( fileName, html_encoding, new DocFormatProvider() );
  }

  public HtmlFileCreator( String fileName, String html_encoding, IDocFormatProvider docFormatProvider )
      throws IOException
  {
    // Parent folders are created before the stream is opened, so output into a new directory tree
    // does not fail.
    UIO.mkParentDirs( fileName );
    _html_encoding = html_encoding;
    _docFormatProvider = docFormatProvider;
    initializeStream( fileName, html_encoding );
  }

  protected void initializeStream( String fileName, String html_encoding ) throws IOException
  {
    if( html_encoding != null ) {
      // The named encoding is applied to the stream so the bytes match the charset declared in the
      // meta tag.
      _html = new PrintWriter( UIO.newOutputStreamWriter( new File( fileName ), html_encoding, true ) );
    }else {
      _html = new PrintWriter( new FileOutputStream( fileName ) );
    }
  }

  public void createALink( String url, String ruleId )
  {
    if( url == null ) {
      println( "<BR>" );
      println( "<STRONG>" );
      println( ruleId );
      println( "</STRONG><BR>" );
    }else {
      // Keeps only the file name so the link is relative to the page. Example: on a system using
      // "/", "/out/docs/R1.html" becomes "R1.html"; with no separator, index -1 keeps the whole
      // string.
      int i = url.lastIndexOf( File.separator );
      url = url.substring( i + 1 );
      println( "<A HREF=\"" + url + "\" target=\"" + FRAME_NAME_RULE + "\">" + ruleId + "</A><BR>" );
    }
  }

  public void createFrameFile( String title, String toc, String startFile )
  {
    // Both frame sources are reduced to bare file names, so the frameset page must sit in the same
    // folder as the pages it shows.
    int i = startFile.lastIndexOf( File.separator );
    startFile = startFile.substring( i + 1 );
    i = toc.lastIndexOf( File.separator );
    toc = toc.substring( i + 1 );

    println( "<HTML>" );

    println( "<HEAD>" );
    if( _html_encoding != null ) {
      println( "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=" +_html_encoding + "\">" );
    }
    println( "<TITLE>" );
    println( encodeHtmlText( title ) );
    println( "</TITLE>" );
    println( "</HEAD>" );

    // The index frame takes 20% of the width and the rule frame the remaining 80%.
    println( "<FRAMESET cols=20%,80%>" );

    println( "<FRAME src=\"" + toc + "\" name=\"" + FRAME_NAME_INDEX + "\">" );
    println( "<FRAME src=\"" + startFile + "\" name=\"" + FRAME_NAME_RULE + "\">" );

    println( "</FRAMESET></HTML>" );
    flush();
    // The frameset is a whole page, so the stream is closed here and later writes go to a closed
    // writer.
    close();
  }

  @Override
  public void writeHeader( String title )
  {
    println( "<HTML>" );
    println( "<HEAD>" );
    if( _html_encoding != null ) {
      println( "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=" +_html_encoding + "\">" );
    }
    // The stylesheet is referenced relatively, so book.css has to be next to the generated page.
    println( "<LINK REL=\"stylesheet\" HREF=\"book.css\" TYPE=\"text/css\">" );
    println( "<TITLE>" );
    println( encodeHtmlText( title ) );
    println( "</TITLE>" );
    println( "</HEAD>" );
    println( "<BODY BGCOLOR=#FFFFFF>" );
  }

  @Override
  public void writeStrongBody( String text )
  {
    println( "<STRONG>" );
    println( encodeHtmlText( text ) );
    println( "</STRONG>" );
  }

  @Override
  public void writeNormalFontBody( String body )
  {
    println( "<PRE>" );
    writeNormalBody( body );
    println( "</PRE>" );
  }

  protected void writeNormalBody( String body )
  {
    // Escaping comes first so raw markup in the text cannot alter the page; the two link steps
    // then work on escaped text.
    String encodedText = encodeHtmlText( body );
    // The text is escaped first, so anchors written literally in the source show up as "&lt;A
    // HREF=...&gt;"; this step turns them back into live links before bare URLs are linked.
    encodedText = addInternalLinks( encodedText );
    println( addLinks( encodedText ) );
  }

  @Override
  public void writeNormalFontBody( Section[] datas )
  {
    writeNormalBody( datas );
  }

  protected final void writeNormalBody( Section[] datas )
  {
    println( "<BR><BR>" );
    // A null array counts as zero sections; null sections and empty descriptions are skipped, and
    // headers are written as strong text.
    int num_sections = datas != null ? datas.length : 0;
    for( int i = 0; i < num_sections; i++ ) {
      Section sec = datas[i];
      if( sec != null ) {
        SectionHeader header = sec.getHeader();
        if( header != null ) {
          writeStrongBody( header.getHeader() );
        }
        if( sec.getDescription().length() > 0 ) {
          // Goes through the overridable single-text writer, so each description is wrapped in its
          // own PRE block.
          writeNormalFontBody( sec.getDescription() );
        }
      }
    }
    flush();
  }

  public void writeSourceFontBody( String body )
  {
    println( "<PRE>" );
    writeSourceBody( body );
    println( "</PRE>" );
  }

  protected void writeSourceBody( String body )
  {
    println( "<CODE>" );
    println( encodeHtmlText( body ) );
    println( "</CODE>" );
  }

  @Override
  public void closeFile() throws IOException
  {
    try {
      println( "</BODY>" );
      println( "</HTML>" );
      flush();
    }finally {
      // The stream is closed even if writing the closing tags throws.
      close();
    }
  }

  public void println( String sMessage )
  {
    // Writes are silently dropped when no stream was opened.
    if( _html != null ) {
      _html.println( sMessage );
    }
  }

  protected void flush()
  {
    if( _html != null ) {
      _html.flush();
    }
  }

  protected void close()
  {
    if( _html != null ) {
      _html.close();
    }
  }

  @Override
  public void createInternalLink( String text, String name )
  {
    // The link text is escaped, but the name is used as given and gets ".html" appended.
    println( "<code><a href=\"" + name + ".html\">" + encodeHtmlText( text ) + "</a></code><br>" );
  }

  @Override
  public void newParagraph()
  {
    println( "<p>" );
  }

  private static String addLinks( String msg )
  {
    // Each http or https URL that does not already start an anchor's HREF or text is wrapped in an
    // anchor pointing to itself; "$0" stands for the whole match.
    return msg.replaceAll( "(?<!HREF=\"|>)http(s)?://[a-zA-Z0-9\\$\\-\\_\\.\\+\\!\\*\\'\\(\\)\\,\\;\\/\\?\\:\\@\\=\\&\\#\\%\\~]*", "<A HREF=\"$0\">$0</A>" );
  }

  private static String addInternalLinks( String text )
  {
    // Matches an anchor whose tags were escaped by encodeHtmlText and restores it as a real
    // anchor, keeping its quoted target and its text.
    return text.replaceAll( "&lt;A HREF=\"(.*)\"&gt;(.*)&lt;/A&gt;", "<A HREF=\"$1\">$2</A>" );
  }

  protected String encodeHtmlText( String text )
  {
    // Builds the result one character at a time through appendChar, so subclasses can change
    // escaping per character.
    StringBuffer buf = new StringBuffer();

    int textLength = text.length();

    for( int i = 0; i < textLength; i++ ) {
      appendChar( text.charAt( i ), buf );
    }

    return buf.toString();
  }

  protected void appendChar( char c, StringBuffer buf )
  {
    // Only these three characters are replaced, for example "a<b&c" becomes "a&lt;b&amp;c"; quotes
    // pass through unchanged.
    switch( c ) {
      case '<':
        buf.append( "&lt;" );
        break;
      case '>':
        buf.append( "&gt;" );
        break;
      case '&':
        buf.append( "&amp;" );
        break;
      default:
        buf.append( c );
        break;
    }
  }

  @Override
  public IDocFormatProvider getFormatProvider()
  {
    return _docFormatProvider;
  }

}
