package com.ellelia.xtest.language.api.models;

import java.io.Writer;

/**
 * Creates language element processors writing to a given writer.
 */
public interface ILanguageElementProcessorFactory {

  /**
   * Returns a processor whose output goes to the given writer.
   */
  ILanguageElementProcessor getLanguageElementProcessor( Writer writer );
}
