package com.ellelia.xtest.common.ui.analyzers;

import com.ellelia.xtest.analyzers.api.runner.EngineDescription;

import java.io.File;

public class EngineOption extends EngineDescription.EngineOption {

  /**
   * @param sKey key value
   * @param sName label name
   * @param type type of field
   */
  public EngineOption( final String sKey, final String sName, final EngineDescription.OptionType type ) {
    super( sKey, sName, type );
  }

  /**
   * @param sKey key value
   * @param sName label name
   * @param type type of field
   * @param sDescription description of the option
   * @param sDefaultValue default value of the option
   */
  public EngineOption( final String sKey,
                       final String sName,
                       final EngineDescription.OptionType type,
                       final String sDescription,
                       final String sDefaultValue ) {
    super( sKey, sName, type, sDescription, sDefaultValue );
  }

  /**
   * Only file and directory options are checked; any other type is always accepted. It returns an
   * error message, or null when the value is valid.
   */
  @Override
  public String validate( final String sValue ) {
    final EngineDescription.OptionType type = getType();
    final boolean bFileType = EngineDescription.OptionType.FilePath.equals( type );
    final boolean bDirType = EngineDescription.OptionType.DirPath.equals( type );
    if( bFileType || bDirType ) {
      // Empty or null paths are rejected before touching the file system.
      if( sValue == null || sValue.length() == 0 ) {
        return Messages.EngineOption_PathIsNotValid;
      }

      final File file = new File( sValue );
      // The path must exist and be of the declared kind; a directory given for a file option
      // fails.
      if( bFileType && !file.isFile() ) {
        return Messages.EngineOption_PathIsNotValid;
      }

      if( bDirType && !file.isDirectory() ) {
        return Messages.EngineOption_PathIsNotValid;
      }
    }
    return null;
  }

}
