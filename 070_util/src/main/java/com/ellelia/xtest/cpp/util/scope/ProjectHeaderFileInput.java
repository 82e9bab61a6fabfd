/*
 * Marks a project file as a header-file scope and keeps all inherited project-file behavior
 * unchanged.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;

public class ProjectHeaderFileInput extends ProjectFileTestableInput implements IHeaderFileScope {

   public ProjectHeaderFileInput( FileProjectInfo fileProjectInfo ) {
      super( fileProjectInfo );
   }
}
