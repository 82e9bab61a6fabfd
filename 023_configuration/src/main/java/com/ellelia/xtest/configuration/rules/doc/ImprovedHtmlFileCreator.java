package com.ellelia.xtest.configuration.rules.doc;

import com.ellelia.xtest.common.UIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Creator of rule documentation written in the custom format: the text keeps its markers and the
 * page is made from the documentation template (see {@link DocFormatProvider}) when the file is
 * closed.
 */
public class ImprovedHtmlFileCreator extends HtmlFileCreator {

  /**
   * These fields have no initializers. An initializer would run after the super constructor and
   * would overwrite the values set by initializeStream if the super constructor calls it.
   */
  private String _sFileName;
  private String _sEncoding;
  private String _sTitle;
  private String _sHeading;

  public ImprovedHtmlFileCreator( String fileName, String html_encoding, IDocFormatProvider docFormatProvider )
    throws IOException {
    super( fileName, html_encoding, docFormatProvider );
  }

  /**
   * The text is collected in memory and written to the file on {@link #closeFile()}.
   */
  @Override
  protected void initializeStream( String fileName, String html_encoding ) throws IOException {
    _sFileName = fileName;
    _sEncoding = html_encoding;
    _text = new StringWriter();
    _html = new PrintWriter( _text );
  }

  @Override
  public void writeHeader( String title ) {
    _sTitle = title;
  }

  /**
   * The rule heading ("Header [ID-severity]") becomes the heading of the page.
   */
  @Override
  public void writeStrongBody( String text ) {
    // Only the first text with the heading shape becomes the page heading. Later ones, and any
    // other strong text, go into the body.
    if( (_sHeading == null) && DocFormatProvider.isHeading( text ) ) {
      _sHeading = encodeHtmlText( text );
    } else {
      println( "<STRONG>" + encodeHtmlText( text ) + "</STRONG>" ); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * The custom format text is written as it is; its markers are replaced by the template styles.
   */
  @Override
  public void writeNormalFontBody( String body ) {
    // Unlike strong text, the body is not HTML-encoded, so the markers of the custom format
    // survive until the template replaces them.
    println( body );
  }

  @Override
  public void closeFile() throws IOException {
    // Flushes the print writer so that _text holds all of the body before it is read.
    flush();
    String sRuleId = DocFormatProvider.getRuleIDFromPath( _sFileName );
    // A missing title or heading becomes an empty string in the template instead of "null".
    String sPage = DocFormatProvider.getFinallFileFormat( _sTitle != null ? encodeHtmlText( _sTitle ) : "", //$NON-NLS-1$
      _sHeading != null ? _sHeading : "", sRuleId, _text.toString() ); //$NON-NLS-1$
    UIO.mkParentDirs( _sFileName );
    // Without an encoding, OutputStreamWriter uses the platform default charset.
    try( Writer writer = _sEncoding != null ? UIO.newOutputStreamWriter( new File( _sFileName ), _sEncoding, true )
                                            : new OutputStreamWriter( new FileOutputStream( _sFileName ) ) ) {
      writer.write( sPage );
    } finally {
      // Runs even when writing fails, so the in-memory writers are always released.
      close();
    }
  }

}
