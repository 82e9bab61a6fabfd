package com.ellelia.xtest.common.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains utility methods for working with classes.
 */
public final class ClassUtil {

  private ClassUtil() {
  }

  public static final String SERIAL_VERSION_UID = "serialVersionUID";
  public static final int MAGIC_NUMBER = 0xcafebabe;
  public static final char INNER_SEPARATOR = '$';

  /**
   * Returns the element size in bytes for an array class, e.g. 8 for long[] and 2 for char[]. The
   * argument must be an array class: for any other class getComponentType() yields null and the
   * next line throws NullPointerException.
   */
  public static int bytesPerElement( Class<?> aClazz ) {
    Class<?> type = aClazz.getComponentType();
    if (type.isPrimitive()) {
      if (type == byte.class
       || type == boolean.class )
      {
        return 1;
      } else if (
        type == short.class
          || type == char.class )
      {
        return 2;
      } else if (
        type == int.class
          || type == float.class )
      {
        return 4;
      } else if (
        type == long.class
          || type == double.class )
      {
        return 8;
      }
    }
    // Reference component types and nested arrays both fall through to 4 bytes per element.
    return 4; // wrong guess ...
  }

  /**
   * Filled once in the static block below and never changed afterwards. void is not a key, so
   * getWrapperClass(void.class) returns void.class itself.
   */
  private static final Map<Class<?>, Class<?>> WRAPPER_CLASSES = new HashMap<Class<?>, Class<?>>();
  static
  {
    WRAPPER_CLASSES.put(byte.class,    Byte.class);
    WRAPPER_CLASSES.put(short.class,   Short.class);
    WRAPPER_CLASSES.put(int.class,     Integer.class);
    WRAPPER_CLASSES.put(long.class,    Long.class);
    WRAPPER_CLASSES.put(float.class,   Float.class);
    WRAPPER_CLASSES.put(double.class,  Double.class);
    WRAPPER_CLASSES.put(char.class,    Character.class);
    WRAPPER_CLASSES.put(boolean.class, Boolean.class);
  }

  /**
   * Get the wrapper class for a class.
   * @param clazz A class.
   * @return If clazz is a class for a primitive type, the wrapper class for clazz; clazz otherwise.
   */
  public static Class<?> getWrapperClass(Class<?> clazz)
  {
    Class<?> wrapperClass = WRAPPER_CLASSES.get(clazz);
    return (wrapperClass != null) ? wrapperClass : clazz;
  }

  /**
   * Check if a class is a wrapper class.
   * @param clazz A class.
   * @return true if clazz is a wrapper class; false otherwise.
   */
  public static boolean isWrapperClass(Class<?> clazz)
  {
    // containsValue scans all eight entries, so this is a linear check against the wrapper values,
    // e.g. Integer.class gives true and int.class gives false.
    return WRAPPER_CLASSES.containsValue(clazz);
  }

  /**
   * Gets all declared fields of the specified class and superclasses.
   * @param clazz    Contains declared fields.
   * @return An array containing fields.
   */
  public static Field[] getAllDeclaredFields( Class<?> clazz )
  {
    // The declared fields of clazz come first, followed by each superclass in turn up to Object.
    // Shadowed fields with the same name are all kept, and the nearest declaration comes first.
    Field[] aFields = clazz.getDeclaredFields();
    while( (clazz = clazz.getSuperclass()) != null )
    {
    Field[] aDecFields = clazz.getDeclaredFields();
      int decFieldsLenght = aDecFields.length;
      int fieldsLenght = aFields.length;
      // A new array is built for every superclass, so the result is never the array returned by
      // getDeclaredFields.
      Field[] tmp = new Field[fieldsLenght + decFieldsLenght];
      System.arraycopy( aFields, 0, tmp, 0, fieldsLenght );
      System.arraycopy( aDecFields, 0, tmp, fieldsLenght, decFieldsLenght );
      aFields = tmp;
    }
    return aFields;
  }

  /**
   * Stays null if the lookup below fails. isEntryPoint then searches for main with a null
   * parameter type.
   */
  public static Class<?> STRING_ARRAY_CLASS = null;
  static
  {
    try
    {
      // The JVM descriptor name for String[], so this is String[].class.
      STRING_ARRAY_CLASS  = Class.forName("[Ljava.lang.String;");
    } catch (ClassNotFoundException cnfe) {
      Logger.getLogger().error(cnfe);
    }
  }

  /**
   * Checks if specified class is an entry point, i.e. declares a
   * <code>main( String[] s )</code> method.
   */
  public static boolean isEntryPoint( Class<?> clazz )
  {
    try {
      // Only main(String[]) declared on clazz itself counts. An inherited main is not found, and
      // neither static nor public is checked.
      if( clazz.getDeclaredMethod( "main", STRING_ARRAY_CLASS ) != null )
      {
        return true;
      }
    } catch (NoSuchMethodException e) {
    }
    return false;
  }

   /**
   * Checks if specified class contains a default constructor.
   * @return true - when specified class contains a default constructor, false otherwise.
   */
  public static boolean hasDefaultCtor( Class<?> clazz )
  {
    try {
      // Also finds a private no-arg constructor, because getDeclaredConstructor ignores access.
      clazz.getDeclaredConstructor( NO_PARMS );
      return true;
    }
    catch( NoSuchMethodException nsme ) { }
    return false;
  }

  /**
   * Finds a default constructor for the given class.
   * @param  clazz The class for which a default constructor should be retrieved.
   * @return A default constructor.
   */
  public static Constructor<?> getDefaultConstructor( Class<?> clazz )
  {
    try {
      // Returns null when there is no no-arg constructor or when the reflective lookup is denied.
      return clazz.getDeclaredConstructor( NO_PARMS );
    } catch (SecurityException | NoSuchMethodException ignore) {
    }
    return null;
  }

  /**
   * Strips <I>fully qualified</I> class name
   * from scope specification and returns only <I>plain</I>
   * class name.
   * @param  fqClassName <I>fully qualified</I> class name
   * @return plain class name
   */
  public static String plainClassname( final String fqClassName )
  {
    String cn = fqClassName;
    // For example, "a.b.Outer$Inner" gives "Outer$Inner", and a name with no dot is returned
    // unchanged.
    int index = cn.lastIndexOf('.');
    if (index != -1)
    {
      cn = cn.substring(index+1, cn.length());
    }
    return cn;
  }

  /**
   * Strips <I>fully qualified</I> class name
   * from plain class name and returns only <I>package</I> name.
   * @param  fqClassName <I>fully qualified</I> class name
   * @return package name
   */
  public static String packageName( final String fqClassName )
  {
    int index = fqClassName.lastIndexOf('.');
    // For example, "a.b.C" gives "a.b". A class in the default package gives an empty string.
    return (index != -1) ? fqClassName.substring(0, index) : "";
  }

  /**
   * Strips all but <I>inner</I> class name
   * from a <I>fully qualified</I> class name.
   * @param  fqClassName <I>fully qualified</I> class name
   * @return <I>inner</I> class name
   */
  public static String innerClassname( final String fqClassName )
  {
    // The first '$' is used, so "a.Outer$Mid$Inner" gives "Mid$Inner". Returns null, not an empty
    // string, when there is no '$'.
    int index = fqClassName.indexOf('$');
    if (index == -1)
    {
      return null;
    }
    return fqClassName.substring(index+1, fqClassName.length());
  }

  /**
   * Gives the source-style name of a type. For example, int[][] gives "int[][]" and String[] gives
   * "java.lang.String[]", where getName would give "[[I" and "[Ljava.lang.String;".
   */
  public static String getJavaTypeName( final Class<?> type )
  {
    if (type.isArray())
    {
      try
      {
        Class<?> clazz = type;
        int dims = 0;
        while (clazz.isArray())
        {
          dims++;
          clazz = clazz.getComponentType();
        }
        StringBuffer sbuffer = new StringBuffer();
        sbuffer.append(clazz.getName());
        for( int i = 0; i < dims; i++ )
        {
          sbuffer.append( "[]" );
        }
        return sbuffer.toString();
      }
      catch( Throwable thr ) { }
    }
    // Non-array types, and any failure in the loop above, fall back to the runtime name.
    return type.getName();
  }

  /**
   * Calculates the URL from which specified Class was loaded.
   * @param  clazz
   * @return the URL from which specified Class was loaded.
   */
  public static URL getURLLoadedFrom( final Class<?> clazz )
  {
    // For example, java.lang.String becomes "java/lang/String.class". A nested class keeps its
    // '$', so the path matches its class file.
    String resource = new StringBuilder(clazz.getName().replace( '.', '/' )).append( ".class" ).toString();
    ClassLoader loader = clazz.getClassLoader();
    // The bootstrap loader is reported as null, so its classes are looked up through the system
    // loader instead.
    if (loader == null)
    {
      loader = ClassLoader.getSystemClassLoader();
    }
    return loader.getResource( resource );
  }

  /**
   * Shared empty array; callers must not write into it, which is harmless because it has no
   * elements.
   */
  private static final Class<?>[] NO_PARMS = { };

  /**
   * Calculates the types of given arguments.
   * @param  args
   * @return the types of given arguments
   */
  public static Class<?>[] toParameterTypes( final Object[] args )
  {
    // Both a null array and an empty array give the shared NO_PARMS.
    if ((null == args) || (0 == args.length))
    {
      return NO_PARMS;
    }
    int lenght = args.length;
    Class[] types = new Class[lenght];
    Object arg;
    for (int i = 0; i < lenght; i++)
    {
      arg = args[i];
      if (null != arg)
      {
        types[i] = arg.getClass();
      }
      else
      {
        // A null argument has no runtime class, so Object is assumed. An exact-match lookup then
        // only finds a parameter declared as Object.
        types[i] = Object.class;
      }
    }
    return types;
  }

}
