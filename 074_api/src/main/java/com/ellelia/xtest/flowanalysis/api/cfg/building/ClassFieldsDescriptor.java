/*
 * Describes the variables that code inside one model type can reach as fields, and keeps one
 * shared descriptor per type in a concurrent cache. getDescriptor builds a descriptor on first
 * request. The constructor may add an artificial enclosing-instance field, then builds the
 * variable array from the type's model fields and the generated fields. getFakeSourceField can add
 * more generated fields later, and each addition rebuilds that array. getVariable looks names up
 * in the array and rebases instance field accesses for the builder that asks.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.FieldAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.GlobalVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.INamedVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ThisReference;
import com.ellelia.xtest.language.api.FakeModelField;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IStructuralElement;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <code>ClassFieldsDescriptor</code> provides information about a <code>Class</code>
 * including all of the fields accessible to it.
 */
public final class ClassFieldsDescriptor {

  /**
   * Fake field giving access to the enclosing instance of a non-static nested class or a lambda
   * expression, or <code>null</code> when there is no such access.
   */
  private IModelField _enclosingInstanceAccessor = null;
  /**
   * Generated fields keyed by name, in insertion order, so refreshVariables lists them in the
   * order they were created; a name maps to at most one field.
   */
  private final Map<String, IModelField> _compilerGeneratedFields = new LinkedHashMap<String, IModelField>();

  /**
   * Variables built from model fields and from _compilerGeneratedFields
   */
  private ILValue[] _variables;
  private final IModelType _type;

  private ClassFieldsDescriptor(IModelType type) {
    _type = type;
    // Precedence makes this "lambda, or (non-static nested and not an interface)".
    if (UFlags.isLambdaExpression(_type.getFlags()) ||
        isNonStaticNested(_type) && !UFlags.isInterface(_type.getFlags())) {
      Set<IModelMethod> declaringMethods = new LinkedHashSet<IModelMethod>();
      IModelElement e = _type;
      while (e instanceof IStructuralElement) {
        IModelElement parent = ((IStructuralElement)e).getParent();
        if (parent instanceof IModelMethod) {
          declaringMethods.add((IModelMethod)parent);
        }
        e = parent;
      }
      // Collects every method found among the type's ancestors by walking getParent() until an
      // element is not an IStructuralElement.
      IModelMethod[] aDeclaringMethods = declaringMethods.toArray(new IModelMethod[declaringMethods.size()]);
      /*
       * We add the fake field for outer fields access only in case of a nested inner class,
       * and not anonymous inner class OR nested inner class but in a static declaring method.
       * E.g.,
       *    // has enclosing instance access
       *    Object o = new Object() { 
       *      ...  
       *    };
       *    
       *    // no enclosing instance access
       *    static void m() {
       *      Object o = new Object() { 
       *        ...  
       *      };
       *    }
       */
      if (aDeclaringMethods.length != 1 || !UFlags.isStatic(aDeclaringMethods[0].getFlags())) {
        // Example: an anonymous class in static method m gives {m}, which is static, so no
        // accessor is added. A member inner class gives 0 methods, and a class nested in two
        // methods gives 2; both get the accessor.
        String accessorName = UModelElement.getArtificialEntityName("parent");
        _enclosingInstanceAccessor = new FakeModelField(_type, _type.getDeclaringType().toGeneralType(), accessorName,
                                                                     true);
        _compilerGeneratedFields.put(accessorName, _enclosingInstanceAccessor);
      }
    }
    refreshVariables();
  }

  /**
   * Returns the current array; a later getFakeSourceField replaces it with a new array rather than
   * changing this one.
   */
  public ILValue[] getVariables() {
    return _variables;
  }

  /**
   * Returns the existing generated field of that name and ignores the type argument in that case.
   * Otherwise it creates, stores and adds the field to the variables.
   */
  public synchronized IModelField getFakeSourceField(String name, IModelGeneralType type) {
    IModelField result = _compilerGeneratedFields.get(name);
    if (result == null) {
      result = new FakeModelField(_type, type, name, true);
      _compilerGeneratedFields.put(name, result);
      refreshVariables();
    }
    return result;
  }

  public IModelField getEnclosingInstanceAccessor() {
    return _enclosingInstanceAccessor;
  }

  /**
   * Linear search by name over the variables. Model fields come before generated ones, so the
   * first match wins. Returns null when nothing matches.
   */
  public ILValue getVariable(String name, CfgBuilder builder) {
    for (int i = 0; i < _variables.length; i++) {
      ILValue variable = _variables[i];
      if (variable instanceof FieldAccess) {
        IModelField field = ((FieldAccess)variable).getField();
        if (field.getName().equals(name)) {
          // An instance field access is rebuilt on the object that UCfgBuilder.findParentField
          // gives for the field's declaring type in this builder, not on the stored
          // this-reference.
          return FieldAccess.getInstanceFieldAccess(field, //
              UCfgBuilder.findParentField(builder, field.getDeclaringType()));
        }
      } else if (variable instanceof INamedVariable) {
        if (((INamedVariable)variable).getName().equals(name)) {
          return variable;
        }
      }
    }
    return null;
  }

  @Override
  public boolean equals(Object other) {
    if (other == null || this.getClass() != other.getClass()) {
      return false;
    }

    // Identity is the described type alone, matching hashCode.
    return _type.equals(((ClassFieldsDescriptor)other)._type);
  }

  @Override
  public int hashCode() {
    return _type.hashCode();
  }

  public static ClassFieldsDescriptor getDescriptor(IModelType type) {
    ClassFieldsDescriptor result = _DESCRIPTORS_CACHE.get(type);
    if (result == null) {
      ClassFieldsDescriptor newDescriptor = new ClassFieldsDescriptor(type);
      // If two threads race, putIfAbsent keeps the first stored descriptor and the loser's new
      // instance is discarded, so all callers share one instance per type.
      result = _DESCRIPTORS_CACHE.putIfAbsent(type, newDescriptor);
      if (result == null) {
        result = newDescriptor;
      }
    }
    return result;
  }

  /**
   * Empties the cache; later calls build fresh descriptors, while callers keep any they already
   * hold.
   */
  public static void clear() {
    _DESCRIPTORS_CACHE.clear();
  }

  /**
   * True only for source (non-binary), non-static, non-enum types that have a declaring type.
   */
  public static boolean isNonStaticNested(IModelType type) {
    long flags = type.getFlags();
    return !type.isBinary() &&
        !UFlags.isStatic(flags) &&
        !UFlags.isEnum(flags) &&
        type.getDeclaringType() != null;
  }

  /**
   * Returns null if either argument is null. Static fields map to a global variable; other fields
   * map to an access on this type's this-reference.
   */
  public static ILValue getFieldAccessDescriptor(IModelField field, IModelType type) {
    if (field == null || type == null) {
      return null;
    } else if (UFlags.isStatic(field.getFlags())) {
      return GlobalVariable.getGlobalVariable(field, type);
    } else {
      return FieldAccess.getInstanceFieldAccess(field, ThisReference.get(type));
    }
  }

  /**
   * Regenerates {@link #_variables}
   */
  private void refreshVariables() {
    List<ILValue> result = new ArrayList<ILValue>();
    // Model fields first, then generated fields, each converted by getFieldAccessDescriptor.
    IModelField[] fields = _type.getFields();
    for (int i = 0; i < fields.length; i++) {
      result.add(getFieldAccessDescriptor(fields[i], _type));
    }

    for (Iterator<IModelField> iter = _compilerGeneratedFields.values().iterator(); iter.hasNext();) {
      IModelField fakeField = iter.next();
      result.add(getFieldAccessDescriptor(fakeField, _type));
    }
    _variables = result.toArray(new ILValue[result.size()]);
  }

  /**
   * Keyed by model type; shared by all threads and emptied only by clear().
   */
  private static final ConcurrentHashMap<IModelType, ClassFieldsDescriptor> _DESCRIPTORS_CACHE = new ConcurrentHashMap<IModelType, ClassFieldsDescriptor>();
}
