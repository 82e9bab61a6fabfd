package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.repository.impl.ClassResolutionPolicy;
import com.ellelia.xtest.repository.impl.DefaultSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;
import java.io.ObjectStreamClass;

/**
 * Serializer used by source control for writing cache data to a file or deserializing data from cache file. 
 */
final class SourceControlCacheSerializer extends ElementSerializer {
  /**
   * The default serialization policy is paired with a class filter that is applied when reading
   * the cache.
   */
  SourceControlCacheSerializer() {
    super(DefaultSerializationPolicy.INSTANCE, new SourceControlClassResolutionPolicy());
  }
  
  /**
   * Class resolution policy for source control module. It allows classes only from specific packages to be deserialized.
   */
  private static final class SourceControlClassResolutionPolicy extends ClassResolutionPolicy {
    private SourceControlClassResolutionPolicy() {
      super(SourceControlCacheSerializer.class.getClassLoader());
    }
  
    @Override
    public Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
      String className = desc.getName();
      if( !isFromExpectedPackage( className ) ) {
        throw new ClassNotFoundException( "Source control cannot resolve class for deserialization: " + className );
      }
  
      return super.resolveClass( desc );
    }
  
    private static boolean isFromExpectedPackage( String className ) {
      // A plain prefix test, so any subpackage of these names is also accepted. Adding a type of
      // any other package to cached data makes its deserialization fail.
      if( className.startsWith( "com.ellelia.xtest.scontrol" ) //data stored in cache (i.e. RepositoryResolution)
         || className.startsWith( "org.apache.jcs.engine" ) //cache item
         || className.startsWith( "java.io" ) //i.e. File
         || className.startsWith( "java.util" ) //i.e. List
         || className.startsWith( "java.lang" )) { //i.e. String

        return true;
      }

      return false;
    }
  }
}
