/*
 * Turns selected JDK objects (sockets, streams, files, class loaders, JDBC objects, calendars,
 * threads) and certain runtime wrapper classes into short strings. For anything else it returns
 * null, so the caller can fall back to its own rendering. toString tests the object's type in a
 * fixed order and delegates to the private toString0 overloads. A conversion that throws logs the
 * error and also yields null.
 */
package com.ellelia.xtest.common.text;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.SSLSocket;

/**
 * Provides string representations for objects of Java library classes.
 */
final class BuiltinToStringProvider {
  private BuiltinToStringProvider() {
    // empty
  }

  /**
   * Get string for calling code, or null if the object is not handled.
   */
  static String toString( Object object ) {
    // object must not be null, since getClass is called before any type test.
    String cn = object.getClass().getName();

    if( object instanceof Socket ) {
      return toString0( (Socket)object );
    }

    // Checked before the OutputStream test below, which would otherwise reduce it to its class
    // name. Its own toString supplies the buffered bytes as text, wrapped in double quotes.
    if( object instanceof java.io.ByteArrayOutputStream ) {
      return new StringBuilder( "\"" ).append( object ).append( '"' ).toString();
    }

    if( isInputExternalResource( object ) ) {
      return ToString.objectToString( object );
    }

    if( isOutputExternalResource( object ) ) {
      return cn;
    }

    // Compared by exact class name, so subclasses of File are not handled here.
    if( "java.io.File".equals( cn ) ) {
      return toString0( (File)object );
    }

    if( object instanceof ClassLoader ) {
      return toStringClassLoader( (ClassLoader)object );
    }

    if( object instanceof Connection ) {
      return toString0( (Connection)object );
    }

    if( object instanceof DatabaseMetaData ) {
      return toString0( (DatabaseMetaData)object );
    }

    // Must come before the Statement test, since every PreparedStatement is also a Statement.
    if( object instanceof PreparedStatement ) {
      return "java.sql.PreparedStatement[]";
    }

    if( object instanceof Statement ) {
      return "java.sql.Statement[]";
    }

    if( object instanceof Calendar ) {
      return toString0( (Calendar)object );
    }

    if( object instanceof Thread ) {
      return toString0( (Thread)object );
    }

    // Any class outside these two package prefixes is not handled and gets null.
    if( cn.startsWith( "com.ellelia.xtest.rtm.java.runtime." ) ) {
      cn = cn.substring( 26 );
    } else if( cn.startsWith( "psrtm10.runtime." ) ) {
      // 16 is the length of "psrtm10.runtime.", so for example "psrtm10.runtime.FileWrapper"
      // becomes "FileWrapper".
      cn = cn.substring( 16 );
    } else {
      return null;
    }

    // return name without "Wrapper" or "Replacement" suffix
    if( cn.endsWith( "Wrapper" ) ) {
      // Strips the 7-character suffix, so "FileWrapper" gives "File". A name with neither suffix
      // gives null.
      return cn.substring( 0, cn.length() - 7 );
    }

    if( cn.endsWith( "Replacement" ) ) {
      return cn.substring( 0, cn.length() - 11 );
    }

    return null;
  }

  private static boolean isInputExternalResource( Object o ) {
    return (o instanceof InputStream) || (o instanceof Reader);
  }

  private static boolean isOutputExternalResource( Object o ) {
    return (o instanceof OutputStream) || (o instanceof Writer);
  }

  private static String toString0( Calendar o ) {
    // Date.toString renders in the default time zone, so the calendar's own zone is not shown.
    return new Date( o.getTimeInMillis() ).toString();
  }

  /**
   * Calculate name of class loader.
   * The bootstrap and system loaders get descriptive names, others the name of their class.
   */
  static String toStringClassLoader( ClassLoader loader ) {
    String name = null;
    try {
      name = calculateName0( loader );
    } catch( ThreadDeath td ) {
      throw td;
    } catch( Throwable unused ) {
      // leave blank
    }
    if( name != null ) {
      return name;
    }
    return loader != null ? loader.getClass().getName() : "";
  }

  /**
   * Captured once at class initialization and compared by identity in calculateName0.
   */
  static private final ClassLoader SYSTEM_CLD = ClassLoader.getSystemClassLoader();

  private static String calculateName0( ClassLoader loader ) {
    if( loader == null ) {
      return Messages.BuiltinToStringProvider_the_bootstrap_class_loader;
    }

    if( loader == SYSTEM_CLD ) {
      return Messages.BuiltinToStringProvider_the_system_class_loader;
    }

    return null;
  }

  private static String toString0( DatabaseMetaData o ) {
    try {
      StringBuilder sb = new StringBuilder( "java.sql.DatabaseMetaData[" );
      sb.append( o.getURL() );
      sb.append( ",username=" );
      sb.append( o.getUserName() );
      sb.append( ']' );
      return sb.toString();
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }
    return null;
  }

  private static String toString0( Connection o ) {
    try {
      DatabaseMetaData md = o.getMetaData();
      StringBuilder sb = new StringBuilder( "java.sql.Connection[" );
      // Goes back through toString(Object), which routes md to the DatabaseMetaData overload.
      sb.append( toString( md ) );
      return sb.toString();
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }
    return null;
  }

  private static String toString0( File file ) {
    try {
      return file.getCanonicalPath();
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }
    return null;
  }

  private static String toString0( Socket socket ) {
    StringBuilder sb = new StringBuilder();
    sb.append( socket instanceof SSLSocket ? "SSLSocket" : "Socket" );
    sb.append( '[' );
    // An unconnected socket has no address and port 0, which gives "Socket[null:0]".
    sb.append( socket.getInetAddress() != null ? socket.getInetAddress().getHostName() : null );
    sb.append( ':' );
    sb.append( socket.getPort() );
    sb.append( ']' );
    return sb.toString();
  }

  /**
   * Calculate string for thread object assuming that thread ID is not stable.
   * Thus it is not put in the string representation.
   */
  private static String toString0( Thread thread ) {
    String tos = thread.toString();

    // 14 is the length of "Thread[Thread-". The text from there up to the first comma is replaced
    // by '#', so "Thread[Thread-12,5,main]" becomes "Thread[Thread-#,5,main]".
    if( tos.startsWith( "Thread[Thread-" ) ) {
      int start = 14;
      int end = tos.indexOf( ',', start );
      // Without a comma the string is returned unchanged.
      if( end == -1 ) {
        return tos;
      }
      tos = new StringBuilder( tos.substring( 0, start ) ).append( '#' ).append( tos.substring( end ) )
          .toString();

      return tos;
    }

    if( tos.startsWith( "Thread[#" ) ) {
      // "Thread[#21,Thread-3,5,main]" becomes "Thread[##,Thread-#,5,main]": the first replacement
      // masks the id, the second masks the numeric suffix of the name.
      tos = tos.replaceAll( "#\\d+,", "##," );
      tos = tos.replaceAll( "-\\d+,", "-#," );
    } else if( tos.startsWith( "VirtualThread[#" ) ) {
      // "VirtualThread[#25]/runnable" becomes "VirtualThread[##]/runnable".
      tos = tos.replaceAll( "#\\d+\\]", "##]" );
    }
    return tos;
  }

}
