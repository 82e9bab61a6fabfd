/*
 * Static helpers for exception flow in a method's control-flow graph: walking containing-block
 * chains to find enclosing try and subordinate blocks, picking the catch block that handles a
 * thrown type, and removing caught types from a thrown set. The Java types RuntimeException and
 * Error are looked up lazily from the project of the first Java type queried. They are then cached
 * in static fields until cleanUp clears them. Each caught type is reported to an
 * ICaughtTypeListener, and a shared no-op listener is provided.
 */
package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.analyser.IExceptionsFinder;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ITrySubordinateBlock;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ExceptionsUtil {

   private ExceptionsUtil() {}

   /**
    * For each element the loop climbs through every enclosing try block, so outer try blocks are
    * collected too. The LinkedHashSet drops duplicates and keeps first-seen order, inner before
    * outer per element.
    */
   public static Set<ITryBlock> getAllTryBlocks( IMethodCfg graph ) {
      Set<ITryBlock> collection = new LinkedHashSet<>();
      for( IControlFlowElement element : graph ) {
         ITryBlock tryBlock = getTryBlockOrNull( element );
         while( tryBlock != null ) {
            collection.add( tryBlock );
            tryBlock = getTryBlockOrNull( tryBlock );
         }
      }
      return collection;
   }

   /**
    * Non-Java types, and types that either constant catches, come back unchanged. Otherwise the
    * check is reversed: the first constant that the type itself catches is returned,
    * RuntimeException before Error, else null.
    */
   public static IModelGeneralType getUncheckedExceptionType( IModelGeneralType type ) {
      if( "java".equals( type.getLanguageDialect().getId() ) ) {
         initUncheckedExceptionConstants( type );
         if( !UModelGeneralType.isCaught( JAVA_UNCHECKED_EXCEPTION_TYPE_1, type ) &&
            !UModelGeneralType.isCaught( JAVA_UNCHECKED_EXCEPTION_TYPE_2, type ) ) {
            if( UModelGeneralType.isCaught( type, JAVA_UNCHECKED_EXCEPTION_TYPE_1 ) ) {
               return JAVA_UNCHECKED_EXCEPTION_TYPE_1;
            }
            else if( UModelGeneralType.isCaught( type, JAVA_UNCHECKED_EXCEPTION_TYPE_2 ) ) {
               return JAVA_UNCHECKED_EXCEPTION_TYPE_2;
            }
            return null;
         }
      }
      return type;
   }

   /**
    * Walks out from the thrower's nearest enclosing try. It returns true when that try is the
    * given block. If an intermediate try has a catch-all or a catch for the type, the result is
    * false because the exception stops there. Otherwise it recurses from that try outward, and
    * false when the chain runs out.
    */
   public static boolean isExceptionCaughtHere( IExceptionBlockElement thrower, IModelGeneralType type, ITryBlock block ) {
      IExceptionBlock exceptionBlock = thrower.getContainingBlock();
      // Null is not an ITryBlock, so the null check must sit inside the loop to end the climb.
      while( !(exceptionBlock instanceof ITryBlock) ) {
         if( exceptionBlock == null ) {
            return false;
         }
         exceptionBlock = exceptionBlock.getContainingBlock();
      }
      if( exceptionBlock.equals( block ) ) {
         return true;
      }
      for( ICatchBlock catchBlock : ((ITryBlock)exceptionBlock).getCatchBlocks() ) {
         if( catchBlock.isCatchAll() ) {
            return false;
         }
         IModelGeneralType[] caughtTypes = catchBlock.getCaughtTypes();
         if( UModelGeneralType.isCaught( caughtTypes, type ) ) {
            return false;
         }
      }
      return isExceptionCaughtHere( exceptionBlock, type, block );
   }

   /**
    * Returns the nearest enclosing subordinate block only if the element leads it and every block
    * passed on the way; a block led by another element stops the search with null. Blocks with a
    * null leader are passed over.
    */
   public static ITrySubordinateBlock getSubordinateBlockOrNull( IControlFlowElement element ) {
      IExceptionBlock containingBlock = element.getContainingBlock();
      while( containingBlock != null ) {
         IControlFlowElement leader = containingBlock.getLeader();
         if( leader != null && !leader.equals( element ) ) {
            return null;
         }

         if( containingBlock instanceof ITrySubordinateBlock ) {
            return (ITrySubordinateBlock)containingBlock;
         }
         containingBlock = containingBlock.getContainingBlock();
      }
      return null;
   }

   /**
    * Mutates thrownTypes in place, so its iterator must support remove. Catch blocks are tried in
    * order, so a type is removed by the first block that handles it, and only that block is
    * reported to the notifier.
    */
   public static void removeCaughtTypes( ITryBlock tryBlock, Collection<IModelGeneralType> thrownTypes, ICaughtTypeListener notifier ) {
      ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
      for( int i = 0; i < aCatchBlocks.length; i++ ) {
         IModelGeneralType[] caughtTypes = aCatchBlocks[i].getCaughtTypes();
         for( Iterator<IModelGeneralType> iterator = thrownTypes.iterator(); iterator.hasNext(); ) {
            IModelGeneralType element = iterator.next();
            if( aCatchBlocks[i].isCatchAll() || UModelGeneralType.isCaught( caughtTypes, element ) ) {
               iterator.remove();
               notifier.typeCaught( element, aCatchBlocks[i] );
            }
         }
      }
   }

   /**
    * Copying into a LinkedHashSet drops duplicates, keeps the finder's order and gives a removable
    * collection to filter.
    */
   public static Collection<IModelGeneralType> getUncaughtTypes( IExceptionsFinder exceptionsFinder, ITryBlock tryBlock, ICaughtTypeListener notifier ) {
      Collection<IModelGeneralType> thrownTypes = new LinkedHashSet<>( Arrays.asList( exceptionsFinder.getThrownTypes( tryBlock ) ) );
      removeCaughtTypes( tryBlock, thrownTypes, notifier );
      return thrownTypes;
   }

   /**
    * The first catch-all or matching block in declared order wins; null when none handles the
    * type.
    */
   public static ICatchBlock getCatchingBlock( IModelGeneralType thrownType, ITryBlock tryBlock ) {
      ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
      for( int i = 0; i < aCatchBlocks.length; i++ ) {
         if( aCatchBlocks[i].isCatchAll() ||
             UModelGeneralType.isCaught( aCatchBlocks[i].getCaughtTypes(), thrownType ) ) {
            return aCatchBlocks[i];
         }
      }
      return null;
   }

   /**
    * Starts from the element's container, so the element itself is never returned even when it is
    * a try block.
    */
   public static ITryBlock getTryBlockOrNull( final IExceptionBlockElement element ) {
      IExceptionBlockElement currentElement = element;
      while( currentElement != null ) {
         currentElement = currentElement.getContainingBlock();
         if( currentElement instanceof ITryBlock ) {
            return (ITryBlock)currentElement;
         }
      }

      return null;
   }

   /**
    * Runs only while the first constant is unset; with no project both stay null and the next call
    * tries again.
    */
   private static void initUncheckedExceptionConstants( IModelGeneralType type ) {
      if( JAVA_UNCHECKED_EXCEPTION_TYPE_1 == null ) {
         IModelProject project = type.getProject();
         if( project != null ) {
            try {
               JAVA_UNCHECKED_EXCEPTION_TYPE_1 = project.findGeneralType( "java.lang.RuntimeException" ); //$NON-NLS-1$
               JAVA_UNCHECKED_EXCEPTION_TYPE_2 = project.findGeneralType( "java.lang.Error" ); //$NON-NLS-1$
            } catch( com.ellelia.xtest.language.api.LanguageModelException e ) {
               // Left unresolved; the lookup is retried on the next call.
               JAVA_UNCHECKED_EXCEPTION_TYPE_1 = null;
               JAVA_UNCHECKED_EXCEPTION_TYPE_2 = null;
            }
         }
      }
   }

   /**
    * Listener notified about caught exception type
    */
   public interface ICaughtTypeListener {

      /**
       * Point where caught type has been checked
       * 
       * @param caughtType type which is caught
       * @param catchingBlock catch block that caught that type
       */
      public void typeCaught( IModelGeneralType caughtType, ICatchBlock catchingBlock );
   }

   /**
    * Ignores every notification, for callers that need the filtering but not the reports.
    */
   private static class DummyCaughtTypeListener implements ICaughtTypeListener {

      @Override
      public void typeCaught( IModelGeneralType caughtType, ICatchBlock catchingBlock ) {}
   }

   /**
    * The listener holds no state, so one instance can serve all callers.
    */
   public static DummyCaughtTypeListener DUMMY_CAUGHT_TYPE_LISTENER = new DummyCaughtTypeListener();

   /**
    * Resolved from whichever project is queried first and kept for later types from any project
    * until cleanUp.
    */
   private static IModelGeneralType JAVA_UNCHECKED_EXCEPTION_TYPE_1;
   private static IModelGeneralType JAVA_UNCHECKED_EXCEPTION_TYPE_2;

   /**
    * Forces the next Java query to resolve both types again from that type's project.
    */
   public static void cleanUp() {
      JAVA_UNCHECKED_EXCEPTION_TYPE_1 = null;
      JAVA_UNCHECKED_EXCEPTION_TYPE_2 = null;
   }

}
