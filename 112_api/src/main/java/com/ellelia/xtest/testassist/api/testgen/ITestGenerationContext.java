package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.testassist.api.model.IModelContext;
import com.ellelia.xtest.testassist.api.model.IModelSourceUnit;
import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.syntaxtree.IXCompilationUnit;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXTypeDeclaration;
import com.ellelia.xtest.testassist.api.testgen.instances.IFactoryMethodChooser;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Context of test generation process.
 * The context is valid only for single test generation process but for distinct test kinds test generation 
 * i.e. one context is valid for acceptable test kinds separately.
 * 
 * Allows to register some information like: added imports, added methods, 
 * added annotations etc. as a result of test generation process.
 */
public interface ITestGenerationContext extends IObjectAccessibilityContext
{
  /**
   * Returns type name in test context code text (simple / qualified / auto).
   * It returns simple name for type from the same package and already imported,
   * and qualified name in all other cases.
   */
  String getTypeName( IModelType type_i ) throws ModelException;
  /**
   * Same simple or qualified rule as the IModelType overload, applied to a unit.
   */
  String getTypeName( IModelUnit type_i ) throws ModelException;
  
  /**
   * @return destination unit where new test code is inserted.  
   */
  IModelSourceUnit getDestination(); 
  
  /**
   * Adds import to test unit.
   * @param importToAdd_i
   */
  void addImport( String importToAdd_i );
  
  /**
   * Adds import to test unit.
   * @param importToAdd_i
   */
  void  addImport( IModelType importToAdd_i );
  
  /**
   * Adds static import to test unit.
   * @param qualifiedName_i
   * @param member_i
   */
  void addStaticMethodImport( String qualifiedName_i, String member_i );
  
  /**
   * Adds static import of type but with overridden members name.
   * @param qualifiedName_i
   * @param member_i
   */
  void addStaticImportTypeOverride( String qualifiedName_i, String member_i );
  
  /**
   * The interface for recording all changes to imports.
   * @return an object recording changes in this context.
   */
  IImportChanges getImportChanges();
  
  /**
   * @return method name for current test method, in case of multiple auto-generated tests for one
   *                        single tested method will be appended numeric suffix.
   */
  String getCurrentTestMethodName();
  
  /**
   * @param testMethodRootName_i
   * @return unique name for new test method,  
   *                        tries to not add numeric suffix if possible
   */
  String getUniqueTestMethodName( String testMethodRootName_i );
  
  /**
   * @param methodNameRoot_i
   * @return unique method name
   */
  String getUniqueMethodName( String methodNameRoot_i );
  
  /**
   * @param varNameRoot_i
   * @return unique name of local variable
   */
  String getUniqueLocalVariableName( String varNameRoot_i );
  
  /**
   * @param fieldNameRoot_i
   * @return unique field name
   */
  String getUniqueFieldName( String fieldNameRoot_i );
  
  /**
   * @param typeNameRoot_i
   * @return unique inner class name
   */
  String getUniqueInnerTypeName( String typeNameRoot_i );
  
  /**
   * Adds taken local variable names uniqueness checking.
   * @param localVariableNames_i
   */
  void addTakenLocalVariableNames( Set<String> localVariableNames_i );
  
  /**
   * Removes variable name from taken names uniqueness checking.
   * Allows to generate new name for variable with given name.
   * @param localVariableName_i
   */
  void removeLocalVariableName( String localVariableName_i );
  
  /**
   * @return <code>true</code> if helper methods should be generated
   * Helper methods: methods that call other utility methods and properly treat thrown exceptions 
   * E.g.:
   * <pre>
   * public static String getInstanceVariable(Object object, String name) {
   *   try {
   *      Field field = ProprieteurReflection.getInstanceVariable(...);
   *      field.setAccessible(true);
   *      return (String) field.get(object);
   *   } catch (Throwable exc) { throw new RuntimeException(exc); }
   * }
   * </pre>
   */
  boolean isGenerateHelperMethods();
  
  /**
   * @return <code>true</code> if generic types should be preserved in tested method.
   * <em>Usage note</em>: If this method is used to check should generic types be preserved or erased then it can
   * return <code>true</code> only in case when generating tests for generic methods (and generic then returned
   * <code>true</code> means "Preserve generics"). This must be done because generating test which resembles generic
   * method usage for classes and methods with no generics is bad practice.
   */
  boolean isPreserveGenericTypes();
  
  /**
   * @return the current method chooser to resolve actual method arguments in case of multiple candidate methods to fill an argument
   */
  IFactoryMethodChooser getFactoryMethodChooser();
  
  /**
   * Sets current factory method chooser. Invoked by Test Generator when initializing state of the generation context before 
   * creating a test. Creators <b>should not</b> use this method.
   * @param chooser_i - the factory method chooser passed to the test generator with a test feeder 
   */
  void setFactoryMethodChooser( IFactoryMethodChooser chooser_i );
  
  /**
   * Adds helper method.
   * @param helperMethod_i as lines of Java code
   */
  void addHelperMethod( List<String> helperMethod_i );
  
  /**
   * @return helper methods added previously
   * @see ITestGenerationContext#addHelperMethod(List)
   */
  List<List<String>> getHelperMethods();
  
  /**
   * Add Javadoc to given element with given name.
   * @param elemName_i - the fully qualified name of class/method/field 
   */
  void addJavadoc( String elemName_i, String javadoc_i );
  
  /**
   * @return map of mappings of element name to his Javadoc 
   * 
   */
  Map<String,String> getJavadocs();
  
  /**
   * Add thrown exception to given element with given name.
   * @param elemName_i - the fully qualified name of class/method/field 
   */
  void addThrownException( String elemName_i, IModelType exception_i );
  
  /**
   * @return map with thrown exceptions assigned to given fully qualified element name.
   */
  Map<String, Set<IModelType>> getThrownExceptions();
  
  /**
   * Adds Java annotation to element with given name.
   * @param elemName_i
   * @param annotation_i
   * @param memberName_i
   * @param memberValue_i
   * @param changeType_i
   */
  void addAnnotation( String elemName_i, String annotation_i, String memberName_i, 
      Object memberValue_i, AnnotationChangeType changeType_i );
  
  /**
   * 
   * @return annotations to modify. 
   */
  Map<String, List<UpdateAnnotationInfo>> getAnnotations();

  /**
   * @return the current model context
   */
  IModelContext getModelContext();
  
  /**
   * Updates model context
   */
  void updateModelContext( IModelContext modelCtx_i );

  /**
   * @return the compilation unit that is the destination for test code.
   */
  IXCompilationUnit getDestinationXCompilationUnit();
  
  /**
   * @return the type declaration object of the type that the test code is appended to - may be null
   * (when test is the top level type of the test unit)
   */
  IXTypeDeclaration getDestinationXTypeDeclaration(); 
  
  
  /**
   * How addAnnotation changes an annotation; UpdateAnnotationInfo validates each kind against the
   * annotation shape. DeleteMember requires a member name and a null value.
   */
  static public enum AnnotationChangeType{
    // do not know if currently annotation exists or not, just replace it
    // not allowed for multi-member
    ReplaceAnnotation,
    // must exist:
    // not allowed for multi-member
    ReplaceMember,
    // must exist: add if not exists or replace all elements
    // replacing easily available using ReplaceMember
    // not allowed for multi-member and single with not array
    UpdateMemberArray,
    DeleteMember;
  };
}
