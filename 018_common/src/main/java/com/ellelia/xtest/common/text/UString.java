package com.ellelia.xtest.common.text;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.cache.ConcurrentReferenceMap;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.math.UMath;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides basic String functions.
 */
public final class UString
{
  private static final int STRING_BUFFER_INIT_SIZE = 256;

  private UString() 
  {
    // Instances of this class should not be created.
    // All methods in this class should be static.
  }
  
  public static void show( String[] asInput )
  {
    System.out.print("array = {");
    System.out.print(shows(asInput));
    System.out.println('}');
  } // show
  
  public static String toSingleLine( String[] asInput )
  {
    if (asInput == null)
    {
      return null;
    }
    
    final int nLength = asInput.length;
    if (nLength == 0)
    {
      return null;
    } // if
    
    if (nLength == 1)
    {
      return asInput[0];
    } // if
    
    return shows(asInput) + " ";
  } // toSingleLine
  
  public static String[] addToArray( String[] asInput, String sAdd )
  {
    if (asInput == null)
    {
      return new String[] { sAdd };
    }
    
    final int nLength = asInput.length;
    String[] asNew = new String[nLength + 1];
    System.arraycopy(asInput, 0, asNew, 0, nLength);
    asNew[nLength] = sAdd;
    return asNew;
  } // addToArray
  
  /**
   * Removes the passed string from the passed array. Note that if the given array 
   * does not have the string, the string set is left unmodified (no changes made).
   * 
   * @param asInput   an array to modify
   * @param sElement  an element to be removed
   * 
   * @return array without the passed element, if element existed it is removed from 
   * the array
   */
  public static String[] removeFromArray( String[] asInput, String sElement )
  {
    if (asInput == null)
    {
      return null;
    } // if
    
    boolean bRemoved = false;
    int nNumStrings = asInput.length;
    List<String> list = new ArrayList<String>( nNumStrings );

    if (sElement == null)
    {
      for (int n = 0; n < nNumStrings; n++)
      {
        if (asInput[n] == null)
        {
          bRemoved = true;
        }
        else
        {
          list.add( asInput[n] );
        }
      } // for
    } // if
    else
    {
      for (int n = 0; n < nNumStrings; n++)
      {
        if (sElement.equals( asInput[n] ))
        {
          bRemoved = true;
        }
        else
        {
          list.add( asInput[n] );
        }
      } // for
    } // else
    
    if (bRemoved)
    {
      return list.toArray( new String[list.size()] );
    } // if

    return asInput;
  } // removeFromArray
  
  public static String[] removeNullAndEmpty( final String[] asInput )
  {
    if (asInput != null)
    {
      List<String> results = new ArrayList<String>( asInput.length );
      for (String sElement : asInput)
      {
        if (isNonEmpty( sElement ))
        {
          results.add( sElement );
        }
      }
      return results.toArray( new String[results.size()] );
    }
    return null;
  }

  public static String[] resize( String[] asInput, int nSize )
  {
    if (asInput.length == nSize)
    {
      return asInput;
    }

    if (nSize == 0)
    {
      return NO_LINES;
    }

    String[] asNew = new String[nSize];
    int nSizeOld = asInput.length;
    if (nSizeOld > nSize)
    {
      nSizeOld = nSize;
    }
    System.arraycopy(asInput, 0, asNew, 0, nSizeOld);
    return asNew;
  } // resize

  /**
   * Determines whether or not the character at the specified position in the specified 
   * string is escaped. An escaped character is one which is preceeded by an odd number  
   * of backslash characters.  This includes escaped backslashes.  This method only looks  
   * backwards from the specified location to determine if the location is escaped.
   * 
   * @param s         the string to test
   * @param nOffset   the location in the string to test
   *
   * @return <code>true</code> if the character is an escaped character; <code>false</code> 
   * otherwise
   */
  public static boolean escaped( String s, int nOffset )
  {
    boolean bEscaped = false;
    int i;
  
    for (i = nOffset - 1; i >= 0 && s.charAt( i ) == '\\'; i--)
    {
      bEscaped = !bEscaped;
    } // for
  
    return bEscaped;
  } // escaped

  /**
   * Determines whether or not the character at the specified position in the specified 
   * string is escaped. An escaped character is one which is preceeded by an odd number  
   * of backslash characters.  This includes escaped backslashes.  This method only looks  
   * backwards from the specified location to determine if the location is escaped.
   * 
   * @param sb        the <code>StringBuffer</code> to test
   * @param nOffset   the location in the string to test
   *
   * @return <code>true</code> if the character is an escaped character; <code>false</code> 
   * otherwise
   */
  public static boolean escaped( StringBuffer sb, int nOffset )
  {
    boolean bEscaped = false;
    int i;
  
    for (i = nOffset - 1; i >= 0 && sb.charAt( i ) == '\\'; i--)
    {
      bEscaped = !bEscaped;
    } // for
  
    return bEscaped;
  } // escaped
  
  /**
   * Determines whether or not the specified position in the given string is within 
   * single or double quotes. This method only works if the quotes are balanced in 
   * the string (including escaped ones).
   * <p>
   * A quote type is ignored (not counted) when nested inside a quote type of the
   * opposite flavour.
   * 
   * @param s         the string to test
   * @param nOffset   the character offset to test
   *
   * @return <code>true</code> if the character at the specified location is in 
   * single or double quotes; <code>false</code> otherwise
   */
  public static boolean quoted( String s, int nOffset )
  {
    boolean bInSingleQuotes = false;
    boolean bInDoubleQuotes = false;
    int i;
  
    int nFrom = lastIndexOf( s, '\n', '\r', nOffset );
    if (nFrom < 0)
    {
      nFrom = 0;
    } // if
  
    for (i = nFrom; i < nOffset; i++)
    {
      if (!bInDoubleQuotes && s.charAt( i ) == '\'' && !escaped( s, i ))
      {
        bInSingleQuotes = !bInSingleQuotes;
      } // if
      else if (!bInSingleQuotes && s.charAt( i ) == '"' && !escaped( s, i ))
      {
        bInDoubleQuotes = !bInDoubleQuotes;
      } // else if
    } // for
  
    return bInSingleQuotes || bInDoubleQuotes;
  } // quoted

  /**
   * Determines whether or not the specified position in the given <code>StringBuffer</code>  
   * is within single or double quotes. This method only works if the quotes are balanced in  
   * the <code>StringBuffer</code> (including escaped ones).
   * 
   * @param sb        the <code>StringBuffer</code> to test
   * @param nOffset   the character offset to test
   *
   * @return <code>true</code> if the character at the specified location is in 
   * single or double quotes; <code>false</code> otherwise
   */
  public static boolean quoted( StringBuffer sb, int nOffset )
  {
    boolean bInSingleQuotes = false;
    boolean bInDoubleQuotes = false;
    int i;
  
    int nFrom = lastIndexOf( sb, '\n', '\r', nOffset );
    if (nFrom < 0)
    {
      nFrom = 0;
    } // if
  
    for (i = nFrom; i < nOffset; i++)
    {
      if (!bInDoubleQuotes && sb.charAt( i ) == '\'' && !escaped( sb, i ))
      {
        bInSingleQuotes = !bInSingleQuotes;
      } // if
      else if (!bInSingleQuotes && sb.charAt( i ) == '"' && !escaped( sb, i ))
      {
        bInDoubleQuotes = !bInDoubleQuotes;
      } // else if
    } // for
  
    return bInSingleQuotes || bInDoubleQuotes;
  } // quoted

  /**
   * Checks if the character at the specified offset in the specified character sequence is
   * preceded by a single-line comment marker on the same line.
   * 
   * @param sb        string to search in
   * @param nOffset   offset to test
   * 
   * @return <code>true</code> if the character at the specified offset is commented
   *          <code>false</code> otherwise
   */
  public static boolean isCharSingleLineCommented( StringBuffer sb, int nOffset )
  {
    boolean bInSingleQuotes = false;
    boolean bInDoubleQuotes = false;

    final int nFrom = lastIndexOf( sb, '\n', '\r', nOffset );
    for( int i = (nFrom < 0 ? 0 : nFrom); i < nOffset; i++ )
    {
      //
      // a comment marker inside double quotes does not count
      //
      if( !bInDoubleQuotes && sb.charAt( i ) == '\'' && !escaped( sb, i ) )
      {
        bInSingleQuotes = !bInSingleQuotes;
      }
      else if( !bInSingleQuotes && sb.charAt( i ) == '"' && !escaped( sb, i ) )
      {
        bInDoubleQuotes = !bInDoubleQuotes;
      }
      else if( !bInDoubleQuotes && (i > 0) )
      {
        if( (sb.charAt( i ) == '/') && (sb.charAt( i - 1 ) == '/') )
        {
          return true;
        }
      }
    }

    return false;
  }

  
  /**
   * If the specified location in the given string represents the start of a 
   * C/C++ style comment, the specified location is advanced to the next location 
   * which is not part of the comment.
   * <p>
   * Note that escaped or quoted slashes do not start a comment.<br>
   * See <code>skipComments(StringBuffer, int)</code>.
   * 
   * @param s         the string to test
   * @param nOffset   the location in the string to test
   * 
   * @return index to the first char that follows after the comment ends
   * 
   * @see #skipComments(StringBuffer, int)
   */
  public static int skipComments( String s, int nOffset )
  {
    int nLocation = nOffset;
    int nLength = s.length();
  
    if (nLocation < nLength && s.charAt( nLocation ) == '/' 
        && !escaped( s, nLocation ) && !quoted( s, nLocation ))
    {
      if (nLocation < nLength -1)
      {
        if (s.charAt( nLocation + 1 ) == '/')
        {
          // single-line comment
          nLocation = indexOf( s, '\n', '\r', nLocation + 1 );
          if (nLocation < 0)
          {
            nLocation = nLength;
          } // if
        } // if
        else if (s.charAt( nLocation + 1 ) == '*')
        {
          // multi-line comment
          for (nLocation++; nLocation < nLength; nLocation++)
          {
            if (s.charAt( nLocation ) == '/' && (nLocation <= 0 || s.charAt( nLocation - 1 ) == '*'))
            {
              break;
            } // if
          } // for
          nLocation++;
        } // else if
      } // if
    } // if
  
    return nLocation;
  } // skipComments

  /**
   * If the specified location in the given <code>StringBuffer</code> 
   * represents the start of a  C/C++ style comment, the specified location 
   * is advanced to the next location which is not part of the comment.
   * <p>
   * Note that escaped or quoted slashes do not start a comment.
   * 
   * @param sb         the <code>StringBuffer</code> to test
   * @param nOffset   the location in the <code>StringBuffer</code> to test
   * 
   * @return index to the first char that follows after the comment ends
   */
  public static int skipComments( StringBuffer sb, int nOffset )
  {
    int nLocation = nOffset;
    int nLength = sb.length();
  
    if (nLocation < nLength && sb.charAt( nLocation ) == '/' 
        && !escaped( sb, nLocation ) && !quoted( sb, nLocation ))
    {
      if (nLocation < nLength -1)
      {
        if (sb.charAt( nLocation + 1 ) == '/')
        {
          // single-line comment
          nLocation = indexOf( sb, '\n', '\r', nLocation + 2 );
          if (nLocation < 0)
          {
            nLocation = nLength;
          } // if
        } // if
        else if (sb.charAt( nLocation + 1 ) == '*')
        {
          // multi-line comment
          for (nLocation++; nLocation < nLength; nLocation++)
          {
            if (sb.charAt( nLocation ) == '/' && (nLocation <= 0 || sb.charAt( nLocation - 1 ) == '*'))
            {
              break;
            } // if
          } // for
          nLocation++;
        } // else if
      } // if
    } // if
  
    return nLocation;
  } // skipComments

  /**
   * A utility to strip code of C/C++ style comments.
   * <p>
   * See <code>skipComments(StringBuffer, int)</code>.
   * 
   * @param s  the literal string to strip
   * 
   * @return the input string with the comments stripped out
   */
  public static String stripComments( String s )
  {
    int nLength = s.length();
    char sc[] = new char[nLength];
    int nSc = 0;

    for (int i = skipComments( s, 0 ); i < nLength; i = skipComments( s, i + 1 ))
    {
      sc[nSc++] = s.charAt( i );
    } // for

    return new String( sc, 0, nSc );
  } // stripComments

  /**
   * A utility to strip an <code>StringBuffer</code> of C/C++ style comments. Any chars 
   * part of a comment are deleted from the buffer.
   * 
   * @param sb   the <code>StringBuffer</code> to strip of comments
   */
  public static void stripComments( StringBuffer sb )
  {
    int nLength = sb.length();
    int start = sb.indexOf( "/" );
    int end = start;

    while (start >= 0)
    {
      end = skipComments( sb, start );

      if (start == end)
      {
        if (start + 1 == nLength)
        {
          break;
        }
        start = sb.indexOf( "/", start + 1 );
      } // if
      else
      {
        sb.delete( start, end );
        nLength = sb.length();
        if (start == nLength)
        {
          break;
        } // if
        start = sb.indexOf( "/", start );
      } // else
    } // while
  } // stripComments

  /**
   * Removes any spaces that don't belong to an expression. Any spaces inside quoted strings
   * are preserved.
   * 
   * @param line a line of code with spaces that needs to be validated
   * 
   * @return a line of code without non-expression spaces
   */
  public static String stripExprSpace( String line )
  {
    int a, b;
    int len = line.length();
    char sc[] = new char[len];
    int sci = 0;
    boolean bLastWasIdentifier = false;
    
    for (a = 0; a < len; ) 
    {
      char c = line.charAt( a );
    
      switch (c) 
      {
      case '"':
      case '\'':
        b = a;
        a = indexOfUnescaped( line, c, a + 1 );
        if (a == -1)
        {
          a = len;
        }
        for (; b < a; b++)
        {
          sc[sci++] = line.charAt( b );
        }
        if (a < len)
        {
          sc[sci++] = line.charAt( a++ );
        }
      break;
      
      default:
        if (Character.isJavaIdentifierPart( c ))
        {
          sc[sci++] = c;
          bLastWasIdentifier = true;
          a++;
        }
        else if (!Character.isWhitespace( c ))
        {
          if (sci > 0 && sc[sci - 1] == ' ')
          {
            sc[sci - 1] = c; 
          }
          else 
          {
            sc[sci++] = c;
          }
          bLastWasIdentifier = false;
          a++;
        }
        else
        { // keep a single space only after an identifier
          if (bLastWasIdentifier)
          {
            sc[sci++] = ' ';
            bLastWasIdentifier = false;
          }
          a++;
        }
      } 
    } // for 
    return new String( sc, 0, sci );
  }
  
  /**
   * Finds the next matching substring, ignoring escaped occurances of the substring.  
   * <p>
   * Note that this method supports a maximum string length of 2,147,483,647 (Integer.MAX_VALUE).
   * This allows the use of Java int types instead of long.  This method will only be useful for 
   * the custom parsing which already requires an offset.  
   * 
   * @param s               string to search the substring within
   * @param sMatch          substring to match
   * @param nOffset         offset in the string to begin the search
   * @param bConsiderEscape if ignore escaped characters ("\" + substring to match)
   * @param bConsiderQuote  if ignore characters inside quotation mark
   * 
   * @return the position of the next matching substring, represented by the first character 
   * of the substring, or -1 if no match was found
   * 
   * @see #escaped(String, int)
   */
  public static int indexOf( String s, String sMatch, int nOffset, boolean bConsiderEscape, boolean bConsiderQuote )
  {
    int nFrom = nOffset; 
    int nLength = s.length();

    while (nFrom >= 0 && nFrom < nLength)
    {
      nFrom = s.indexOf( sMatch, nFrom );
      if (nFrom == -1)
      {
        break;
      }
      if ((!bConsiderQuote || !quoted( s, nFrom )) && (!bConsiderEscape || !escaped( s, nFrom )))
      {
        return nFrom;
      }
      nFrom++;
    } // while

    return -1;
  } // indexOf
  
  public static int indexOf( String s, char cMatch, int nOffset, boolean bConsiderEscape, boolean bConsiderQuote )
  {
    int nFrom = s.indexOf( cMatch, nOffset ); 
    int nLength = s.length();

    while (nFrom >= 0 && nFrom < nLength)
    {
      if ((!bConsiderQuote || !quoted( s, nFrom )) && (!bConsiderEscape || !escaped( s, nFrom )))
      {
        return nFrom;
      }
      nFrom = s.indexOf( cMatch, nFrom + 1 );
    } // while

    return -1;
  } // indexOf
  
  /**
   * Finds the next occurrence of the specified string within the <code>StringBuffer</code>, 
   * ignoring escaped occurrances of the substring.
   * 
   * @param sb               <code>StringBuffer</code> to search the substring within
   * @param sMatch           substring to match
   * @param nOffset         offset in the string to begin the search
   * @param bConsiderEscape if ignore escaped characters ("\" + substring to match)
   * @param bConsiderQuote  if ignore characters inside quotation mark
   * 
   * @return the position of the next matching substring, represented by the first character 
   * of the substring, or -1 if no match was found
   * 
   * @see #escaped(StringBuffer, int)
   */
  public static int indexOf( StringBuffer sb, String sMatch, int nOffset, boolean bConsiderEscape, boolean bConsiderQuote )
  {
    int nFrom = nOffset; 
    int nLength = sb.length();

    while (nFrom >= 0 && nFrom < nLength)
    {
      nFrom = sb.indexOf( sMatch, nFrom );
      if (nFrom == -1)
      {
        break;
      }
      if ((!bConsiderQuote || !quoted( sb, nFrom )) && (!bConsiderEscape || !escaped( sb, nFrom )))
      {
        return nFrom;
      }
      nFrom++;
    } // while

    return -1;
  } // indexOf
  
  
  /**
   * Finds the first occurrence of either of the two specified characters, searching
   * forward from the given index.
   * 
   * @param s      the string to search in
   * @param m1     first character to find
   * @param m2     second character to find
   * @param nFrom  the index at which the search starts (inclusive)
   * 
   * @return an index of the first occurrence of either character or negative one (-1)
   * if none of the two characters was found 
   */
  public static int indexOf( String s, char m1, char m2, int nFrom )
  {
    int nRet = -1;
    int nLength = s.length();
    
    for (int i = nFrom; i < nLength; i++)
    {
      char c = s.charAt( i );
      if (c == m1 || c == m2)
      {
        nRet = i;
        break;
      }
    }
    return nRet;
  }
  
  /**
   * This method is exactly the same as the String version of the method, but it searches
   * the contents of the passed <code>StringBuffer</code>.
   * 
   * @param sb     the <code>StringBuffer</code> to search in
   * @param m1     first character to find
   * @param m2     second character to find
   * @param nFrom  the index at which the search starts (inclusive)
   * 
   * @return an index of the first occurrence of either character or negative one (-1)
   * if none of the two characters was found 
   * 
   * @see #indexOf(String, char, char, int)
   */
  public static int indexOf( StringBuffer sb, char m1, char m2, int nFrom )
  {
    int nRet = -1;
    int nLength = sb.length();
    
    for (int i = nFrom; i < nLength; i++)
    {
      char c = sb.charAt( i );
      if (c == m1 || c == m2)
      {
        nRet = i;
        break;
      }
    }
    return nRet;
  }
  
  /**
   * Finds the last occurrence of either of the two specified characters passed to
   * the method, searching backwards from the given index.
   * 
   * @param s      the string to search in
   * @param m1     first character to find
   * @param m2     second character to find
   * @param nFrom  the index at which the backward search starts (inclusive)
   * 
   * @return an index of the last occurrence of either character at or before 
   * <code>nFrom</code> or negative one (-1) if none of the two characters found 
   */
  public static int lastIndexOf( String s, char m1, char m2, int nFrom )
  {
    int nRet = -1; // return index
    char c;
    
    for (int i = nFrom; i >= 0; i--)
    {
      c = s.charAt( i );
      if (c == m1 || c == m2)
      {
        nRet = i;
        break;
      }
    } 

    return nRet;
  } // lastIndexOf
  
  /**
   * This method is exactly the same as the String version of the method, but it searches
   * the contents of the passed <code>StringBuffer</code>.
   * 
   * @param sb     the <code>StringBuffer</code> to search in
   * @param m1     first character to find
   * @param m2     second character to find
   * @param nFrom  the index at which the backward search starts (inclusive)
   * 
   * @return an index of the last occurrence of either character at or before 
   * <code>nFrom</code> or negative one (-1) if none of the two characters found 
   * 
   * @see #lastIndexOf(String, char, char, int)
   */
  public static int lastIndexOf( StringBuffer sb, char m1, char m2, int nFrom )
  {
    int nRet = -1; // return index
    char c;
    
    for (int i = nFrom; i >= 0; i--)
    {
      c = sb.charAt( i );
      if (c == m1 || c == m2)
      {
        nRet = i;
        break;
      }
    } 

    return nRet;
  } // lastIndexOf

  /**
   * Finds the next substring which does not appear within quotes.
   * 
   * @param line the string to be searched
   * @param match the match string
   * 
   * @return the location in the input string of the first occurrence of the 
   * specified match which is not within single or double quotes
   */
  public static int indexOfUnquoted( String line, String match )
  {
    return indexOf( line, match, 0, false, true );
  }
  
  /**
   * Finds the next substring which does not appear within quotes.
   * 
   * @param line  the string to be searched
   * @param c     the match character
   * @param from  the index from which to start searching forward
   * 
   * @return the location in the input string of the next occurrence of the 
   * match c after from which is not within single or double quotes. 
   */
  public static int indexOfUnquoted( String line, char c, int from ) 
  {
    return indexOf( line, c, from, false, true );
  }

  /**
   * Same as <code>indexOfUnescaped(s, ch, 0)</code>.
   * 
   * @param s    the string to find in
   * @param ch   the character to find
   * 
   * @return the index to the found character or the string length (not exclusive)
   */
  public static int indexOfUnescaped( String s, char ch )
  {
    return indexOfUnescaped( s, ch, 0 );
  }

  /**
   * Finds the next string from where no previous backslashes are, thus ignoring 
   * any escaped characters.
   * 
   * @param s         the string to find in
   * @param ch        the character to find
   * @param nOffset   the offset into the string at which to begin search
   * 
   * @return the index to the found character or the string length (not exclusive)
   */
  public static int indexOfUnescaped( String s, char ch, int nOffset )
  {
    int l = s.length();
    if (nOffset == l)
    {
      return l;
    } // if
    for (;;)
    {
      int i = s.indexOf( ch, nOffset );
  
      if (i == -1)
      {
        return l;
      } // if
      if (i == 0)
      {
        return i;
      } // if
      for (int j = i - 1; j >= 0; j -= 2)
      {
        if (s.charAt( j ) != '\\')
        {
          return i;
        } // if
        if (j - 1 < 0 || s.charAt( j - 1 ) != '\\')
        {
          break;
        } // if
      } // for
    
      nOffset = i + 1;
    } // for
  } // indexOfUnescaped

  /** 
   * Skips the string passed after the first position, for as long as consequtive 
   * characters match the argument character passed to the 
   * method, taking into account escaped characters.
   * 
   * @param s             string to be searched
   * @param ch            the character that is to be skipped
   * @param nStart        the offset into the string to begin search
   * @param bConsiderEscape should escaped characters be considered? 
   * 
   * @return the location in the string after which there are no more consecutive occurrences 
   * of the given character
   */
  public static int skipConsecutive( String s, char ch, int nStart, boolean bConsiderEscape )
  {
    int slength = s.length();
  
    int i = nStart;

    while (i < slength)
    {
      if( s.charAt( i ) == ch )
      {
        i++;
      }
      else if( bConsiderEscape && (s.charAt( i ) == '\\') )
      {
        if( (i + 1 >= slength) || (s.charAt( i + 1 ) != ch) )
        {
          break;
        }

        i += 2;
      }
      else
      {
        break;
      }
    } // while

    return i;
  } // skipConsecutive

  public static final String[] NO_LINES = new String[0];

  public static final String[] EMPTY = NO_LINES;

  /**
   * Converts the specified string into one array element per token (whitespace separated word).
   * If the passed string is then <code>null</code>, an empty string array is returned.
   * 
   * @param s  string to parse into tokens
   * 
   * @return an array of strings of tokens (each word) from the passed string, or an empty 
   * string array
   */
  public static String[] toTokens( String s )
  {
    if (s == null)
    {
      return NO_LINES;
    } // if
    StringTokenizer st = new StringTokenizer( s );
    String[] tokens = new String[st.countTokens()];
    int t = 0;
    while (st.hasMoreTokens())
    {
      tokens[t++] = st.nextToken();
    } // while
    return tokens;
  } // toTokens

  public static String[] toArray( Collection<String> collection )
  {
    final int size = collection.size();
    if (size == 0)
    {
      return NO_LINES;
    }
    return collection.toArray( new String[size] );
  }

  public static String[] toStringArrayOrNull( Collection<String> collection )
  {
    final int size = collection.size();
    if (size == 0)
    {
      return null;
    }
    return collection.toArray( new String[size] );
  }

  /**
   * Same as <code>toArray(s, delimiter, true)</code>.
   * 
   * @param s            a string to be split into an array
   * @param delimiter   a character used to break up the string
   * 
   * @return an array of strings
   * 
   * @see #toArray(String, char, boolean)
   */
  public static String[] toArray( String s, char delimiter )
  {
    return toArray( s, delimiter, true );
  }
  
  /**
   * Splits the specified string into an array of strings using the specified 
   * delimiter as the break points. Note that in this method, escaped occurrences 
   * of the delimiter (i.e. <code>\,</code>) are considered to be valid elements in a 
   * string.
   * 
   * @param thee              string to be split into an array
   * @param delimiter         the character used to break up the string
   * @param bIgnoreEscapes    should or not escaped characters ignored?
   * 
   * @return an array of strings or <code> null </code> if input <code>thee</code> is  
   * empty string or <code> null </code>
   * 
   * @see #escaped(String, int)
   * @see #escaped(StringBuffer, int)
   * @see #indexOfUnescaped(String, char, int)
   */
  public static String[] toArray( String thee, char delimiter, boolean bIgnoreEscapes )
  {
    if (isEmpty( thee ))
    {
      return null;
    } // if
  
    int slength = thee.length(); // length of the original string
    int a; // a pointer, the start of a string segment to be added to the list
    int b = 0; // the b pointer, the end of a string to be added to the list
  
    List<String> ll = new LinkedList<String>(); // a linked list to hold the elements we find

    do
    {
      a = skipConsecutive( thee, delimiter, b, bIgnoreEscapes );
      b = indexOfUnescaped( thee, delimiter, a );
      if (a != b)
      {
        ll.add( thee.substring( a, b ) );
      }
    }
    while (b < slength);

    if (ll.size() == 0)
    {
      return null;
    }

    return toStringArray( ll );
  } // toArray

  /**
   * Trims any leading and trailing whitespace (e.g. spaces, blank lines,
   * and differing line separators) from the string passed to the method.
   * 
   * @param sInput  the <code>String</code> whose leading and trailing blanks 
   * and line separators are to be trimmed
   * 
   * @return the string with leading and trailing blank line characters removed
   */
  public static String trim( String sInput ) 
  {
    if (isEmpty( sInput )) 
    {
      return sInput;
    } // if 
    
    int nStart = 0;
    int nEnd = sInput.length();

    while ((nStart < nEnd) && (Character.isWhitespace( sInput.charAt( nStart ) )
            || Character.isSpaceChar( sInput.charAt( nStart ) )))
    {
      nStart++;
    }

    while ((nStart < nEnd) && (Character.isWhitespace( sInput.charAt( nEnd - 1 ) )
        || Character.isSpaceChar( sInput.charAt( nEnd - 1 ) )))
    {
      nEnd--;
    }

    if( (nStart > 0) || (nEnd < sInput.length()) ) 
    {
      return sInput.substring( nStart, nEnd );
    } // if 
    
    return sInput;
  } // trim
  
  /**
   * Trims any leading and trailing whitespace (e.g. spaces, blank lines,
   * and differing line separators) from the string passed to the method,
   * returning <code> null </code> if result is empty.
   * @param sInput - String whose leading and trailing blanks 
   * and line separators are to be trimmed
   * @return the string with leading and trailing blank line characters removed
   * or null if <code> sInput </code> is an empty string
   */
  public static String trimToNull( String sInput )
  {
    if( sInput != null )
    {
      String ret = sInput.trim();
      if( ret.length() == 0 )
      {
        ret = null;
      }
      return ret;
    }
    return null;
  }

  public static String[] toCommandArray( String s, boolean bRemoveQuotes )
  {
    s = trimToNull( s ); // remove leading whites
    if (s == null)
    {
      return NO_LINES;
    }
    int slength = s.length(); // length of the original string
    int a; // a pointer, the start of a string segment to be added to the list
    int b = 0; // the b pointer, the end of a string to be added to the list
    List<String> list = new LinkedList<String>();
    do 
    {
      a = indexOfFirstNonWhite( s, b );
      b = indexOfFirstWhite( s, a, true );
      if ( b < 0 )
      {
        b = slength;
      }
      if (a != b)
      {
        String command = s.substring( a, b );
        if ( bRemoveQuotes )
        {
          command = removeUnescaped( command, '\"' );
        }
        list.add( command );
      }
    } while (b < slength);
    
    return toArray( list );
  }

  /**
   * Splits the specified string into an array of commands using any unquoted whitespace 
   * char in the passed string as break characters. Note that multiple adjacent whitespace 
   * characters are treated as single break. Unescaped double quotes are removed from the
   * returned commands.
   *  
   * @param s   the string to split into commands
   * 
   * @return array of command arguments or <code>NO_LINES</code> if passed string is <code>null</code>
   */
  public static String[] toCommandArray( String s )
  {
    return toCommandArray( s, true );
  }

  private static String removeUnescaped( String s, char cQuote )
  {
    int a; // the a pointer, the end of a string to be added
    int b; // the end of a string to be added
    StringBuilder result = new StringBuilder();
    int nsl = s.length();
    for (a = 0; a < nsl; )
    {
      b = indexOfUnescaped( s, cQuote, a );
      if (a != b)
      {
        result.append( s.substring( a, b ) );
      }
      a = b + 1;
    }
    return  result.toString();
  }

  /**
   * Parses a string that contains a literal expression of an array into an <code>Object</code> 
   * array. Elements may be primitives (currently only of type <code>String</code>, since all 
   * numeric primitives will be treated like <code> String </code>) or nested <tt>{}</tt> arrays
   * mixed with primitives. Escaped commas are not allowed. Parsing will be done, but delimiters
   * will not be stripped.
   * @param source - string with array definition to parse (e.g. "{this,{is,"a",{nested}}}")
   * @return an <code>Object</code> array representing the elements parsed, or <code>null</code> 
   *      if the passed source is not an array literal ("{a,b}") or if elements could not be parsed.
   */
  public static Object[] parseArraySource( String source )
  {
    Object[] result = null;
    int index = indexOfFirstNonWhite( source );
    if ( (index >= 0) && (source.charAt( index ) == '{') )
    {
      List<Object> list = new ArrayList<Object>();
      try
      {
        index = parseArraySource0( source, index, list );
        if ( indexOfFirstNonWhite( source, index ) == -1 )
        {
          result = list.toArray();
        }
      }
      catch ( StringIndexOutOfBoundsException e )
      {/* result will be set to null and error skipped */ }
      catch ( IllegalArgumentException e )
      {/* result will be set to null and error skipped */ }
    }
 
    return result;
  }
  
  private static int parseArraySource0( String source, int index, List<Object> list )
  {
    int temp_index = indexOfFirstNonWhite( source, index + 1 );
    if ( source.charAt( temp_index ) == ',' 
        && (source.charAt( indexOfFirstNonWhite( source, temp_index + 1 ) ) == '}') )
    {
      return indexOfFirstNonWhite( source, temp_index + 1 ) + 1;
    }
    char current_char = source.charAt( index );

    temp_index = index;
    while ( (current_char == ',') || (current_char == '{') )
    {
      temp_index = indexOfFirstNonWhite( source, temp_index + 1 );
      current_char = source.charAt( temp_index );
      if ( current_char == ',' )
      {
        throw (new IllegalArgumentException());
      }
      else if ( current_char == '{' )
      {
        List<Object> sub_list = new ArrayList<Object>();
        temp_index = parseArraySource0( source, temp_index, sub_list );
        temp_index = indexOfFirstNonWhite( source, temp_index );
        current_char = source.charAt( temp_index );
        list.add( sub_list.toArray() );
      }
      else if ( current_char != '}' )
      {
        int next_brace = indexOfUnquoted( source, '}', temp_index ); 
        int next_comma = indexOfUnquoted( source, ',', temp_index );
        list.add( 
            source.substring( 
                temp_index, UMath.minPositive( next_brace, next_comma ) 
        ) );
        temp_index = UMath.minPositive( next_brace, next_comma );
        current_char = source.charAt( temp_index );
      }
    } // while (iterate through commas and elements)
    if ( current_char != '}' )
    {
      throw (new IllegalArgumentException());
    }
    return temp_index + 1;
  }
  
  /**
   * Returns a new <code>String</code> the same as the passed one, but with all
   * trailing occurrences of the specified character removed.
   * 
   * @param s   the <code>String</code> to examine for trailing chars
   * @param c   the character to test for
   * 
   * @return the input <code>String</code> if no trailing occurrences, or a 
   * copy of the <code>String</code> without the trailing occurrences.
   */
  public static String stripTrailing( String s, char c )
  {
    if (s == null)
    {
      throw (new IllegalArgumentException( "s is null" ));
    } // if
  
    int length, original_length;
    for (length = original_length = s.length(); length != 0 && s.charAt( length - 1 ) == c; length--)
    {
      // empty loop
    } // for
    String rs = length != original_length ? s.substring( 0, length ) : s;
    return rs;
  } // stripTrailing

  /**
   * Attempts to find if a specified string begins with any element in the specified string array.
   * 
   * @param asArray  array of string values to look for in beginning of the string
   * @param sElement the string to check if it begins with any of the string values in the array
   * 
   * @return <code>true</code> if at least one array string was found in the beginning of the
   * string; <code>false</code> otherwise
   */
  public static boolean startsWith( String[] asArray, String sElement )
  {
    return getStartsWith( asArray, sElement ) != null;
  }
  
  /**
   * Attempts to find if a specified string begins with any element in the specified string array
   * and returns it if successful.
   * 
   * @param asArray  array of string values to look for in beginning of the string
   * @param sElement the string to check if it begins with any of the string values in the array
   * 
   * @return the string that matched the beginning of the string or <code>null</code> if there was
   *         no match
   */
  public static String getStartsWith( String[] asArray, String sElement )
  {
    if( asArray != null )
    {
      for( String asElement : asArray )
      {
        if( asElement != null && sElement.startsWith( asElement ) )
        {
          return asElement;
        }
      }
    }
    return null;
  }
  
  /**
   * Checks if the passed string starts with a vowel.
   * 
   * @param str   string to check
   * 
   * @return <code>true</code> if the first letter of the string is a vowel
   */
  public static boolean startsWithVowel( String str )
  {
    switch (str.charAt( 0 ))
    {
      case 'a'   : case 'e'   : case 'i'   : case 'o'   : case 'u'   :
      case 'A'   : case 'E'   : case 'I'   : case 'O'   : case 'U'   :
        return true;
    } // switch

    return false;
  } // startsWithVowel

  /**
   * Returns <code>true</code> if the given string is equal to any string element in the given 
   * array or if the given array is null.  Note that if the given string is null, the isEquals
   * method will still return true if at least one of the passed elements in the array is  
   * null too.  Also note that this method is similar to the method <code>equals</code> in class 
   * <code>java.lang.String</code> but works with arrays of <code>String</code>.
   * 
   * @param asArray   an array of <code>String </code> objects
   * @param sElement  a <code>String</code> to be compared against elements of the given array
   * 
   * @return <code>true</code> if the given string is equal to any string element in the given 
   * array; <code>false</code> otherwise.  
   */
  public static boolean equals( String[] asArray, String sElement )
  {
    if (asArray == null)
    {
      return true;
    } // if
    for (String string : asArray)
    {
      if (equals( sElement, string ))
      {
        return true;
      }
    }
    return false;
  } // equals
  
  /**
   * Verifies if the passed string is equal (ignoring cases) to any single element of 
   * the given string array.
   * 
   * @param asArray   array of strings to compare with
   * @param sElement  text to be compared if it is found in the array
   * 
   * @return <code> true </code> if the passed <code> sElement </code> is equal to any 
   * single element of the given string array.
   */
  public static boolean equalsIgnoreCase( String[] asArray, String sElement )
  {
    if (asArray == null)
    {
      return true;
    } //if
    
    int nArrayLen = asArray.length;
    
    for (int i=0; i<nArrayLen; i++)
    {
      if (sElement.equalsIgnoreCase( asArray[i] ))
      {
        return true;
      } //if
    } //for
    
    return false;
  } //equalsIgnoreCase

  /**
   * Checks if the specified string contains any of the elements in the array as a substring. 
   * If an array element is null, the method checks if the string itself is null. 
   * 
   * @param asArray    an array to be checked with the given string
   * @param sElement   a string to be checked
   * 
   * @return <code> true </code> if the specified string contains any of the elements in the array as a substring; <code> false </code> otherwise
   */
  public static boolean containsAsSubstring( String[] asArray, String sElement )
  {
    if (asArray == null)
    {
      return false;
    } // if
    boolean bIsElement = sElement != null;
    for( String str : asArray )
    {
      if (str == null)
      {
        if (!bIsElement)
        {
          return true;
        }
      } // if
      else if (bIsElement && sElement.indexOf( str ) >= 0)
      {
          return true;
      }
    } 
    return false;
  } // containsAsSubstring

  /**
   * Checks if the specified string is an element of the array. 
   * A <code>null</code> string matches a <code>null</code> element. 
   * 
   * @param asArray   an array to be checked with the given string
   * @param sElement  a string to be checked
   * @return <code> true </code> if the specified string is an element of the array; <code> false </code> otherwise
   */
  public static boolean contains( String[] asArray, String sElement )
  {
    if (asArray == null)
    {
      return false;
    } 
    boolean bIsElement = sElement != null;
    for( String sArrayElement : asArray )
    {
      if (sArrayElement == null)
      {
        if (!bIsElement)
        {
          return true;
        }
      } 
      else if (bIsElement && sElement.equals( sArrayElement ))
      {
          return true;
      }
    }
    return false;
  }
  
  /**
   * Compares the two specified strings and counts the number of matching initial
   * characters.
   * 
   * @return  the number of matching initial characters
   */
  public static int getCommonSubstringLenght( String str1, String str2 )
  {
    int max = Math.min( str1.length(), str2.length() );
    for( int i = 0; i < max; i++ )
    {
      if( str1.charAt( i ) != str2.charAt( i ) ) return i;
    }
    return max;
  }
    
  /**
   * Splits the specified string into lines, which may be terminated by 
   * <code>"\r\n"</code>, <code>"\r"</code> or <code>"\n"</code>. 
   * 
   * @param s   the string to extract lines from
   * 
   * @return a string array containing each individual line from the passed string
   */
  public static String[] toLines( String s )
  {
    if (s == null)
    {
      return NO_LINES;
    }
    List<String> lines = new ArrayList<String>();
  
    BufferedReader reader = new BufferedReader( new StringReader( s ) );
    String line;
  
    try
    {
      while ((line = reader.readLine()) != null)
      {
        lines.add( line );
      }
    }
    catch (IOException e)
    {
      // ignore
    }
    finally
    {
      IOUtils.close( reader );
    }
    return toStringArray( lines );
  } // toLines

  public static String[] toFullLines( String s )
  {
    if (s == null)
    {
      return new String[0];
    }

    String[] asResult = toLines( s );
    if (s.endsWith( getLineSeparator() ))
    {
      asResult = addToArray( asResult, "" );
    } // if
    return asResult;
  }

  /**
   * This is the reverse operation of <code>toLines</code>.
   * It simply appends all passed lines into a singles string
   * separated by a newline ("\n") character.
   * 
   * @see #toLines(String)
   * 
   * @param lines string array containing lines to be appended
   * 
   * @return a string with the lines separated by a new line character
   */
  public static String toSingleString( String[] lines )
  {
    return concatenate( lines, "\n" );
  }
      
  /**
   * Converts the specified collection of <code>Strings</code> into a <code>String</code> array.
   * 
   * @param collection an input collection of <code>Strings</code>
   * 
   * @return a <code>String</code> array representing the <code>Strings</code> inside the 
   * specified collection object
   */
  public static String[] toStringArray( Collection<String> collection )
  {
    if (collection == null)
    {
      return null;
    } // if
    return collection.isEmpty() ? NO_LINES : collection.toArray( new String[collection.size()] );
  } // toStringArray

  /**
   * Concatenates string elements of an array into one string and places inserts the 
   * separator string between elements.
   * 
   * @param asEntries   an array of strings
   * @param sSeparator  string to insert between each element
   * 
   * @return a string of string array elements joined with the separator string
   */
  public static String concatenate( String[] asEntries, String sSeparator )
  {
    return concatenate( asEntries, 0, sSeparator );
  }
  
  /**
   * Concatenates string elements of an array into one string and inserts the separator 
   * string between elements, starting from the specified array element.
   * 
   * @param asEntries    an array of strings.
   * @param nFromIndex   index of an array element to start from
   * @param sSeparator   string to insert between each element
   * 
   * @return a string of string array elements from the given index joined with the separator string
   */
  public static String concatenate( String[] asEntries, int nFromIndex, String sSeparator )
  {
    if( ( asEntries != null ) && ( asEntries.length > nFromIndex ) )
    {
      StringBuilder sb = new StringBuilder();
      for( int i = nFromIndex; i < asEntries.length; i++ )
      {        
        if( i > nFromIndex ) sb.append( sSeparator );
        sb.append( asEntries[i] );
      }
      return sb.toString();
    }
    return "";
  }

  /**
   * Finds the number of lines in the given string of text.
   * @param sText text to count the lines in
   * @return the number of lines in the passed text 
   */
  public static int countLines( String sText )
  {
    int lineAmount = 0;
    LineNumberReader lineReader = null;
    
    try
    {
      lineReader = new LineNumberReader( new StringReader( sText ) );
      while( lineReader.readLine() != null ) 
      { 
        lineAmount++; 
      } // while
    }
    catch (Throwable thr)
    {
      Logger.getLogger().error( thr );
      lineAmount = -1;
    }
    finally
    {
      IOUtils.close( lineReader );
    }

    return lineAmount;
  } // countLines
  
  /**
   * Case-independent version of <code>String.startsWith</code> method.
   * 
   * @param str     string to check if starts with the specific sequence of characters
   * @param prefix  prefix to check in the specified string
   * @return <code>true</code> if the specified string starts with prefix.
   */
  public static boolean startsWithIgnoreCase( String str, String prefix )
  {
    if( (str == null) && (prefix == null) ) return true;
    if( (str != null) && (prefix != null) )
    {
      str = str.toUpperCase();
      prefix = prefix.toUpperCase();
      return str.startsWith( prefix );
    }
    return false;
  }

  /**
   * Case-independent version of <code>String.endsWith</code> method.
   * 
   * @param str     string to check if ends with the specific sequence of characters
   * @param suffix  suffix to check in the specified string
   * @return <code>true</code> if the specified string ends with suffix.
   */
  public static boolean endsWithIgnoreCase( String str, String suffix )
  {
    if( (str == null) && (suffix == null) ) return true;
    if( (str != null) && (suffix != null) )
    {
      str = str.toUpperCase();
      suffix = suffix.toUpperCase();
      return str.endsWith( suffix );
    }
    return false;
  }

  /**
   * Checks nulls and empty strings and appends according to the following rules:
   * 
   * @param a    - first string being appended
   * @param b    - second string being appended
   * @param sep  - separator that will be used for joining strings 
   * 
   * @return      a + sep + b if a and b are not null and not empty;
   *              null if a == null and b == null;
   *              b if a is null or empty;
   *              a otherwise
   */
  public static String append( String a, String b, String sep )
  {
    if (a == null && b == null)
      return null;
    
    // If a separator is not provided just append them together
    if (sep == null)
      sep = "";

    boolean e_a = isEmpty( a );
    boolean e_b = isEmpty( b );

    if (!e_a && !e_b )
      return a + sep + b;

    if (a == null)
      return b;

    if (b == null)
      return a;
    
    if ( e_a )
      return b;
    
    return a; // b is empty
  }
  
  /**
   * Insert 'token'  at a specified position in the original string.
   * <p>
   * e.g. for string "Hello World" and token "orl"
   * <br>  offset 0    --> "orl" +  "Hello World" =  "orlHello World"
   * <br>  offset 11   --> "Hello World" +  "orl" =  "Hello Worldorl"
   * <br>  offset 6    --> "Hello " + "orl" + "World" = "Hello orlWorld"
   * 
   * @param string   string to insert token to
   * @param offset   position to insert token to. First position has offset 0.
   * @param token    string to append        
   * 
   * @return a new String instance with token inserted into specified position
   */
  public static String insert( String string, int offset, String token )
  {
    return string.substring( 0, offset ) + token + string.substring(offset, string.length());
  }
  
  /**
   * Replaces every exact occurrence of the 'token' in the string with the
   * 'replacement' string.  If the replacement string is null, all occurrences 
   * of the token string in the string are deleted.
   * 
   * @param string the string to perform the replacement on
   * @param token  the string in the string to replace with the replacement
   * @param replacement the replacement for the token
   * 
   * @return the string with every exact occurrence of 'token' replaced with 'replacement'
   * @see #replaceOne
   */
  public static String replace( String string, String token, String replacement )
  {
    if( string == null || isEmpty( token ) )
    {
      return string;
    } // if
    StringBuilder sb = new StringBuilder();
    int from = 0;
    int index;
    while ((index = string.indexOf( token, from )) != -1)
    {
      sb.append( string, from, index );
      if( replacement != null )
      {
        sb.append( replacement );
      } // if
      from = index + token.length();
    } // while
    if (from == 0)
    {
      return string;
    } // if
    sb.append( string.substring( from ) );
    return sb.toString();
  } // replace
  
  /**
   * Replaces the first exact occurrence of token in the string with replacement. If the  
   * token occurs more than once, only the first instance of it will be replaced. Tokens  
   * cannot overlap multiple replacements.  If the replacement string is null then the 
   * token string in the string is deleted as if it is an empty string.
   * 
   * @param string       string to perform the replacement on
   * @param token        the string to replace
   * @param replacement  the string used as replacement
   * 
   * @return a string with the first occurrence of 'token' replaced with 'replacement'
   */
  public static String replaceOne( String string, String token, String replacement )
  {
    if( string == null )
    {
      return null;
    } // if

    if ( isEmpty( token ) )
    {
      return string;
    } // if
    
    int index = string.indexOf( token );
    if (index == -1)
    {
      return string;
    } // if

    StringBuffer sbNewString = new StringBuffer();
    sbNewString.append( string.substring( 0, index ) );
    if( replacement != null )
    {
      sbNewString.append( replacement );
    }
    sbNewString.append( string.substring( index + token.length(), string.length() ) );
    String sNewString = sbNewString.toString();
    
    return sNewString;
  }

  /**
   * Replaces white chars like \n \r \t with space char, but does not touch other
   * chars like for example "\".
   * 
   * @param s - string to replace whitespace in
   * @return string with replaced wite chars by space
   */
  public static String replaceWhitespaceBySpaces( String s )
  {
    if( s == null )
    {
      return null;
    }
    char[] chars = s.toCharArray();
    int len = chars.length;
    boolean has_whitespaces = false;
    for( int i = 0; i < len; i++ )
    {
      char c = chars[i];
      if( (c == '\n') || (c == '\r') || (c == '\t') )
      {
        has_whitespaces = true;
        break;
      }
    }
    if( !has_whitespaces )
    {
      return s;
    }
    char[] replaced = new char[len];
    for( int i = 0; i < len; i++ )
    {
      char c = chars[i];
      if( (c == '\n') || (c == '\r') || (c == '\t') )
      {
        replaced[i] = ' ';
      }
      else
      {
        replaced[i] = c;
      }
    }
    return new String( replaced );
  }

  /**
   * Replace all whitespace characters with a single space.
   * The input is trimmed first; if there are multiple whitespace characters 
   * inside, these will be replaced by a single ' ' character.
   * 
   * e.g. 
   *  replaceWhitespacesBySpace("  a   b ") -> "a b"
   * 
   * @param sInputString - string to replace the white space characters in
   * 
   * @return a string with all whitespace characters replaced with ' '
   * @see   Character#isWhitespace(char)
   */
  public static String replaceWhitespacesBySpace( String sInputString )
  {
    return replaceWhitespacesBySpace( sInputString, false );
  } // replaceWhitespacesBySpace()

  public static String replaceWhitespacesBySpace( String sInputString, boolean bKeepQuoted )
  {
    sInputString = sInputString.trim();
    
    char[] aCharacters = sInputString.toCharArray();
    boolean bIsPreviousWhitespace = false;
    int length = aCharacters.length;
    StringBuilder sbResult = new StringBuilder( length );

    for( int index = 0; index < length; index++ )
    {
    	char character = aCharacters[index];
    	boolean bIsWhitespace = Character.isWhitespace( character ) && (!bKeepQuoted || !quoted( sInputString, index ));
    
    	if( !bIsWhitespace )
    	{
    		if( bIsPreviousWhitespace )
    			sbResult.append( ' ' );

    		sbResult.append( character );
    	} // if
    
    	bIsPreviousWhitespace = bIsWhitespace;
    } // for

    return sbResult.toString();
  } // replaceWhitespacesBySpace()
  
  /**
   * This is used mostly for text labels
   * as it is useful to examine strings without
   * accelerators.
   * 
   * @param label       Label whose ampersands will be removed.
   * 
   * @return Label without the ampersands.
   */
  public static String removeAmpersand( String label )
  {
    return label.replaceAll( "&", "" );
  } // removeAmpersand()

  /**
   * Intended for generating sections of output in exported
   * task group results (text or html).
   * 
   * @param string text to be underlined
   * @param writer output 
   */
  public static void underline( String string, PrintWriter writer )
  {
    underline( string, writer, false );
  } // underline()

  /**
   * Intended for generating sections of output in exported
   * task group results (text or html).
   * 
   * @param string text to be underlined
   * @param writer output 
   * @param is_html if underlined format must be html
   */
  public static void underline( String string, PrintWriter writer, boolean is_html )
  {
    underline( string, null, writer, is_html );
  }// underline()

  /**
   * Writes the first text underlined, followed by the optional second text.
   * 
   * @param strUnderlined     text to be underlined
   * @param strNotUnderlined  text appended without underline, may be <code>null</code>
   * @param writer            output
   * @param is_html           if underlined format must be html
   */
  public static void underline( String strUnderlined, String strNotUnderlined, PrintWriter writer, boolean is_html )
  {
    if( !is_html )
    {
      boolean all_prev_whites = true; // if it's all whites at front of string...
    
      writer.print( strUnderlined );
      if( strNotUnderlined != null )
      {
        writer.print( strNotUnderlined );
      }
      writer.println();
    
      //carry spaces over to the underlined portion if they are a part of line start
      for( int i = 0, len = strUnderlined.length(); i < len; i++ )
      {
        if( all_prev_whites && (strUnderlined.charAt( i ) == ' ') )
        {
          writer.print( " " );
        } // if
        else
        {
          all_prev_whites = false;
          writer.print( "-" );
        } // else
      } // for
      writer.println();
    } // if
    else
    {
      writer.print( "<B>" );
      writer.print( strUnderlined );
      writer.print( "</B>" );
      if( strNotUnderlined != null )
      {
        writer.print( strNotUnderlined );
      }
      writer.println( "<BR>" );
    }
  } // underline

  /**
   * Strip quotes from the passed string. No unescaping is
   * done here of embedded quotes.
   * 
   * @param s the string for which quotes are to be removed
   * 
   * @return the string with all quotes removed.
   */
  public static String removeQuotes( String s )
  {
    if( s == null )
    {
      return null;
    }

    int nsl = s.length();

    StringBuilder sb = new StringBuilder();
    for( int i = 0; i < nsl; i++ )
    {
      char c = s.charAt( i );
      if( c == '"' )
      {
        continue;
      }
      sb.append( c );
    }
    return sb.toString();
  } // removeQuotes

  /**
   * Finds the first character offset of white characters (spaces, 
   * blank lines, tabs, and etc.) within a string.
   * 
   * @param string  the string in which the first white character is to be found
   * 
   * @return -1 if no white items were found; otherwise the first character 
   * offset of white characters
   */
  public static int indexOfFirstWhite( String string )
  {
    return indexOfFirstWhite( string, 0 );
  }
  
  /**
   * Finds the first character offset (from a specified starting point) 
   * of white characters (spaces, blank lines, tabs, and etc.) within a string.
   * 
   * @param string  the string in which the first white character is to be found
   * @param from    the character location at which to begin the test
   * 
   * @return -1 if no white items were found; otherwise the character offset of the first 
   * white character is returned when found 
   */
  public static int indexOfFirstWhite( String string, int from )
  {
    return indexOfFirstWhite( string, from, false );
  }

  /**
   * Finds the first character offset (from a specified starting point) 
   * of white characters (spaces, blank lines, tabs, and etc.) within a string.
   * 
   * @param string        the string in which the first white character is to be found
   * @param from          the character location at which to begin the test
   * @param ignoreQuoted  when <code>true</code> the indexOf first white char search 
   *                      will skip white characters between quotes.
   * 
   * @return -1 if no white items were found; otherwise the character offset of the first 
   * white character is returned when found 
   */
  public static int indexOfFirstWhite( String string, int from, boolean ignoreQuoted )
  {
    int length = string.length();

    if( ignoreQuoted )
    {
      // search for first white but avoid taking into consideration white characters
      // that are quoted
      for( int i = from; i < length; i++ )
      {
        if( Character.isWhitespace( string.charAt( i ) ) && !quoted( string, i ) )
        {
          return i;
        }
      }
    }
    else
    {
      for (int i = from; i < length; i++)
      {
        if (Character.isWhitespace( string.charAt( i ) ) )
        {
          return i;
        }
      }
    }
    
    return -1;
  } // indexOfFirstWhite

  /**
   * Finds the first character offset of any of the passed characters.
   *
   * @param string         the string in which the first searched character is to be found
   * @param from           the character location at which to begin the test
   * @param searchedChars  the characters to search for
   *
   * @return -1 if none of the characters was found; otherwise the character offset of the first
   * found character
   */
  public static int indexOfFirst( String string, int from, char... searchedChars )
  {
    String searched = new String( searchedChars );
    int length = string.length();
    for( int i = from; i < length; i++ )
    {
      char c = string.charAt( i );
      if( searched.indexOf( c ) >= 0 )
      {
        return i;
      }
    }

    return -1;
  }

  /**
   * Finds the index of the first of the passed strings (in array order) that occurs 
   * in the given string.
   *
   * @param string   the string to search in
   * @param asMatch  the strings to search for
   *
   * @return -1 if no items were found; otherwise the index of the first found item
   */
  public static int indexOfFirst( String string, String[] asMatch )
  {
    if( asMatch == null )
    {
      return -1;
    }
    for( String element : asMatch )
    {
      int i = string.indexOf( element );
      if( i >= 0 )
      {
        return i;
      }
    }
    return -1;
  }
 
  public static int indexOfFirstNonWhite( String string )
  {
    return indexOfFirstNonWhite( string, 0 );
  }
  
  public static int indexOfFirstNonWhite( String string, int from )
  {
    int length = string.length();
    for (int i = from; i < length; i++)
    {
      if (!Character.isWhitespace( string.charAt( i ) ) )
      {
        return i;
      }
    }
    return -1;
  }
  
  public static int indexOfPreviousWhite( String string, int from )
  {
    for (int i = from; i >= 0; i--)
    {
      if (Character.isWhitespace( string.charAt( i ) ) )
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Finds the last character offset, at or before the given index, of any of the 
   * passed characters.
   *
   * @param string         the string in which the searched character is to be found
   * @param from           the character location at which to begin the backward search
   * @param searchedChars  the characters to search for
   *
   * @return -1 if none of the characters was found; otherwise the character offset of the
   * found character
   */
  public static int indexOfPrevious( String string, int from, char... searchedChars )
  {
    String searched = new String( searchedChars );
    for( int i = from; i >= 0; i-- )
    {
      char c = string.charAt( i );
      if( searched.indexOf( c ) >= 0 )
      {
        return i;
      }
    }

    return -1;
  }

  public static int indexOfPreviousNonWhite( String string, int from )
  {
    for (int i = from; i >= 0; i--)
    {
      if (!Character.isWhitespace( string.charAt( i ) ) )
      {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Finds the index of the first non-whitespace character in the given buffer.
   * 
   * @param sb the string buffer to use for checking white characters
   * @param nFrom the offset where the search will start from
   * 
   * @return the index of the first non-whitespace character, -1 if none was found.
   */
  public static int indexOfFirstNonWhite( StringBuffer sb, int nFrom )
  {
    int i;
    int nLength = sb.length();

    for( i = nFrom; i < nLength; i++ )
    {
      if( !Character.isWhitespace( sb.charAt( i ) ) )
      {
        return i;
      }
    }

    return -1;
  }

  /**
   * The reverse of the above method. 
   * @param str - String whose last index is searched 
   *
   * @return The last (greatest) index of any non-whitespace
   * character (from <code>from</code>).
   * If no non-whitespace characters are found, -1 is returned.
   */
  public static int lastIndexOfNonWhite( String str, int from )
  {
    for (int i = from; i >= 0; i--)
    {
      if (!Character.isWhitespace( str.charAt( i ) ) )
      {
        return i;
      } // if
    } // for

    return -1;
  } // lastIndexOfNonWhite

  /**
   * The reverse of the above method. 
   * @param sb - StringBuffer in which is searched
   *
   * @return The last (greatest) index of any non-whitespace
   * character (from <code>from</code>).
   * If no non-whitespace characters are found, -1 is returned.
   */
  public static int lastIndexOfNonWhite( StringBuffer sb, int from )
  {
    int i;
    for (i = from; i >= 0; i--)
    {
      if( !Character.isWhitespace( sb.charAt( i ) ) )
      {
        return i;
      } // if
    } // for
    return -1;
  } // lastIndexOfNonWhite

  /**
   * @param sb - StringBuffer in which is searched
   *
   * @return The last (greatest) index of any whitespace
   * character (from <code>from</code>).
   * If no whitespace characters are found, -1 is returned.
   */
  public static int lastIndexOfWhite( StringBuffer sb, int from )
  {
    int i;
    for (i = from; i >= 0; i--)
    {
      if( Character.isWhitespace( sb.charAt( i ) ) )
      {
        return i;
      } // if
    } // for
    return -1;
  } // lastIndexOfWhite

  /**
   * Remove a character from a string.
   * 
   * @param sString input string
   * @param cChar char to remove
   * 
   * @return new instance without specified char
   */
  public static String removeChar( String sString, char cChar )
  {
    int numToRemove = 0;
    final int length = sString.length();
    for( int i = 0; i < length; i++ )
    {
      if( sString.charAt( i ) == cChar )
      {
        numToRemove++;
      }
    }
    
    if( numToRemove == 0 )
    {
      return sString;
    }
    
    char[] acNewString = new char[length - numToRemove];
    int newCharIndex = 0;
    for( int i = 0; i < length; i++ )
    {
      final char c = sString.charAt( i );
      if( c != cChar )
      {
        acNewString[newCharIndex++] = c;
      }
    }
    
    return new String( acNewString );
  }
  
  /**
   * Same as {@link #removeChar(String, char) }
   * but the char param is a single String element.
   * If the length of the string is not equal to 1, no change will be done.
   * 
   * @param sString input string
   * @param sChar char to remove as a string of length 1
   * 
   * @return new instance without specified char
   */
  public static String removeChar( String sString, String sChar )
  {
    if( sChar.length() != 1 )
    {
      return sString;
    }
    
    char cChar = sChar.charAt( 0 );
    return removeChar( sString, cChar );
  }

  /**
   * Inserts a backslash before any initial whitespace. In some
   * filesystems and programming languages spaces at the 
   * beginning of a token might be ambiguous, so the
   * backslash makes them ignorable.
   * 
   * @param s input string
   * 
   * @return input with backslash inserted before each initial whitespace
   */
  public static String escapeInitialWhitespace( String s )
  {
    final char[] chars = s.toCharArray();
    int num_initial_whites = 0;
    for( char c : chars )
    {
      if( !Character.isWhitespace( c ) )
      {
        break;
      }
      num_initial_whites++;
    } // for
    if( num_initial_whites == 0 )
    {
      return s;
    }
    char[] new_chars = new char[chars.length + num_initial_whites];
    int new_i = 0;

    boolean in_initials = true;
    for( char c : chars )
    {
      if( Character.isWhitespace( c ) )
      {
        if( in_initials )
        {
          new_chars[new_i++] = '\\';
        }
      }
      else
      {
        in_initials = false;
      }
      new_chars[new_i++] = c;
    } // for

    return new String( new_chars );
  }

  /**
   * Returns the rounded percent followed by '%'.
   * 
   * @return String to be displayed
   */
  public static String percent( int num, int total )
  {
    int p = UMath.roundedPercent( num, total );
    return Integer.toString( p ) + '%';
  } // percent()
  
  /**
   * Returns the percent to display, padded on the left with
   * blank spaces to a width of three digits.
   * 
   * @return String to be displayed
   */
  public static String percent( long num, long total )
  {
    final int p = UMath.roundedPercent( num, total );
    final StringBuilder buffer = new StringBuilder();
    if( p < 10 )
    {
      buffer.append( ' ' );
    } // if
    if( p < 100 )
    {
      buffer.append( ' ' );
    } // if
    buffer.append( p );
    buffer.append( '%' );
    return buffer.toString();
  }
  
  public static String fullPercent( int num, int total, 
                                    String item, String label_if_zero )
  {
    if( (total == 0) && (label_if_zero != null) )
    {
      return '[' + label_if_zero + ']';
    }
    
    int percent = UMath.roundedPercent( num, total );
    String sItem = (item.length() == 0) ? "" : ' ' + item;
    return percent + "% [" + num + "/" + total + sItem + ']';
  } // fullPercent()

  
  /**
   * Pads a string with left-side characters (generally spaces 
   * to make it as wide as the specified width). 
   *  
   * @param s          string that may be padded on the left
   * @param min_length minimum length of the result
   * @param pad        character to be used for padding
   * 
   * @return string padded with characters
   */
  public static String padLeft( String s, int min_length, char pad )
  {
      int slength = s.length();
    int chars_remaining = min_length - slength;
    if (chars_remaining <= 0)
    {
      return s;
    } // if
    StringBuilder result = new StringBuilder( min_length );
    for (int ni = 0; ni < chars_remaining; ni++)
    {
      result.append( pad );
    }
    result.append( s );
    return result.toString();
  } // padLeft

  
  /**
   * Pads a string with left-side spaces 
   * 
   * @param s          string that may be padded on the left
   * @param indent_length length of the indent (number of spaces to be prepended)
   * 
   * @return indented string
   */
  public static String indent( String s, int indent_length )
  {
    int s_length = s.length();
    int new_length = indent_length + s_length;
    StringBuilder result = new StringBuilder( new_length );
    for (int ni = 0; ni < indent_length; ni++)
    {
      result.append( ' ' );
    }
    result.append( s );
    return result.toString();
  } // indent

  public static String padRight( String string, int min_length )
  {
    return padRight( string, min_length, ' ' );
  }

  public static String padRight( String string, int min_length, char pad )
  {
    String ret = string;

    if (min_length > string.length())
    {
      StringBuilder result = new StringBuilder( min_length );
      result.append( string );
      for( int i = 0, length = min_length - string.length(); i < length; i++ )
      {
        result.append( pad );
      }
      ret = result.toString();
    }

    return ret;
  } // padRight

  private static final Map<Character, String> JAVA_ESCAPE = new HashMap<Character, String>();
  static 
  {
    JAVA_ESCAPE.put('\0', "\\0");
    for (int i = 1; i < 7;++i)
    {
      JAVA_ESCAPE.put( (char)i, "\\" + CharUtil.charToThreeDigitOctal( (char)i ) );
    }
    JAVA_ESCAPE.put( '\b', "\\b" );
    JAVA_ESCAPE.put( '\t', "\\t" );
    JAVA_ESCAPE.put( '\n', "\\n" );
    JAVA_ESCAPE.put( '\u000b', "\\" + CharUtil.charToThreeDigitOctal( '\u000b' ) );
    JAVA_ESCAPE.put( '\f', "\\f" );
    JAVA_ESCAPE.put( '\r', "\\r" );
    for (int i = 14; i <= 31;++i)
    {
      JAVA_ESCAPE.put( (char)i, "\\" + CharUtil.charToThreeDigitOctal( (char)i ) );
    }
    JAVA_ESCAPE.put( '"', "\\\"" );
    JAVA_ESCAPE.put( '\\', "\\\\" );

    for (int i = 127; i <= 159;++i)
    {
      JAVA_ESCAPE.put( (char)i, "\\u" + CharUtil.charToFourDigitHex( (char)i ) );
    }

    JAVA_ESCAPE.put( '\u2028', "\\u2028" );
  }
  
  public static String escapeJavaString( String value )
  {
    StringWriter writer = new StringWriter( value.length() );

    for( int i = 0; i < value.length(); ++i )
    {
      char c = value.charAt( i );
      String replace = JAVA_ESCAPE.get( c );

      if( replace != null )
      {
        writer.write( replace );
      }
      else
      {
        writer.write( c );
      }
    }
    
    return addQuotes( writer.toString() );
  }

  /**
   * Add quotes, double quotes, other escapes, and Japanese Yen (U+00A5)
   * escape sequence support; may use unicode escape.
   */
  public static String toSourceCodeString( String str )
  {
    return toSourceCodeString( str, true, true );
  }
  
  public static String toSourceCodeString( String str, boolean replace_quotes, boolean add_quotes )
  {
    StringBuilder sb = new StringBuilder( str );
    String characters = "\n\r\t\b\f";
    if ( replace_quotes )
    {
      characters = "\\\"" + characters;
    }
  
    for (int i = 0, str_length = sb.length(); i < str_length; i++)
    {
      char next_char = sb.charAt( i );
      if (characters.indexOf(next_char) >= 0)
      {
        sb = sb.insert( i, '\\' ); 
        i++;
        if (sb.charAt( i ) == '\n')
        {
          sb.setCharAt( i, 'n' );
        } // if
        else if (sb.charAt( i ) == '\r')
        {
          sb.setCharAt( i, 'r' );
        } // else if
        else if (sb.charAt( i ) == '\t')
        {
          sb.setCharAt( i, 't' );
        } // else if
        else if (sb.charAt( i ) == '\b')
        {
          sb.setCharAt( i, 'b' );
        } // else if
        else if (sb.charAt( i ) == '\f')
        {
          sb.setCharAt( i, 'f' );
        } // else if
        str_length++;
      }
      else if ( Character.isISOControl( next_char ) || next_char == (char)0x00a5)
      {
        // control chars and the Yen sign are written as octal escapes
        sb     = sb.insert( i, '\\' );                                      // Insert slash.
        i++;                                                                // Move to next char.
        
        String val = CharUtil.charToThreeDigitOctal( next_char );
        sb.replace( i, i + 1, val );
        str_length += 3;
      } // else if
      else if( (next_char > 255) && !ULocale.isJapanese() )  // unicode escapes except with japanese locale
      {
        // unicode     conversion
        // '\u1234' -> "\\u1234"
        sb = sb.insert( i, '\\' ); 
        i++;
        
        sb.insert( i, 'u' );
        i++;
        
        String val = CharUtil.charToFourDigitHex( next_char );
        sb.replace( i, i + 1, val );
        
        str_length += 5;
      } // else if
    } // for
    
    return add_quotes ? addQuotes( sb.toString() ) : sb.toString();
  } // toSourceCodeString
  
  public static String addQuotes( final String str ) 
  {
    return addQuotes( str, '\"' ); 
  }
  
  public static String addQuotes( final String str, char quote ) 
  {
    return quote + str + quote; 
  }

  /**
   * Replaces every backslash in the passed string with a forward slash.
   *
   * @param str - string where back slashes will be replaced
   * @return - string without backslashes.
   */

  public static String backslashToSlash( final String str )
  {
    if (str == null)
    {
      return null;
    }
    final StringBuilder sb = new StringBuilder( STRING_BUFFER_INIT_SIZE );

    final int len = str.length();
    for (int i = 0; i < len; i++)
    {
      final char c = str.charAt( i );
      if (c == '\\') sb.append( '/' );
      else sb.append( c );
    }
    return sb.toString(); // if empty return empty.
  } // backslashToSlash

  private static final ConcurrentReferenceMap<String, String> STRING_WEAK_POOL = 
    new ConcurrentReferenceMap<String, String>( ConcurrentReferenceMap.WEAK, ConcurrentReferenceMap.WEAK );

  /**
   * Returns a pooled instance equal to the passed string. The pool holds weak
   * references, so unused entries may be collected.
   * 
   * @param sOriginal string to check in pool
   * @return the pooled instance equal to the passed string, or <code>null</code> for 
   * <code>null</code> input
   */
  public static synchronized String weakIntern( String sOriginal )
  {
    if( sOriginal == null )
    {
      return null;
    }
      // create a new instance of the same string
      // for insert in STRING_WEAK_POOL
    String sTrimmed = new String( sOriginal );

    String weakIntern = STRING_WEAK_POOL.get( sTrimmed );

    if ( weakIntern != null )
    {
      // string was cached
      return weakIntern;
    }
    // cache string
    STRING_WEAK_POOL.put( sTrimmed, sTrimmed );
    return sTrimmed;
  } // weakIntern

  /**
   * Breaks the passed text into an array of lines, with each line being a separate line in the
   * text. If no lines are in the text, an empty array is returned.
   * 
   * @param text the text to be broken into lines
   * 
   * @return an array of lines
   */
  public static String[] breakIntoLines( String text )
  {
    if (text == null)
    {
      return NO_LINES;
    } // if
    
    String[] result = null;
    Reader reader = null;
    try
    {
      reader = new StringReader( text );
      result = toStringArray( reader );
    }
    catch( IOException ioe )
    {
      // ignore I/O errors while reading from string
      result = new String[] { text };
    }
    finally
    {
      IOUtils.close( reader );
    }
    
    return result;
  }

  public static String getLineSeparator()
  {
    String default_nl = System.getProperty( "line.separator" ); // $NON-NLS-1$
  
    if( default_nl == null )
    {
      default_nl = "\n";
    }
    return default_nl;
  }
  
  public static boolean isAnyEmptyTrimmed( String... strings )
  {
    for (String string : strings)
    {
      if (string == null || string.trim().length() == 0)
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Checks if the passed string is <code>null </code> or an empty string.
   * 
   * @param string   string to test
   * 
   * @return <code> true </code> if the passed is <code>null </code> or an empty string
   */
  public static boolean isEmpty( String string )
  {
    return (string == null) || (string.length() == 0);
  } // isEmpty
  
  /**
   * Checks if the passed string is <code>null </code> or an empty string (trim at first).
   * 
   * @param string   string to test
   * 
   * @return <code> true </code> if the passed string is <code>null </code> or an empty string
   */
  public static boolean isEmptyTrimmed( String string )
  {
    return (string == null) || (string.trim().length() == 0);
  } // isEmptyTrimmed

  /**
   * Checks if the string is not <code>null</code> and has at least one character.
   * @param string - input string
   *
   * @return <code>true </code> if the passed string is not <code>null</code> 
   *         and at least one character long; <code> false </code> otherwise
   */
  
  public static boolean isNonEmpty( String string )
  {
    return (string != null) && (string.length() > 0);
  }

  /**
   * Checks if the string is not <code>null</code> and has at least one char remaining after
   * trimming.
   * @param string - input string
   *
   * @return <code>true </code> if the passed string is not <code>null</code> 
   *         and at least one character long, once trimmed; <code> false </code> otherwise
   */
  public static boolean isNonEmptyTrimmed( String string )
  {
    return (string != null) && (string.trim().length() > 0);
  }
  
  /**
   * Checks if given str is null or if index is not in [0,str.length()).
   * 
   * @param sText text to test indexes in
   * @param index positive value
   * 
   * @return true if specified index is out of str range
   */
  public static boolean isIndexOutOfRange( String sText, int index )
  {
    return ( sText == null ) || ( index < 0 ) || ( index >= sText.length() );
  }


  /**
   * Checks if the string contains at least one non-whitespace character.
   * 
   * @param string - input string
   * 
   * @return <code>true</code> if any character is not a whitespace
   */
  public static boolean isNotAllWhitespace( String string )
  {
    int length = string.length();
    for( int index = 0; index < length; ++index )
    {
      if( !Character.isWhitespace( string.charAt( index ) ) )
      {
        return true;
      } // if
    } // for
    return false;
  } // isNotAllWhitespace()

  /**
   * Checks if all characters of the specified string are whitespace characters.
   * {@link Character#isWhitespace(char)} is used.
   * 
   * @param string  - string to check
   * 
   * @return true - if all characters of the string are whitespace 
   *         false - otherwise
   */
  public static boolean isAllWhitespace( String string )
  {
    return !isNotAllWhitespace(string);
  } // isAllWhitespace()

  public static boolean hasLowerCaseCharacters( String s )
  {
    if( s == null ) return false;
    final int len = s.length();
    for( int i = 0; i < len; ++i )
    {
      if( Character.isLowerCase( s.charAt( i ) ) )
      {
        return true;
      }
    }

    return false;
  }
  
  public static boolean hasUpperCaseCharacters( String s )
  {
    if( s == null ) return false;
    final int len = s.length();
    for( int i = 0; i < len; ++i )
    {
      if( Character.isUpperCase( s.charAt( i ) ) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns input string when it's not <code>null</code> or "" otherwise
   * 
   * @param string   string which is checked/returned
   * 
   * @return if input string is <code>null</code> then "" is returned and if the input is not null original string is returning
   */
  public static String getNotNull( String string )
  {
    return (string == null) ? "" : string;
  } // getNotNull

  public static String getNullOrNonEmpty( String string )
  {
    return isEmptyTrimmed( string ) ? null : string;
  }

  /**
   * Returns a string as a byte array using the named encoding, or the native
   * encoding if the name is <code>null</code> or unsupported.
   */
  public static byte[] getBytes( String string, String encoding )
  {
    Charset charset = null;
    if( encoding != null )
    {
      try
      {
        charset = Charset.forName( encoding );
      }
      catch( UnsupportedCharsetException uee )
      {
        Logger.getLogger().error( uee );
      }
    }
    return getBytes( string, charset );
  }

  /**
   * Returns a string as a byte array. Long strings are encoded in chunks
   * which are joined afterwards.
   * 
   * @param string   the string to encode
   * @param charset  the charset to use, the native encoding if <code>null</code>
   * 
   * @return bytes of the string
   */
  public static byte[] getBytes( final String string, Charset charset )
  {
    if( charset == null )
    {
      charset = EncodingUtil.getNativeEncoding();
    } // if

    int chunk_size = 16 * 1024 * 1024 - 16;
    int num_chunks = (string.length() / chunk_size) + 1;

    if( num_chunks == 1 )
    {
      return string.getBytes( charset );
    }

    byte[][] chunks = new byte[num_chunks][];
    int len = 0;
    for( int i = 0; i < num_chunks; ++i )
    {
      String subString = string.substring( i * chunk_size, Math.min( string.length(), chunk_size * (i + 1) ) );
      chunks[i] = subString.getBytes( charset );
      len += chunks[i].length;
    } // for

    byte[] bytes = new byte[len];
    int mark = 0;
    for( int i = 0; i < num_chunks; ++i )
    {
      System.arraycopy( chunks[i], 0, bytes, mark, chunks[i].length );
      mark += chunks[i].length;
    } // for

    return bytes;
  } // getBytes

  /**
   * Removes the last character from the end of this string.
   * This method will return a new string and will not modify the passed one.
   *
   * @param string String whose last char is removed
   * @return the input string with the last char removed; or <code>string</code>
   *   string if it was empty or <code>null</code>
   */
  public static String chop( String string )
  {
    if( isEmpty( string ) )
    {
      return string;
    }
    return string.substring( 0, string.length() - 1 );
  }

  /**
   * Removes one EndOfLine from the end of this String, if present.
   *<ul>
   *  <li>"xxx\r"   -> "xxx"</li>  
   *  <li>"xxx\n"   -> "xxx"</li>
   *  <li>"xxx\r\n" -> "xxx"</li>
   *</ul>
   * This method returns a new string and doesn't modify the parameter.
   *
   * @param sSource - String whose last EOL is removed
   * @return the input string with the last EOL removed; or src
   *   string if it was empty or <code>null</code>
   */
  public static String chomp( String sSource )
  {
    if ( isEmpty( sSource ) )
    {
      return sSource;
    }
    if ( sSource.length() == 1 )
    {
      char ch = sSource.charAt( 0 );
      if ( ch == '\r' || ch == '\n' )
      {
        return "";
      }
      return sSource;
    }

    int lastIdx = sSource.length() - 1;
    char last = sSource.charAt( lastIdx );

    if ( last == '\n' )
    {
      if ( sSource.charAt( lastIdx - 1 ) == '\r' )
      {
        lastIdx--;
      }
    }
    else if ( last != '\r' )
    {
      return sSource;
    }

    return sSource.substring( 0, lastIdx );
  } // chomp


  /**
   * Performs 'shell-like' matching against a pattern, using the semantics of
   * Ant's '*' and '?' wildcards.  Other wildcards (such as '.') will not be
   * treated specially, though, due to the implementation of the matching code.
   * 
   * @param subject Subject string to test against the specified pattern.  No   
   * wildcards may be used in this string.  Both "subject" and "pattern" may be
   * <code>null<code>, though it will always match against <code>false</code>.
   * 
   * @param pattern Target pattern with which the subject is evaluated using the
   * semantics of Ant's '*' and '?' wildcards.
   * 
   * @return <code>true</code> if the subject matches the pattern.
   * <code>false</code> if it does not, or if one of the arguments is
   * <code>null</code>.
   */
  public static boolean wildcardMatch( String subject, String pattern )
  {
    if( (subject == null) || (pattern == null) ) return false;
    // The wildcard expression is converted to a regular expression
    // and matched with String.matches.
      return subject.matches( wildcardToRegexp( pattern ) );
  } // wildcardMatch
  
  /**
   * Converts an Ant-style wildcard expression, which uses the '*' and '?' characters,  
   * to a regular expression.  The input string will have all characters quoted and the 
   * conversion will occur.  Note that other wildcards, (such as '.') will not be treated 
   * specially.
   * 
   * @param wc Wildcard expression to be converted to a regular expression.
   * @return A regular expression that will return an equivalent match as the original 
   * expression.
   *
   * @see #wildcardMatch(String,String)  
   */
  private static String wildcardToRegexp( String wc )
  {
    StringBuilder regexp = new StringBuilder();
    StringTokenizer tokenizer = new StringTokenizer( wc, "?*", true ); // return delimiters
    while( tokenizer.hasMoreTokens() )
    {
      String token = tokenizer.nextToken();
      if( "?".equals( token ) )
      {
        regexp.append( '.' );
      } // if
      else if( "*".equals( token ) )
      {
        regexp.append( ".*" );
      } // else if
      else
      {
        // Quote the string, but protect against the sequence "\E" terminating the
        // quote sequence.
      	//
        token = token.replaceAll( "\\\\E", "\\\\\\\\EE\\\\Q" );
          regexp.append( "\\Q" ).append( token ).append( "\\E" );
      } // else
    } // while
    return regexp.toString();
  } // wildcardToRegexp
  
  public static String unquote( String sArg )
  {
    return unquote( sArg, "\"'" );
  }

  /**
   * Unquotes strings surrounded by double or single quotes. It only checks for
   * single quotes starting and ending the string ('...') or double quotes
   * starting and ending the string.
   *
   * @param sArg the string to unquote
   * @param sQuoteMarks string of what type of quotation marks to remove. i.e. \" or ' or \"'
   *
   * @return the unquoted string or the same string if it was not quoted
   */
  public static String unquote( String sArg, String sQuoteMarks )
  {
    if( sArg == null )
    {
      return null;
    }

    final int len = sArg.length();
    if( len < 2 ) return sArg;

    char quotMark = sArg.charAt( 0 );
    if( (sQuoteMarks.indexOf( quotMark ) > -1) && (sArg.charAt( len - 1 ) == quotMark) )
    {
      return sArg.substring( 1, len - 1 );
    }

    return sArg;
  } // unquote

  /** 
   * Joins the elements of a string array with spaces.
   * 
   * @param array the array to join 
   */
  public static String shows( String[] array )
  {
    return concatenate( array, " " );
  }
  
  /** 
   * Reads all lines from the given reader and returns the lines in a <code>String[]</code>. 
   * The end of line delimiters are removed.
   * 
   * @param rd   a reader for the input data.
   * 
   * @return   a <code>String[]</code> containing all lines from the given reader.
   */
  public static String[] toStringArray( Reader rd ) throws IOException
  {
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader( rd );
      List<String> list = new ArrayList<String>();
      String line;
      while( ( line = reader.readLine() ) != null )
      {
        list.add( line );
      }
      String[] lines = list.toArray( new String[list.size()] );
      return lines;
    }
    finally
    {
      UIO.close( reader );
    }
  }  
    
  /**
   * Concatenate three Strings.
   *
   * @param string0  First String.
   * @param string1  Second String.
   * @param string2  Third String.
   *
   * @return One string concatenation of the three arguments.
   */
  @Deprecated
  public static String concat( String string0, String string1, String string2 )
  {
    StringBuilder buf = new StringBuilder();
    buf.append( string0 ).append( string1 ).append( string2 );
    return buf.toString();
  } // concat()

  /**
   * Fast hash computating for any StringBuffer.
   *
   * @param string  buffer whose hash is computated
   */
  public static long hash64( StringBuffer string )
  {
    if( string == null ) return 0;

    long hash = 0;
    int j, len;

    for( j = 0, len = string.length(); j < len; j++ )
    {
      hash = (hash * 31) + string.charAt( j );
    }

    return hash;
  } // hash64

  /**
   * Fast hash computating for any String.
   *
   * @param string  string whose hash is computated
   */
  public static long hash64( String string )
  {
    return customHash64( string, 31 );
  }
  
  public static long hash64( final byte[] buffer )
  {
    long hash = 0;
    for( int i = 0, len = buffer.length; i < len; i++ )
    {
      hash = (hash * 31) + buffer[i];
    }

    return hash;
  }

  /**
   * Same as regular <code>hash64</code> method but with a custom multiplier.
   *
   * @param string   string whose hash shall be computated
   * @param hashFirstNumber the multiplier used in the hash computation
   * @return hash for specified string
   * @see #hash64(String)
   */
  public static long customHash64( String string, int hashFirstNumber )
  {
    if (string == null) return 0;
    long hash = 0;
    int j,len;
    
    for (j = 0, len = string.length(); j < len; j++)
    {
      hash = ( hashFirstNumber * hash ) + string.charAt( j );
    } // for
  
    return hash;
  } // customHash64

  /**
   * Checks if passed string is alphanumeric (consists of numbers or letters)
   * 
   * @param string   string to check
   * @return the true if string consists only numbers or letters
   */
  public static boolean checkIfAlphaNumeric( String string )
  {
    boolean bAlphaNumeric = true;
    
    if( string != null )
    {
      for( char element : string.toCharArray() )
      {
        if( !Character.isLetterOrDigit( element ) )
        {
          bAlphaNumeric = false;
          break;
        }
      }
    }
    
    return bAlphaNumeric;
  }
  
  /**
   * Checks if passed string consist of numbers only
   * Note: string should be not null and not empty to return true.
   * 
   * @param string   string to check
   * @return the true if string consists of numbers
   */
  public static boolean checkIfNumeric( String string )
  {
    if( isEmptyTrimmed( string ) )
    {
      return false;
    }
    
    boolean bNumeric = true;
    for( char element : string.toCharArray() )
    {
      if( !Character.isDigit( element ) )
      {
        bNumeric = false;
        break;
      }
    }

    return bNumeric;
  }

  /**
   * Checks if string is a proper class name: it starts with a letter or '_'
   * and contains only letters, digits and '_'.
   * 
   * @param sName the string to validate
   * @return true if name is a valid class name
   */
  public static boolean checkIfProperClassName( String sName )
  {
    if( isEmpty( sName ) ) return false;

    char firstChar = sName.charAt( 0 );
    if( Character.isLetter( firstChar ) || firstChar == '_' )
    {
      boolean bResult = true;

      if( sName.length() > 1 )
      {
        for( char ch : sName.toCharArray() )
        {
          if( !(Character.isLetterOrDigit( ch ) || ch == '_') )
          {
            bResult = false;
            break;
          }
        }
      }

      return bResult;
    }

    return false;
  }

  /**
   * Checks if subject string matches any of the specified regexes.
   * 
   * @param subject
   *          string to perform matching
   * @param regexes
   *          list of regexes for matching
   * @param substringMatch
   *          if true, then there must be a substring within the string that
   *          matches the regex (not necessarily the whole string). If false,
   *          the whole string must match the regex.
   * @return true if string matches at least one node
   */
  public static boolean matchesAny(String subject, String[] regexes, boolean substringMatch) {
    if (regexes == null) {
      return false;
    }

    for (String regexe : regexes) {
      java.util.regex.Pattern pattern = Pattern.compile(regexe);
      Matcher matcher = pattern.matcher(subject);

      if (substringMatch) {
        if (matcher.find())
          return true;
      } else {
        if (matcher.matches())
          return true;
      }
    }

    return false;
  }
  
  /**
   * Null safe comparison of two Strings.
   */
  public static boolean equals( String sText1, String sText2 )
  {
    if( sText1 == sText2 )
    {
      // Includes the case: sText1 is null && sText2 is null;
      return true;
    }

    // Combined with the above if condition this means "one of the two (not both) is null"
    // because the reversed condition would be "sText1 != null && sText2 != null"
    if( sText1 == null )
    {
      return false;
    }

    return sText1.equals( sText2 );
  } // equals

  /**
   * String are equal including empty strings.
   *   Behaves like {@link #equals(String, String)} for all strings except null and empty.
   *   Null and empty strings are equal.
   */
  public static boolean equalsNullEmpty( String sText1, String sText2 )
  {
    return equals( getNotNull( sText1 ), getNotNull( sText2 ) );
  } // equalsNullEmpty

  /**
   * A 'null' safe call of str1.equalsIgnoreCase(str2)
   */
  public static boolean equalsIgnoreCase( String sText1, String sText2 )
  {
    if( sText1 == sText2 ) return true;
    if( (sText1 != null) && sText1.equalsIgnoreCase( sText2 ) )
    {
      return true;
    }

    return false;
  } // equalsIgnoreCase

  /**
   * Splits the text into lines separated by \n or \r\n.
   *   Trailing empty lines are dropped.
   *   If the input string is empty ("") we will return an array with one element containing the same value ("")
   *
   * @param sText
   * @return an array of Strings
   */
  public static String[] split( String sText )
  {
    List<String> items = new LinkedList<String>();

    int length = sText.length();
    int nSeparatorPos;
    int nSeparatorLength = 0; // length of separator - it is 2 when we have DOS line
    int lastIndex = 0;
    int nLastDataIndex = 0;

    do
    {
      nSeparatorPos = sText.indexOf( '\n', lastIndex );
      if( (nSeparatorPos > 0) && ((sText.charAt( nSeparatorPos - 1 ) == '\r')) )
      {
        nSeparatorPos -= 1;
        nSeparatorLength = 2;
      }
      else
      {
        nSeparatorLength = 1;
      }

      if( nSeparatorPos == -1 )
      {
        String aLText = sText.substring( lastIndex, length );
        items.add( aLText );
        nLastDataIndex = items.size();
        break;
      }
      else if( nSeparatorPos - lastIndex > 0 )
      {
        String aLText = sText.substring( lastIndex, nSeparatorPos );
        items.add( aLText );
        nLastDataIndex = items.size();
      }
      else
      {
        items.add( "" );
      }

      lastIndex = nSeparatorPos + nSeparatorLength;
    } while( lastIndex < length );

    // drop off empty suffix
    while( items.size() > nLastDataIndex )
    {
      items.remove( nLastDataIndex );
    }
    return toStringArray( items );
  } // split

  /**
   * Returns a copy of the substring of the input string, so that it does not
   * share memory with the original string.
   * 
   * @param originalStr the original string
   * 
   * @param beginIndex the beginning index, inclusive.
   * 
   * @param endIndex the ending index, exclusive.
   * 
   * @return the specified substring.
   */
  public static String substring( String originalStr, int beginIndex, int endIndex )
  {
    if( originalStr == null ) return null;

    return new String( originalStr.substring( beginIndex, endIndex ) );
  } // substring

  /**
   * Returns a clone of substring of the input string.
   * 
   * @param originalStr the original string
   * 
   * @param beginIndex the beginning index, inclusive.
   * 
   * @return the specified substring.
   */
  public static String substring( String originalStr, int beginIndex )
  {
    if( originalStr == null ) return null;

    return new String( originalStr.substring( beginIndex ) );
  } // substring


  public static String trimTo( String sInput, int nSize )
  {
    if( nSize == -1 ) return sInput;

    if( sInput == null ) return null;

    if( sInput.length() > nSize + 3 )
    {
      return copyOfString( sInput.substring( 0, nSize ) ) + "...";
    }

    return sInput;
  } // trimTo()

  /**
   * Trims the Prefix part of the passed String.
   */
  public static String preTrimTo( String sInput, int nSize )
  {
    if( sInput.length() > nSize + 3 )
    {
      return "..." + copyOfString( sInput.substring( sInput.length() - nSize ) );
    }

    return sInput;
  } // preTrimTo()

  /**
   * Computes the number of bytes of the modified UTF-8 encoding of the string.
   */
  public static int getUTFLength( String sStr )
  {
    int utfLen = 0;
    int c = 0;
    int strLen = sStr.length();
    char[] aCharr = new char[strLen];
    sStr.getChars( 0, strLen, aCharr, 0 );
    for( int i = 0; i < strLen; i++ )
    {
      c = aCharr[i];
      if( (c >= 0x0001) && (c <= 0x007F) )
      {
        utfLen++;
      } // if
      else if( c > 0x07FF )
      {
        utfLen += 3;
      } // else if
      else
      {
        utfLen += 2;
      } // else
    } // for

    return utfLen;
  } // getUTFLength

  private static String copyOfString( String source )
  {
    return new String( source.toCharArray() );
  }

  /**
   * Combine input arrays of Strings into a single array of Strings.
   * If one of the input arrays is null or empty the other is returned
   * without any modification.
   */
  public static String[] combineArrays( String[] array1, String[] array2 )
  {
    if( array1 == null )
    {
      return array2;
    } // if

    if( array2 == null )
    {
      return array1;
    } // if
    
    if(array1.length == 0)
    {
      return array2;
    }

    if(array2.length == 0)
    {
      return array1;
    }

    String[] result = new String[array1.length + array2.length];
    System.arraycopy( array1, 0, result, 0, array1.length );
    System.arraycopy( array2, 0, result, array1.length, array2.length );

    return result;
  } // combineArrays

  /**
   * Recognises single and multiline comments inside the specified <code>source</code>
   * and passes them to the specified {@link ICommentVisitor} with corresponding lines.
   * 
   * @param source   the source to scan
   * @param visitor  the visitor receiving the comments
   */
  public static void visitComments( String source, ICommentVisitor visitor )
  {
    int line = 1;
    int pos = 0;
    int length = source.length();
    while( pos < length )
    {
      if( source.charAt( pos ) == '\n' )
      {
        line++;
        pos++;
        continue;
      }
      int skippedCommentPos = skipComments( source, pos );
      if( skippedCommentPos > pos )
      {
        String comment = source.substring( pos, skippedCommentPos );
        visitor.visit( line, comment );
        pos = source.indexOf( '\n', pos );
        while( (pos != -1) && (pos < skippedCommentPos) )
        {
          line++;
          pos = source.indexOf( '\n', pos + 1 );
        }
        
        pos = skippedCommentPos;
      } // if
      else
      {
        pos++;
      } // else
    } // while
  }

  /**
   * Cut off all leading whitespaces.
   * @param string input
   * @return  the string that starts with non-white character
   */
  public static String trimBeginningWhitespaces( String string )
  {
    int index = -1;
    int length = string.length();
    for( int i = 0; i < length; i++ )
    {
      if( !Character.isWhitespace( string.charAt( i ) ) )
      {
        index = i;
        break;
      } // if
    } // for

    if( index != -1 )
    {
      return string.substring( index );
    } // if

    return "";
  } // trimBeginningWhitespaces()

  /**
   * Cut off all trailing whitespaces.
   * @param string input
   * @return the string that ends with non-white character
   */
  public static String trimTrailingWhitespaces( String string )
  {
    int idx = 0;
    for( idx = string.length() - 1; idx >= 0; idx-- )
    {
      if( !Character.isWhitespace( string.charAt( idx ) ) )
      {
        break;
      }
    }
    if( idx == string.length() - 1 )
    {
      return string;
    }
    return string.substring( 0, idx + 1 );
  } // trimTrailingWhitespaces

  /**
   * Counts occurrences of a special character in a specified string.
   * 
   * @param string
   *          the full string in which the occurrences are to be counted
   * @param someChar
   *          a character which is to be counted in the string
   * 
   * @return the number of occurrences
   */
  public static int countOccurrences( String string, char someChar )
  {
    int count = 0;
    if( isEmpty( string ) )
    {
      return count;
    }

    for( int i = 0; i < string.length(); i++ )
    {
      if( string.charAt( i ) == someChar )
      {
        count += 1;
      }
    }
    return count;
  } // countOccurrences

  /**
   * Returns the longest element of <code>stringArray</code>.
   * Note, that we can compare strings like: string1.length() > string2.length().
   * For more information, see: {@link String#length()}
   * 
   * @param stringArray Array of strings
   * 
   * @return longest string element
   */
  public static String findTheLongestString( String[] stringArray )
  {
    if(UArrays.isEmpty( stringArray ))
      return null;

    String theLongestStr = stringArray[0];

    if( stringArray.length > 1 )
    {
      int theLongestStrLength = theLongestStr.length();
      for( int i = 1; i < stringArray.length; i++ )
      {
        String str = stringArray[i];
        int length = str.length();
        if( length > theLongestStrLength )
        {
          theLongestStr = str;
          theLongestStrLength = length;
        }
      }
    }

    return theLongestStr;
  } // findTheLongestString

} // class UString
