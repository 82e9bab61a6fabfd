package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.repository.api.IClassSerializationPolicy;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Writes a class descriptor as the class name only and reads it back from the classes of the
 * running process, so the data is smaller but can only be read by the same version of the
 * classes. Classes are resolved through the given class loader.
 */
public class CompactClassSerializationPolicy implements IClassSerializationPolicy {

  private final ClassLoader _classLoader;
  private final Map<String, Class<?>> _classes = new ConcurrentHashMap<String, Class<?>>();

  public CompactClassSerializationPolicy( ClassLoader classLoader ) {
    _classLoader = classLoader;
  }

  @Override
  public void writeClassDescriptor( ObjectOutputStream out, ObjectStreamClass desc ) throws IOException {
    // Only the name is written, with no serialVersionUID or field layout, so reading uses whatever
    // class the loader gives for that name at that time.
    out.writeUTF( desc.getName() );
  }

  @Override
  public void save() {
  }

  @Override
  public ObjectStreamClass readClassDescriptor( ObjectInputStream in ) throws IOException {
    return lookup( in.readUTF() );
  }

  @Override
  public Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
    return loadClass( desc.getName() );
  }

  protected final ObjectStreamClass lookup( String sClassName ) throws IOException {
    try {
      // lookupAny also returns a descriptor for classes that are not Serializable.
      return ObjectStreamClass.lookupAny( loadClass( sClassName ) );
    } catch( ClassNotFoundException e ) {
      // Wrapped because readClassDescriptor may throw only IOException.
      throw new InvalidClassException( sClassName, e.toString() );
    }
  }

  protected final Class<?> loadClass( String sClassName ) throws ClassNotFoundException {
    Class<?> result = _classes.get( sClassName );
    // The get and put are not atomic: two threads may both load a missing name, and the later put
    // overwrites the earlier entry.
    if( result == null ) {
      // initialize is false, so static initializers do not run when the class is loaded.
      result = Class.forName( sClassName, false, _classLoader );
      _classes.put( sClassName, result );
    }
    return result;
  }
}
