/*
 * Builds a file key from the file's name without its extension, joined by an underscore to the hex
 * form of its path's hash.
 */
package com.ellelia.xtest.flowanalysis.precondition.io;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.flowanalysis.precondition.utils.UPrecondition;

import java.io.File;

public class UPreconditionCollector {

   static public String getKey( File file ) {
      String sFileName = FileUtil.getNoExtensionName( file );
      String sFilePath = UPrecondition.getFilePath( file );
      int hash = sFilePath.hashCode();
      // A negative hash prints as eight hex digits in two's complement, for example -1 gives
      // "ffffffff".
      return sFileName + "_" + Integer.toHexString( hash );
   }
}
