package com.ellelia.xtest.common.license;

import com.ellelia.xtest.common.UArch;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Architecture (platform) information used by licensing. The arch id is encoded in license
 * passwords and token files together with the machine id; the arch name prefixes the machine id
 * shown to the user (<code>&lt;arch&gt;-&lt;hex id&gt;</code>).
 */
public final class ArchInfo {

  /** Arch id 0 in a license matches any architecture. */
  public static final int ANY = 0;
  /** Platform neutral (a Java platform with no own arch id). */
  public static final int JAVA = 1;
  /**
   * Ids are indexes into ARCHSTR and are encoded into license data. Changing a number or the order
   * of ARCHSTR breaks existing licenses.
   */
  public static final int WIN32 = 2;
  public static final int LINUX = 3;
  public static final int MACOSX = 4;

  /** Arch names indexed by arch id. */
  public static final String[] ARCHSTR = {
    "any", //$NON-NLS-1$
    "java", //$NON-NLS-1$
    UArch.ARCH_WINDOWS,
    UArch.ARCH_LINUX,
    UArch.ARCH_MACOSX
  };

  private ArchInfo() {}

  /**
   * @return the arch id of this platform (an index into {@link #ARCHSTR})
   */
  public static int getArchId() {
    // Windows and Linux are checked before macOS. Any other system gets JAVA.
    if( isWindows() ) {
      return WIN32;
    }
    if( isLinux() ) {
      return LINUX;
    }
    if( UArch.archIsMacOSX() ) {
      return MACOSX;
    }
    return JAVA;
  }

  /**
   * @return the arch name of this platform
   */
  public static String getArch() {
    return ARCHSTR[getArchId()];
  }

  public static boolean isWindows() {
    return UArch.archIsWindows();
  }

  public static boolean isLinux() {
    return UArch.archIsLinux();
  }

  /**
   * @return name of the current user
   */
  public static String getUserName() {
    String sUserName = System.getProperty( "user.name" ); //$NON-NLS-1$
    // Never null: a missing property gives an empty string.
    return sUserName != null ? sUserName : ""; //$NON-NLS-1$
  }

  /**
   * @return numeric id of the current user: the uid on Unix-like systems, otherwise derived from
   *         the user name
   */
  public static int getUserId() {
    if( !isWindows() ) {
      try {
        // The uid is a long cast to int. Any Throwable, including a missing class, falls back to
        // the user name hash.
        return (int)new com.sun.security.auth.module.UnixSystem().getUid();
      } catch( Throwable thr ) {
        // no native support, use the user name
      }
    }
    // On Windows this is always the user name hash: equal names give equal ids, and different
    // names may collide.
    return getUserName().hashCode();
  }

  /**
   * @return name of the local host, or an empty string if it cannot be determined
   */
  public static String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch( UnknownHostException uhe ) {
      return ""; //$NON-NLS-1$
    }
  }
}
