package com.ellelia.xtest.scope.api;

/**
 * Keys for scope and author-mapping settings. The values are property names read from a settings
 * store, so renaming a value breaks existing settings files, while renaming a constant does not.
 * SCOPE_AUTHOR is deprecated but still shares the "scope." prefix with the live keys.
 */
public interface ILocalSettingsConstants {

   /** Indicates if local user settings are enabled, disabled or in read-only mode.*/
   String SCOPE_LOCAL = "scope.local"; //$NON-NLS-1$
   /** Shared local settings store location.*/
   String SCOPE_SOURCECONTROL = "scope.scontrol"; //$NON-NLS-1$
   /** Shared local authors storage location.*/
   @Deprecated
   String SCOPE_AUTHOR = "scope.author"; //$NON-NLS-1$
   /** Shared javadoc storage location.*/
   String SCOPE_JAVADOC = "scope.javadoc"; //$NON-NLS-1$
   /** Shared xml map location.*/
   String SCOPE_XMLMAP = "scope.xmlmap"; //$NON-NLS-1$
   /** Shared xml map file path.*/
   String SCOPE_XMLMAP_FILE = "scope.xmlmap.file"; //$NON-NLS-1$
   /** Location of mapping files for user names from scm to xml map names.*/
   String SCOPE_XMLMAP_LOCATION_MODE = "scope.mappings.location"; //$NON-NLS-1$
   /** Shared files authors storage location.*/
   String SCOPE_FILES_AUTHORS = "scope.files.authors"; //$NON-NLS-1$
   /** Location of mapping files for user names from scm to xml map names.*/
   String AUTHORS_MAPPINGS_LOCATION = "authors.mappings.location"; //$NON-NLS-1$
   /** Shared folder path with local settings storage directory.*/
   String AUTHORS_SHARED_PATH = "authors.shared.path"; //$NON-NLS-1$
   /** A name of the user name mapping to xml map defined as a file name without extension.
    * Mapping is recognized inside {@link ILocalSettingsConstants#AUTHORS_MAPPINGS_LOCATION} location.
    */
   String AUTHORS_MAPPING = "authors.mapping"; //$NON-NLS-1$
   /** Current user name.*/
   String AUTHORS_USER = "authors.user"; //$NON-NLS-1$
   /** Determines if case has to be ignored while matching user names from mapping file and code.*/
   String AUTHORS_IGNORE_CASE = "authors.ignore.case"; //$NON-NLS-1$
}
