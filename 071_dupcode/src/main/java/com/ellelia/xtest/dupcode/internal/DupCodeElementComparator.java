package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of comparator for DupCode errors. Compares errors using modification time, paths or paths and positions.
 * Paths are always compared alphabetically. At the end source ranges of the element locations are compared.
 */
public class DupCodeElementComparator implements Comparator<DupCodeError.DupCodeElement>{

   public DupCodeElementComparator( String sSortingMode, IParasoftServiceContext context ) {
      // Any mode other than these two strings, including null, falls back to path order.
      if ("newest".equals( sSortingMode )){ //$NON-NLS-1$
         _mode = _NEWEST;
      } else if ("oldest".equals( sSortingMode )){ //$NON-NLS-1$
            _mode = _OLDEST;
      } else{ 
         _mode = _PATHS;
      }
      
      if ( _mode == _OLDEST || _mode == _NEWEST){
         _bModificationTimeSorting = true;
         // The authorship service is only fetched for time-based modes; if it is absent, the file
         // system time is used.
         _service = ServiceUtil.getService( IAuthorshipService.class, context );
      }
   }

   @Override
   public int compare( DupCodeError.DupCodeElement e1, DupCodeError.DupCodeElement e2 ) {
      final IResultLocation loc1 = e1.getPathElement().getLocation();
      final IResultLocation loc2 = e2.getPathElement().getLocation();
      // Elements lacking a location, input or file compare as equal, so their relative order is
      // not defined.
      if (loc1 == null || loc2 == null){
         return 0;
      }
      final ITestableInput f1 = loc1.getTestableInput();
      final ITestableInput f2 = loc2.getTestableInput();
      if (f1 == null || f2 == null){
         return 0;
      }
      final File file1 = TestableInputUtil.getFile( f1 );
      final File file2 = TestableInputUtil.getFile( f2 );
      
      if (file1 == null || file2 == null) {
         return 0;
      }
      int cmp = 0;
      if ( _bModificationTimeSorting){
         final long t1 = getModificationTime( f1, file1 );
         final long t2 = getModificationTime( f2, file2 );
         
         if ( _mode == _OLDEST ){ //send older files first
            // Ascending times send older files first; the newest mode swaps the arguments to
            // reverse this.
            cmp = new Long( t1 ).compareTo( new Long( t2 ) );
         } else if ( _mode == _NEWEST ){ // send newer files first.
            cmp = new Long( t2 ).compareTo( new Long( t1 ) );
         }
      }
      
      // Ties, and the whole path mode, fall back to the path string and then the source range
      // within the same file.
      if( cmp == 0 ) {
         cmp = file1.toString().compareTo( file2.toString() );
         if( cmp == 0 ) {
            final ISourceRange sr1 = loc1.getSourceRange();
            final ISourceRange sr2 = loc2.getSourceRange();
            cmp = COMPARATOR.compare( sr1, sr2 );
         }
      }
      return cmp;
   }
   
   /**
    * Returns modification time for specified file. 
    * Uses cache value from {@link DupCodeElementComparator#_modificationTimeCache} if present, 
    * if not then the cached value is calculated and put into the cache and returned.
    * @param input input of the file
    * @param file physical representation of the file 
    * @return return long value which represents modification time for given file 
    */
   private long getModificationTime( ITestableInput input, File file ){
      long lTime;
      // Times are cached per input for the comparator's life, so a file changed during sorting
      // keeps its first time and the order stays consistent.
      final Long time = _modificationTimeCache.get( input );
      if( time != null ) {
         return time.longValue();
      }
      if( _service != null ){
         lTime = _service.lastModified( input );
      } else {
         lTime = file.lastModified();
      }
      _modificationTimeCache.put( input, Long.valueOf( lTime ) );
      return lTime;
   }

   private int _mode = -1;
   private IAuthorshipService _service = null;
   private boolean _bModificationTimeSorting = false;
   private final Map<ITestableInput, Long> _modificationTimeCache = new HashMap<ITestableInput, Long>();
   
   private static final int _OLDEST = 1;
   private static final int _NEWEST = 2;
   private static final int _PATHS = 3;

   private static final Comparator<ISourceRange> COMPARATOR = new SourceRangeUtil.SourceRangeComparator();
}
