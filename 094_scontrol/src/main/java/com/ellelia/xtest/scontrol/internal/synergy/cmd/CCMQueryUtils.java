/*
 * Static helpers that assemble ccm query commands as CCMCommand instances with an empty path
 * argument, and tidy query output lines. createQuery selects one object by base name, type,
 * version and instance; createIsPredecessorQuery wraps an expression and its argument into a
 * single quoted query string; splitQueryOutput cuts each line down to where a given prefix starts.
 */
package com.ellelia.xtest.scontrol.internal.synergy.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.SourceControlCommand;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyObjectSpec;
import com.ellelia.xtest.scontrol.internal.synergy.SynergySourceControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class CCMQueryUtils {

  private static final String QUERY = "query";

  static CCMCommand createQuery( SynergySourceControl scontrol, SynergyObjectSpec spec, String formatArg )
    throws SourceControlException
  {
    List<String> args = new ArrayList<String>();
    args.add( QUERY );
    args.add( "-n" );
    // Only the last path component is passed to -n; the directory part of the spec name is
    // dropped.
    args.add( new File( spec.getName() ).getName() );
    args.add( "-t" );
    args.add( spec.getType() );
    args.add( "-v" );
    args.add( spec.getVersion() );
    args.add( "-i" );
    args.add( spec.getInstance() );
    args.add( "-f" );
    args.add( formatArg );

    String[] cmdArray = args.toArray( new String[args.size()] );
    return new CCMCommand( scontrol, cmdArray, UString.EMPTY );
  }

  static CCMCommand createIsPredecessorQuery( SynergySourceControl scontrol,
    String expression, String expressionArg, String formatArg )
    throws SourceControlException
  {
    List<String> args = new ArrayList<String>();
    args.add( QUERY );
    args.add( "-f" );
    args.add( formatArg );
    // Expression "f" with argument "a" yields the single argument "f('a')" including the
    // surrounding double quotes.
    args.add( "\"" + expression + "('" + expressionArg + "')\"" );

    String[] cmdArray = args.toArray( new String[args.size()] );
    return new CCMCommand( scontrol, cmdArray, UString.EMPTY );
  }

  /**
   * Text before the first occurrence of the prefix is removed and the rest trimmed only when the
   * prefix occurs after position 0. For example, "1) x~2" with prefix "x" becomes "x~2"; lines
   * where it is absent or at the start are kept as they are.
   */
  static List<String> splitQueryOutput( String sOutput, String prefix ) {
    List<String> lines = SourceControlCommand.getLines( sOutput );
    List<String> modifiedLines = new ArrayList<String>();
    for( String sLine : lines ) {
      int index = sLine.indexOf( prefix );
      if( index > 0 ) {
        sLine = sLine.substring( index );
        sLine = sLine.trim();
      }
      modifiedLines.add( sLine );
    }
    return modifiedLines;
  }

  private CCMQueryUtils() {
  }

}
