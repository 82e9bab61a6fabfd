package com.ellelia.xtest.common;

import com.ellelia.xtest.common.math.NumberUtil;
import com.ellelia.xtest.common.text.UString;

import java.net.URLEncoder;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A variety of utilities for creating HTML markup.
 */
public final class HTMLUtil
{
  /**
   * Both the opening and closing tag of this name turn into a single quote in simpleMarkupToText.
   */
  static final String TAG_CODE = "code"; //$NON-NLS-1$
  private static final String TAG_HR = "hr"; //$NON-NLS-1$
  private static final String TAG_BR = "br"; //$NON-NLS-1$
  private static final String TAG_P = "p"; //$NON-NLS-1$

  static final String COLOR_RED    = "red"; //$NON-NLS-1$
  static final String COLOR_GREEN  = "green"; //$NON-NLS-1$
  static final String COLOR_ORANGE = "#FF8040"; //$NON-NLS-1$
  
  static final String NBSP = "&nbsp;"; //$NON-NLS-1$

  private HTMLUtil()
  {
    // Prevent ability to construct an object of this type.
  }


  /**
   * Strip markup and return text only content from the given markup display string.
   *
   * @param  markup display string containing simple markup.
   * @return display string with markup stripped out.
   */
  public static String simpleMarkupToText( String markup )
  {
    if( markup == null ) {
      return null;
    }

    // Set after a line break, so consecutive breaks collapse into one '\n', whether they are raw
    // CR/LF or br/hr tags. Tags other than br and hr leave it unchanged.
    boolean bLastWasNL = false; 
    int markupLength = markup.length();
    StringBuffer text = new StringBuffer();

    for( int i = 0 ; i < markupLength ; i++ ) {
      char c = markup.charAt( i );
      int end;

      // A '<' with no later '>' is not a tag and is copied as text.
      if( c == '<' && (end=markup.indexOf( '>', i+1 )) != -1 ) {
        // Found tag.
        String sTag = markup.substring( i+1, end );
        // Trimmed and lowercased, so "<BR >" matches. A tag with attributes such as "<p class=x>"
        // matches no name and is dropped without output.
        sTag = sTag.trim().toLowerCase();
        
        // Only one slash is removed, so "</br>", "<br/>" and "<br />" all reduce to "br".
        if( sTag.startsWith( "/" ) ) { //$NON-NLS-1$
          // Remove leading slash.
          sTag = sTag.substring( 1 );
        } else if( sTag.endsWith( "/" ) ) { //$NON-NLS-1$
          // Remove trailing slash.
          sTag = sTag.substring( 0, sTag.length()-1 ).trim();
        }

        // Special handling of specific tags.
        if( TAG_BR.equals( sTag ) || TAG_HR.equals( sTag ) ) {
          if( !bLastWasNL ) {
            text.append( '\n' );
          }
          bLastWasNL = true;
        } else if( TAG_P.equals( sTag ) ) {
          // Both "<p>" and "</p>" add a newline without setting the flag, so a paragraph gives two
          // line breaks.
          text.append( '\n' );
        } else if( TAG_CODE.equals( sTag ) ) {
          // Opening and closing tags both add a quote: "<code>x</code>" becomes "'x'".
          text.append( '\'' );
        }

        // Jumps to the '>'; the loop increment then moves past it.
        i = end;
      } else {
        // Each CR or LF becomes '\n'. A "\r\n" pair, or any longer run of them, yields one line
        // break.
        boolean bIsNL = (c == '\n' || c == '\r');
        if( !bIsNL || !bLastWasNL ) {
          text.append( bIsNL ? '\n' : c );
        }
        bLastWasNL = bIsNL;
      }
    }

    // Entities are decoded only after tags are stripped, so "&lt;b&gt;" survives as the literal
    // text "<b>" instead of being removed as a tag.
    return unescapeHTMLCharacters( text.toString() );
  }


  /**
   * Modifies the given text to be a valid HTML link.
   * 
   * @param href The URL.
   * @param text The text that will be used as a link.
   * @return A string that contains valid HTML that represents a link which
   *    can be used on a HTML page.
   */
  public static String toLink( String href, String text )
  {
    return toLink( href, text, null );
  }


  /**
   * Modifies the given text to be a valid HTML link.
   *
   * @param href The URL.
   * @param value The int that will be used as a link.
   * @return A string that contains valid HTML that represents a link which
   *    can be used on a HTML page.
   */
  public static String toLink( String href, int value )
  {
    return toLink( href, String.valueOf( value ), null );
  }


  /**
   * Modifies the given text to be a valid HTML link.
   *
   * @param href The URL.
   * @param text The text that will be used as a link.
   * @param target_window target for opening new window
   * @return A string that contains valid HTML that represents a link which
   *    can be used on a HTML page.
   */
  public static String toLink( String href, String text, String target_window )
  {
    StringBuffer sb = new StringBuffer();
    
    // Neither href nor text is escaped here, and a '"' in href ends the attribute, so callers must
    // pass values that are already escaped.
    sb.append( "<a href=\"" ).append( href ).append( '"');

    if( target_window != null ) {
      // add information about target window
      sb.append( " TARGET=\"" ).append( target_window ).append( '"' );
    }

    sb.append( '>' )
      .append( text )
      .append( "</a>" );

    return sb.toString();
  }


  /**
   * Return the given text in bold.
   * 
   * @param s The text to be bolded.
   * @return A string that contains valid HTML representing the given text in
   *    bold which can be used on a HTML page.
   */
  public static String toBold( String s )
  {
    return new StringBuilder( "<b>" ).append( s ).append( "</b>" ).toString(); //$NON-NLS-1$ //$NON-NLS-2$
  }


  /**
   * Return the given text in green.
   * 
   * @param s The text to be colored green.
   * @return A string that contains valid HTML representing the given text in
   *    green which can be used on a HTML page.
   */
  public static String toGreen( String s )
  {
    return toColor( s, COLOR_GREEN );
  }


  /**
   * Return the given text in red.
   * 
   * @param s The text to be colored red.
   * @return A string that contains valid HTML representing the given text in
   *    red which can be used on a HTML page.
   */
  public static String toRed( String s )
  {
    return toColor( s, COLOR_RED );
  }


  /**
   * Return the given text in orange.
   * 
   * @param s The text to be colored orange.
   * @return A string representing orange text formatted as a HTML tag.
   */
  public static String toOrange( String s )
  {
    return toColor( s, COLOR_ORANGE );
  }


  /**
   * Return the given text in the given color.
   * 
   * @param s The text to be colored.
   * @param color The color to use for coloring the given text. Must be a
   *    valid HTML color name.
   * @return The text wrapped in a font tag of the given color.
   */
  public static String toColor( String s, String color )
  {
    // color is placed inside the quoted attribute without escaping.
    return new StringBuilder( "<font color=\"" ).append( color ).append( "\">" ).append( s ).append( "</font>" ).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }


  /**
   * Return the given value in maroon. If <code>value</code> is <code>0</code>, <code>null</code> is returned.
   *
   * @param value The value to be colored maroon.
   * @return A maroon representation of the integer.
   */
  public static String toMaroon( int value )
  {
    // Zero gives null, not "0", so callers must handle null.
    return value != 0 ? toMaroon( String.valueOf( value ) ) : null;
  }


  /**
   * Return the given text in maroon.
   *
   * @param s The text to be colored maroon.
   * @return A maroon representation of the string.
   */
  public static String toMaroon( String s )
  {
    return new StringBuilder( "<font color=\"maroon\">" ).append( s ).append( "</font>" ).toString(); //$NON-NLS-1$ //$NON-NLS-2$
  }


  /**
   * Return the given text in bold red.
   *
   * @param text Red bold text.
   * @return A red bold representation of the text.
   */
  public static String toBoldRed( String text )
  {
    // Bold is nested inside the color: "x" becomes "<font color="red"><b>x</b></font>".
    return toRed( toBold( text ) );
  }


  /**
   * Return the given text in bold green.
   *
   * @param text Green bold text.
   * @return A green bold representation of the text.
   */
  public static String toBoldGreen( String text )
  {
    return toGreen( toBold( text ) );
  }


  /**
   * Return the given text in bold orange.
   *
   * @param text Orange bold text.
   * @return An orange bold representation of the text.
   */
  public static String toBoldOrange( String text )
  {
    return toOrange( toBold( text ) );
  }


  /**
   * Return the given value in bold red. If the int value is 0, <code>null</code> is returned.
   *
   * @param text Red bold text.
   * @return A red bold representation of the text.
   */
  public static String toBoldRed( int text )
  {
    return text != 0 ? toBoldRed( String.valueOf( text ) ) : null;
  }


  /**
   * Return the given value in bold green. If the int value is 0, <code>null</code> is returned.
   *
   * @param text Green bold text.
   * @return A green bold representation of the text.
   */
  public static String toBoldGreen( int text )
  {
    return text != 0 ? toBoldGreen( String.valueOf( text ) ) : null;
  }


  /**
   * Return the given value in bold orange. If the int value is 0, <code>null</code> is returned.
   *
   * @param text Orange bold text.
   * @return An orange bold representation of the text.
   */
  public static String toBoldOrange( int text )
  {
    return text != 0 ? toBoldOrange( String.valueOf( text ) ) : null;
  }


  /**
   * Creates a link that can be used on a HTML page that will retrieve
   * the information corresponding to the given search text using the "I'm
   * feeling lucky" feature of Google.
   *
   * @param search_text The text to search on using Google search.
   * @return A string that contains valid HTML that represents a link which
   *    can be used on a HTML page and represent the given text, or an empty
   *    string if the search text is <code>null</code>.
   * @see #toGoogleIAmFeelingLuckyHref(String)
   */
  public static String toGoogleIAmFeelingLucky( String search_text )
  {
    String href = toGoogleIAmFeelingLuckyHref( search_text );

    // href is null only when search_text is null.
    if( href == null ) {
      return ""; //$NON-NLS-1$
    } else {
      // search_text appears unescaped as the link text, while the copy in href is URL encoded.
      return toLink( href, search_text );
    }
  }


  /**
   * Provides the href text used for creating a link that can be used on a HTML 
   * page that will retrieve the information corresponding to the given search 
   * text using the "I'm feeling lucky" feature of Google. It is URL encoded
   * appropriately as per JDK default.
   *
   * @param search_text The text to search on using Google search.
   * @return The URL for the search, or <code>null</code> if the search text is <code>null</code>.
   */
  public static String toGoogleIAmFeelingLuckyHref( String search_text )
  {
    if( search_text == null ) {
      return null;
    }

    // The one-argument URLEncoder.encode uses the platform default charset, so non-ASCII text may
    // encode differently between machines. Spaces become '+'.
    return new StringBuilder( "http://www.google.com:80/search?hl=en&q=" ) //$NON-NLS-1$
      .append( URLEncoder.encode( search_text ) )
      .append( "&btnI=I%27m+Feeling+Lucky" ).toString(); //$NON-NLS-1$
  }


  /**
   * Escape all HTML characters in a string.
   *
   * @param str The string to be escaped.
   * @return The escaped string.
   */
  public static String escapeHTMLCharacters( String str )
  {
    if( str == null ) {
      return null;
    }

    // Escaping never shortens the text, so the input length is a lower bound for the capacity.
    StringBuffer sb = new StringBuffer( str.length() );
    
    // Avoid using multiple spaces because they are not preserved by HTML
    boolean bLastWasBlank = false; 

    for( int i = 0, len = str.length(); i < len; i++ ) {
      char c = str.charAt( i );

      // Plain spaces and &nbsp; alternate within a run, so the run keeps its width. Three spaces
      // give " &nbsp; ".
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
          sb.append( "&quot;" ); //$NON-NLS-1$
        } else if( c == '&' ) {
          sb.append( "&amp;" ); //$NON-NLS-1$
        } else if( c == '<' ) {
          sb.append( "&lt;" ); //$NON-NLS-1$
        } else if( c == '>' ) {
          sb.append( "&gt;" ); //$NON-NLS-1$
        } else if( c == '\n' ) {
          // A newline becomes the escaped text "&lt;br/&gt;", not a tag. unescapeHTMLCharacters
          // turns that exact sequence back into '\n'.
          sb.append( "&lt;br/&gt;" );//$NON-NLS-1$
        } else {
          int ci = c & 0xffff;
          if( ci < 160 ) {
            // characters below 160 are kept as they are
            sb.append( c );
          } else {
            // For example 'é' (233) is written as "&#233;".
            sb.append( "&#" ); //$NON-NLS-1$
            sb.append( Integer.toString( ci ) );
            sb.append( ';' );
          }
        }
      }
    }

    return sb.toString();
  }


  /**
   * Unescape all HTML characters in a string that may have been previously escaped.
   * This handles numeric HTML encoding as well, and converts escaped line breaks
   * (i.e., &amp;lt;br/&amp;gt;) to raw linefeeds.
   * Note that arbitrary character names (i.e., &amp;uuml; for u-umlaut) are <i>not</i> handled.
   *
   * @param str The string to be unescaped.
   * @return The unescaped string. This may not exactly be the input string, but if it was
   * originally HTML escaped, it will now be unescaped.
   */
  public static String unescapeHTMLCharacters( String str )
  {
    if( str == null ) {
      return null;
    }

    int markupLength = str.length();
    StringBuffer text = new StringBuffer();

    for( int i = 0 ; i < markupLength ; i++ ) {
      char c = str.charAt( i );

      if( c == '&' ) {

        // This must be tested before the general entity parse, which would otherwise decode the
        // sequence piece by piece into the text "<br/>".
        if( str.startsWith( "&lt;br/&gt;", i ) ) {    //$NON-NLS-1$
          text.append( '\n' );
          // The sequence is 11 characters; the loop increment supplies the last step.
          i += 10;
        } else {

          // The next ';' anywhere later is taken. In "a & b; c" the code is "b", which fails to
          // parse and leaves the '&' as text.
          int end = str.indexOf( ';', i+1 );
          if( end == -1 ) {
            // No ';' follows, so the '&' is kept literally.
            text.append( c );
          } else {
            String sCode = str.substring( i+1, end );
            // Case and surrounding blanks are ignored, so "&NBSP;" and "& amp ;" both decode.
            sCode = sCode.trim().toLowerCase();

            if( "nbsp".equals( sCode ) ) {        //$NON-NLS-1$
              // This decodes to a plain space, matching the spaces escapeHTMLCharacters turns into
              // &nbsp;.
              text.append( ' ' );
            } else if( "quot".equals( sCode ) ) { //$NON-NLS-1$
              text.append( '"' );
            } else if( "amp".equals( sCode ) ) {  //$NON-NLS-1$
              text.append( '&' );
            } else if( "lt".equals( sCode ) ) {   //$NON-NLS-1$
              text.append( '<' );
            } else if( "gt".equals( sCode ) ) {   //$NON-NLS-1$
              text.append( '>' );
            } else {
              try {
                // Any other code, after an optional leading '#', must parse as a decimal integer;
                // the value passes through NumberUtil.trunc to give the char.
                char ci = NumberUtil.trunc( Integer.parseInt( sCode.startsWith( "#" ) ? sCode.substring( 1 ) : sCode ) ); //$NON-NLS-1$
                text.append( ci );
              } catch(NumberFormatException ignore) {
                text.append( c ); // Doesn't look to have been numeric anyway.
                // Skipping "i = end" consumes only the '&'; the text after it is then copied as
                // ordinary characters.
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
   * Trims the input to the given length and then escapes any HTML specific
   * characters. This just calls {@link #escapeHTMLCharacters(String)}
   * after using the UString trim method.
   *
   * @return The modified text after being trimmed and escaped.
   */
  public static String trimAndEscapeHTMLCharacters( String input, int trimToSize )
  {
    // Trimming happens before escaping, so the limit counts raw characters and no entity is cut.
    // The escaped result can be longer than trimToSize.
    String sTrimmed = UString.trimTo( input, trimToSize );
    return HTMLUtil.escapeHTMLCharacters( sTrimmed );
  }


  /**
   * Breaks the input into lines of the given size, escapes the HTML characters
   * of each line and joins the lines with &lt;br/&gt; tags.
   *
   * @return The modified text, containing HTML markup.
   */
  public static String breakIntoLinesAndEscapeHTMLCharacters(
          String input, int lineSize )
  {
    if( input == null ) {
      return null;
    }

    int inputLength = input.length();
    // lineSize must be positive; zero throws ArithmeticException. For 25 characters and size 10
    // this gives 3 lines: [0,10), [10,20) and [20,25).
    final int numLines = inputLength/lineSize+1;

    StringBuffer sb = new StringBuffer();
    for( int i = 0 ; i < numLines ; i++ ) {

      int to = Math.min( inputLength, (i+1)*lineSize );
      String line = input.substring( i*lineSize, to );

      // Each piece is escaped after cutting, so no entity is split across lines.
      line = HTMLUtil.escapeHTMLCharacters( line );

      if( i > 0 ) {
        sb.append( "<br/>" ); //$NON-NLS-1$
      }

      sb.append( line );
    }
   
    return sb.toString();
  }


  /**
   * Check whether or not the given character sequence contains any HTML special
   * characters. If so, it will have to be escaped according to standard HTML.
   * 
   * @param str The character sequence to check for special characters.
   * @return <code>true</code> if and only if the given character sequence
   *    contains a quote, ampersand, or angle bracket. Otherwise <code>false.</code>
   */
  public static boolean hasSpecialHTMLCharacters( String str )
  {
    // str must not be null. Unlike escapeHTMLCharacters, this ignores spaces, newlines and
    // characters from 160 up.
    for( int i = 0, len = str.length(); i < len; i++ ) {
      char c = str.charAt( i );

      if( c == '"' ) {
        return true;
      } else if( c == '&' ) {
        return true;
      } else if( c == '<' ) {
        return true;
      } else if( c == '>' ) {
        return true;
      }
    }

    return false;
  }

  private static final String URL_INVOICING_SERVER = "http://reports.example/cgi-bin"; //$NON-NLS-1$

  /**
   * Builds a URL to the specified invoice number.
   * 
   * @param invoice_num The invoice number of the ending system of the URL to build.
   * @return The constructed URL.
   */
  public static String toInvoiceURL( int invoice_num )
  {
    // The number is appended in decimal with no other formatting.
    return new StringBuilder( URL_INVOICING_SERVER ).append( "/getinv.cgi/").append( invoice_num ).toString(); //$NON-NLS-1$
  }


  /**
   * Returns a link referencing the given invoice number (integer).
   *
   * @param invoice_num The invoice number of the ending system of the URL to build.
   *
   * @return The constructed link.
   * @see #toInvoiceURL(int)
   */
  public static String toInvoiceLink( int invoice_num )
  {
    return toLink( toInvoiceURL( invoice_num ), String.valueOf( invoice_num ) );
  }

  /**
   * Builds a URL to the specified YP number.
   *
   * @param yp The YP number of the ending system of the URL to build.
   * @return The constructed URL.
   */
  public static String toYPURL( String yp )
  {
    // yp is appended as is, without URL encoding. A null yp yields the text "null".
    return new StringBuilder( URL_INVOICING_SERVER ).append( "/getyp.cgi/").append( yp ).toString(); //$NON-NLS-1$
  }


  /**
   * Returns a link referencing the given YP number.
   *
   * @param yp The YP number of the ending system of the URL to build.
   *
   * @return The constructed link, or <code>null</code> if the given parameter
   *   is <code>null</code>.
   * @see #toYPURL(String)
   */
  public static String toYPLink( String yp )
  {
    if (yp == null) {
      return null;
    }
    return toLink( toYPURL( yp ), yp );
  }   
  
  /**
   * Returns a link referencing the given salesperson, in HTML format.
   *
   * @param salesrep The salesperson's user name.
   * @return Markup such as &lt;a href=""&gt;salesrep&lt;/a&gt;
   */
  public static String toSalesmanLink( String salesrep )
  {
    // salesrep goes unencoded into the URL path and unescaped into the link text. A null salesrep
    // yields "null" in both.
    String url = URL_INVOICING_SERVER + "/managers/sales_report.cgi/" + salesrep + "/all"; //$NON-NLS-1$ //$NON-NLS-2$
    return toLink( url, salesrep );
  }   
  
  /**
   * Returns the URL to one month to date sales report for all salespeople.
   *
   * @return The URL of the report.
   */
  public static String monthToDateSalesURL(){
    return  URL_INVOICING_SERVER + "/managers/sales_report.cgi/ALL/mtd"; //$NON-NLS-1$ //$NON-NLS-2$
  }   

 
  /** 
   * Embeds parameter values in Javascript methods. If the parameter being inserted contains quotes or back slashes then they will be escaped accordingly.
   * 
   * @param procedure Name of the Javascript method
   * @param args Arguments to pass to the Javascript method
   */
  public static String prepareJavaScriptCommand( String procedure, String ... args ) {
    // Backslashes are doubled before quotes are escaped; in the other order, the backslash added
    // before each quote would be doubled too. For example, args "it's" and "a\b" give "f('it\'s',
    // 'a\\b')". No args give "f()", and a null argument throws NullPointerException.
    String argsString = args.length == 0 ? "" : Stream.of( args ).map( ( a ) -> a.replace( "\\", "\\\\" ).replace( "'", "\\'" ) ).collect( Collectors.joining( "', '", "'", "'" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    // A null procedure is written as "null".
    return new StringBuilder( String.valueOf( procedure ) ).append( "(" ).append( argsString ).append( ")" ).toString(); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
