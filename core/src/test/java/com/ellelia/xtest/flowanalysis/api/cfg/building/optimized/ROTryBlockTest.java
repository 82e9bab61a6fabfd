package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import com.ellelia.xtest.flowanalysis.api.cfg.ICatchBlock;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * A try block with one catch and a finally block, written to and read back from a processor that
 * keeps the values in order only (as a stream does).
 */
public class ROTryBlockTest {

  @Test
  public void tryBlockReadsBackWhatItWrote() {
    final ICatchBlock[] aCatches = { new ROCatchBlock() };
    final ROFinallyBlock finallyBlock = new ROFinallyBlock();
    ROTryBlock written = new ROTryBlock();
    written.readCfg( proxy( ICfgReadProcessor.class, ( p, m, aArgs ) ->
      "catches".equals( aArgs[0] ) ? aCatches : "finally".equals( aArgs[0] ) ? finallyBlock : null ) );

    final List<Object> stream = new ArrayList<Object>();
    written.processCfg( proxy( ICfgProcessor.class, ( p, m, aArgs ) -> {
      stream.add( aArgs[0] );
      return null;
    } ) );
    final Iterator<Object> values = stream.iterator();
    ROTryBlock read = new ROTryBlock();
    read.readCfg( proxy( ICfgReadProcessor.class, ( p, m, aArgs ) -> values.next() ) );

    assertArrayEquals( aCatches, read.getCatchBlocks() );
    assertSame( finallyBlock, read.getFinallyBlock() );
  }

  private static <T> T proxy( Class<T> type, java.lang.reflect.InvocationHandler handler ) {
    return type.cast( Proxy.newProxyInstance( ROTryBlockTest.class.getClassLoader(), new Class<?>[] { type }, handler ) );
  }
}
