package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.models.nls.IResourceProvider;

import java.io.InputStream;

/**
 * Provides the models of the library methods of a language (see {@link ModelersBuilder} for the
 * model file format). Registered through {@link UModels#registerModelProvider(ILanguageModelProvider)}.
 */
public interface ILanguageModelProvider {

  /**
   * Index of the Java language models.
   */
  int JAVA = 0;

  /**
   * Index of the .NET language models.
   */
  int DOTNET = 1;

  /**
   * Index of the C and C++ language models.
   */
  int CPP = 3;

  /**
   * Returns the index of the language of the models (one of the constants of this interface).
   */
  int getLanguageModelIndex();

  /**
   * Returns new streams of the model files holding models of the aspect.
   */
  InputStream[] getXmlModels( ModelAspectId aspect );

  /**
   * Returns the provider of the other resources (rule models) of the language.
   */
  IResourceProvider getResourceProvider();
}
