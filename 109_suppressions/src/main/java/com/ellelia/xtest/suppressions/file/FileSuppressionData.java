/*
 * Bundles one file and a long timestamp with seven maps of FileSuppressionRecord lists: three
 * keyed by a string, one for unknown path patterns, and three nested two level. Each field is
 * final and package private, so code in the same package reads it directly with no getter. Only
 * the references are final; the maps stay changeable through any caller that still holds them.
 */
package com.ellelia.xtest.suppressions.file;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FileSuppressionData {

  final File file;
  final long timestamp;

  /**
   * Single-level maps from a string key to the list of records filed under it, split by the path
   * kind in each field name.
   */
  final Map<String, List<FileSuppressionRecord>> recordsWithFilePaths;
  final Map<String, List<FileSuppressionRecord>> recordsWithLogicPaths;
  final Map<String, List<FileSuppressionRecord>> recordsWithUrlPaths;

  final Map<String, List<FileSuppressionRecord>> recordsWithUnknownPathPatterns;
  /**
   * Two-level maps: an outer string key, then an inner string key, lead to a record list.
   */
  final Map<String, Map<String, List<FileSuppressionRecord>>> recordsWithFilePathPatterns;
  final Map<String, Map<String, List<FileSuppressionRecord>>> recordsWithLogicPathPatterns;
  final Map<String, Map<String, List<FileSuppressionRecord>>> recordsWithUrlPathPatterns;

  public FileSuppressionData( File file, long timestamp,
                              Map<String, List<FileSuppressionRecord>> recordsWithFilePaths,
                              Map<String, List<FileSuppressionRecord>> recordsWithLogicPaths,
                              Map<String, List<FileSuppressionRecord>> recordsWithUrlPaths,
                              Map<String, List<FileSuppressionRecord>> recordsWithUnknownPathPatterns,
                              Map<String, Map<String, List<FileSuppressionRecord>>> recordsWithFilePathPatterns,
                              Map<String, Map<String, List<FileSuppressionRecord>>> recordsWithLogicPathPatterns,
                              Map<String, Map<String, List<FileSuppressionRecord>>> recordsWithUrlPathPatterns ) {
    // Each argument is stored as given, with no copy or null check, so a null map stays null and
    // later changes to a passed map show through here.
    this.file = file;
    this.timestamp = timestamp;
    this.recordsWithFilePaths = recordsWithFilePaths;
    this.recordsWithLogicPaths = recordsWithLogicPaths;
    this.recordsWithUrlPaths = recordsWithUrlPaths;
    this.recordsWithUnknownPathPatterns = recordsWithUnknownPathPatterns;
    this.recordsWithFilePathPatterns = recordsWithFilePathPatterns;
    this.recordsWithLogicPathPatterns = recordsWithLogicPathPatterns;
    this.recordsWithUrlPathPatterns = recordsWithUrlPathPatterns;
  }

}
