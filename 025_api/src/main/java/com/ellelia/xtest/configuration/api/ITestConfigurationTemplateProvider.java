package com.ellelia.xtest.configuration.api;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Provides templates for new test configurations.
 */
public interface ITestConfigurationTemplateProvider extends IParasoftService {

  /**
   * A template of a new test configuration.
   */
  public interface ITestConfigurationTemplate {

    /**
     * Returns the name of the template.
     */
    public String getTemplateName();

    /**
     * Returns the initial content (properties file bytes) of a configuration made from this
     * template.
     */
    public byte[] getInitialContent();
  }

  /**
   * Returns the templates of this provider.
   */
  public ITestConfigurationTemplate[] getTemplates();

}
