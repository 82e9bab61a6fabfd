/*
 * Creates named threads with a fixed daemon flag and normal priority. Each factory takes the next
 * number from a counter shared by all factories, so the first thread of the first factory with
 * prefix "docs" is named "psft_pool-1-docs-1".
 */
package com.ellelia.xtest.ai.assistant.documents;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigurableThreadFactory implements ThreadFactory{


   public ConfigurableThreadFactory( String prefix, boolean daemon ) {
      _namePrefix = NL_PSFT_POOL +
         _poolNumber.getAndIncrement() + '-' + prefix + '-';
      _daemon = daemon;
   }

   @Override
   public Thread newThread( Runnable r ) {
      // A null group means the creating thread's group is used, and stack size 0 leaves the stack
      // size to the JVM.
      Thread t = new Thread( null, r,
         _namePrefix + _threadNumber.getAndIncrement(),
         0 );
      if( _daemon != t.isDaemon() ) {
         t.setDaemon( _daemon );
      }
      if( t.getPriority() != Thread.NORM_PRIORITY ) {
         t.setPriority( Thread.NORM_PRIORITY );
      }
      return t;
   }

   private static final String NL_PSFT_POOL = "psft_pool-";
   private final AtomicInteger _threadNumber = new AtomicInteger( 1 );
   private final static AtomicInteger _poolNumber = new AtomicInteger( 1 );
   private final String _namePrefix;
   private final boolean _daemon;
}
