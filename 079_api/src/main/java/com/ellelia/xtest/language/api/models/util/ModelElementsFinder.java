package com.ellelia.xtest.language.api.models.util;

import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;
import com.ellelia.xtest.language.api.models.ModelElementNotExistsException;

/**
 * Replaces the stand-ins of language elements with the elements, for the analysis of the project.
 */
public class ModelElementsFinder extends AbstractModelElementsFinder {

  private final IModelProject _project;

  public ModelElementsFinder( IModelProject project ) {
    _project = project;
  }

  @Override
  public Object lookup( Object object ) throws LanguageModelException {
    // Everything other than a reference, null included, passes unchanged.
    if( !( object instanceof ModelElementReference ) ) {
      return object;
    }
    String sKey = ((ModelElementReference)object).getUniqueKey();
    IModelAtom atom = LanguageModelRepository.retrieve( sKey );
    // The repository is asked first. The project, when there is one, is searched only for a type
    // with that key.
    if( atom == null && _project != null ) {
      atom = _project.findType( sKey );
    }
    // An unresolved reference fails instead of being left in the graph.
    if( atom == null ) {
      throw new ModelElementNotExistsException( "Language element does not exist: " + sKey ); //$NON-NLS-1$
    }
    return atom;
  }
}
