package com.ellelia.xtest.results.api.attributes;

/**
 * Standard language attributes interface.
 * 
 */
public interface ILanguageAttributes extends IResultAttributes {
  /** Method attribute. */
  public static final String METHOD_ATTR = "method";
  /** Type attribute. */
  public static final String TYPE_ATTR = "type";
  /** Namespace attribute. */
  public static final String NAMESPACE_ATTR = "namespace";
  /** Module attribute. */
  public static final String MODULE_ATTR = "module";
  /** Attributes every language result has. */
  public static final String[] DEFAULT_LANGUAGE_ATTRIBUTES = { METHOD_ATTR, TYPE_ATTR, NAMESPACE_ATTR, MODULE_ATTR };

  /**
   * Returns method.
   * 
   * @return Method or <code>null</code>.
   */
  public String getMethod();

  /**
   * Returns type.
   * 
   * @return Type or <code>null</code>.
   */
  public String getType();

  /**
   * Returns namespace.
   * 
   * @return Namespace or <code>null</code>.
   */
  public String getNamespace();
  
  /**
   * Returns module.
   * 
   * @return Module or <code>null</code>.
   */
  public String getModule();
  
}
