/*
 * Declares the string keys under which local scope settings are stored and looked up. They cover
 * scope selection, source-control file filtering and its reference branch, xmlmap mappings, and
 * the author options.
 */
package com.ellelia.xtest.scope.api;

@SuppressWarnings("javadoc")
public interface ILocalSettingsConstants
{

  /**
   * Interface fields are implicitly public static final, so any class can read these keys without
   * implementing the interface.
   */
  String SCOPE_LOCAL                    = "scope.local";                      // $NON-NLS-1$

  String SCOPE_SCONTROL                 = "scope.scontrol";                   // $NON-NLS-1$

  /**
   * This key and the next extend the "scope.scontrol" key with dot-separated suffixes.
   */
  String SCOPE_SCONTROL_FILES_FILTER_MODE = "scope.scontrol.files.filter.mode"; // $NON-NLS-1$
  
  String SCOPE_SCONTROL_REF_BRANCH = "scope.scontrol.ref.branch";               // $NON-NLS-1$

  @Deprecated
  String SCOPE_AUTHOR                   = "scope.author";                     // $NON-NLS-1$

  String SCOPE_JAVADOC                  = "scope.javadoc";                    // $NON-NLS-1$

  String SCOPE_XMLMAP                   = "scope.xmlmap";                     // $NON-NLS-1$
  String SCOPE_XMLMAP_FILE              = "scope.xmlmap.file";                // $NON-NLS-1$
  /**
   * Its value sits under "scope.mappings", not the "scope.xmlmap" prefix shared by the two keys
   * above.
   */
  String SCOPE_XMLMAP_LOCATION_MODE     = "scope.mappings.location";          // $NON-NLS-1$

  String SCOPE_FILES_AUTHORS            = "scope.files.authors";              // $NON-NLS-1$
  String AUTHORS_MAPPING                = "authors.mapping";                  // $NON-NLS-1$
  String AUTHORS_USER                   = "authors.user";                     // $NON-NLS-1$
  
  String AUTHORS_IGNORE_CASE            = "authors.ignore.case"; 

}
