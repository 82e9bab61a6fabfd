package com.ellelia.xtest.common.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CompositeIterableTest {

  @Test
  public void noIterablesGiveAnEmptyIteration() {
    List<Iterable<String>> none = new ArrayList<Iterable<String>>();

    assertFalse( new CompositeIterable<String>( none ).iterator().hasNext() );
  }

  @Test
  public void nextSkipsAnEmptyFirstIterableWithoutHasNext() {
    List<String> empty = Collections.emptyList();
    Iterator<String> it = new CompositeIterable<String>( empty, Arrays.asList( "a", "b" ) ).iterator();

    assertEquals( "a", it.next() );
    assertEquals( "b", it.next() );
    assertFalse( it.hasNext() );
  }
}
