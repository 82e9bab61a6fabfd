/*
 * Static helpers built on java.lang.reflect. They classify values and modifiers, find fields up
 * the superclass chain, read and write fields with access forced on, and call methods and
 * constructors by name. They also turn string and list values into primitive fields and arrays
 * when objects are rebuilt from parsed JSON or XML. setField relies on getField,
 * wrapPrimitiveValue and convertArray. The only shared state is the toString cache, which is
 * guarded by locking on the map.
 */
package com.ellelia.xtest.common.reflect;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflection helpers.
 * 
 */
public final class ReflectionUtil {

  // private constructor
  private ReflectionUtil() {}

  //////////////////////////////////////////////////////////////////////////
  // Constants

  public static final int MODIFIER_SYNTHETIC = 0x00001000;

  //////////////////////////////////////////////////////////////////////////
  // Tools for working with simple values

  public static final Class<?>[] NO_PARAMS = new Class[0];
  /**
   * Passed to Method.invoke for static methods that take no arguments.
   */
  private static final Object[] NO_ARGS = new Object[0];

  /**
   * Null gives null. CharSequence, wrapper-class and File values pass through unchanged, and every
   * other value is wrapped in a GenericObjectValue.
   */
  public static Object toSimpleValue( Object value ) {
    if( value == null ) {
      return null;
    }
    Class<?> valClass = value.getClass();
    if( value instanceof CharSequence || ClassUtil.isWrapperClass( valClass ) ) {
      return value;
    }
    if( valClass == File.class ) {
      return value;
    }
    return new GenericObjectValue( value );
  }

  public static Object[] toSimpleValueArray( Object[] values ) {

    // A null array throws NullPointerException here. Null elements become null.
    int num_values = values.length;
    Object[] simple_values = new Object[num_values];

    for( int i = 0; i < num_values; i++ ) {
      simple_values[i] = toSimpleValue( values[i] );
    }

    return simple_values;
  }

  /**
   * Find the simple class name from a class object.
   */
  public static String simpleClassname( Class<?> cl ) {
    return simpleClassname( cl.getName() );
  }

  /**
   * Find the simple class name from a class name.
   */
  public static String simpleClassname( String cn ) {
    // For example, "a.b.Outer$1" becomes "Outer$1" and then "Outer${Anonymous}". Only the first
    // '$' is checked, so "Outer$Inner$1" stays as it is, because its suffix starts with a letter.
    int index = cn.lastIndexOf( '.' );
    if( index != -1 ) {
      cn = cn.substring( index + 1 );
    }
    index = cn.indexOf( '$' );
    if( index != -1 ) {
      String suffix = cn.substring( index + 1 );
      if( suffix.length() > 0 && Character.isDigit( suffix.charAt( 0 ) ) ) {
        cn = cn.substring( 0, index + 1 ) + "{Anonymous}";//$NON-NLS-1$
      }
    }

    return cn;
  }

  //////////////////////////////////////////////////////////////////////////
  // Useful stuff that was inexplicably missing in the Java API

  public static boolean isStatic( Member member ) {
    return isStatic( member.getModifiers() );
  }

  public static boolean isPublic( Member member ) {
    return isPublic( member.getModifiers() );
  }

  public static boolean isTransient( Member member ) {
    return isTransient( member.getModifiers() );
  }

  public static boolean isPublic( Class<?> cl ) {
    return isPublic( cl.getModifiers() );
  }

  public static boolean isFinal( Class<?> cl ) {
    return isFinal( cl.getModifiers() );
  }

  public static boolean isSyntheticModifier( int mod ) {
    // 0x1000 is the JVM's synthetic access flag, which java.lang.reflect.Modifier does not make
    // public.
    return (mod & MODIFIER_SYNTHETIC) != 0;
  }

  //////////////////////////////////////////////////////////////////////////
  // ModifierUtil

  private static boolean isPublic( int mod ) {
    return (mod & Modifier.PUBLIC) != 0;
  }

  private static boolean isStatic( int mod ) {
    return (mod & Modifier.STATIC) != 0;
  }

  private static boolean isFinal( int mod ) {
    return (mod & Modifier.FINAL) != 0;
  }

  private static boolean isTransient( int mod ) {
    return (mod & Modifier.TRANSIENT) != 0;
  }

  //////////////////////////////////////////////////////////////////////////

  public static boolean isArray( Object object ) {
    if( object != null ) {
      Class<?> cl = object.getClass();
      if( cl.isArray() ) {
        return true;
      }
    }
    return false;
  }

  public static boolean isPrimitive( Class<?> cl ) {
    if( cl == Integer.TYPE ||//
      cl == Character.TYPE ||//
      cl == Boolean.TYPE ||//
      cl == Byte.TYPE ||//
      cl == Short.TYPE ||//
      cl == Long.TYPE ||//
      cl == Float.TYPE ||//
      cl == Double.TYPE ||//
      cl == Void.TYPE ) {
      return true;
    }
    return false;
  }

  public static boolean isArray( Class<?> cl ) {
    // The JVM names of array classes start with '[', for example "[I" for int[].
    if( cl.getName().charAt( 0 ) == '[' ) {
      return true;
    }
    return false;
  }

  public static Object getFieldValue( Object object, Field field ) throws IllegalArgumentException,
    IllegalAccessException {
    // Access is forced on so that private and protected fields can be read too. For a static field
    // the object argument is ignored.
    field.setAccessible( true );
    return field.get( object );
  }

  public static Object getFieldValue( Object object, String field_name ) throws IllegalArgumentException,
    IllegalAccessException, NoSuchFieldException {

    // Searches the runtime class and then its superclasses. A null object throws
    // NullPointerException.
    Field field = ReflectionUtil.getField( object.getClass(), field_name );
    if( field == null ) {
      throw new NoSuchFieldException( field_name );
    }

    return getFieldValue( object, field );
  }

  /**
   * The first match wins, so a subclass field hides a superclass field with the same name.
   * Interfaces are not searched.
   */
  public static Field getField( Class<?> cl, String field_name ) {
    while( cl != null ) {
      Field field = ReflectionUtil.getDeclaredField( cl, field_name );
      if( field != null ) {
        return field;
      }
      cl = cl.getSuperclass();
    }

    return null;
  }

  /*
   * Note we use this method if we want to ignore fields inherited from superclasses.
   */
  private static Field getDeclaredField( Class<?> cl, String field_name ) {

    // getDeclaredFields includes private fields but not inherited ones, which is why getField
    // walks the chain itself.
    Field[] fields = cl.getDeclaredFields();
    int num_fields = fields.length;

    for( int i = 0; i < num_fields; i++ ) {

      Field field = fields[i];
      if( field.getName().equals( field_name ) ) {
        return field;
      }
    }

    return null;
  }

  public static boolean hasDeclaredSerialVersionUID( Class<?> cl ) {
    // Don't call getField -- that will include superclasses.
    if( ReflectionUtil.getDeclaredField( cl, "serialVersionUID" ) != null ) {
      return true;
    }

    return false;
  }

  public static Object getTypeValue( Object object ) {

    Class<?> cl = object.getClass();
    String cn = cl.getName().replace( '/', '.' );

    try {
      // Class.getField finds only public fields, including inherited ones. A class with just a
      // non-public "_type" field falls back to its class name.
      Field field = cl.getField( "_type" );
      return ReflectionUtil.getFieldValue( object, field );
    } catch( NoSuchFieldException ex ) {
      // don't sweat this. It just means there is no
      // "_type" field, which is valid, just return the classname
      return cn;
    } catch( Throwable thr ) {
      // Any other failure is logged and the method returns null.
      Logger.getLogger().error( cn, thr );
    }

    return null;
  }

  //////////////////////////////////////////////////////////////////////////
  // Perhaps push up to a Lang class if these proliferate

  public static Object newInstance( String cn ) throws ClassNotFoundException, InstantiationException,
    IllegalAccessException {
    // Needs a no-argument constructor that can be reached. Exceptions thrown by that constructor
    // pass through unchecked.
    Class<?> cl = Class.forName( cn );
    return cl.newInstance();
  }

  public static Object invokeStaticMethod( Class<?> cl, String method_name ) throws IllegalArgumentException,
    IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException {
    // A null parameter array means no parameters. Only methods declared in cl itself are found,
    // and invoking with a null target fails unless the method is static.
    Method method = cl.getDeclaredMethod( method_name, (Class[])null );
    return method.invoke( null, NO_ARGS );
  }

  public static Object invokeMethod( Object obj, String method_name, Class<?>[] param_types, Object... args )
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException,
    NoSuchMethodException {
    // getMethod finds only public methods, inherited ones included. setAccessible still allows a
    // public method declared in a non-public class to be called.
    Method method = obj.getClass().getMethod( method_name, param_types );
    method.setAccessible( true );

    return method.invoke( obj, args );
  }

  public static Object invokeConstructor( Class<?> cl, Class<?>[] param_types, Object[] args )
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException,
    NoSuchMethodException, InstantiationException {
    // Access is not forced here, so a private constructor throws IllegalAccessException.
    Constructor<?> method = cl.getDeclaredConstructor( param_types );
    return method.newInstance( args );
  }

  public static Object invokeConstructor( Class<?> cl, Object[] args ) throws IllegalArgumentException,
    IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException,
    InstantiationException {
    // Parameter types come from the arguments' runtime classes, so the match must be exact. An
    // Integer argument will not find an int parameter, a subclass argument will not find a
    // supertype parameter, and a null argument throws NullPointerException.
    Class<?>[] param_types = toParameterTypes( args );
    return invokeConstructor( cl, param_types, args );
  }

  private static Class<?>[] toParameterTypes( Object[] args ) {
    int num_args = args.length;
    Class<?>[] types = new Class[num_args];

    for( int i = 0; i < num_args; i++ ) {
      types[i] = args[i].getClass();
    }

    return types;
  }

  //////////////////////////////////////////////////////////////////////////
  // Methods for restoring JSON/XML objects into Java objects.

  /**
   * This doesn't actually handle the general problem of assigning an Object to a variable of different type.
   */
  public static void setField( Object object, String field_name, Object json_value ) throws IllegalArgumentException,
    IllegalAccessException, SecurityException, NoSuchFieldException {

    Class<?> cl = object.getClass();
    String cn = cl.getName();

    // Munge the field name if it's one of ours
    if( cn.startsWith( "com.ellelia." ) ) {//$NON-NLS-1$
      // Fields of classes in this package tree carry a leading underscore, so "name" is looked up
      // as "_name".
      field_name = '_' + field_name;
    }

    Field field = ReflectionUtil.getField( cl, field_name );

    if( field == null ) {
      throw new NoSuchFieldException( cn + '.' + field_name );
    } else {
      field.setAccessible( true );
    }

    // If the value is null, clear the field.
    if( json_value == null ) {
      // For a primitive field, Field.set with null throws IllegalArgumentException.
      field.set( object, null );
      return;
    }

    Class<?> field_type = field.getType();
    if( field_type.isPrimitive() ) {
      // Primitive fields take their value as a String. Any other type throws ClassCastException.
      String string_value = (String)json_value;
      field.set( object, wrapPrimitiveValue( field_type, string_value ) );
    } else if( field_type.isArray() ) {
      // json_value is a java.util.List
      Object[] value_array = ( (List<?>)json_value ).toArray();
      Class<?> component_type = field_type.getComponentType();
      field.set( object, convertArray( value_array, component_type ) );
    } else {
      try {
        // Other types are assigned as they are. A failure is logged and not rethrown, so the
        // caller cannot tell it from success.
        field.set( object, json_value );
      } catch( Throwable thr ) {
        Logger.getLogger().error(
          new StringBuilder().append( "ReflectionUtil.setField: couldn't set " ).append( cn ).append( '.' ).append(
            field_name ).append( " to " ).append( json_value ).toString(),
          thr );
      }
    }// if
  }// setField()

  /**
   * This is necessary because reflection doesn't support Field.set("foo", Integer.TYPE, seven)!
   */
  public static Object wrapPrimitiveValue( Class<?> primitive_type, String string_value ) {
    // Each branch parses with valueOf, so bad text throws NumberFormatException. Boolean.valueOf
    // gives false for any text other than "true", ignoring case.
    if( primitive_type == Integer.TYPE ) {
      return Integer.valueOf( string_value );
    }
    if( primitive_type == Boolean.TYPE ) {
      return Boolean.valueOf( string_value );
    }
    if( primitive_type == Byte.TYPE ) {
      return Byte.valueOf( string_value );
    }
    if( primitive_type == Short.TYPE ) {
      return Short.valueOf( string_value );
    }
    if( primitive_type == Character.TYPE ) {
      // Takes the first character only. An empty string throws StringIndexOutOfBoundsException.
      return Character.valueOf( string_value.charAt( 0 ) );
    }
    if( primitive_type == Float.TYPE ) {
      return Float.valueOf( string_value );
    }
    if( primitive_type == Double.TYPE ) {
      return Double.valueOf( string_value );
    }
    if( primitive_type == Long.TYPE ) {
      return Long.valueOf( string_value );
    }

    // Reached for Void.TYPE and for any non-primitive class.
    throw new IllegalArgumentException( new StringBuilder().append( "TODO: " ).append( primitive_type ).toString() );
  }

  public static Object convertArray( Object[] array, Class<?> component_type ) {
    int len = array.length;
    // For a primitive component type this creates a primitive array, such as int[], whose String
    // elements are parsed one by one below.
    Object converted_array = Array.newInstance( component_type, len );

    // Again, you'd think Array.set would handle this, but no-o-o-o-o.
    if( component_type.isPrimitive() ) {
      for( int i = 0; i < len; i++ ) {
        String string_value = (String)array[i];
        Array.set( converted_array, i, wrapPrimitiveValue( component_type, string_value ) );
      }

      return converted_array;
    }

    for( int i = 0; i < len; i++ ) {
      // Reference elements are copied without conversion. An element of the wrong type makes
      // Array.set throw IllegalArgumentException.
      Array.set( converted_array, i, array[i] );
    }

    return converted_array;
  }

  //////////////////////////////////////////////////////////////////////////

  /**
   * @deprecated Use showFields(PrintStream out, Class cl)
   */
  @Deprecated
  public static void showFields( Class<?> cl ) {
    showFields( System.out, cl );
  }

  public static void showFields( PrintStream out, Class<?> cl ) {
    out.println( new StringBuilder().append( "Fields for " ).append( cl.getName() ).append( ':' ).toString() );
    // Lists only public fields, inherited ones included.
    Field[] fields = cl.getFields();
    int num_fields = fields.length;
    for( int i = 0; i < num_fields; i++ ) {
      Field field = fields[i];
      out.print( "    " );
      out.println( field );
    }
  }

  public static boolean hasSimpleToString( Object obj ) {
    // Null, String and wrapper classes count as simple. Every other type, even one with its own
    // toString, gives false.
    if( obj == null ) {
      return true;
    }

    Class<?> cl = obj.getClass();

    // If you want to consider Integer to have a "non-trivial" toString,
    // toString(16) is the killah.

    // Otherwise, this is the easy special case!
    if( cl == String.class ) {
      return true;
    }

    // Wrapper classes are treated as having a simple toString as well.
    if( ClassUtil.isWrapperClass( cl ) ) {
      return true;
    }

    return false;
  }

  private static final Map<String, Boolean> HAS_TRIVIAL_TO_STRING_MAP = new HashMap<String, Boolean>();

  /**
   * Test to see if toString is from the Object class, ie. testing for 'Object.toString'.
   */
  public static boolean hasTrivialToString( Object obj ) {
    if( obj == null ) {
      return true;
    }
    Class<?> cl = obj.getClass();
    String cn = cl.getName();
    // The cache is a plain HashMap, so every read and write happens under its lock. Entries are
    // keyed by class name and never removed.
    synchronized( HAS_TRIVIAL_TO_STRING_MAP ) {
      Boolean value = HAS_TRIVIAL_TO_STRING_MAP.get( cn );
      if( value == null ) {
        try {
          // getMethod returns the most specific public toString. If it is declared by Object, the
          // class has no override of its own, so a plain bean gives true and String gives false.
          Method tos = cl.getMethod( "toString", (Class[])null );//$NON-NLS-1$
          value = Boolean.valueOf( tos.getDeclaringClass() == Object.class );
          HAS_TRIVIAL_TO_STRING_MAP.put( cn, value );
        } catch( Exception exc ) {
          throw new IllegalArgumentException( new StringBuilder().append( "for " ).append( cn ).append( ": " ).append(
            exc ).toString() );//$NON-NLS-1$
        }
      }
      return value.booleanValue();
    }
  }

  public static List<String> getConstantStrings( Class<?> clazz ) {
    List<String> result = new ArrayList<String>();
    // Collects the values of public static String fields, inherited ones included, in the order
    // getFields returns them. A null constant is added as null, and a field that cannot be read is
    // logged and skipped.
    for( Field field : clazz.getFields() ) {
      if( isPublic( field ) && isStatic( field ) ) {
        if( String.class.equals( field.getType() ) ) {
          try {
            String sValue = (String)field.get( null );
            result.add( sValue );
          } catch( Exception e ) {
            Logger.getLogger().warn( e );
          }
        }
      }
    }
    return result;
  }

}
