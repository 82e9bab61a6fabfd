/*
 * Offers one configuration template whose initial content is empty and whose name comes from the
 * localized messages; getTemplates returns the same static array on every call, so all callers
 * share it.
 */
package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.configuration.api.ITestConfigurationTemplateProvider;

/**
 * Provides empty configuration template.
 */
public class EmptyConfigTemplateProvider implements ITestConfigurationTemplateProvider{

  private static final class EmptyTemplate implements ITestConfigurationTemplate{
    @Override
    public byte[] getInitialContent(){
      return EMPTY_CONTENT;
    }

    @Override
    public String getTemplateName(){
      return Messages.EMPTY_CONFIGURATION_NAME;
    }
  }

  private static final byte[] EMPTY_CONTENT = new byte[0];

  /**
   * Built once when the class loads and holds the single template instance.
   */
  private static final ITestConfigurationTemplate[] TEMPLATES = {new EmptyTemplate()};

  @Override
  public ITestConfigurationTemplate[] getTemplates(){
    return TEMPLATES;
  }

}
