/*
 * Resolves class descriptors to classes through one class loader, caching each name's result per
 * instance. When USystem.isVStudio() is true, it also makes the declared fields of each newly
 * resolved class accessible. It tracks the classes it has visited in a set shared by all
 * instances, so each class is handled once.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.repository.api.IClassResolutionPolicy;

import java.io.IOException;
import java.io.ObjectStreamClass;
import java.lang.reflect.AccessibleObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClassResolutionPolicy implements IClassResolutionPolicy
{
  /**
   * Uses the loader that loaded clazz.
   */
  public ClassResolutionPolicy( Class<?> clazz ) {
    this( clazz.getClassLoader() );
  }

  public ClassResolutionPolicy( ClassLoader classLoader ) {
    _classLoader = classLoader;
  }

  public Class<?> resolveClass( ObjectStreamClass desc )
    throws IOException, ClassNotFoundException
  {
    String className = desc.getName();
    
    Class<?> resolvedClass = _resolvedClasses.get( className );
    if ( resolvedClass == null ) {
      // Passing false skips static initialization, so resolving a class here runs none of its
      // static initializers.
      resolvedClass = Class.forName( desc.getName(), false, _classLoader );
      // cache the resolved class so later lookups skip Class.forName
      _resolvedClasses.put( className, resolvedClass );
      
      if ( USystem.isVStudio() ) {
        increaseDeserializationPerformanceOnNet( resolvedClass );
      }
    }
    
    return resolvedClass;
  }

  /**
   * Enforce visibility of fields, this speeds up deserialization.
   */
  @SuppressWarnings("deprecation")
  private static void increaseDeserializationPerformanceOnNet( Class<?> newClass ) {
    // Set.add returns true only for a class not yet present, so setAccessible runs once per class
    // across all instances.
    if ( _VISITED_CLASSES.add( newClass ) ) {
      AccessibleObject.setAccessible( newClass.getDeclaredFields(), true);
    }
  }
  
  private final ClassLoader _classLoader;
  
  private final Map<String, Class<?>> _resolvedClasses = new HashMap<String, Class<?> >();
  private static final Set<Class<?>> _VISITED_CLASSES = Collections.synchronizedSet( new HashSet<Class<?>>() );
}
