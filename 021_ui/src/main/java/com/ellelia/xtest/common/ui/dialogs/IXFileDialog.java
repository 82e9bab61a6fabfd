/*
 * Dialog for picking one or several files to open or save, with a starting directory and file
 * name, and name filters built with the nested Filtering class.
 */
package com.ellelia.xtest.common.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

public interface IXFileDialog extends IXDialog {

  String getFile();

  String[] getFiles();

  void setStartingDir( String sDir );

  void setStartingFileName( String sFileName );

  void setSaveMode( boolean bSaveMode );

  void setMultiSelectionAllowed( boolean bAllowed );

  void setFiltering( IXFileDialog.Filtering filtering );
  
  final class Filtering {
    private final List<String> _patterns     = new ArrayList<String>();
    private final List<String> _patternNames = new ArrayList<String>();
  
    /**
     * Uses the pattern itself as its display name.
     */
    public void add( String sPattern ) {
      add( sPattern, sPattern );
    }
  
    /**
     * Patterns and names go into two parallel lists, so index i of getPatterns matches index i of
     * getPatternNames.
     */
    public void add( String sPattern, String sPatternName ) {
      _patterns.add(sPattern);
      _patternNames.add(sPatternName);
    }
    
    public String[] getPatterns() {
      return _patterns.toArray(new String[_patterns.size()]);
    }
  
    public String[] getPatternNames() {
      return _patternNames.toArray(new String[_patternNames.size()]);
    }
  }

}
