/*
 * Process-wide singleton holding two ObjectPool instances, one interning strings and one interning
 * File objects, returned by the accessors.
 */
package com.ellelia.xtest.flowanalysis.common.cache;

import java.io.File;

public class GlobalObjectPools {

   public static final GlobalObjectPools INSTANCE = new GlobalObjectPools();

   private ObjectPool<String> _strings;
   private ObjectPool<File> _files;

   private GlobalObjectPools() {
      _strings = new ObjectPool<>();
      _files = new ObjectPool<>();
   }

   public ObjectPool<File> files() {
      return _files;
   }

   public ObjectPool<String> strings() {
      return _strings;
   }

   public void clear() {
      // Each old pool is emptied before being replaced, so callers still holding it find it empty.
      _strings.enforceClean();
      _strings = new ObjectPool<>();
      _files.enforceClean();
      _files = new ObjectPool<>();

   }

}
