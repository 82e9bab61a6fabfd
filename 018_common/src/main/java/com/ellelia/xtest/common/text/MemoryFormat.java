/*
 * Formats a byte count as bytes below 1000, kilobytes below 1000 × 1024, and megabytes above that,
 * with at most one fraction digit. The number is wrapped in a localized unit message, chosen by
 * _use_full_words. Only the long overload of format is replaced; the number itself is formatted by
 * the inherited DecimalFormat logic before the unit text is put in. memFormat returns the result
 * of an instance built with pattern "##0.#" and precision 2.
 */
package com.ellelia.xtest.common.text;

import com.ellelia.xtest.common.math.UMath;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.MessageFormat;

/**
 * This format class converts input data for memory size into B, kB or MB format. 
 * The value will be capped with its precision. 
 */
public class MemoryFormat extends DecimalFormat
{
  private static final double _S_D_TEN = 10.0d;
  private static final long _S_VALUE_CUTOFF = 1000;//this is where we switch from bytes to KB
  private boolean _use_full_words;
  /**
   * -1 when no precision is given; passed unchanged to UMath.capPrecision.
   */
  private int _precision = -1;
  private static final long serialVersionUID = 1L;
  
  public MemoryFormat( )
  {
    this( false );
  }
  
  public MemoryFormat( String arg )
  {
    this( false, arg );
  }

  /**
   * @param arg
   * @param precision
   */
  public MemoryFormat( String arg, int precision )
  {
    this( false, arg, precision );
  }

  public MemoryFormat( boolean use_full_words )
  {
    // No pattern is given here, so the default DecimalFormat pattern for the locale applies.
    this.setMaximumFractionDigits( 1 ); //one decimal should be OK
    _use_full_words = use_full_words;
  }
  
  public MemoryFormat( boolean use_full_words, String arg )
  {
    super( arg );
    this.setMaximumFractionDigits( 1 ); //one decimal should be OK
    _use_full_words = use_full_words;
  }

  /**
   * @param use_full_words
   * @param arg
   * @param precision
   */
  public MemoryFormat( boolean use_full_words, String arg, int precision )
  {
    super( arg );
    this.setMaximumFractionDigits( 1 ); //one decimal should be OK
    _use_full_words = use_full_words;
    _precision = precision;
  }

  @Override
  public StringBuffer format( 
    long number, 
    StringBuffer result,
    FieldPosition fieldPosition )
  {
    if( result == null )
    {
      result = new StringBuffer();
    }
    
    // Compared by absolute value, so negative sizes choose their unit the same way positive ones
    // do.
    if( Math.abs( number ) < _S_VALUE_CUTOFF )
    { 
      number = UMath.capPrecision( number, _precision );
      // value holds the whole buffer after formatting, so the replace below swaps all of it for
      // the unit message.
      String value = super.format( number, result, fieldPosition )
      .toString();
      if ( _use_full_words ) {
        result.replace( 
          0, 
          value.length(), 
          MessageFormat.format( Messages.MemoryFormat_bytes, value ) );
      } else {      
        result.replace( 
          0, 
          value.length(), 
          MessageFormat.format( Messages.MemoryFormat_B, value ) );
      }
    }
    else
    {
      if( Math.abs( number ) < 1000L * 1024L )
      {
        // For example, 1,500 bytes gives about 1.46 KB, shown as "1.5".
        double kbytes = (double)number / 1024.0d;
        
        // Only values of ten or more are cut to their integer part and passed through
        // capPrecision; smaller values keep one decimal.
        if( Math.abs( kbytes ) >= _S_D_TEN )
        {
          kbytes = UMath.capPrecision( (long)kbytes, _precision );
        }
        else
        {
          // This setting stays on the instance, so later calls also show at least one fraction
          // digit.
          this.setMinimumFractionDigits( 1 );
        }
        
        String value = super.format( kbytes, result, fieldPosition )
          .toString();
        if ( _use_full_words ) {
          result.replace( 
            0, 
            value.length(), 
            MessageFormat.format( Messages.MemoryFormat_kilobytes, value ) );
        } else {
          result.replace( 
            0, 
            value.length(), 
            MessageFormat.format( Messages.MemoryFormat_KB, value ) );
        }
      }
      else
      {
        
        // 1,024,000 bytes lands here as about 0.98 MB, which is shown as "1.0" with one decimal.
        double mbytes = ( number / 1024.0d / 1024.0d );
        
        if( Math.abs( mbytes ) >= _S_D_TEN )
        {
          mbytes = UMath.capPrecision( (long)mbytes, _precision );
        }
        else
        {
          this.setMinimumFractionDigits( 1 );
        }
        
        String value = super.format( mbytes, result, fieldPosition )
          .toString();
        if ( _use_full_words ) {
          result.replace( 
            0, 
            value.length(), 
            MessageFormat.format( Messages.MemoryFormat_megabytes, value ) );
        } else {
          result.replace( 
            0, 
            value.length(), 
            MessageFormat.format( Messages.MemoryFormat_MB, value ) );
        }
      }
    }
    
    return result;
  }
  
  public static String memFormat( long mem )
  { 
    MemoryFormat mf = new MemoryFormat( "##0.#", 2 ); 
    FieldPosition fp = new FieldPosition( 0 ); 
    StringBuffer memResult = new StringBuffer(); 
    
    return mf.format(mem, memResult, fp).toString();
  }
  
  /** 
   * Prevent serialization of this class. 
   * 
   * @param in The <code>ObjectInputStream</code> to read the data from.
   */
  private void readObject( ObjectInputStream in ) throws IOException
  {
    // Deserialization always fails with a NotSerializableException naming the class.
    throw new NotSerializableException( getClass().getName() );
  }
}
