package com.ellelia.xtest.language.api.models;

/**
 * The parts of a modeled method that model attributes are attached to: the method itself, a
 * parameter, the returned value and the target object.
 */
public interface IMethodElement {

  /**
   * Returns the method the element belongs to.
   */
  ModelMethod getModelMethod();

  /**
   * The method itself.
   */
  final class Method implements IMethodElement {

    /**
     * None of the element classes defines equals or hashCode, so two elements for the same method
     * compare by identity.
     */
    private final ModelMethod _method;

    public Method( ModelMethod method ) {
      _method = method;
    }

    @Override
    public ModelMethod getModelMethod() {
      return _method;
    }

    @Override
    public String toString() {
      return "method " + _method; //$NON-NLS-1$
    }
  }

  /**
   * A parameter, by its 0 based index.
   */
  final class Parameter implements IMethodElement {

    private final ModelMethod _method;
    private final int _iIndex;

    /**
     * The index is stored as given; it is not checked against the method's parameters here.
     */
    public Parameter( ModelMethod method, int iIndex ) {
      _method = method;
      _iIndex = iIndex;
    }

    @Override
    public ModelMethod getModelMethod() {
      return _method;
    }

    public int getIndex() {
      return _iIndex;
    }

    @Override
    public String toString() {
      // For example, gives "parameter 1 of " followed by the method's own text.
      return "parameter " + _iIndex + " of " + _method; //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * The returned value.
   */
  final class Return implements IMethodElement {

    private final ModelMethod _method;

    public Return( ModelMethod method ) {
      _method = method;
    }

    @Override
    public ModelMethod getModelMethod() {
      return _method;
    }

    @Override
    public String toString() {
      return "returned value of " + _method; //$NON-NLS-1$
    }
  }

  /**
   * The target object ("this").
   */
  final class This implements IMethodElement {

    private final ModelMethod _method;

    public This( ModelMethod method ) {
      _method = method;
    }

    @Override
    public ModelMethod getModelMethod() {
      return _method;
    }

    @Override
    public String toString() {
      return "target object of " + _method; //$NON-NLS-1$
    }
  }
}
