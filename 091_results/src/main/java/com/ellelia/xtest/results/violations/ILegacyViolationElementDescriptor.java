package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.api.ISourceRange;

import java.util.LinkedHashMap;

/**
 * An instance of this interface is a descriptor for an element of a result. Examples of
 * such elements are namespaces, classes, fields, or method.
 */
public interface ILegacyViolationElementDescriptor {

  /**
   * Defines an empty array of <code>ILegacyViolationElementDescriptor</code>.
   */
  public static final ILegacyViolationElementDescriptor[] EMPTY_DESCRIPTORS = new ILegacyViolationElementDescriptor[0];
  
  /**
   * Returns the source range of code corresponding to the element. For example, the source range
   * of code for a package named "arch.acme" would be the "package arch.acme." text.
   */
  public ISourceRange getSourceRange();

  /**
   * Returns a <i>presentation-wise</i> description of an element. For an element such as a method,
   * this method could return something like <i>MyPackage.MyClass.MyMethod</i>.
   */
  public String getPresentationElementDescription();
  
  /**
   * Returns a brief description of the element. For example, if the element is a class the this
   * method could return the string "class".
   */
  public String getElementDescription();

  /**
   * Returns a map of properties associated with this element. The type of the properties is
   * <code>(java.lang.String) -> (Object)</code>.
   * <p>
   * Note that you should only rely on the value for a given a property if you know the property
   * ID. This value should <b>not</b> be presented in GUI.
   * </p>
   */
  public LinkedHashMap getProperties();

  /**
   * Returns type of this element.
   */
  public Type getType();

  /**
   * Returns children of this element.
   */
  public ILegacyViolationElementDescriptor[] getChildren();

  /**
   * Appends supplied child element to already existing children collection.
   */
  public void appendChild( ILegacyViolationElementDescriptor child );

  /**
   * Sets children of this element.
   */
  public void setChildren( ILegacyViolationElementDescriptor[] children );

  /**
   * Allows (re)setting properties for this element. The argument type is <code>(String) -> (Object)</code>.
   */
  public void setProperties( LinkedHashMap props );
  
  /**
   * Interface defining types accepted by descriptors.
   */
  public interface Type {
    /**
     * Returns element type name.
     */
    public String getIdentifier();
  }

  /**
   * Returns <code>true</code> if element has been modified after being created.
   */
  public boolean isModified();
}
