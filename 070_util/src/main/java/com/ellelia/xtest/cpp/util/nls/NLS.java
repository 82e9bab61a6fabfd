package com.ellelia.xtest.cpp.util.nls;

/**
 * Base class of the <code>Messages</code> classes of the C/C++ plug-ins. The public static String
 * fields of a subclass are filled from the <code>res/messages.properties</code> bundle of the
 * subclass's package (and its <code>ja</code> / <code>zh_CN</code> variants for those locales).
 */
public class NLS extends com.ellelia.xtest.common.nls.NLS {

  /**
   * Name of the bundle inside the package of a <code>Messages</code> class.
   */
  private static final String _BUNDLE_NAME = ".res.messages"; //$NON-NLS-1$

  /**
   * Protected so that Messages classes can extend it.
   */
  protected NLS() {
    // static helpers only
  }

  /**
   * Loads the bundle of the given class into its public static String fields.
   * @param clazz the <code>Messages</code> class
   */
  public static void initMessages( Class<?> clazz ) {
    // For example, package "a.b" gives the bundle "a.b.res.messages".
    MessageResourceBundle.load( clazz.getPackage().getName() + _BUNDLE_NAME, clazz );
  }
}
