package com.ellelia.xtest.scontrol;

import java.util.Arrays;
import java.util.List;

/**
 * Class allowing iterations over a list of paths. Path lists are grouped by:
 * <ul>
 * <li>no more files than the limit set with {@link #setFileLimit(int)}
 * <li>total path length is shorter than 20000 characters
 * </ul>
 *
 */
public class GroupedPathArrayIterator {
   /** Sorted array of controlled files */
   private final String[] _asRepositoryPath;
   /** Next path to be served by iterator */
   private int _index = 0;
   /**
    * -1 or any value below 1 never equals a positive file count, so chunks are then bounded only
    * by the character limit.
    */
   private int _fileLimit = -1;

   public GroupedPathArrayIterator(String[] asRepositoryPaths) {
      _asRepositoryPath = asRepositoryPaths;
      // Sorts the caller's array in place; the given array is reordered, not copied.
      Arrays.sort(_asRepositoryPath);
   }

   public GroupedPathArrayIterator(List<String> paths) {
      this(paths.toArray(new String[paths.size()]));
   }
   
   public void setFileLimit(int fileLimit) {
	   _fileLimit = fileLimit;
   }

   /**
    * Checks if iterator contains next chunk of paths.
    * @return <code>true</code> if there are more paths.
    */
   public boolean hasNext() {
      if ((_index < _asRepositoryPath.length)) {
         return true;
      }
      return false;
   }

   /**
    * Obtains next chunk of paths.
    * @return array of path chunks
    */
   public String[] next() {
      int end;
      String[] aRequestArray;

      // The first path of a chunk is always taken, even if it alone is longer than the character
      // limit, so every call advances.
      int fileCount = 1;
      String sCurrentPath = _asRepositoryPath[_index];

      int charLimit = 20000;
      int charLength = sCurrentPath.length();

      // end stays on the last accepted index; e.g. paths of 9000, 9000, 5000 chars give a first
      // chunk of two, since 18000 + 5000 exceeds 20000.
      for (end = _index; end + 1 < _asRepositoryPath.length; end++) {
         String sPath = _asRepositoryPath[(end + 1)];
         int pathLen = sPath.length();

         // break in case of exceeding the character or file limit
         if (charLimit > 0 &&
               charLength + pathLen > charLimit ||
               fileCount == _fileLimit) {
            break;
         }

         fileCount++;
         charLength += pathLen;
      }

      // after loop end points last element to be included in next array
      aRequestArray = new String[end - _index + 1];
      System.arraycopy(_asRepositoryPath, _index, aRequestArray, 0, aRequestArray.length);
      // Precondition: hasNext() must be true, otherwise reading the array at _index throws
      // ArrayIndexOutOfBoundsException.
      _index = (end + 1);
      return aRequestArray;
   }

}
