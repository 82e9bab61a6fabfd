package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.IModelProject;

/**
 * A stand-in stored instead of a language element (see
 * {@link com.ellelia.xtest.language.api.models.util.FakeModelElementsFinder}); when read back it
 * is attached to the project of the analysis.
 */
public interface IFakeModelElement {

  void setProject( IModelProject project );
}
