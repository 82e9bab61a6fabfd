package com.ellelia.xtest.cpp.util.build;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for build commands.
 */
public final class BuildUtil {

  private BuildUtil() {
    // do nothing
  }

  /**
   * Builds the command compiling a single source file: the compiler, the compiler options, the
   * language option (if any) and the file.
   * @param sCompiler compiler executable
   * @param compilerOptions compiler options
   * @param sFile the source file
   * @param sLanguageOption option choosing the language of the file, <code>null</code> for none
   * @return the command
   */
  public static String[] prepareBuildCommand( String sCompiler, List<String> compilerOptions, String sFile, String sLanguageOption ) {
    // The extra 3 leaves room for the compiler, the language option and the file.
    List<String> command = new ArrayList<String>( compilerOptions.size() + 3 );
    command.add( sCompiler );
    command.addAll( compilerOptions );
    // The language option goes after all compiler options, right before the file. Example: gcc,
    // [-O2], a.c, -xc gives "gcc -O2 -xc a.c".
    if( sLanguageOption != null ) {
      command.add( sLanguageOption );
    }
    command.add( sFile );
    return command.toArray( new String[command.size()] );
  }
}
