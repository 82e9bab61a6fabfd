package com.ellelia.xtest.flowanalysis.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Walks the network of objects reachable from an object through its fields, arrays, collections
 * and maps, visiting each object once.
 */
public final class ObjectNetworkTraverser {

  /**
   * Visitor of the objects.
   */
  public interface Listener {
    /**
     * @return <code>false</code> to not walk into the object
     */
    boolean visitObject( Object object );
  }

  private ObjectNetworkTraverser() {}

  public static void traverse( Object root, Listener listener ) {
    // An identity map keeps objects with their own equals apart and ends cycles.
    Map<Object, Boolean> visited = new IdentityHashMap<Object, Boolean>();
    Deque<Object> queue = new ArrayDeque<Object>();
    if( root != null ) {
      queue.add( root );
    }
    while( !queue.isEmpty() ) {
      Object object = queue.poll();
      // Visited is checked when an object is taken from the queue, so an object may be queued
      // several times but is visited once.
      if( visited.put( object, Boolean.TRUE ) != null ) {
        continue;
      }
      // The listener also sees leaves. Returning false stops the descent, but the object still
      // counts as visited.
      if( !listener.visitObject( object ) || isLeaf( object ) ) {
        continue;
      }
      Class<?> clazz = object.getClass();
      if( clazz.isArray() ) {
        // Primitive arrays hold no references to follow.
        if( !clazz.getComponentType().isPrimitive() ) {
          for( int i = 0, length = Array.getLength( object ); i < length; i++ ) {
            add( queue, Array.get( object, i ) );
          }
        }
        continue;
      }
      // Collections and maps are walked through their elements and entries, not their fields.
      if( object instanceof Collection ) {
        for( Object element : (Collection<?>)object ) {
          add( queue, element );
        }
        continue;
      }
      if( object instanceof Map ) {
        for( Map.Entry<?, ?> entry : ((Map<?, ?>)object).entrySet() ) {
          add( queue, entry.getKey() );
          add( queue, entry.getValue() );
        }
        continue;
      }
      for( Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass() ) {
        // The walk stops at JDK classes. Their fields, and those of every superclass above them,
        // are not walked.
        if( c.getName().startsWith( "java." ) ) { //$NON-NLS-1$
          break;
        }
        for( Field field : c.getDeclaredFields() ) {
          // Static fields belong to the class, not the object. Primitive fields hold no
          // references.
          if( Modifier.isStatic( field.getModifiers() ) || field.getType().isPrimitive() ) {
            continue;
          }
          try {
            // setAccessible can throw a RuntimeException, for example a SecurityException. The
            // field is then skipped.
            field.setAccessible( true );
            add( queue, field.get( object ) );
          } catch( RuntimeException e ) {
            // inaccessible field: skipped
          } catch( IllegalAccessException e ) {
            // inaccessible field: skipped
          }
        }
      }
    }
  }

  private static void add( Deque<Object> queue, Object object ) {
    if( object != null ) {
      queue.add( object );
    }
  }

  /**
   * Leaves are visited but never walked into.
   */
  private static boolean isLeaf( Object object ) {
    return object instanceof String || object instanceof Number || object instanceof Boolean
           || object instanceof Character || object instanceof Class || object instanceof Enum;
  }
}
