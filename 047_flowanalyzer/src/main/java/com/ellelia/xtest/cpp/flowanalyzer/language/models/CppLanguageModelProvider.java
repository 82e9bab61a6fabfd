package com.ellelia.xtest.cpp.flowanalyzer.language.models;

import com.ellelia.xtest.language.api.models.ILanguageModelProvider;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.nls.ClassResourceProvider;
import com.ellelia.xtest.language.api.models.nls.IResourceProvider;

import java.io.InputStream;

/**
 * Provides the models of the C and C++ standard library functions (resources opened and closed,
 * memory allocated and freed, terminating calls, sources of tainted data, ...). They are all held
 * in one model file; the interpreter of each aspect reads the attributes of its aspect.
 */
public class CppLanguageModelProvider implements ILanguageModelProvider {

  static final String MODELS_FILE = "res/cpp-library-models.xml"; //$NON-NLS-1$

  private final IResourceProvider _resourceProvider = new ClassResourceProvider( CppLanguageModelProvider.class );

  @Override
  public int getLanguageModelIndex() {
    return CPP;
  }

  @Override
  public InputStream[] getXmlModels( ModelAspectId aspect ) {
    // The same file serves every aspect, since the aspect argument is not used. Each call opens a
    // new stream, and none is closed here.
    InputStream stream = _resourceProvider.getResourceAsStream( MODELS_FILE );
    // A missing resource gives an empty array rather than null, which means no models instead of a
    // failure.
    return stream == null ? new InputStream[0] : new InputStream[] { stream };
  }

  @Override
  public IResourceProvider getResourceProvider() {
    return _resourceProvider;
  }
}
