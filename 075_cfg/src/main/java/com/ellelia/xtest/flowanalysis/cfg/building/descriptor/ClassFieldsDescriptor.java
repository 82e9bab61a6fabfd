/*
 * Maps a type's fields to flow-graph lvalues. Static fields become global variables, and instance
 * fields become field accesses on the type's this reference. One descriptor per type is built
 * lazily and kept in a shared concurrent cache until clear() empties it. The constructor may add a
 * synthetic accessor for the enclosing instance. getFakeSourceField adds further synthetic fields
 * on demand. Each addition rebuilds the variable array that getVariables returns and getVariable
 * searches by name.
 */
package com.ellelia.xtest.flowanalysis.cfg.building.descriptor;

import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.UCfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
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
 * Describes the fields of a type as variables, providing one cached descriptor per type.
 */
public final class ClassFieldsDescriptor {

  /**
   * Stays null unless the constructor decides the type needs a reference to its enclosing
   * instance.
   */
  private IModelField _enclosingInstanceAccessor = null;
  /**
   * Synthetic fields keyed by name, kept in insertion order so they appear in the variable array
   * in the order they were created.
   */
  private final Map<String, IModelField> _compilerGeneratedFields = new LinkedHashMap<>();

  /**
   * Replaced as a whole by refreshVariables and never edited in place: real fields come first,
   * then synthetic ones.
   */
  private ILValue[] _variables;

  private final IModelType _type;

  private ClassFieldsDescriptor(IModelType type) {
    _type = type;

    // Because && binds tighter than ||, the interface exclusion applies only to nested classes,
    // and lambda types always enter this branch.
    if (UFlags.isLambdaExpression(_type.getFlags()) ||
        isNonStaticNested(_type) && !UFlags.isInterface(_type.getFlags())) {
      // find all declaring methods
      Set<IModelMethod> declaringMethods = new LinkedHashSet<>();
      // Walks up the parent chain while elements are structural, collecting each method that
      // directly encloses a type on the path. The collection runs innermost first and drops
      // duplicates.
      for (IModelElement e = _type; e instanceof IStructuralElement; e = ((IStructuralElement) e).getParent()) {
        IModelElement parent = ((IStructuralElement) e).getParent();
        if (parent instanceof IModelMethod) {
          declaringMethods.add((IModelMethod) parent);
        }
      }

      // skip static methods
      IModelMethod[] aDeclaringMethods = declaringMethods.toArray(new IModelMethod[declaringMethods.size()]);
      // The accessor is skipped only when exactly one enclosing method exists and it is static.
      // For example, an inner class with no enclosing method gets one, a lambda inside a single
      // static method gets none, and a type nested in two methods always gets one.
      if (aDeclaringMethods.length != 1 || !UFlags.isStatic(aDeclaringMethods[0].getFlags())) {
        // create artificial parent accessor
        String accessorName = UModelElement.getArtificialEntityName("parent");
        // The accessor is typed as the declaring type, so the declaring type must be non-null
        // here.
        _enclosingInstanceAccessor = new FakeModelField(_type, _type.getDeclaringType().toGeneralType(), accessorName, true);
        _compilerGeneratedFields.put(accessorName, _enclosingInstanceAccessor);
      }
    }
    refreshVariables();
  }

  public ILValue[] getVariables() {
    return _variables;
  }

  /**
   * @return fake field created if not exists with given parameters
   */
  public synchronized IModelField getFakeSourceField(String name, IModelGeneralType type) {
    // The method is synchronized so the lookup and insert happen together; an existing name
    // returns the stored field and skips the refresh.
    IModelField result = _compilerGeneratedFields.get(name);
    if (result == null) {
      // create artificial receiver accessor
      result = new FakeModelField(_type, type, name, true);
      _compilerGeneratedFields.put(name, result);
      // Without this rebuild the new field would not appear in getVariables or be found by
      // getVariable.
      refreshVariables();
    }
    return result;
  }

  /**
   * @return IModelField for referencing enclosing instance or null if target type does not have and
   *         enclosing instance
   */
  public IModelField getEnclosingInstanceAccessor() {
    return _enclosingInstanceAccessor;
  }

  /**
   * @return variable with given name or null if such name is not declared in this class
   */
  public ILValue getVariable(String name, CfgBuilder builder) {
    // Linear scan that returns the first match by name. For a field access it builds a new access
    // whose receiver comes from UCfgBuilder.findParentField for the field's declaring type,
    // instead of the stored this-based access. Other named variables are returned as stored.
    for (int i = 0; i < _variables.length; i++) {
      ILValue variable = _variables[i];
      if (variable instanceof FieldAccess) {
        IModelField field = ((FieldAccess) variable).getField();
        if (field.getName().equals(name)) {
          return FieldAccess
              .getInstanceFieldAccess(field, UCfgBuilder.findParentField(builder, field.getDeclaringType()));
        }
      } else if (variable instanceof INamedVariable && ((INamedVariable) variable).getName().equals(name)) {
        return variable;
      }
    }
    return null;
  }

  /**
   * Equality and hash use only the type, which matches the one-descriptor-per-type cache.
   */
  @Override
  public boolean equals(Object other) {
    if ((other == null) || (getClass() != other.getClass())) {
      return false;
    }
    return _type.equals(((ClassFieldsDescriptor) other)._type);
  }

  @Override
  public int hashCode() {
    return _type.hashCode();
  }

  /**
   * @return instance of ClassFieldsDescriptor for given type
   */
  public static ClassFieldsDescriptor getDescriptor(IModelType type) {
    // Two threads may both construct a descriptor, but putIfAbsent keeps whichever was stored
    // first and returns it, so every caller gets the same instance; the other one is discarded.
    ClassFieldsDescriptor result = _DESCRIPTORS_CACHE.get(type);
    if (result == null) {
      ClassFieldsDescriptor newDescriptor = new ClassFieldsDescriptor(type);
      result = _DESCRIPTORS_CACHE.putIfAbsent(type, newDescriptor);
      if (result == null) {
        result = newDescriptor;
      }
    }
    return result;
  }

  public static void clear() {
    _DESCRIPTORS_CACHE.clear();
  }

  public static boolean isNonStaticNested(IModelType type) {
    final long flags = type.getFlags();
    // Binary types are always false; otherwise the type must be non-static, non-enum and have a
    // declaring type.
    return !type.isBinary() && !UFlags.isStatic(flags) && !UFlags.isEnum(flags) && type.getDeclaringType() != null;
  }

  /**
   * Field access descriptor
   */
  public static ILValue getFieldAccessDescriptor(IModelField field, IModelType type) {
    // Either argument being null yields null rather than an lvalue.
    if (field == null || type == null) {
      return null;
    }
    if (UFlags.isStatic(field.getFlags())) {
      return GlobalVariable.getGlobalVariable(field, type);
    } else {
      return FieldAccess.getInstanceFieldAccess(field, ThisReference.get(type));
    }
  }

  /**
   * Order example: two declared fields plus the parent accessor give an array of three, with the
   * accessor last.
   */
  private void refreshVariables() {
    List<ILValue> result = new ArrayList<>();
    IModelField[] fields = _type.getFields();
    for (int i = 0; i < fields.length; i++) {
      result.add(getFieldAccessDescriptor(fields[i], _type));
    }
    Iterator<IModelField> iter = _compilerGeneratedFields.values().iterator();
    while (iter.hasNext()) {
      IModelField fakeField = iter.next();
      result.add(getFieldAccessDescriptor(fakeField, _type));
    }
    _variables = result.toArray(new ILValue[result.size()]);
  }

  /**
   * Shared by all builders and threads; entries live until clear() is called.
   */
  private static final ConcurrentHashMap<IModelType, ClassFieldsDescriptor> _DESCRIPTORS_CACHE = new ConcurrentHashMap<>();
}
