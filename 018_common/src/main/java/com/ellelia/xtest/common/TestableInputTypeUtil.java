/*
 * Finds which tool ids apply to a file-based testable input, using its lowercased file extension.
 * A static map from extension to built-in tools is filled once, in the static initializer.
 * Preference keys ending in ".file.extensions" can add tools or move them to the front. Null
 * input, input that is not file-based, and files without an extension all yield an empty array.
 */
package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class TestableInputTypeUtil {
  private static final String[] EMPTY = new String[0];

  /**
   * Lists hold tool ids in the order of the initializeMap calls, e.g. "html" maps to [soatest,
   * jtest] and "cpp" to [c++test, .test].
   */
  private static final Map<String,List<String>> BUILTIN_MAP = Collections
      .synchronizedMap( new HashMap<String,List<String>>() );

  private static final String[] JTEST_EXTENSIONS = new String[] { "java", "class", "jsp", "jspf",
      "jspx", "jsf", "tag", "tagx", "ejb", "jpf", "jcs", "jcx", "properties", "mf", "MF", "xml",
      "xsl", "xsd", "wsdl", "tld", "htm", "html", "xhtm", "xhtml", "wsdd", "xmi" }; //$NON-NLS-17$ //$NON-NLS-16$

  private static final String[] WEB_EXTENSIONS = new String[] { "html", "htm" }; //$NON-NLS-1$ //$NON-NLS-2$

  private static final String[] CTEST_EXTENSIONS = new String[] { "cpp", "cxx", "cc", "c", "h",
      "hxx" }; //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$

  private static final String[] DOTTEST_EXTENSIONS = new String[] { "cs", "vb", "jsl", "cpp",
      "cxx", "c", "cc", "h", "hxx", "xaml", "xml", "config", "resx", "dll" };

  private TestableInputTypeUtil() {
    // Empty implementation
  }

  public static String[] getTools( ITestableInput input, IParasoftServiceContext context ) {
    if( input == null ) {
      return EMPTY;
    }

    // we only filter input from a file
    if( !(input instanceof IFileTestableInput) ) {
      return EMPTY;
    }

    File file = ((IFileTestableInput)input).getFileLocation();
    String sFileExtension = FileUtil.getExtension( file );

    if( sFileExtension == null ) {
      return EMPTY;
    }

    // Lowercasing lets "Foo.JAVA" match the "java" entries.
    sFileExtension = sFileExtension.toLowerCase();

    List<String> builtinTools = BUILTIN_MAP.get( sFileExtension );

    // A fresh list is built so that context additions never change the shared lists in
    // BUILTIN_MAP.
    List<String> allTools = new ArrayList<String>();
    if( builtinTools != null ) {
      allTools.addAll( builtinTools );
    }

    // query context for extension mappings
    addToolsFromContext( sFileExtension, allTools, context );

    return allTools.toArray( new String[allTools.size()] );
  }

  private static void addToolsFromContext( String sFileExtension, List<String> toolList,
      IParasoftServiceContext context ) {
    if( context == null ) {
      return;
    }

    Properties preferences = context.getPreferences();
    if( preferences == null ) {
      return;
    }

    Set<Map.Entry<Object,Object>> entrySet = preferences.entrySet();
    for( Map.Entry<Object,Object> entry : entrySet ) {
      String sKey = (String)entry.getKey();

      // The suffix check ignores case, but the tool id keeps the key's original case.
      if( !sKey.toLowerCase().endsWith( ".file.extensions" ) ) {
        continue;
      }

      String sValue = (String)entry.getValue();
      // Values are comma-separated extensions, trimmed and lowercased, e.g. "Java, XML" becomes
      // ["java", "xml"].
      String[] asExtensions = sValue.split( "," );
      for( int i = 0; i < asExtensions.length; i++ ) {
        asExtensions[i] = asExtensions[i].toLowerCase().trim();
      }

      if( UArrays.contains( asExtensions, sFileExtension ) ) {
        // For key "mytool.file.extensions", the tool id is "mytool".
        String sToolId = sKey.substring( 0, sKey.length() - ".file.extensions".length() );

        // A tool that is already listed, built-in or from an earlier key, is moved rather than
        // duplicated.
        if( toolList.contains( sToolId ) ) {
          toolList.remove( sToolId );
        }

        // Context tools go to the front; with several matching keys, the one iterated last ends up
        // first, following the Properties iteration order.
        toolList.add( 0, sToolId );
      }
    }
  }

  private static void initializeMap( String[] asFileExtensions, String sToolId ) {
    for( String sExtension : asFileExtensions ) {
      List<String> toolList = BUILTIN_MAP.get( sExtension );
      if( toolList == null ) {
        toolList = new ArrayList<String>();
        BUILTIN_MAP.put( sExtension, toolList );
      }

      // Keeps each tool at most once per extension.
      if( toolList.contains( sToolId ) ) {
        continue;
      }

      toolList.add( sToolId );
    }
  }

  static {
    initializeMap( WEB_EXTENSIONS, "soatest" );
    initializeMap( JTEST_EXTENSIONS, "jtest" );
    initializeMap( CTEST_EXTENSIONS, "c++test" );
    initializeMap( DOTTEST_EXTENSIONS, ".test" );
  }
}
