package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelType;

/**
 * If a method is private - it is not accessible - matched
 * If a method is protected, and it is not defined within class hierarchy of declaring type of rootType, it is not accessible).<br>
 * This mean that if protected and extends, class hierarchy of to which it belongs- then it is accessbile - not matchec<br>
 * if the method is public: - it will not match<br>
 * otherwise - it is with default accessmodifier: if it is in same package - accessible (not matched), otherwise it is inaccessible
 * (matched)
 */
public class InaccessibleMethodModelMatcher extends MethodDeclaringTypeMatcher {

  public InaccessibleMethodModelMatcher(IModelType rootType) {
    super(rootType);
  }

  @Override
  public boolean match(IModelMethod meth) {
    long methFlags = meth.getFlags();
    if (UFlags.isPrivate(methFlags)) {
      return true;
    }
    if (UFlags.isProtected(methFlags)) {
      // A protected method is reachable only from the root type's own hierarchy.
      return !isMethodUnderRootType(meth);
    }
    if (UFlags.isPublic(methFlags)) {
      return false;
    }
    // With no access flag set, the method has default access and is matched only if its package
    // differs from the root type's.
    IModelType methDecl = meth.getDeclaringType();
    return areTypesFromDifferentPackage(methDecl, _rootType);
  }

  private boolean areTypesFromDifferentPackage(IModelType t1, IModelType t2) {
    String pack1 = t1 != null ? UModelType.getPackageName(t1) : null;
    String pack2 = t2 != null ? UModelType.getPackageName(t2) : null;
    if (pack1 != null && pack2 != null) {
      return !pack1.equals(pack2);
    }
    // When either package is unknown, including a null type, the types are treated as being in the
    // same package, so the method is not matched.
    return false;
  }
}
