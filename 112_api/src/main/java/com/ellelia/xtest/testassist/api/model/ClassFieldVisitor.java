package com.ellelia.xtest.testassist.api.model;

import java.util.Arrays;
import java.util.List;

/**
 * Utility class that can be used to visit all fields of a class and
 * all of its superclasses.
 */
public class ClassFieldVisitor {

  public static interface IClassFieldVisitor {

    /**
     * Visits the given field and signals whether to stop traversal.
     *
     * @param  field  the field to visit.
     * @return <code>true</code> if traversal should stop or
     *         <code>false</code> otherwise.
     */
    boolean visit( IModelField field ) throws ModelException;

  }

  /**
   * The visitor to invoke while traversing over the fields in a class.
   */
  private final IClassFieldVisitor _visitor;

  /**
   * The visitor is fixed for the life of one traversal.
   */
  private ClassFieldVisitor( IClassFieldVisitor visitor ) {
    _visitor = visitor;
  }

  /**
   * Visits all the fields in the given class and its superclasses.
   *
   * @param unit    the unit whose fields to visit.
   * @param visitor the visitor to notify.
   */
  public static void run(IModelUnit unit, IClassFieldVisitor visitor) throws ModelException {
    new ClassFieldVisitor(visitor).visit(unit);
  }

  /**
   * Finds the first field matching one of the given type names.
   *
   * @param unit the unit whose fields to search.
   * @param typeNames list of type names to search for.
   * @return an object that can be interrogated about the results of the search.
   */
  public static FieldByTypeFinder findFirst( IModelUnit unit, String...typeNames) throws ModelException {
    FieldByTypeFinder finder = new FieldByTypeFinder(typeNames);
    // Unlike the annotation visitors, unit is not checked for null here.
    new ClassFieldVisitor(finder).visit(unit);
    return finder;
  }

  /**
   * Finds the first field matching the given name.
   *
   * @param unit the unit whose fields to search.
   * @param name the field name to search for.
   * @return an object that can be interrogated about the results of the search.
   */
  public static FieldByNameFinder findByName( IModelUnit unit, String name) throws ModelException {
    FieldByNameFinder finder = new FieldByNameFinder(name);
    new ClassFieldVisitor(finder).visit(unit);
    return finder;
  }

  /**
   * Recursively visits all the fields attached to the given class and its
   * superclasses.
   *
   * @param element the unit to visit.
   */
  private void visit( IModelUnit element ) throws ModelException {
    /* Visit the fields declared in the unit itself */
    for( IModelField field : element.getFields() ) {
      // Fields of the unit itself come first, so a field hides a same-named or same-typed field of
      // a superclass in the search.
      if( _visitor.visit( field ) ) {
        // Returning here also skips every superclass, which is how a finder's stop request ends
        // the whole walk.
        return;
      }
    }
    // Only the superclass chain is followed; interfaces and their constants are not visited.
    try {
      IModelUnit parent = element.getSuperclass();
      if( parent != null ) {
        // Any ModelException thrown further up the chain is caught here, silently ending the walk
        // at that level.
        visit(parent);
      }
    } catch( ModelException ex ) {
      /* Superclass not found. */
    }
  }

  /**
   * A {@link ClassFieldVisitor.IClassFieldVisitor} that finds the first field
   * whose type matches one of the given list of qualified names.
   */
  public static class FieldByTypeFinder implements IClassFieldVisitor 
  {
    private final List<String> _typeNames;
    /**
     * The found field.
     */
    public IModelField foundField;

    /**
     * Creates a new field finder for the given type names.
     *
     * @param typeNames the list of type names to search for.
     */
    public FieldByTypeFinder(String...typeNames ) {
      // The match is an exact qualified-name equality, so generic or array decorations in
      // getQName() must match exactly.
      _typeNames =Arrays.asList(typeNames);
    }

    @Override
    public boolean visit( IModelField field ) throws ModelException {
      IModelType type = field.getType();
      // Fields whose type cannot be resolved (null) never match.
      if( type != null && _typeNames.contains(type.getQName())) {
        foundField = field;
        return true;
      }
      return false;
    }
    /**
     * @return true iff field was found
     */
    public boolean found() {
      // Remains false until visit records a match; the finder keeps its first match because
      // traversal stops there.
      if( foundField != null ) {return true;}
      return false;
    }
  }

  /**
   * A {@link ClassFieldVisitor.IClassFieldVisitor} that finds the first field
   * whose name matches the given name.
   */
  public static class FieldByNameFinder implements IClassFieldVisitor
  {
    private final String _name;
    /**
     * The found field.
     */
    public IModelField foundField;

    /**
     * Creates a new field finder for the given field name.
     *
     * @param inName the name of the field we are looking for.
     */
    public FieldByNameFinder( String inName ) {
      _name = inName;
    }

    @Override
    public boolean visit( IModelField field ) throws ModelException {
      // Comparison is case-sensitive; a null _name throws here.
      if(_name.equals(field.getName())) {
        foundField = field;
        return true;
      }
      return false;
    }
    /**
     * @return true iff field was found
     */
    public boolean found() {
      if( foundField != null ) {return true;}
      return false;
    }
  }

}
