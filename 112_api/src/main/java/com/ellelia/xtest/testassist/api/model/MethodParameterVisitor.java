package com.ellelia.xtest.testassist.api.model;

import java.util.Arrays;
import java.util.List;

/**
 * Utility class that can be used to visit the parameters of a method.
 */
public class MethodParameterVisitor {

  public static interface IParameterVisitor {

    /**
     * Visits the given parameter and signals whether to stop traversal.
     *
     * @param  index        the zero-based index of the parameter in the
     *                      method's argument list.
     * @param  type         the type of the parameter.
     * @param  name         the name of the parameter.
     * @param  annotations  the annotation defined on the parameter (if any).
     * @return <code>true</code> if traversal should stop or
     *         <code>false</code> otherwise.
     */
    boolean visit( int index, IModelType type, String name, IModelAnnotation[] annotations )
      throws ModelException;

  }

  /**
   * The visitor to invoke while traversing over the parameters of a method.
   */
  private IParameterVisitor _visitor;

  private MethodParameterVisitor( IParameterVisitor visitor ) {
    _visitor = visitor;
  }

  /**
   * Visits all the parameters of the given method.
   *
   * @param method the method whose parameters to visit.
   * @param visitor the visitor to notify.
   */
  public static void run( IModelMethod method, IParameterVisitor visitor ) throws ModelException {
    new MethodParameterVisitor( visitor ).visit( method );
  }

  /**
   * Finds the first parameter whose type matches one of the given type names.
   *
   * @param method the method whose parameters to search.
   * @param typeNames list of type names to search for.
   * @return an object that can be interrogated about the results of the search.
   */
  public static FirstParamFinder findFirstOfType( IModelMethod method, String...typeNames) throws ModelException {
    FirstParamFinder finder = new FirstParamFinder( typeNames );
    new MethodParameterVisitor(finder).visit(method);
    return finder;
  }

  /* Implementation methods */

  /**
   * Visits the parameters of the given method until the visitor requests to stop.
   *
   * @param  method  the method to visit.
   */
  private void visit(IModelMethod method) throws ModelException {
    // Types and names are read once, and parameters are visited in declaration order. A matching
    // names array is assumed, so names[i] exists for each type.
    IModelType[] types = method.getParameterTypes();
    String[] names = method.getParameterNames();

    for( int i = 0; i < types.length; i++ ) {
      // Annotations are fetched per index just before each visit, so parameters after a stop
      // request are not queried.
      if( _visitor.visit( i, types[i], names[i], method.getParameterAnnotations( i ) ) ) {
        return;
      }
    }
  }

  /**
   * A {@link MethodParameterVisitor.IParameterVisitor} that finds the first
   * parameter whose type matches one of the given list of qualified names.
   */
  public static class FirstParamFinder implements IParameterVisitor {

    private final List<String> _typeNames;

    /**
     * Both fields stay null until a match; they are public for direct reading by callers.
     */
    public IModelType _paramType;
    public String _paramName;

    /**
     * Creates a new parameter finder for the given type names.
     *
     * @param typeNames the list of type names to search for.
     */
    public FirstParamFinder(String...typeNames) {
      _typeNames = Arrays.asList(typeNames);
    }

    @Override
    public boolean visit( int paramIdx, IModelType paramType, String paramName, IModelAnnotation[] annotations ) throws ModelException {
      // Exact qualified-name equality; paramType must be non-null.
      if( _typeNames.contains(paramType.getQName()) ){
        _paramType = paramType;
        _paramName = paramName;
        return true;
      }
      return false;
    }

    /**
     * Returns <code>true</code> if the parameter was found.
     */
    public boolean found() {
      if( _paramType != null ) {
        return true;
      }
      return false;
    }

  }

}
