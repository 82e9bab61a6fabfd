/*
 * Renders a list of rows as a text table whose column widths fit the widest cell of the header,
 * rows and footer. `format` first computes widths into `_aColumnsWidths`, then optionally sorts a
 * copy of the rows, and emits header block, rows and closing separator. `formatRow`,
 * `formatHeader`, `formatFooter` and `getSeparator` all read the widths left by the most recent
 * `format` call. The header's column count sets the table width, and each row must supply at least
 * that many non-null cells.
 */
package com.ellelia.xtest.services.api.diagnostics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TableFormatter {

   public interface ITableRow {

      public String getData( int index );
      
      public int getColumnsCount();
   }
   
   /**
    * Wraps the given list without copying, so later changes to that list show in the table.
    */
   public static class DefaultRow implements ITableRow {
      
      private final List<String> _row;

      public DefaultRow( List<String> row ) {
         _row = row;
      }
      
      public String getData( int index ) {
         return _row.get( index );
      }
      
      public int getColumnsCount() {
         return _row.size();
      }
   }
   
   /**
    * A row of dashes matching each column's width, used for the horizontal rules.
    */
   private static final class SeparatorRow implements ITableRow {

      private int[] _aTableColumnsWidths = new int[0];

      private SeparatorRow( int[] aColumnsWidths ) {
         _aTableColumnsWidths = aColumnsWidths;
      }
      
      public int getColumnsCount() {
         return _aTableColumnsWidths.length;
      }
      
      public String getData( int index ) {
         // For a width of 3 this returns "---". The padding spaces and '+' characters are added by
         // `formatRow`.
         return new String( multiplyChars( '-', _aTableColumnsWidths[index] ) );
      }
   }
   
   
   /**
    * Empty until `format` runs. Each later `format` call replaces it with widths for that call's
    * rows.
    */
   private int[] _aColumnsWidths = new int[0];
   
   private final ITableRow _header;
   private final ITableRow _footer;
   
   private final Comparator<ITableRow> _comparator;
   
   public TableFormatter( ITableRow header ) {
      this( header, null, null );
   }
   
   public TableFormatter( ITableRow header, ITableRow footer, Comparator<ITableRow> comparator ) {
      _header = header;
      _footer = footer;
      _comparator = comparator;
   }
   
   public static ITableRow getRow(  String[] data ) {
      return TableFormatter.getRow( Arrays.asList( data ) );
   }
   
   public static ITableRow getRow(  List<String> data ) {
      return new TableFormatter.DefaultRow( data );
   }

   /**
    * Summary method, which basing on passed parameters create a String represents whole table.
    */
   public final String format( List<ITableRow> rows ) {
      // An empty row list yields an empty string, even when a header exists.
      if( rows.isEmpty() ) {
         return "";
      }
      initColumnsWidths( rows );
      List<ITableRow> sortedRows = rows;
      if( _comparator != null ) {
         // Sorts a copy, so the caller's list keeps its order.
         sortedRows = new ArrayList<ITableRow>( rows );
         Collections.sort( sortedRows, _comparator );
      }
      StringBuffer sb = new StringBuffer();
      sb.append( formatHeader( _header ) );
      for( int i = 0; i < sortedRows.size(); i++ ) {
         ITableRow row = sortedRows.get( i );
         sb.append( formatRow( row ) );
      }
      sb.append( formatFooter( _footer ) );
      return sb.toString();
   }
   
   /**
    * Each line starts with the line separator, so the table begins with a line break and has none
    * at the end.
    */
   public String formatRow( ITableRow row ) {
      return formatRow( row, '|' );
   }

   private String formatRow( ITableRow row, char separator ) {
      StringBuffer sb = new StringBuffer();
      int[] aColumnsWidths = getColumnsWidths();
      sb.append( LS ).append( separator );
      // With widths [3,5] and cells "ab" and "hello", this yields "| ab  | hello |": one space
      // each side, plus 3-2=1 padding space after "ab".
      for( int j = 0; j < aColumnsWidths.length; j++ ) {
         String data = row.getData( j );
         sb.append( SPACE ).append( data ).append( SPACE );
         appendChars( sb, SPACE, aColumnsWidths[j] - data.length() );
         sb.append( separator );
      }
      return sb.toString();
   }
   
   public String formatHeader( ITableRow header ) {
      ITableRow separator = getSeparator();
      // The header is printed between two rules, such as "+ --- + ----- +" for widths [3,5].
      return formatRow( separator, '+' ) + formatRow( header ) + formatRow( separator, '+' );
   }
   
   /**
    * Only the closing rule is printed. The footer row's cells take part only in the width
    * calculation in `initColumnsWidths`.
    */
   public String formatFooter( ITableRow footer ) {
      return formatRow( getSeparator(), '+' );
   }
   
   public final int[] getColumnsWidths() {
      return _aColumnsWidths;
   }

   public ITableRow getSeparator() {
      return new SeparatorRow( getColumnsWidths() );
   }
   
   private void initColumnsWidths( List<ITableRow> rows ) {
      // Column count comes from the header alone. Extra cells in other rows are ignored, and
      // missing ones make `getData` throw.
      _aColumnsWidths = new int[_header.getColumnsCount()];
      updateColumnsWidth( _header, _aColumnsWidths );
      for( int i = 0; i < rows.size(); i++ ) {
         updateColumnsWidth( rows.get( i ), _aColumnsWidths );
      }
      if( _footer != null ) {
         updateColumnsWidth( _footer, _aColumnsWidths );
      }
   }

   /**
    * Widens each column to its longest cell. A null cell throws here.
    */
   private static void updateColumnsWidth( ITableRow row, int[] widths ) {
      for( int i = 0; i < widths.length; i++ ) {
         String data = row.getData( i );
         widths[i] = Math.max( widths[i], data.length() );
      }
   }

   /**
    * A negative count, such as from a cell longer than its column, throws
    * `NegativeArraySizeException`.
    */
   private static char[] multiplyChars( char charToAppend, int count ) {
      char[] aChars = new char[count];
      Arrays.fill( aChars, charToAppend);
      return aChars;
   }
   
   private static void appendChars( StringBuffer sb, char charToAppend, int count ) {
      sb.append( multiplyChars( charToAppend, count ) );
   }
   
   protected final static char SPACE = ' ';
   protected static final String LS = System.getProperty( "line.separator" );
}
