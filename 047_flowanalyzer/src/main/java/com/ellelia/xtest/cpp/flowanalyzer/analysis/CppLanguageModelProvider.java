package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.analysis.rules.CppCSFARuleStrategy;
import com.ellelia.xtest.language.api.models.ILanguageModelProvider;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.nls.ClassResourceProvider;
import com.ellelia.xtest.language.api.models.nls.IResourceProvider;

import java.io.InputStream;

/**
 * Provides the model files of the C/C++ flow analysis rules (the "models/..." files next to the
 * rules), which the rules read by name; the models of the library functions come from the
 * language ({@link com.ellelia.xtest.cpp.flowanalyzer.language.models.CppLanguageModelProvider}).
 */
public class CppLanguageModelProvider implements ILanguageModelProvider {

  /**
   * Resource names are resolved relative to the rule strategy class, so "models/..." names are
   * found next to the rules.
   */
  private final IResourceProvider _resourceProvider = new ClassResourceProvider( CppCSFARuleStrategy.class );

  @Override
  public int getLanguageModelIndex() {
    return CPP;
  }

  @Override
  public InputStream[] getXmlModels( ModelAspectId aspect ) {
    // No XML models for any aspect; an empty array rather than null.
    return new InputStream[0];
  }

  @Override
  public IResourceProvider getResourceProvider() {
    return _resourceProvider;
  }
}
