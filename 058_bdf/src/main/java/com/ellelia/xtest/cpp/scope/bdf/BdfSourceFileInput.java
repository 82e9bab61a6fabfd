/*
 * Pairs a source file and its build data, as held by SourceFileInput, with the name of the BDF
 * project the file belongs to, fixed at construction.
 */
package com.ellelia.xtest.cpp.scope.bdf;

import com.ellelia.xtest.cpp.api.build.IBuildData;
import com.ellelia.xtest.cpp.util.scope.SourceFileInput;

import java.io.File;

public class BdfSourceFileInput extends SourceFileInput
{

  public BdfSourceFileInput( File       fileLocation,
                             IBuildData buildData,
                             String     sBdfProjectName )
  {
    super( fileLocation, buildData);
    _sBdfProjectName = sBdfProjectName;
  }

  public String getBdfProjectName()
  {
    return _sBdfProjectName;
  }
  
  private final String _sBdfProjectName;
  
}
