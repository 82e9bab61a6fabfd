/*
 * Writes a method's control-flow graph as Graphviz DOT text, and can render it to PNG by running
 * the external dot program. dumpCfg emits one node statement per control flow element, labelled
 * with its id and annotated dump, followed by one edge per possible successor; if and switch edges
 * get then/else or case labels. tryToDumpGraph checks global properties (level, location, file and
 * method filters) before writing anything. It writes the graph's toString to an .xml file and, at
 * level 2 or above, also a PNG. A shared static id provider remembers which ids were dumped, so a
 * given id is written only once.
 */
package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.dumper.CfeDumper;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.IModelMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DotCfgDumper {

   private final IMethodCfg _cfg;
   /**
    * Receives all DOT text; it is neither flushed nor closed here, so the caller owns it.
    */
   private final Writer _out;

   /**
    * Builds a one-shot dumper for this graph and writer; the writer is left open for the caller.
    */
   public static void dumpDotFile( IMethodCfg cfg, Writer out ) throws IOException {
      new DotCfgDumper( cfg, out ).dumpCfg();
   }

   /**
    * Writes the DOT text to a sibling file named after the PNG plus ".dot", e.g. graph.png becomes
    * graph.png.dot, and has dot convert it. Failures are logged, never thrown.
    */
   public static void dumpPngGraphFile( IMethodCfg cfg, File pngFile ) {
      File dotGraphFile = new File( pngFile.getParentFile(), pngFile.getName() + ".dot" );
      // Both outputs are removed first so that, if rendering fails, no stale PNG from an earlier
      // run remains beside the new attempt.
      dotGraphFile.delete();
      pngFile.delete();
      try( FileWriter dotOut = new FileWriter( dotGraphFile ) ) {
         dumpDotFile( cfg, dotOut );
         // The writer is still open inside the try, so flushing is what makes the full text
         // visible to the dot process.
         dotOut.flush();
         String sExec = USystem.isWindowsOS() ? "dot.exe" : "dot";
         // Runs in the PNG's parent directory, which is why the command can use bare file names
         // instead of absolute paths.
         Process process = Runtime.getRuntime().exec( sExec + " -Tpng -o " + pngFile.getName() + " " + dotGraphFile.getName(), null,
            pngFile.getParentFile() );
         // Both output streams are drained on their own threads so the child cannot block on a
         // full pipe before waitFor returns.
         new ProcessOutputConsumer( process.getInputStream() ).start();
         new ProcessOutputConsumer( process.getErrorStream() ).start();
         // Blocks until dot exits, so the .dot file is not deleted while dot may still be reading
         // it.
         process.waitFor();
      }
      catch( final Exception e ) {
         Logger.INSTANCE.warn( "Error when writing png graph file", e );
      }
      // Runs after the try has closed the writer, whether rendering succeeded or not.
      dotGraphFile.delete();
   }

   private DotCfgDumper( IMethodCfg cfg, Writer out ) {
      _cfg = cfg;
      _out = out;
   }

   /**
    * Any successor that is not the then element is labelled else.
    */
   private void dumpIfStatement( IIfStatement ifStatement, IControlFlowElement next ) throws IOException {
      if( next.equals( ifStatement.getThenFlowElement() ) ) {
         _out.write( " [ label=\"then\" ]" );
      }
      else {
         _out.write( " [ label=\"else\" ]" );
      }
   }

   /**
    * Default is checked first, so if default and a case lead to the same element the edge reads
    * default. If no case matches, nothing is appended and the edge stays unlabelled.
    */
   private void dumpSwitchStatement( ISwitchStatement switchStatement, IControlFlowElement next ) throws IOException {
      if( next.equals( switchStatement.getDefaultFlowElement() ) ) {
         _out.write( " [ label=\"default:\" ]" );
         return;
      }

      for( SwitchCase c : switchStatement.getCases() ) {
         if( next.equals( c.getFlowElement() ) ) {
            _out.write( " [ label=\"case " + UString.toSourceCodeString( c.getConstant().toString(), false ) + ":\" ]" );
            return;
         }
      }
   }

   /**
    * Elements are visited in the graph's iteration order; each node statement is followed by its
    * outgoing edges, e.g. ID_3 -> ID_5 [ label="then" ].
    */
   private void dumpCfg() throws IOException {
      _out.write( "digraph {" );
      _out.write( IStringConstants.LINE_SEPARATOR );
      _out.write( "label=" + UString.addQuotes( _cfg.getMethod().toString() ) );
      _out.write( IStringConstants.LINE_SEPARATOR );
      // One instance is passed to every node label of this graph rather than created per element.
      LocalizedTmpVarDumper tmpDumper = new LocalizedTmpVarDumper();
      for( IControlFlowElement cfe : _cfg ) {
         _out.write( cfeToString( cfe, tmpDumper ) );
         _out.write( IStringConstants.LINE_SEPARATOR );

         for( IControlFlowElement next : cfe.getPossibleNextFlowElements() ) {
            _out.write( getStringCfeId( cfe ) + " -> " + getStringCfeId( next ) );
            if( cfe instanceof IIfStatement ) {
               dumpIfStatement( (IIfStatement)cfe, next );
            }
            else if( cfe instanceof ISwitchStatement ) {
               dumpSwitchStatement( (ISwitchStatement)cfe, next );
            }
            _out.write( IStringConstants.LINE_SEPARATOR );
         }
      }
      _out.write( "}" );
      _out.write( IStringConstants.LINE_SEPARATOR );
   }

   /**
    * Builds one node statement such as ID_7 [ label="[ID: 7] ..." color="red"]. An exception while
    * dumping the element is caught and its message put in the label, so one bad element does not
    * abort the whole graph. Terminal is tested before leader, so a leader that is also terminal is
    * coloured red.
    */
   private String cfeToString( IControlFlowElement cfe, LocalizedTmpVarDumper tmpDumper ) {
      StringBuilder sbElem = new StringBuilder();
      sbElem.append( getStringCfeId( cfe ) );
      sbElem.append( " [ label=\"" );
      try {
         sbElem.append( "[ID: " + UControlFlowElement.getCfeId( cfe ) + "] " //$NON-NLS-1$ //$NON-NLS-2$
            + UString.toSourceCodeString( new CfeDumper( tmpDumper ).dumpAnnotated( cfe ), false ) );
      }
      catch( Exception e ) {
         sbElem.append( "Exception " + e.getMessage() ); //$NON-NLS-1$
      }
      sbElem.append( "\"" );

      if( UControlFlowElement.isMethodTerminal( cfe ) ) {
         sbElem.append( " color=\"red\"" );
      }
      else if( cfe.equals( _cfg.getLeader() ) ) {
         sbElem.append( " color=\"green\"" );
      }
      sbElem.append( "]" );
      return sbElem.toString();
   }

   /**
    * Both node and edge statements use this id, so they must keep the same format for the edges to
    * connect.
    */
   private String getStringCfeId( IControlFlowElement cfe ) {
      return "ID_" + UControlFlowElement.getCfeId( cfe ); //$NON-NLS-1$
   }

   /**
    * Returns silently when the level is 0 or less, no location is set, or graph creation failed.
    * The file filter applies only when the list is non-empty and a file location is given, so a
    * null location passes. Methods are filtered by simple name.
    */
   public static void tryToDumpGraph( String sFileLocation, IGraphCreationResult result, char[] aInvalidChars ) {
      final int level = FAGlobalProperties.INSTANCE.getDumpGraphsLevel();
      final String sLocation = FAGlobalProperties.INSTANCE.getDumpGraphsLocation();
      final Set<String> sFiles = new HashSet<>( Arrays.asList( FAGlobalProperties.INSTANCE.getDumpGraphFiles() ) );
      final Set<String> sMethods = new HashSet<>( Arrays.asList( FAGlobalProperties.INSTANCE.getDumpGraphMethods() ) );
      IModelMethod method = result.getMethod();

      if( level <= 0 || sLocation == null || !result.isSuccessful() ) {
         return;
      }

      if( !sFiles.isEmpty() && sFileLocation != null && !sFiles.contains( sFileLocation ) ) {
         return;
      }

      if( !sMethods.isEmpty() && !sMethods.contains( method.getName() ) ) {
         return;
      }

      // A null name means this graph id was already dumped, so it is skipped.
      String sName = _PROVIDER.getId( result.getGraph() );
      if( sName != null ) {
         Path path = Paths.get( sLocation, sName + ".xml" );
         Path pngPath = Paths.get( sLocation, sName + ".png" );
         File file = path.toFile();
         // Creates missing directories, which covers ids that contain path separators.
         file.getParentFile().mkdirs();
         try {
            // The try-with-resources closes the XML file before the slower PNG rendering starts.
            try( PrintWriter out = new PrintWriter( file.getAbsolutePath() ) ) {
               out.println( result.getGraph() );
            }
            if( level >= 2 ) {
               DotCfgDumper.dumpPngGraphFile( result.getGraph(), pngPath.toFile() );
            }
         }
         catch( Exception e ) {
            // Only the path is logged; the exception itself is dropped.
            Logger.INSTANCE.warn( "Exception during writing to file " + path );
         }
      }
   }

   /**
    * Reads and discards lines until end of stream, ignoring any IOException.
    */
   private static class ProcessOutputConsumer extends Thread {

      private final InputStream _inputStream;

      ProcessOutputConsumer( InputStream inputStream ) {
         _inputStream = inputStream;
      }

      @Override
      public void run() {
         try( BufferedReader is = new BufferedReader( new InputStreamReader( _inputStream ) ) ) {
            while( is.readLine() != null );
         }
         catch( IOException e ) {
            /* don't care */
         }
      }

   }

   /**
    * Passes ids from the provider but returns each id only the first time; later requests get
    * null. Synchronized so two concurrent callers cannot both receive the same id, and the set
    * keeps growing for the class's lifetime.
    */
   private static class CfgIdProviderWrapper {

      private Set<String> _dumped = new HashSet<>();

      private synchronized String getId( IMethodCfg graph ) {
         String sResult = _provider.getId( graph );
         return _dumped.add( sResult ) ? sResult : null;
      }

      private static IMethodCfgIdProvider _provider = new CfgVersionMethodIdProvider();
   }

   /**
    * A single instance shared by all calls, so duplicate suppression spans every graph dumped.
    */
   private static CfgIdProviderWrapper _PROVIDER = new CfgIdProviderWrapper();
}
