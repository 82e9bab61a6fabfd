/*
 * Gathers scope helpers: naming and identifying source files, reading scope-related preference
 * flags, building a source-extension pattern, and connecting header files to the source files that
 * include them. connectHeaderFiles drives the header work. An AHeaderFileConnector resolves each
 * included file to a header scope, and a filter supplied by the caller splits the headers into
 * accepted and rejected ones. The result is stored on each source either directly or, in legacy
 * mode, after configureHeadersLegacyMode has redistributed the headers. That redistribution leaves
 * each header with one source, or with the sources that share its base name.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.IOutsideScopeHeaderProvider;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.cpp.util.build.NativeOptionsFilter;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.filters.IFilter;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class ScopeUtil {
   
   /** Constant used for separating identifier in source file */         
   private static final char _ID_SEPARATOR = ';';
   /** Testable source files extensions behavior. Value can be "true" or "false", default 'false'*/
   public static final String SCOPE_CASESENSITIVE_KEY = "cpptest.scope.source.file.ext.casesensitive";
   /** Key used to get boolean scope.headers.test.once.legacy.strategy attribute */
   public static final String SCOPE_HEADERS_LEGACY_MODE_KEY = "cpptest.scope.headers.test.once.legacy.strategy";
   /** Option to use rejected header files as outside scope headers */
   public static final String SCOPE_USE_REJECTED_HEADERS = "cpptest.scope.headers.use.rejected";
   /** Option to handle in/out source scope separately */
   public static final String SEPARATE_IN_OUT_SCOPE_KEY = "cpptest.analyzer.source.separate.inout.scope";

   /**
    * Returns the source file description in on of formats: For not project files returns file name. For project files returns project relative path in form:
    * "<project name>/<relative file path>"
    * @param sourceFile
    * @return display name, empty for null
    */
   public static String getSourceFileDisplayName( IFileTestableInput sourceFile ) {
      if( sourceFile == null ) {
         return "";
      }
      return (sourceFile instanceof IProjectFileTestableInput)
         ? ((IProjectFileTestableInput)sourceFile).getProjectName() + "/" + ((IProjectFileTestableInput)sourceFile).getProjectRelativePath()
         : sourceFile.getName();
   }

   /**
    * Returns source file identifier ( <absolute path>;<getSourceFileDisplayName>)
    * @param sourceFile
    * @return file identifier
    */
   public static String getSourceFileIdentifier( IFileTestableInput sourceFile ) {
      if( sourceFile == null ) {
         return "";
      }
      StringBuilder builder = new StringBuilder();
      builder.append( sourceFile.getFileLocation().getAbsolutePath() ).append( _ID_SEPARATOR );
      // Example: /w/proj/src/a.c in project proj, with relative path src/a.c, gives
      // "/w/proj/src/a.c;proj/src/a.c".
      builder.append( getSourceFileDisplayName( sourceFile ) );
      return builder.toString();
   }

   /**
    * Returns extension filter for detecting uncategorized file names as source
    * file names.
    * @param config
    * @return filter for uncategorized file names
    */
   public static NativeOptionsFilter.OptionFilter getExtensionFilterForUncategorizedFiles( Properties config ) {
      // Case sensitivity is on only when the property is "true" in any letter case. A missing
      // property leaves it off.
      return new NativeOptionsFilter.OptionFilter( createSourceExtPattern( config ),
         "true".equalsIgnoreCase( config.getProperty( SCOPE_CASESENSITIVE_KEY ) ) );
   }

   private static String createSourceExtPattern( Properties preferences ) {
      // Blank extensions are skipped and the rest are joined with '|'. For extensions c and cpp
      // the result is .*\.(c|cpp). If every extension is blank, the group is empty: .*\.().
      String[] asTestableSrcExt = ConfigurationUtil.getTestableSourceExtensions( preferences );
      StringBuilder sb = new StringBuilder();

      for( String sExt : asTestableSrcExt ) {
         if( !UString.isEmptyStringTrimmed( sExt ) ) {
            if( sb.length() != 0 ) {
               sb.append( '|' );
            }
            sb.append( sExt );
         }
      }

      return ".*\\." + '(' + sb.toString() + ')';
   }

   public static boolean isScopeHeadersLegacyMode( Properties preferences ) {
      // Any value other than "true" (ignoring case), including an absent key, selects per-source
      // assignment without redistribution.
      return "true".equalsIgnoreCase( preferences.getProperty( SCOPE_HEADERS_LEGACY_MODE_KEY ) );
   }
   
   public static boolean isAnalyzerHeadersSeperateInOutScope( Properties preferences ) {
      // Either the dedicated key or the general outside-scope key turns separation on.
      return "true".equalsIgnoreCase( preferences.getProperty( SEPARATE_IN_OUT_SCOPE_KEY) )
         || "true".equalsIgnoreCase( preferences.getProperty( "cpptest.analyzer.headers.outside.scope.enabled" ) );
   }

   /**
    * Returns the union of accepted headers over all project sources. When the connector reports no
    * header files, the set is empty and the sources are left untouched. Sources that are not
    * project files are skipped and keep their current headers.
    */
   public static Collection<IHeaderFileScope> connectHeaderFiles(
      AHeaderFileConnector connector,
      Collection<ISourceFileScope> sourceFiles,
      IFilter<IFileTestableInput> headerFileFilter ) {

      long startTime = System.currentTimeMillis();
      Set<IHeaderFileScope> acceptedHeaders = new HashSet<IHeaderFileScope>();

      if( connector.hasAnyHeaderFile() ) {
         final boolean legacyMode = isScopeHeadersLegacyMode( connector.getContext().getPreferences() );
         // Rejected headers are handed to sources as outside-scope headers when either of these
         // keys is "true". This has no effect in legacy mode.
         final boolean bUseRejectedHeaders = "true".equalsIgnoreCase( connector.getContext().getPreferences().getProperty( SCOPE_USE_REJECTED_HEADERS ) )
            || "true".equalsIgnoreCase( connector.getContext().getPreferences().getProperty( "cpptest.analyzer.headers.outside.scope.enabled" ) );

         IncludesProcessor ipro = new IncludesProcessor( connector.getContext() );

         // start header collecting
         long timeStamp = System.currentTimeMillis();
         // Runs once over all sources before the per-source loop reads its results through
         // getCollectedIncludes.
         ipro.collectIncludes( sourceFiles );

         Logger.getLogger().info(
            "Connecting header files - IPRO collecting includes finished [" + (System.currentTimeMillis() - timeStamp) + " ms]" );
         ObjectPool<IHeaderFileScope> headersPool = new ObjectPool<IHeaderFileScope>();

         final Map<ISourceFileScope, Set<IHeaderFileScope>> legacySource2headers = (true == legacyMode)
            ? new TreeMap<ISourceFileScope, Set<IHeaderFileScope>>( new Comparator<ISourceFileScope>() {

               @Override
               public int compare( ISourceFileScope o1, ISourceFileScope o2 ) {
                  // Relative paths are compared only when both sources are project files.
                  // Otherwise the comparison starts with the absolute paths.
                  if( o1 instanceof IProjectFileTestableInput && o2 instanceof IProjectFileTestableInput ) {
                     int relResult = ((IProjectFileTestableInput)o1).getProjectRelativePath().compareToIgnoreCase(
                        ((IProjectFileTestableInput)o2).getProjectRelativePath() );
                     if( relResult != 0 ) {
                        return relResult;
                     }
                  }
                  int absResult = o1.getFileLocation().getAbsolutePath().compareToIgnoreCase( o2.getFileLocation().getAbsolutePath() );
                  if( absResult != 0 ) {
                     return absResult;
                  }
                  // The final tie-break compares identifiers case-sensitively, which separates
                  // paths that differ only in case.
                  return getSourceFileIdentifier( o1 ).compareTo( getSourceFileIdentifier( o2 ) );
               }
            } )
            : null;

         timeStamp = System.currentTimeMillis();

         for( ISourceFileScope source : sourceFiles ) {
            if( source instanceof IProjectFileTestableInput ) {
               Set<IHeaderFileScope> acceptedHeadersForSource = new HashSet<IHeaderFileScope>();
               Set<IHeaderFileScope> rejectedHeadersForSource = new HashSet<IHeaderFileScope>();
               Collection<File> headers = ipro.getCollectedIncludes( source );

               for( File header : headers ) {
                  // The connector may return null, for example for a header outside the source's
                  // project. Such includes are dropped and counted as neither accepted nor
                  // rejected.
                  IHeaderFileScope headerFileScope = headersPool.get( connector.getHeader( header, (IProjectFileTestableInput)source ) );

                  if( null != headerFileScope ) {
                     if( headerFileFilter.accept( headerFileScope ) ) {
                        acceptedHeadersForSource.add( headerFileScope );
                     } else {
                        rejectedHeadersForSource.add( headerFileScope );
                     }
                  }
               }

               if( false == legacyMode ) {
                  // Each source receives all of its accepted headers, so a header included by two
                  // sources is set on both.
                  source.setHeaderFiles( acceptedHeadersForSource );
                  if( bUseRejectedHeaders && source instanceof IOutsideScopeHeaderProvider ) {
                     ((IOutsideScopeHeaderProvider)source).setOutsideScopeHeaderFiles( rejectedHeadersForSource );
                  }
               } else {
                  // Assignment waits until every source is known, because redistribution compares
                  // the sources with each other. The TreeMap's order decides which source counts
                  // as first.
                  legacySource2headers.put( source, acceptedHeadersForSource );
               }

               // The returned set is filled before any legacy redistribution. Redistribution keeps
               // each header with at least one source, so the union stays the same.
               acceptedHeaders.addAll( acceptedHeadersForSource );
            }
         }

         Logger.getLogger().info(
            "Connecting header files - collecting header files finished [" + (System.currentTimeMillis() - timeStamp) + " ms]" );

         if( legacyMode ) {
            configureHeadersLegacyMode( legacySource2headers );
         }
      }

      Logger.getLogger().info( "Connecting header files - total finished [" + (System.currentTimeMillis() - startTime) + " ms]" );

      return acceptedHeaders;
   }

   /**
    * Rewrites each source's accepted set in place and then stores it on the source. Example: a.cpp
    * and b.cpp both include a.h and util.h, with a.cpp first in map order. a.h shares a.cpp's base
    * name, so it is removed from b.cpp. util.h matches no source, so a.cpp keeps it as the first
    * holder and it is removed from b.cpp. Result: a.cpp has {a.h, util.h} and b.cpp has none.
    */
   private static void configureHeadersLegacyMode( Map<ISourceFileScope, Set<IHeaderFileScope>> source2headers ) {
      // Old behavior
      Collection<IHeaderFileScope> redistributedHeadersMatchingSource = new HashSet<IHeaderFileScope>();
      Collection<IHeaderFileScope> redistributedHeadersOther = new HashSet<IHeaderFileScope>();

      for( Map.Entry<ISourceFileScope, Set<IHeaderFileScope>> entry : source2headers.entrySet() ) {
         ISourceFileScope source = entry.getKey();

         for( final IHeaderFileScope header : entry.getValue() ) {
            // A header collected here stays with every source that shares its base name. If
            // src/a.cpp and test/a.cpp both include a.h, both keep it.
            if( fileTestableInputBaseName( source ).equals( fileTestableInputBaseName( header ) ) ) {
               redistributedHeadersMatchingSource.add( header );
            }
         }
      }

      // first assign all headers that match source file name
      for( Map.Entry<ISourceFileScope, Set<IHeaderFileScope>> entry : source2headers.entrySet() ) {
         ISourceFileScope source = entry.getKey();

         for( Iterator<IHeaderFileScope> headersIter = entry.getValue().iterator(); headersIter.hasNext(); ) {
            final IHeaderFileScope header = headersIter.next();

            if( (redistributedHeadersMatchingSource.contains( header ))
               && (false == fileTestableInputBaseName( source ).equals( fileTestableInputBaseName( header ) )) ) {
               // Removes the header from sources whose base name differs. The source that matched
               // it always keeps it.
               headersIter.remove();
            }
         }
      }

      // then assign each remaining header to the first source that includes it
      for( Map.Entry<ISourceFileScope, Set<IHeaderFileScope>> entry : source2headers.entrySet() ) {
         for( Iterator<IHeaderFileScope> headersIter = entry.getValue().iterator(); headersIter.hasNext(); ) {
            IHeaderFileScope header = headersIter.next();

            if( redistributedHeadersMatchingSource.contains( header ) ) { // already redistributed
               continue;
            }

            if( redistributedHeadersOther.contains( header ) ) {
               // Map order decides who keeps a shared header: the first source seen adds it to the
               // set, and later sources drop it.
               headersIter.remove();
            } else {
               redistributedHeadersOther.add( header );
            }
         }
      }

      for( Map.Entry<ISourceFileScope, Set<IHeaderFileScope>> entry : source2headers.entrySet() ) {
         // setHeaderFiles receives the very set the map holds, not a copy.
         entry.getKey().setHeaderFiles( entry.getValue() );
      }
   }

   /**
    * Strips only the last extension: "a.h" gives "a" and "x.tar.h" gives "x.tar". A name whose
    * only dot is its first character, such as ".h", is kept whole because the index must be above
    * zero.
    */
   private static String fileTestableInputBaseName( IFileTestableInput file ) {
      String sName = file.getFileLocation().getName();
      int extIndex = sName.lastIndexOf( '.' );
      if( extIndex > 0 ) {
         sName = sName.substring( 0, extIndex );
      }
      return sName;
   }

   /**
    * Subclasses decide whether any headers can exist and how an included file maps to a header
    * scope for a given source. The context supplies the preferences that connectHeaderFiles reads.
    */
   public static abstract class AHeaderFileConnector {

      private final IResultsServiceContext _context;

      protected AHeaderFileConnector( IResultsServiceContext context ) {
         super();

         _context = context;
      }

      public abstract boolean hasAnyHeaderFile();

      public abstract IHeaderFileScope getHeader( File header, IProjectFileTestableInput projectContext );

      public IResultsServiceContext getContext() {
         return _context;
      }
   }

   public static class ProjectBasedHeaderFileConnector extends AHeaderFileConnector {

      private final IProjectDataComputer _projectComputer;

      public ProjectBasedHeaderFileConnector( IResultsServiceContext context, IProjectDataComputer projectComputer ) {
         super( context );

         _projectComputer = projectComputer;
      }

      @Override
      public boolean hasAnyHeaderFile() {
         return _projectComputer.hasAnyProjectDefined();
      }

      @Override
      public IHeaderFileScope getHeader( File header, IProjectFileTestableInput projectContext ) {
         IHeaderFileScope headerFileScope = null;
         // A header is resolved only when it belongs to a project whose path equals the including
         // source's project path. A file in no project, or in another project, gives null, which
         // connectHeaderFiles skips. Every successful call builds a new ProjectHeaderFileInput.
         FileProjectInfo fileProjectInfo = _projectComputer.getFileProjectInfo( header );

         if( (fileProjectInfo != null) && fileProjectInfo.getProjectInfo().getProjectPath().equals( projectContext.getProjectPath() ) ) {
            headerFileScope = new ProjectHeaderFileInput( fileProjectInfo );
         }

         return headerFileScope;
      }
   }
}
