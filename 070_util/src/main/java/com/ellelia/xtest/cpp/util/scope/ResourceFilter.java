/*
 * Builds a file filter from three semicolon-separated configuration properties: a resource list,
 * an include list and an exclude list. The resource and include lists are joined in an OR filter.
 * That OR filter and the exclude filter are each added to this AND filter. A file therefore passes
 * when it matches a resource or include entry and is not caught by an exclude entry. Entries
 * ending in .lst name list files whose lines are read as further entries. Paths are compared with
 * forward slashes, and on Windows also in lower case.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.UArch;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.filters.AggregateFilter;
import com.ellelia.xtest.cpp.util.filters.AndFilter;
import com.ellelia.xtest.cpp.util.filters.IFilter;
import com.ellelia.xtest.cpp.util.filters.OrFilter;
import com.ellelia.xtest.cpp.util.string.UString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ResourceFilter extends AndFilter<IFileTestableInput> {

   private static final String LIST_SEPARATOR = ";";

   public ResourceFilter( Properties config ) {
      super();

      init( config );
   }

   private void init( Properties config ) {
      final String sResources = config.getProperty( "cpptest.scope.resource" );
      final String sIncludes = config.getProperty( "cpptest.scope.resource.include" );
      final String sExcludes = config.getProperty( "cpptest.scope.resource.exclude" );

      // Collects the positive lists, so a file has to satisfy only one of them.
      final AggregateFilter<IFileTestableInput> orFilter = new OrFilter<IFileTestableInput>();

      if( !UString.isEmptyStringTrimmed( sResources )) {
         // For example, "src/a.c;lib" gives two entries, and each one is matched by the inner
         // filter's prefix and suffix rules.
         String[] asResources = sResources.split( LIST_SEPARATOR );
         orFilter.addFilter( new InternalResourceFilter( asResources ) );
         if (ConfigurationUtil.isDesktopMode() ) {
            Logger.getLogger().debug("ResourceFilter - Desktop mode - resource specified: " + sResources );
         }
      }
      else if (ConfigurationUtil.isDesktopMode() ) {
         Logger.getLogger().debug("ResourceFilter - Desktop mode - no resource specified");
      }

      if( !UString.isEmptyStringTrimmed( sIncludes )) {
         String[] asIncludes = sIncludes.split( LIST_SEPARATOR );
         // false marks this as an include list, so a match accepts the file.
         orFilter.addFilter( new InternalIncludeExcludeFilter( asIncludes, false ));
      }

      // Added only if at least one positive list was given. With neither list set, only the
      // exclude filter, if there is one, limits the scope.
      if( orFilter.getFilters().size() > 0 ) {
         addFilter( orFilter );
      }

      if( !UString.isEmptyStringTrimmed( sExcludes )) {
         String[] asExcludes = sExcludes.split( LIST_SEPARATOR );
         // true marks an exclude list. It is ANDed on its own, so a match rejects the file
         // regardless of the positive lists.
         addFilter( new InternalIncludeExcludeFilter( asExcludes, true ));
      }
   }

   /**
    * Resources white list processor.
    * Resource list contains a list of source file paths. 
    * The paths are compared to source file paths. The path can be: 
    * - partial from path beginning of the source path
    * - partial to path end of the source path
    * 
    * The white list can be read from file.
    * 
    * Classpath patterns are not supported.
    *
    * Any source will be included for testing, 
    * if no resources are specified on the resources list.
    */
   private static class InternalResourceFilter implements IFilter<IFileTestableInput> {

      /**
       * Entries are kept both in a list for the prefix and suffix scan and in a set for the quick
       * exact lookup. addResource keeps the two in step.
       */
      protected final List<String> _resources = new ArrayList<String>();
      private final Set<String> _resourcesSet = new HashSet<String>();

      public InternalResourceFilter( String[] asResources ) {
         super();
         init( asResources );
      }
      
      @Override
      public boolean accept( IFileTestableInput fileTestableInput ) {
         // desktop mode and empty resources
         if (_resources.size() == 0)
         {
            // Also reached when every configured entry was blank, so a value such as ";" accepts
            // all files.
            return true;
         }
         String sPath = fileTestableInput.getFileLocation().getPath();   
         // Stays empty for inputs that are not project files. No stored entry is empty, so this
         // empty path can never match.
         String sProjectPath = "";
         if (fileTestableInput instanceof IProjectFileTestableInput) {
            // The project form "<project name>/<project relative path>" lets entries name files by
            // project instead of by absolute path.
            sProjectPath = ((IProjectFileTestableInput)fileTestableInput).getProjectName() + "/" + ((IProjectFileTestableInput)fileTestableInput).getProjectRelativePath();
         }
         
         // addResource lowercased the entries and converted their slashes the same way, so
         // matching ignores case on Windows only.
         if( UArch.isWindowsOS() ) {
            sPath = sPath.toLowerCase().replace( '\\', '/' );
            sProjectPath = sProjectPath.toLowerCase().replace( '\\', '/' );
         }

         if (_resourcesSet.contains( sPath ) || _resourcesSet.contains( sProjectPath )) {
            return true;
         }
         
         // Each entry can match as a prefix or a suffix of either path. For example, "src/a.c"
         // accepts "/w/proj/src/a.c" as a suffix and "/w/proj" accepts it as a prefix. The
         // comparison is on plain strings, so the entry "a.c" also accepts "/x/data.c".
         for( String s : _resources ) {
            if( sPath.startsWith( s ) || sPath.endsWith( s ) ) {
               return true;
            }
            if( sProjectPath.startsWith( s ) || sProjectPath.endsWith( s ) ) {
               return true;
            }
         }

         return false;
      }

      private void init( String[] asResources ) {
         for( String s : asResources ) {
            // Backslashes become slashes before the .lst test, so list paths written in Windows
            // style are recognised too.
            s = s.trim().replace( '\\', '/' );

            if( !UString.isEmptyString( s ) ) {
               // entries ending with .lst are read as resource list files
               if( s.endsWith( ".lst" ) ) {
                  addFileResource( s );
               } else {
                  addResource( s );
               }
            }
         }
      }

      private void addResource( String s ) {
         String normalized = UArch.isWindowsOS() ? s.toLowerCase().replace( '\\', '/' ) : s;
         _resources.add( normalized );
         _resourcesSet.add( normalized );
      }

      private void addFileResource( String s ) {
         File file = new File( s );
         // A missing list file is only logged at debug level and adds nothing. If there are no
         // other entries, the filter then accepts every file.
         if( file.exists() ) {
            try {
               IOUtil.scanFile( new File( s ), null, new IOUtil.ILineProcessor() {

                  @Override
                  public boolean processLine( String line ) throws IOException {
                     if( line != null && !UString.isEmptyStringTrimmed( line ) ) {
                        // Lines are trimmed and blank lines are skipped, since an empty entry
                        // would match every path.
                        addResource( line.trim() );
                     }
                     return true;
                  }
               }, false );
            } catch( IOException e ) {
               // A read error is logged rather than thrown, so construction of the filter still
               // succeeds.
               Logger.getLogger().warn( "Failed to read file " + s, e );
            }
         } else {
            Logger.getLogger().debug( "File not found: " + file.getPath() );
         }
      }
   }

   /**
    * Resources white list processor. Resource list contains a list of source
    * file paths. The path can use wildcard character '*'. <br/> <br/> The white
    * list can be read from file.
    */
   private static class InternalIncludeExcludeFilter implements IFilter<IFileTestableInput> {

      /**
       * When true, a match rejects the file and a non-match accepts it. When false, it is the
       * reverse.
       */
      private final boolean            _bNegativeFilter;
      /**
       * Plain entries are compared for exact equality with the path. Entries containing '*' are
       * compiled into _patterns instead.
       */
      protected final List<String>  _resources = new ArrayList<String>();
      protected final List<Pattern> _patterns  = new ArrayList<Pattern>();

      private final static String SIMPLE_MATCH_ALL = "*";
      private final static String REGEXP_MATCH_ALL = ".*";

      public InternalIncludeExcludeFilter( String[] asResources, boolean bExcludeFilter ) {
         super();
         _bNegativeFilter = bExcludeFilter;
         init( asResources );
      }

      @Override
      public boolean accept( IFileTestableInput fileTestableInput ) {
         // With no entries and no patterns, the filter accepts every file in either mode. This
         // happens when all entries were blank, a list file was missing, or every pattern failed
         // to compile.
         if( _resources.size() == 0 && _patterns.size() == 0 ) {
            // desktop mode and empty resources
            return true;
         }

         String sPath = fileTestableInput.getFileLocation().getPath();
         
         if( UArch.isWindowsOS() ) {            
            sPath = sPath.toLowerCase().replace( '\\', '/' );
         }

         // The exact match is against the whole path string only. Unlike the resource filter,
         // there is no prefix, suffix or project-relative form.
         if( _resources.contains( sPath ) ) {
            return !_bNegativeFilter;
         }

         for( Pattern p : _patterns ) {
            // matches() requires the pattern to cover the entire path, so selecting C files needs
            // "*.c" rather than ".c".
            if( p.matcher( sPath ).matches() ) {
               return !_bNegativeFilter;
            }
         }

         // as negative filter can only exclude resources
         // we need 'or' for pattern and resource list
         return _bNegativeFilter;
      }

      private void init( String[] asResources ) {
         for( String s : asResources ) {
            // Backslashes are left in place here and converted later in addResource or
            // addPatternResource, so the .lst test sees the raw entry.
            s = s.trim();

            if( !UString.isEmptyString( s ) ) {
               if( s.endsWith( ".lst" ) ) {
                  addFileResource( s );
               } else {
                  addResource( s );
               }
            }
         }
      }

      private void addResource( String s ) {
         if( s.contains( SIMPLE_MATCH_ALL ) ) {
            addPatternResource( s );
            return;
         }

         // On Windows the entries are lowercased to match the lowercased path in accept.
         _resources.add( UArch.isWindowsOS() ? s.toLowerCase().replace( '\\', '/' ) : s.replace( '\\', '/' ) );
      }

      private void addFileResource( String s ) {
         File file = new File( s );
         if( file.exists() ) {
            try {
               IOUtil.scanFile( new File( s ), null, new IOUtil.ILineProcessor() {

                  @Override
                  public boolean processLine( String line ) throws IOException {
                     if( line != null ) {
                        // Blank lines are passed on as empty entries. An empty entry only equals
                        // an empty path.
                        addResource( line.trim() );
                     }
                     return true;
                  }
               }, false );
            } catch( IOException e ) {
               Logger.getLogger().warn( "Failed to read file " + s, e );
            }
         } else {
            Logger.getLogger().debug( "File not found: " + file.getPath() );
         }
      }

      /**
       * create regular expression from wildcard match Possible usages: - *
       * anything - a* - anything that starts with a - *a* - anything that
       * contains a
       */
      private void addPatternResource( String s ) {
         String escapedString = s.replace( '\\', '/' );

         // Escaping keeps characters such as '.' literal. '*' is left out of the escaped class so
         // it survives for the next replacement.
         escapedString = escapedString.replaceAll( "([^a-zA-Z0-9" + SIMPLE_MATCH_ALL + "])", "\\\\$1" );

         escapedString = escapedString.replace( SIMPLE_MATCH_ALL, REGEXP_MATCH_ALL );

         Logger.getLogger().debug(
            (_bNegativeFilter
               ? "Exclude "
               : "Include ")
               + " pattern: " + escapedString + " (" + s + ')' );

         try {
            // Compiled case-insensitive on Windows, to mirror the lowercasing of paths there.
            _patterns.add( UArch.isWindowsOS()
               ? Pattern.compile( escapedString, Pattern.CASE_INSENSITIVE )
               : Pattern.compile( escapedString ) );
         } catch( PatternSyntaxException e ) {
            // A pattern that fails to compile is logged and dropped, and the other entries stay in
            // effect.
            Logger.getLogger().warn( "Failed to compile pattern for " + s, e );
         }
      }
   }
}
