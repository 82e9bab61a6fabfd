package com.ellelia.xtest.common.diagnostic;

import com.ellelia.xtest.common.text.MemoryFormat;

import java.io.PrintStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.FieldPosition;

/**
 * Profiling utility class.
 */
public class TimeStats implements Serializable{
  
  private static final long serialVersionUID = 6636072465018066766L;

  /**
   * @param label Label prefixed before the time string.
   */
  public TimeStats( String label ){
    this( label, label.length(), false );
  }

  /**
   * Creates stats object which it can track memory usage. 
   * 
   * @param label Label prefixed before the time string.
   * @param track_memory If <code>true</code> tracks memory usage.
   */
  public TimeStats( String label, boolean track_memory ){
    this( label, label.length(), track_memory );
  }

  /**
   * @param label Label prefixed before the time string.
   * @param label_length Minimum length of the label.
   */
  public TimeStats( String label, int label_length ){
    this( label, label_length, false );
  }

  /**
   * @param label Label prefixed before the time string.
   * @param label_length Minimum length of the label.
   * @param track_memory If <code>true</code> tracks memory usage.
   */
  public TimeStats( String label, int label_length, boolean track_memory ){
    _sLabel = label;
    _labelLength = label_length;
    _bTrackMemory = track_memory;
  }
  
  /**
   * Start measuring time.
   */
  public void start(){
    _bStartCalled = true;
    _lStart = System.currentTimeMillis();
    if( _bTrackMemory ){
      // Passing true runs a garbage collection first, so each start and end with memory tracking
      // pays for a GC.
      _lStartMem = UStatistics.memoryUsage( true );
    }
  }  
  
  /**
   * Stop measuring time.
   */
  public void end(){
    _bEndCalled = true;
    // _lTime sums every start/end interval, while _lTimeCurr holds only the latest one; calling
    // end without start measures from the epoch.
    _lTime += System.currentTimeMillis() - _lStart;
    _lTimeCurr = System.currentTimeMillis() - _lStart;
    if( _bTrackMemory ){
      _lMemCurr = UStatistics.memoryUsage( true ) - _lStartMem;
      _lMem += _lMemCurr;
    }
  }
  
  /**
   * Returns result message without adding label. 
   * <p>
   * The format of returned string message is follow: 
   * <pre>
   * '1 seconds (total - 1 seconds)'
   * </pre>
   * When tracking memory is on it appends memory info (current, total
   * and system memory usage).
   * 
   * @return Message with formatted time and optionally with memory information.
   */
  public String getPlainMessage(){
    return getMessage( true );
  }

  /**
   * Returns result message. 
   * <p>
   * The format of returned string message is follow: 
   * <pre>
   * 'Total      : 1 seconds (total - 1 seconds)'
   * </pre>
   * When tracking memory is on it appends memory info (current, total
   * and system memory usage).
   * This method may be called many times even if start/end methods haven't 
   * been called. 
   * 
   * @return  String message with memory
   *
   * @see #getTime()
   */
  public String getMessage(){
    return getMessage( false );
  }

  private String getMessage( boolean plain ){
    // Calling this before end closes the open interval, so later end calls add further time to the
    // total.
    if(_bStartCalled && !_bEndCalled){
      end();
    }
    StringBuffer sb = new StringBuffer();
    if(!plain){
      sb.append( _sLabel );
      //print white spaces with label
      int diff = _labelLength - _sLabel.length();
      // Pads the label with spaces up to _labelLength, e.g. "Total" with length 11 gets 6 spaces
      // so colons line up.
      if( diff > 0 ){
        for( int i = 0; i < diff; i++ ){
          sb.append( ' ' );
        }
      }
      sb.append( ": " );
    }
    //current time
    float seconds = _lTimeCurr*0.001f;
    // Values above 99 seconds switch to minutes, e.g. 150000 ms prints "3 minutes" (2.5 rounded by
    // the format).
    if( seconds > 99 ){
      float minutes = seconds/60;
      format( sb, minutes );
      sb.append( " minutes");
    }else{
      format( sb, seconds );
      sb.append( " seconds");
    }
    //total time
    float secondsTot = _lTime*0.001f;
    sb.append( " (total - ");
    if( secondsTot > 99 ){
      float minutes = secondsTot/60;
      format( sb, minutes );
      sb.append( " minutes" );
    }else{
      format( sb, secondsTot );
      sb.append( " seconds" );
    }
    sb.append( ")" );
    if( _bTrackMemory ){
      sb.append( ", " );
      sb.append( MemoryFormat.memFormat( _lMemCurr ) );
      
      sb.append( ", " );
      sb.append( "total " );
      sb.append( MemoryFormat.memFormat( _lMem ) );

      sb.append( ", " );
      sb.append( "system " );
      sb.append( MemoryFormat.memFormat( UStatistics.memoryUsage( true ) ) );
    }

    return sb.toString();
  }
  
  /**
   * Return total execution time.
   * 
   * @return Total execution time.
   */
  public long getTime(){
    // Includes the open interval when called without end, without adding it to the stored total.
    if(_bStartCalled && !_bEndCalled){
      return _lTime + System.currentTimeMillis() - _lStart;
    }
    return _lTime;
  } 
  
  /**
   * Method prints formatted message to stream.
   * 
   * @param out Stream to display result.
   */
  public void print( PrintStream out ){
    String sFormattedMessage = getMessage();
    out.println( sFormattedMessage );
  }

  
  /**
   * Format given number without fraction digits and append it to
   * the string buffer.
   * 
   * @param sb Buffer to append the formatted value to.
   * @param seconds Value to format.
   */
  private static void format( StringBuffer sb, float seconds ) {
    // The decimal format has no fraction digits and uses grouping, so values are rounded to whole
    // numbers. The shared static instance is not synchronized between threads.
    _DECIMAL_FORMAT.format( seconds, sb, _DUMMY_FIELD_POSITION );
  }
  
  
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
  

  private static final DecimalFormat _DECIMAL_FORMAT = new DecimalFormat();
  static {
    _DECIMAL_FORMAT.setMaximumFractionDigits( 0 );
    _DECIMAL_FORMAT.setMinimumFractionDigits( 0 );
  }
  private static final FieldPosition _DUMMY_FIELD_POSITION = new FieldPosition( 0 );
  
}
