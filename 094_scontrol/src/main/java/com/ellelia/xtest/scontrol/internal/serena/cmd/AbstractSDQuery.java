/*
 * Base for query commands: queryInfo runs the client and parses its standard output into items,
 * which executeCommand only allows after a zero exit status. A SPEC line starts a new item built
 * by the subclass's createFromSpec. Each ATTR header then says how many value lines follow, and
 * each value is stored on the current item and passed to the onAttributeInitialize hook.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.api9.ISerenaConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class AbstractSDQuery extends AbstractSDCommand
{
  //////////////////////
  // Fields

  private final static String ATTR_PREFIX = "ATTR=";
  private final static String FILE_PREFIX = "SPEC=";


  //////////////////////
  // Methods

  protected AbstractSDQuery( RepositoryDescription desc, IScmPreferences prefs )
  {
    super( desc, prefs );
  }


  protected AbstractSDQuery( SDSourceControl scontrol )
  {
    super( scontrol );
  }


  public final Collection<QueryItem> queryInfo() throws SourceControlException
  {
    executeCommand();
    String sOutput = getStdOut();
    return parseQueryOutput( sOutput );
  }


  public final Collection<QueryItem> parseQueryOutput( String sOutput )
  {
    /*
     * Format: SPEC=<item spec>
     * ATTR=<attr id> <amount of values>
     * then one line per value: <token> <data length> <data>
     */
    List<QueryItem> result = new ArrayList<QueryItem>( 10 );
    QueryItem item = null;
    // Lines are split on CR and LF, and empty lines are skipped because StringTokenizer returns no
    // empty tokens.
    StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n" );
    int sep1, sep2, len;
    boolean bReadAttributeValues = false;
    int attrValuesAmount = 0;
    int currentAttrValue = 0;
    String sAttrId = null;

    while( tokenizer.hasMoreTokens() ) {

      final String sLine = tokenizer.nextToken();
      if( !bReadAttributeValues && sLine.startsWith( FILE_PREFIX ) ) {
        String sItemSpec = sLine.substring( FILE_PREFIX.length() );
        item = createFromSpec( sItemSpec );
        result.add( item );

      }
      else if( !bReadAttributeValues && sLine.startsWith( ATTR_PREFIX ) && item != null ) {

        bReadAttributeValues = true;

        sep1 = sLine.indexOf( ' ' );
        sep2 = sLine.indexOf( ' ', sep1 + 1 );
        sAttrId = sLine.substring( ATTR_PREFIX.length(), sep1 );
        String sAmountOfAttr = null;
        if( sep2 == -1 ) {
          sAmountOfAttr = sLine.substring( sep1 + 1 );
        }
        else {
          sAmountOfAttr = sLine.substring( sep1 + 1, sep2 );
        }
        // The count "1" maps to one value, so ATTR=-201 1 expects one value line; a count of 0
        // resets the state and no value lines are read.
        if( ISerenaConstants.PARAM_TRUE.equals( sAmountOfAttr ) ) {
          attrValuesAmount = 1;
        }
        else {
          attrValuesAmount = Integer.parseInt( sAmountOfAttr );
        }
        if( attrValuesAmount == 0 ) {
          bReadAttributeValues = false;
          sAttrId = null;
          attrValuesAmount = 0;
          currentAttrValue = 0;
        }
        else {
          bReadAttributeValues = true;
        }
        currentAttrValue = 0;

      }
      else if( bReadAttributeValues && item != null && sAttrId != null ) {

        currentAttrValue++;

        sep1 = sLine.indexOf( ' ' );
        sep2 = sLine.indexOf( ' ', sep1 + 1 );
        // Value lines look like "<token> <length> <data>"; without a second space the length is 0
        // and the value is empty.
        len = sep2 < 0 ? 0 : Integer.parseInt( sLine.substring( sep1 + 1, sep2 ) );

        StringBuffer sbValue = new StringBuffer();

        if( len > 0 ) {
          sbValue.append( sLine.substring( sep2 + 1 ) );
          // Data longer than its first line continues on the next tokens. Each appended line
          // lowers the target by one, which matches the one-character line break the tokenizer
          // dropped: length 7 with "abc" then "def" gives "abcdef".
          for( ; len > sbValue.length(); len-- ) {
            sbValue.append( tokenizer.nextToken() );
          }
        }
        String sValue = sbValue.toString();
        // Several values for one attribute id overwrite each other, so the item keeps only the
        // last.
        item.addAttr( sAttrId, sValue );
        onAttributeInitialize( item, sAttrId, sValue );

        // After the announced number of values the parser goes back to looking for SPEC and ATTR
        // lines.
        if( currentAttrValue == attrValuesAmount ) {
          bReadAttributeValues = false;
          sAttrId = null;
          attrValuesAmount = 0;
          currentAttrValue = 0;
        }
      }
    }
    return result;
  }


  /**
   * Hook called after each value is stored; it does nothing here.
   */
  protected void onAttributeInitialize( QueryItem item, String localAttrId, String sValue )
  {
    //
  }


  protected abstract QueryItem createFromSpec( String sItemSpec );

  //////////////////////
  // Inner class

  public static class QueryItem
  {
    //////////////////////
    // Fields

    protected final Map<String, String> _attributes = new HashMap<String, String>();


    //////////////////////
    // Methods

    protected QueryItem()
    {
      //
    }


    final void addAttr( String sId, String sValue )
    {
      _attributes.put( sId, sValue );
    }


    @Override
    public String toString()
    {
      return _attributes.toString();
    }
  }
}
