/*
 * Assembles the argument list that starts a slave analysis process. The list is a native launcher
 * from the executables directory, then the Java executable, classpath and JVM arguments, the main
 * class name and the command's own arguments. The executable and JVM arguments come from
 * JavaSettings, a line processor fed the JVM settings file under the root location's etc
 * directory. The classpath comes from ClasspathProvider for the session data directory. Both are
 * built on the first call and reused for every later command.
 */
package com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master;

import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.CppFlowAnalysisSlaveProcessCommand;
import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.config.UCpptestProperties;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class SlaveProcessCommandBuilder {

  //-------------------------------------------------------------------------
  //field(s)
  
  private final File _sessionDataDir;
  
  /**
   * Created and filled by the first initialize call; while null, the settings file has not been
   * read.
   */
  private JavaSettings _javaSettings = null; // lazy initialized
  
  /**
   * Built once by ClasspathProvider from the session data directory and shared by every command
   * this builder produces.
   */
  private String _sClassPath = null; // lazy initialized
  
  //properties read from Java settings file cpptestcli.jvm
  private static final String _JAVA_EXECUTABLE = "java.executable=";
  /**
   * Used when the settings file has no java.executable line, so the JVM is then found by its bare
   * name.
   */
  private static final String _JAVA_EXEC_DEFAULT = "java";
  private static final String _JAVA_ARG = "java.arg=";
  private static final String _JAVA_MACRO_FLAG = "-D";
  /**
   * Matches settings lines of the form java.arg=-Dname=value, which are handled as system property
   * macros rather than plain arguments.
   */
  private static final String _JAVA_MACRO = _JAVA_ARG + _JAVA_MACRO_FLAG;
  private static final String _JAVA_CLASSPATH_FLAG = "-classpath";
  
  private static final String _INSTALL_DIR_VAR = "$INSTALL_DIR";
  
  //-------------------------------------------------------------------------
  //public
  
  public SlaveProcessCommandBuilder( final File sessionDataDir ) {
    _sessionDataDir = sessionDataDir;
  }
  
  /**
   * Builds the command line that starts a slave process running the given class.
   */
  public List<String> buildSlaveProcessCommand( final String               sClassName, 
                                                final CppFlowAnalysisSlaveProcessCommand command ) throws IOException {
    
    // Must run first, because both _javaSettings and _sClassPath stay null until it does.
    initialize();
    
    final List<String> commandLine = new ArrayList<String>();
    
    // Resulting order for class Foo: launcher, "--", java, -classpath, the classpath, JVM
    // arguments, Foo, then the command's arguments; JVM options must come before the class name or
    // Java hands them to the program instead.
    commandLine.add( new File( CppTestEnvironmentUtil.getCppTestExecutablesDir(), "cpptestcc1" ).getPath() );
    commandLine.add( "--" );
    commandLine.add( _javaSettings.getJavaExecutable() );
    commandLine.add( _JAVA_CLASSPATH_FLAG );
    commandLine.add( _sClassPath );
    commandLine.addAll( _javaSettings.getJavaArgs() );
    commandLine.add( sClassName );
    commandLine.addAll( command.getCommandLine() );

    return commandLine;
  }
  
  
  //-------------------------------------------------------------------------
  //private
 
  /**
   * Lazily reads the Java settings and builds the classpath.
   */
  private synchronized void initialize() throws IOException {
    // Synchronized, so threads building commands at the same time fill the settings and the
    // classpath only once.
    if( _javaSettings == null ) {
      _javaSettings = new JavaSettings();
      
      final File rootLocation = new File( UCpptestProperties.getRootLocation() );
      // Each line of the settings file is handed to the JavaSettings instance through processLine.
      IOUtil.scanFile( new File( rootLocation, "etc/cpptestcli.jvm" ), null, _javaSettings, true );
    }    
    if( _sClassPath == null ) {
      _sClassPath = new ClasspathProvider( _sessionDataDir ).buildClasspath();
    }
  }
  
  
  
  /**
   * Collects the Java executable and arguments for the slave process.
   */
  private static class JavaSettings implements IOUtil.ILineProcessor {

    private final String  _sRootLocation;
    
    //already processed macros
    private final Set<String> _processedMacros = new HashSet<String>();
    
    /**
     * Overwritten by every java.executable line, so the last such line wins.
     */
    private String        _sJavaExecutable = _JAVA_EXEC_DEFAULT;
    /**
     * Order of entries: additional options from the global properties, then file arguments and
     * macros in file order, then the leftover system properties added at end of input.
     */
    private List<String>  _asJavaArgs      = new ArrayList<String>();
    
    
    //-----------------------------------------------------------------------
    //public
    
    public JavaSettings() {
      super();

      _sRootLocation = UCpptestProperties.getRootLocation();
      
      // Added before any file line is read, so these options always precede the file's arguments.
      final String[] asAdditionalOpts = FAGlobalProperties.INSTANCE.getMultiprocessAdditionalJavaOpts();
      for( final String sOpt : asAdditionalOpts ) {
        _asJavaArgs.add( sOpt );
      }
    }
    
    
    //-----------------------------------------------------------------------
    //IOUtil.ILineProcessor
    


    @Override
    public boolean processLine( final String sLine ) {
      // A null line marks end of input; each system property whose key starts with one of the
      // three prefixes and was not already added by a macro line is forwarded as -Dkey=value.
      if( sLine == null ) { // all properties processed
        // pass system properties defined via -D arguments
        final Properties systemProperties = System.getProperties();
        for( final Object key : systemProperties.keySet() ) {
          if( key instanceof String ) {
            final String sKey = (String)key;
            if( (sKey.startsWith( "com.ellelia." ) ||
                 sKey.startsWith( "cpptest." ) ||
                 sKey.startsWith(  "cpptestcli." )
                ) && 
                !_processedMacros.contains( sKey ) ) {
              addJavaMacro( sKey, systemProperties.getProperty( sKey ) );
            }
          }
        }
      }
      else { 
        if( sLine.startsWith( _JAVA_EXECUTABLE ) ) {
          _sJavaExecutable = substitute( sLine.substring( _JAVA_EXECUTABLE.length() ) );
        }
        else if( sLine.startsWith( _JAVA_MACRO ) ) {
          // Only the name is taken from the line, and the value sent is this JVM's current one:
          // java.arg=-Dfoo=1 with foo set to 2 here yields -Dfoo=2, and if foo is unset the line
          // is dropped.
          final String sProperty     = sLine.substring( _JAVA_MACRO.length() );
          final String sPropertyName = sProperty.substring( 0, sProperty.indexOf( '=' ) );
          final String sPropertyValue  = System.getProperty( sPropertyName );
          if( sPropertyValue != null ) {
            addJavaMacro( sPropertyName, sPropertyValue );
          }
        }
        else if( sLine.startsWith( _JAVA_ARG ) ) {
          // Plain arguments are passed on after $INSTALL_DIR substitution; -D lines never reach
          // this branch because the macro test runs first.
          _asJavaArgs.add( substitute( sLine.substring( _JAVA_ARG.length() ) ) );
        }
      }
      return true;
    }
    
    private void addJavaMacro( final String sKey, final String sValue ) {
      final StringBuilder sbArg = new StringBuilder();
      sbArg.append( _JAVA_MACRO_FLAG );
      sbArg.append( sKey );
      sbArg.append( '=' );
      sbArg.append( sValue );
      _asJavaArgs.add( sbArg.toString() );
      // Recording the key keeps the end-of-input pass from emitting the same property twice.
      _processedMacros.add( sKey );
    }
    
    
    //-----------------------------------------------------------------------
    //public
    
    public String getJavaExecutable() {
      return _sJavaExecutable;
    }
    
    
    public List<String> getJavaArgs() {
      return _asJavaArgs;
    }
    
    
    //-----------------------------------------------------------------------
    //private
    
    private String substitute( final String sStr ) {
      String sResult = sStr;      
      // Every occurrence is replaced; with root /opt/x, "$INSTALL_DIR/jre/bin/java" becomes
      // "/opt/x/jre/bin/java".
      sResult = UString.replaceAll( sResult, _INSTALL_DIR_VAR, _sRootLocation );
      return sResult;
    }
    
  } // end JavaSettings class
  
  
}
