/*
 * Writes all process output to a file while keeping the first N lines and a rolling window of the
 * last N lines in memory, so getContents can return a bounded summary. println and getContents are
 * synchronized so they can be used from different threads. Only println(String) feeds the buffers;
 * the other print methods write only to the file.
 */
package com.ellelia.xtest.cpp.util.process;

import com.ellelia.xtest.cpp.util.EncodingUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ProcessOutputWriter extends PrintWriter {

  private final List<String> _firstLinesBuffer;
  private final LinkedList<String> _lastLinesBuffer;
  private final int _inMemoryLinesLimit;
  private int _writtenLines = 0;
  private final File _offLimitFile;

  public ProcessOutputWriter( File offLimitFile, int inMemoryLines ) throws IOException {
    super( new BufferedWriter( new OutputStreamWriter( new FileOutputStream( offLimitFile ), EncodingUtil.getNativeEncoding() ) ) );
    
    _inMemoryLinesLimit = inMemoryLines;
    // A limit of zero or less turns off in-memory collection; lines still go to the file and are
    // counted.
    _firstLinesBuffer   = new ArrayList<String>(_inMemoryLinesLimit > 0 ? _inMemoryLinesLimit : 0);
    _lastLinesBuffer    = new LinkedList<String>();
    _offLimitFile       = offLimitFile;
  }

  @Override
  public synchronized void println(String line) {
    super.println(line);
    if( _inMemoryLinesLimit > 0 ){
      if (_writtenLines < _inMemoryLinesLimit) {
        _firstLinesBuffer.add( line );
      }
      else {
        if( _writtenLines >= _inMemoryLinesLimit * 2 ){
          _lastLinesBuffer.removeFirst();
        }
        _lastLinesBuffer.addLast( line );
      }
    }
    _writtenLines++;
  }
  
  public synchronized String getContents(){
    StringBuilder output = new StringBuilder();
    for( String line : _firstLinesBuffer ){
      output .append( line ).append( '\n' );
    }
    
    if( _lastLinesBuffer.size() > 0 ){
      // The marker appears only when lines were dropped, that is, when more than twice the limit
      // were written; with a limit of 3 and 6 lines, the two buffers join without a gap.
      if( _writtenLines > _inMemoryLinesLimit * 2){
        output.append( "..." ).append( '\n' ); // $NON-NLS-1$
        output.append( Messages.ProcessOutputWriter_REDIRECTING_OUTPUT_TO_FILE ).append( '\n' );
        output.append( "..." ).append( '\n' ); // $NON-NLS-1$
      }
      for( String line : _lastLinesBuffer ){
        output.append( line ).append( '\n' );
      }
    }
    
    // With a limit of zero or less, any written line makes this true, so the file reference is
    // appended even though both buffers are empty.
    if( _writtenLines > _inMemoryLinesLimit * 2 ){
      output.append( Messages.getFormatted( Messages.ProcessOutputWriter_COMPLETE_OUTPUT_AVAILABLE_IN, _offLimitFile ) );
    }
    
    
    return output.toString();
  }
  
  public int collectedLines(){
    return _writtenLines;
  }

}
