/*
 * Keys a file by its name without extension plus a hex hash of its path.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.flowanalysis.util.UPrecondition;

import java.io.File;

public class UPreconditionCollector {
  
  /**
   * Calculates file precondition collector key
   */
  public static String getKey(File file) {
    String sFileName = FileUtil.getNoExtensionName(file);
    String sFilePath = UPrecondition.getFilePath(file);
    int hash = sFilePath.hashCode();
    // A negative hash prints unsigned, for example -1 as "ffffffff", so keys never contain a minus
    // sign.
    return sFileName + "_" + Integer.toHexString(hash);
  }

}
