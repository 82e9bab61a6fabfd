package com.ellelia.xtest.common.diagnostic;

import com.ellelia.xtest.common.text.MemoryFormat;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;

/**
 * Class for reporting timing and memory statistics
 */
public class TimeStats
  {
  
  /**
   * Standard constructor
   *
   * @param sLabel Label to be used in printing the statisitcs
   */
  public TimeStats( String sLabel )
    {
    // Using the label length as the pad width means no padding is added; a null label throws here.
    this( sLabel, sLabel.length(), false );
    }

  /**
   * Standard constructor
   *
   * @param sLabel Label to be used in printing the statisitcs
   * @param bTrackMemory true statistics should include memory
   */
  public TimeStats( String sLabel, boolean bTrackMemory )
    {
    this( sLabel, sLabel.length(), bTrackMemory );
    }

  /**
   * Standard constructor
   *
   * @param sLabel Label to be used in printing the statisitcs
   * @param labelLength Length of the label for formatting purposes (pad with blanks if shorter)
   */
  public TimeStats( String sLabel, int labelLength )
    {
    this( sLabel, labelLength, false );
    }

  /**
   * Standard constructor
   *
   * @param sLabel Label to be used in printing the statisitcs
   * @param labelLength Length of the label for formatting purposes (pad with blanks if shorter)
   * @param bTrackMemory true statistics should include memory
   */
  public TimeStats( String sLabel, int labelLength, boolean bTrackMemory )
    {
    _sLabel = sLabel;
    _labelLength = labelLength;
    _bTrackMemory = bTrackMemory;
    }

  /**
   * Mark top of interval
   */
  public void start()
    {
    _bStartCalled = true;
    // Calling start again restarts the interval without adding the previous one, and _bEndCalled
    // stays as it was.
    _lStart = System.currentTimeMillis();
    if( _bTrackMemory )
      {
      // Forces a GC so the baseline excludes collectable garbage; this is costly, which is why
      // memory tracking is optional.
      _lStartMem = UStatistics.memoryUsage( true );
      }
    }

  /**
   * Mark end of interval
   */
  public void end()
    {
    _bEndCalled = true;
    // Calls currentTimeMillis twice, so the total and the current interval can differ by a
    // millisecond. Calling end without start measures from epoch 0.
    _lTime += System.currentTimeMillis() - _lStart;
    _lTimeCurr = System.currentTimeMillis() - _lStart;
    if( _bTrackMemory )
      {
      // This is a difference in used heap after GC and can be negative when memory was freed
      // during the interval.
      _lMemCurr = UStatistics.memoryUsage( true ) - _lStartMem;
      _lMem += _lMemCurr;
      }
    }

  /**
   * Gets message without the label.
   * @return the plain (ready to save) formatted message.
   */
  public String getPlainMessage()
    {
    return getMessage( true );
    }

  /**
   * Get formatted message with statistics and label
   *
   * @return Formatted stats
   */
  public String getMessage()
    {
    return getMessage( false );
    }


  private String getMessage( boolean bPlain )
    {
    // finish the interval if it was started but not ended yet
    if( _bStartCalled && !_bEndCalled ) this.end();
    StringBuffer sb = new StringBuffer();

    //add just a label
    if( !bPlain )
      {
      sb.append( _sLabel );
      // Pads only; a label longer than _labelLength is not truncated.
      int diff = _labelLength - (_sLabel.length());
      if( diff > 0 )
        {
        for( int i = 0; i < diff; i++ ) sb.append( ' ' );
        }

      sb.append( ": " );
      }

    //add current time

    float seconds = _lTimeCurr * 0.001f;
    // Above 99 seconds the unit switches to minutes; for example, 150000 ms prints as "3 minutes"
    // because no fractional digits are shown.
    if( seconds > 99 )
      {
      float minutes = seconds / 60.0f;
      format( sb, minutes );
      sb.append( " minutes" );
      }
    else
      {
      format( sb, seconds );
      sb.append( " seconds" );
      }

    //add total time
    float secondsTot = _lTime * 0.001f;

    sb.append( " (total - " );
    if( secondsTot > 99 )
      {
      float minutes = secondsTot / 60.0f;
      format( sb, minutes );
      sb.append( " minutes" );
      }
    else
      {
      format( sb, secondsTot );
      sb.append( " seconds" );
      }

    sb.append( ")" );

    //add current memory
    if( _bTrackMemory )
      {
      sb.append( ", " );
      sb.append( MemoryFormat.memFormat( _lMemCurr ) );

      //add total memory used over interval
      sb.append( ", " );
      sb.append( "total " );
      sb.append( MemoryFormat.memFormat( _lMem ) );

      //add system memory
      sb.append( ", " );
      sb.append( "system " );
      sb.append( MemoryFormat.memFormat( UStatistics.memoryUsage( true ) ) );
      }

    return sb.toString();
    }

  /**
   * Gets time that has already passed since {@link #start} was called.
   * Do not call {@link #end} before.
   * @return time in milliseconds
   */
  public long getTime()
    {
    // Includes the open interval while it runs, without adding it to the stored total.
    if( _bStartCalled && !_bEndCalled )
      {
      return _lTime + System.currentTimeMillis() - _lStart;
      }
    return _lTime;
    }

  /**
   * Prints message from {@link #getMessage}
   */
  public void print( PrintStream out )
    {
    String sFormattedMessage = getMessage();
    out.println( sFormattedMessage );
    }

  private static void format( StringBuffer sb, float seconds )
    {
    // The shared static formatter is not thread safe; the FieldPosition is required by the API but
    // its result is ignored.
    _DECIMAL_FORMAT.format( seconds, sb, _DUMMY_FIELD_POSITION );
    }

  /* can be used with the given StringBuffer only! */
  private static final DecimalFormat _DECIMAL_FORMAT = new DecimalFormat();

  private static final FieldPosition _DUMMY_FIELD_POSITION;

  static
    {
    _DECIMAL_FORMAT.setMaximumFractionDigits( 0 );
    _DECIMAL_FORMAT.setMinimumFractionDigits( 0 );

    _DUMMY_FIELD_POSITION = new FieldPosition( 0 );
    }

  //------------------------------------------------------------------------------------------------------------------
  // Private class members
  //------------------------------------------------------------------------------------------------------------------

  private long _lStart = 0;
  private long _lTime = 0;
  private long _lTimeCurr = 0;
  private long _lStartMem = 0;
  private long _lMem = 0;
  private long _lMemCurr = 0;
  private String _sLabel;
  private int _labelLength;
  private boolean _bStartCalled = false;
  private boolean _bEndCalled = false;
  private boolean _bTrackMemory;

  }
