package com.ellelia.xtest.common.xml;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class XMLUtilTest {

  /** A range within one line, as results store it, reads back on that same line. */
  @Test
  public void singleLineRangeIsRestoredOnTheSameLine() {
    Properties stored = XMLUtil.storeSourceRange( new SourceRange( 5, 2, 5, 9 ) );
    Map<String, String> attributes = new HashMap<String, String>();
    for( String sKey : stored.stringPropertyNames() ) {
      attributes.put( sKey, stored.getProperty( sKey ) );
    }
    ISourceRange restored = XMLUtil.restoreSourceRange( attributes );
    assertEquals( 5, restored.getStartLine() );
    assertEquals( 2, restored.getStartLineOffset() );
    assertEquals( 5, restored.getEndLine() );
    assertEquals( 9, restored.getEndLineOffset() );
  }
}
