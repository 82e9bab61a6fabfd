package com.ellelia.xtest.common.iterators;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class AbstractConvertingIteratorTest {

  /** Splits each word into its letters, buffering the letters not yet returned. */
  private static final class LettersIterator extends AbstractConvertingIterator<String, String> {
    private final LinkedList<String> _buffer = new LinkedList<String>();

    LettersIterator( Iterator<String> source ) {
      super( source );
    }

    @Override
    protected String convert( String obj ) {
      for( char ch : obj.toCharArray() ) {
        _buffer.add( String.valueOf( ch ) );
      }
      return _buffer.poll();
    }

    @Override
    protected String fetchBuffered() {
      return _buffer.poll();
    }
  }

  @Test
  public void bufferedResultsOfLastSourceElementAreReturned() {
    List<String> result = new ArrayList<String>();
    for( Iterator<String> it = new LettersIterator( Arrays.asList( "ab", "cd" ).iterator() ); it.hasNext(); ) {
      result.add( it.next() );
    }
    assertEquals( Arrays.asList( "a", "b", "c", "d" ), result );
  }
}
