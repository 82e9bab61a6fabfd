package com.ellelia.xtest.common;

import com.ellelia.xtest.common.math.NumberUtil;
import com.ellelia.xtest.common.text.UString;

import java.net.URLEncoder;

/**
 * A collection of html formatting tools.
 */
public final class HTMLUtil {

  private HTMLUtil() {}

  /**
   * Converts the given HTML markup to text by removing the tags.<p>
   * This is simple conversion performed on case by case base. Do not expect
   * general HTML markup conversion. Use on your own discretion.<br>
   * This method recognizes following tags: &lt;BR&gt; , &lt;HR&gt;, &lt;P&gt; and &lt;CODE&gt;
   *
   * @param sMarkup HTML markup.
   * @return Text without HTML tags, with entities unescaped (lt => <, gt => >, quot => ", amp => &).
   */
  public static String simpleMarkupToText( String sMarkup ) {
    String sResult = null;
    if( sMarkup != null ) {
      boolean isLastNL = false; //true if last change was new line
      int markupLength = sMarkup.length();
      StringBuffer text = new StringBuffer();
      for( int i = 0; i < markupLength; i++ ) {
        char c = sMarkup.charAt( i );
        int end;
        // A '<' with no later '>' is kept as plain text.
        if( c == '<' && ( end = sMarkup.indexOf( '>', i + 1 ) ) != -1 ) {
          String sTag = sMarkup.substring( i + 1, end );
          sTag = sTag.trim().toLowerCase();
          if( sTag.startsWith( "/" ) ) {
            // Opening and closing tags are handled the same way, so "</code>" also gives a quote,
            // and "<code>x</code>" becomes 'x'.
            sTag = sTag.substring( 1 ); //removing forward slash of a closing tag
          } else if( sTag.endsWith( "/" ) ) {
            sTag = sTag.substring( 0, sTag.length() - 1 ).trim(); //removing forward slash, remove spaces to handle: "<br />"
          }
          if( TAG_BR.equals( sTag ) || TAG_HR.equals( sTag ) ) {
            // BR and HR add one newline for a run; "<br><br>" gives a single '\n'. P always adds
            // one.
            if( !isLastNL ) {
              text.append( '\n' );
            }
            isLastNL = true; //in case of <br /><br />, do not add more than one new line
          } else if( TAG_P.equals( sTag ) ) {
            text.append( '\n' );
          } else if( TAG_CODE.equals( sTag ) ) {
            text.append( '\'' );
          }
          // The loop moves past the tag; tags not listed are dropped without output.
          i = end;
        } else {
          // Every CR or LF becomes '\n', and a run of them, including "\r\n", becomes one newline.
          boolean isNL = ( c == '\n' || c == '\r' );
          if( !isNL || !isLastNL ) {
            text.append( isNL ? '\n' : c );
          }
          isLastNL = isNL;
        }
      }
      // Entities are decoded after the tags are removed, so "&lt;b&gt;" comes out as the literal
      // text "<b>".
      sResult = unescapeHTMLCharacters( text.toString() );
    }
    return sResult;
  }


  ////////////////////////////////////////////////////////////////////////////////
  // converting text to HTML
  ////////////////////////////////////////////////////////////////////////////////

  /**
   * Creates an html link.
   */
  public static String toLink( String href, String text ) {
    return toLink( href, text, null );
  }

  /**
   * Creates an HTML link.
   */
  public static String toLink( String href, int text ) {
    return toLink( href, String.valueOf( text ), null );
  }

  /**
   * Creates an HTML link that opens in the given target window.
   */
  public static String toLink( String href, String text, String target_window ) {
    StringBuffer sb = new StringBuffer();
    sb.append( "<a href=\"" );
    sb.append( href );
    sb.append( '"' );
    if( target_window != null ) {
      sb.append( " TARGET=\"" );
      sb.append( target_window );
      sb.append( '"' );
    }
    sb.append( '>' );
    sb.append( text );
    sb.append( "</a>" );
    return sb.toString();
  }

  /**
   * Returns the html markup for making the given text bold.
   */
  public static String toBold( String s ) {
    StringBuilder sb = new StringBuilder();
    sb.append( "<b>" );
    sb.append( s );
    sb.append( "</b>" );
    return sb.toString();
  }

  /**
   * Returns html markup for making the given text green.
   */
  public static String toGreen( String s ) {
    return toColor( s, COLOR_GREEN );
  }

  /**
   * Returns html markup for making the given text red.
   */
  public static String toRed( String s ) {
    return toColor( s, COLOR_RED );
  }

  /**
   * Returns html markup for making the given text orange.
   */
  public static String toOrange( String s ) {
    return toColor( s, COLOR_ORANGE );
  }

  /**
   * Returns html markup for colorizing the given text in specified color. String can contain more than simple text.
   */
  public static String toColor( String s, String color ) {
    StringBuilder sb = new StringBuilder();
    sb.append( "<font color=\"" );
    sb.append( color );
    sb.append( "\">" );
    sb.append( s );
    sb.append( "</font>" );
    return sb.toString();
  }

  /**
   * Makes the given numeric text maroon. Returns null if the given number is 0
   * so that callers can conveniently call this method even when the value
   * might be 0.
   */
  public static String toMaroon( int n ) {
    // Zero gives null rather than markup, so callers can pass counts straight through.
    return ( n == 0 ) ? null : toMaroon( String.valueOf( n ) );
  }

  /**
   * Returns html markup to make the given text maroon.
   */
  public static String toMaroon( String s ) {
    StringBuilder sb = new StringBuilder();
    sb.append( "<font color=\"maroon\">" );
    sb.append( s );
    sb.append( "</font>" );
    return sb.toString();
  }

  /**
   * Returns html markup to make the given text bold and red.
   */
  public static String toBoldRed( String s ) {
    return toRed( toBold( s ) );
  }

  /**
   * Returns html markup to make the given text bold and green.
   */
  public static String toBoldGreen( String s ) {
    return toGreen( toBold( s ) );
  }

  /**
   * Returns html markup to make the given text bold and orange.
   */
  public static String toBoldOrange( String s ) {
    return toOrange( toBold( s ) );
  }

  /**
   * Returns html markup to make the given numeric text bold and red. Returns
   * null if the value is 0.
   */
  public static String toBoldRed( int n ) {
    return ( n == 0 ) ? null : toBoldRed( String.valueOf( n ) );
  }

  /**
   * Returns html markup to make the given numeric text bold and green. Returns
   * null if the value is 0.
   */
  public static String toBoldGreen( int n ) {
    return ( n == 0 ) ? null : toBoldGreen( String.valueOf( n ) );
  }

  /**
   * Returns html markup to make the given numeric text bold and orange. Returns
   * null if the value is 0.
   */
  public static String toBoldOrange( int n ) {
    return ( n == 0 ) ? null : toBoldOrange( String.valueOf( n ) );
  }

  /**
   * Returns a link to the Google 'Feeling Lucky' search page for the given
   * search string. The text of the link will be the given search string.
   */
  public static String toGoogleIAmFeelingLucky( String search_text ) {
    String href = toGoogleIAmFeelingLuckyHref( search_text );
    if( href == null ) {
      return "";
    } else {
      return toLink( href, search_text );
    }
  }

  public static String toGoogleIAmFeelingLuckyHref( String search_text ) {
    if( search_text == null ) {
      return null;
    } else {
      // The encoding is applied to the query value only.
      search_text = URLEncoder.encode( search_text );
      StringBuilder sb = new StringBuilder();
      sb.append( "http://www.google.com:80/search?" );
      // Keeps the search page language fixed.
      sb.append( "hl=en" ); //prevents language translation
      sb.append( "&q=" );
      sb.append( search_text );
      sb.append( "&btnI=I%27m+Feeling+Lucky" );
      return sb.toString();
    }
  }

  /**
   * Converts special characters such as &lt;, &gt;, etc., to their
   * equivalent HTML string.
   */
  public static String escapeHTMLCharacters( String str ) {
    if( str == null ) {
      return null;
    }
    StringBuffer sb = new StringBuffer( str.length() );
    boolean bLastWasBlank = false;
    int len = str.length();
    for( int i = 0; i < len; i++ ) {
      char c = str.charAt( i );
      // In a run of spaces every second one becomes &nbsp;, so the spacing survives in HTML: three
      // spaces give " &nbsp; ".
      if( c == ' ' ) {
        if( bLastWasBlank ) {
          bLastWasBlank = false;
          sb.append( NBSP );
        } else {
          bLastWasBlank = true;
          sb.append( ' ' );
        }
      } else {
        bLastWasBlank = false;
        if( c == '"' ) {
          sb.append( "&quot;" );
        } else if( c == '&' ) {
          sb.append( "&amp;" );
        } else if( c == '<' ) {
          sb.append( "&lt;" );
        } else if( c == '>' ) {
          sb.append( "&gt;" );
        } else if( c == '\n' ) {
          // A newline is written as an escaped br, which unescapeHTMLCharacters turns back into
          // '\n'.
          sb.append( "&lt;br/&gt;" );
        } else {
          int ci = 0xffff & c;
          // Characters from 160 upward are written as decimal references, for example 'é' (233)
          // gives "&#233;".
          if( ci < 160 ) {
            // nothing special is needed
            sb.append( c );
          } else {
            // Use numerical character reference
            sb.append( "&#" );
            sb.append( Integer.toString( ci ) );
            sb.append( ';' );
          }
        }
      }
    }
    return sb.toString();
  }

  /**
   * Returns plain text for given html. <p>
   * Method <b>escapeHTMLCharacters</b> can be used to escape such special characters:
   * </br>
   * <ul>
   * <li> less than sign ('&lt;') to "&amp;lt;"</li>
   * <li> greater than sign ('&gt;') to "&amp;gt;"</li>
   * <li> double quote ('"') to "&amp;quot;"</li>
   * <li> ampersand ('&amp;') to "&amp;amp;"</li>
   * <li> non blank breakable space to "&amp;nbsp;"</li>
   * <li> unicode characters to "&amp;#UNICODE_NUMBER;"</li>
   * </ul>
   *
   * @param str text in html.
   * @return text with eliminated html entities.
   */
  @SuppressWarnings("boxing")
  public static String unescapeHTMLCharacters( String str ) {
    if( str == null ) {
      return null;
    }
    int markupLength = str.length();
    StringBuffer text = new StringBuffer();
    for( int i = 0; i < markupLength; i++ ) {
      char c = str.charAt( i );
      if( c == '&' ) {
        // This is matched before the general entity case so that escaped breaks become newlines.
        if( str.startsWith( "&lt;br/&gt;", i ) ) {
          text.append( '\n' );
          // Together with the loop increment this skips the 11 characters of "&lt;br/&gt;".
          i += 10;
        } else {
          // Scanning runs to the next ';' anywhere later on, so a lone '&' is kept only when no
          // ';' follows at all.
          int end = str.indexOf( ';', i + 1 );
          if( end == -1 ) {
            text.append( c );
          } else {
            String sCode = str.substring( i + 1, end );
            sCode = sCode.trim().toLowerCase();
            if( "nbsp".equals( sCode ) ) {
              text.append( ' ' );
            } else if( "quot".equals( sCode ) ) {
              text.append( '"' );
            } else if( "amp".equals( sCode ) ) {
              text.append( '&' );
            } else if( "lt".equals( sCode ) ) {
              text.append( '<' );
            } else if( "gt".equals( sCode ) ) {
              text.append( '>' );
            } else {
              try {
                // Only decimal references are decoded; a hex form such as "&#x41;" fails to parse
                // and is kept as text.
                char ci = NumberUtil.trunc( Integer.parseInt( sCode ) );
                text.append( ci );
              } catch( NumberFormatException e ) {
                //not recognized entity, append text without any modification
                text.append( c );
                // Only the '&' is written; the next characters are then read as normal text.
                continue;
              }
            }
            i = end;
          }
        }
      } else {
        text.append( c );
      }
    }
    return text.toString();
  }

  /**
   * Trims the given string to n chars if necessary, and then escapes any
   * special characters.
   */
  public static String trimAndEscapeHTMLCharacters( String s, int n ) {
    String s2 = UString.trimTo( s, n );
    return escapeHTMLCharacters( s2 );
  }

  /**
   * Inserts &lt;br&gt; tags into the given string at specified intervals and
   * then escapes all the special characters.
   */
  public static String breakIntoLinesAndEscapeHTMLCharacters( String s, int line_size ) {
    if( s == null ) {
      return null;
    }
    int s_len = s.length();
    // One extra line is always added, so when the length is an exact multiple of line_size the
    // last line is empty: 10 chars at size 5 gives "a<br/>b<br/>" with an empty end. A line_size
    // of zero throws ArithmeticException.
    int nlines = s_len / line_size + 1;
    StringBuffer sb = new StringBuffer();
    for( int i = 0; i < nlines; i++ ) {
      int to = Math.min( s_len, ( i + 1 ) * line_size );
      String line = s.substring( i * line_size, to );
      line = escapeHTMLCharacters( line );
      if( i > 0 ) {
        sb.append( "<br/>" );
      }
      sb.append( line );
    }
    return sb.toString();
  }

  /**
   * Returns true if the given string contains special HTML characters.
   */
  public static boolean hasSpecialHTMLCharacters( String str ) {
    // A null string throws NullPointerException here, unlike the escape methods.
    int len = str.length();
    for( int i = 0; i < len; i++ ) {
      char c = str.charAt( i );
      if( c == '"' ) {
        return true;
      }
      if( c == '&' ) {
        return true;
      }
      if( c == '<' ) {
        return true;
      }
      if( c == '>' ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a link to the invoice page at the reports HTTP server for
   * the given invoice number.
   */
  public static String toInvoiceURL( int invoice_num ) {
    return "http://reports.company.example/cgi-bin/getinv.cgi/" + invoice_num;
  }

  public static String toInvoiceLink( int invoice_num ) {
    String url = toInvoiceURL( invoice_num );
    return toLink( url, String.valueOf( invoice_num ) );
  }

  /**
   * Returns the URL of the YP page at the reports HTTP server for
   * the given YP.
   */
  public static String toYPURL( String yp ) {
    return "http://reports.company.example/cgi-bin/getyp.cgi/" + yp;
  }

  /**
   * Returns a link to the YP page at the reports HTTP server for
   * the given YP.
   */
  public static String toYPLink( String yp ) {
    return yp == null ? null : toLink( toYPURL( yp ), yp );
  }

  public static String toSalesmanLink( String salesrep ) {
    String url = "http://reports.company.example/cgi-bin/managers/sales_report.cgi/" + salesrep + "/all";
    return toLink( url, salesrep );
  }

  public static String monthToDateSalesURL() {
    return "http://reports.company.example/cgi-bin/managers/sales_report.cgi/ALL/mtd";
  }

  static final String TAG_CODE = "code";
  private static final String TAG_HR = "hr";
  private static final String TAG_BR = "br";
  private static final String TAG_P = "p";

  static final String COLOR_RED = "red";
  static final String COLOR_GREEN = "green";
  /**
   * 255, 128, 64 in hex.
   */
  static final String COLOR_ORANGE = "#FF8040"; //255, 128, 64

  static final String NBSP = "&nbsp;";
}
