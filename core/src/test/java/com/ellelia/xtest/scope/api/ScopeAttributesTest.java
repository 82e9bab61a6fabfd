package com.ellelia.xtest.scope.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.IAttributedTestableInput;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ScopeAttributesTest {

  @Test
  public void partialRejectionsNarrowTheLinesUntilTheInputIsRejected() {
    Input input = new Input();
    assertTrue( ScopeAttributes.isAccepted( input ) );
    // Null means no line restriction yet.
    assertNull( ScopeAttributes.getLinesToCheck( input ) );

    ScopeAttributes.setPartiallyRejected( input, "changed", bits( 1, 2, 3, 5, 9 ) );
    assertEquals( "1-4,5,9", input.getAttribute( ScopeAttributes.LINES_TO_CHECK_ATTR ) );
    assertEquals( bits( 1, 2, 3, 5, 9 ), ScopeAttributes.getLinesToCheck( input ) );

    ScopeAttributes.setPartiallyRejected( input, "author", bits( 3, 4, 5 ) );
    // Each filter narrows the lines by intersection: {1,2,3,5,9} and {3,4,5} leave 3 and 5.
    assertEquals( bits( 3, 5 ), ScopeAttributes.getLinesToCheck( input ) );
    assertTrue( ScopeAttributes.isAccepted( input ) );

    ScopeAttributes.setPartiallyRejected( input, "paths", bits( 7 ) );
    // Intersecting {3,5} with {7} leaves nothing. The whole input is then rejected, and the filter
    // that emptied it is recorded.
    assertFalse( ScopeAttributes.isAccepted( input ) );
    assertEquals( "paths", ScopeAttributes.getRejectedByFilterId( input ) );
  }

  @Test
  public void totalLinesAreKeptOnlyWhenKnown() {
    Input input = new Input();
    ScopeAttributes.setTotalLines( input, -5 );
    // A negative count is kept as -1.
    assertEquals( -1, ScopeAttributes.getTotalLines( input ) );
    ScopeAttributes.setTotalLines( input, 120 );
    assertEquals( 120, ScopeAttributes.getTotalLines( input ) );
  }

  private static BitSet bits( int... lines ) {
    BitSet result = new BitSet();
    for( int line : lines ) {
      result.set( line );
    }
    return result;
  }

  private static final class Input implements IAttributedTestableInput {
    private final Map<String, String> _attributes = new HashMap<String, String>();

    public String getName() {
      return "a.cpp";
    }

    public void addAttribute( String sKey, String sValue ) {
      _attributes.put( sKey, sValue );
    }

    public String getAttribute( String sKey ) {
      return _attributes.get( sKey );
    }

    public Set<String> getAttributeNames() {
      return _attributes.keySet();
    }
  }
}
