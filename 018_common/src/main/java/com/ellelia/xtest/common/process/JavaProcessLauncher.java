/*
 * Builds a java command line from a main class or jar name plus separately collected VM and
 * program arguments. It overrides the parent's command assembly, so the parent's launch() runs
 * this result. The classpath, the agent and the path to the java executable can each be set once.
 */
package com.ellelia.xtest.common.process;

import java.util.ArrayList;
import java.util.List;

public class JavaProcessLauncher extends ProcessLauncher {
  private final List<String> _vmArgs = new ArrayList<String>();
  private final List<String> _programArgs = new ArrayList<String>();
  protected final String _classnameOrJar;
  private String _classpath;
  private String _javaagent;
  private String _pathToJava;

  public JavaProcessLauncher( String classname_or_jar ) {
    _classnameOrJar = classname_or_jar;
    _classpath = null;
    _pathToJava = null;
    _javaagent = null;
  }

  public void addVMArg( String arg ) {
    _vmArgs.add( arg );
  }

  public void addProgramArg( String arg ) {
    _programArgs.add( arg );
  }

  public void addProgramArgs( String[] args ) {
    if (args == null) {
      return;
    }
    for (String arg : args) {
      addProgramArg( arg );
    }
  }

  public void setClasspath( String classpath ) {
    // These three setters share one rule: once a non-null value is stored, any later call throws,
    // even with the same value.
    if (_classpath != null) {
      throw new IllegalArgumentException( "classpath already set" );
    }

    _classpath = classpath;
  }

  public void setJavaagent( String javaagent ) {
    if (_javaagent != null) {
      throw new IllegalArgumentException( "javaagent already set" );
    }

    _javaagent = javaagent;
  }

  public void setPathToJava( String path_to_java ) {
    if (_pathToJava != null) {
      throw new IllegalArgumentException( "path_to_java already set" );
    }

    _pathToJava = path_to_java;
  }

  @Override
  public void add( String arg ) {
    // Rejected so that every argument goes into the VM or program list, which createCommand()
    // places on the correct side of the class or jar name.
    throw new IllegalArgumentException( "use addVMArg() or addProgramArg()" );
  }

  @Override
  final protected String[] createCommand() {
    final List<String> cmd = new ArrayList<String>();

    if (_pathToJava != null) {
      cmd.add( _pathToJava );
    } else {
      cmd.add( "java" );
    }

    if (_classpath != null) {
      cmd.add( "-classpath" );
      cmd.add( _classpath );
    }

    if (_javaagent != null) {
      cmd.add( "-javaagent:" + _javaagent );
    }

    cmd.addAll( _vmArgs );

    // Case-insensitive check: for "app.JAR" the command becomes java ... -jar app.JAR args, while
    // a class name such as "a.Main" is added without -jar.
    if (_classnameOrJar.toLowerCase().endsWith( ".jar" )) {
      cmd.add( "-jar" );
    }

    cmd.add( _classnameOrJar );
    cmd.addAll( _programArgs );

    return cmd.toArray( new String[cmd.size()] );
  }
}
