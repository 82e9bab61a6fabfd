/*
 * Decides whether a parsed method declaration overrides a method in any ancestor type, or is
 * overridden in any descendant type, using the stored type graph. Each entry point resolves the
 * declaration to its stored IGMethod through GlobalsItemsAPI inside a SessionManager. It then
 * hands that method's type, name, parameter string and constructor flag to a recursive walk over
 * parent or child inheritance links. The walk stops at the first matching method, and a missing
 * stored method or any exception is logged and reported as false.
 */
package com.ellelia.jtest.globals.api;

import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.database.api.entities.IGInheritance;
import com.ellelia.jtest.database.api.entities.IGMethod;
import com.ellelia.jtest.database.api.entities.IGType;
import com.ellelia.jtest.parser.api.java.IXMethodDeclaration;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;
import com.ellelia.jtest.util.TextUtil;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

/**
 * Type and method inheritance API
 */
class GlobalsInheritanceAPI extends DatabaseAPI {

  /**
   * Resolves declarations to their stored methods; it is supplied by the caller rather than
   * created here.
   */
  private final GlobalsItemsAPI _globalsItemsAPI;

  GlobalsInheritanceAPI(IDatabaseFacade databaseFacade, GlobalsItemsAPI globalsItemsAPI) {
    super(databaseFacade);
    _globalsItemsAPI = globalsItemsAPI;
  }

  /**
   * Iterates over {@linkplain IGType#getParents()} checking whether such method overrides itself in parents.
   * @param xMethodDeclaration - current {@linkplain IXMethodDeclaration}
   * @return {@code true} iff current method overrides itself in parents
   */
  boolean isOverriding(IXMethodDeclaration xMethodDeclaration) {
    // The whole inheritance walk runs inside this block, so it happens while the session manager
    // is still open; the manager is closed when the block exits.
    try(SessionManager<IGMethod> sessionManager = new SessionManager<>()) {
      return _globalsItemsAPI.getGMethod(xMethodDeclaration)
          .map(gMethodGProxy -> sessionManager.execute(gMethodGProxy))
          .map(this::isOverridingSingleLevel)
          .orElseGet(() -> {
            // The message names the method by the erased fully qualified name from its binding, or
            // by the declaration's own name when no binding resolves.
            Logger.getLogger().error(MessageFormat.format("GMethod for sMethodId={0} was not found, but should always be found",
                Optional.ofNullable(xMethodDeclaration.resolveBinding())
                    .map(IXMethodBinding::getFullyQNErasure)
                    .orElseGet(() -> xMethodDeclaration.getName().getFullyQualifiedName())));
            return false;});

    } catch (Exception exception) {
      // Any exception from the lookup, the walk or closing the session is logged and turned into
      // false, so callers never receive it.
      Logger.getLogger().error(exception);
      return false;
    }
  }

  /**
   * Iterates over {@linkplain IGType#getChildren()} checking whether such method is overridden in children.
   * @param xMethodDeclaration - current {@linkplain IXMethodDeclaration}
   * @return {@code true} iff current method is overridden in children
   */
  boolean isOverridden(IXMethodDeclaration xMethodDeclaration) {
    // Same shape as isOverriding, but the walk follows child links instead of parent links.
    try(SessionManager<IGMethod> sessionManager = new SessionManager<>()) {
      return _globalsItemsAPI.getGMethod(xMethodDeclaration)
          .map(gMethodGProxy -> sessionManager.execute(gMethodGProxy))
          .map(this::isOverriddenSingleLevel)
          .orElseGet(() -> {
            Logger.getLogger().error(MessageFormat.format("GMethod for sMethodId={0} was not found, but should always be found",
                Optional.ofNullable(xMethodDeclaration.resolveBinding())
                    .map(IXMethodBinding::getFullyQNErasure)
                    .orElseGet(() -> xMethodDeclaration.getName().getFullyQualifiedName())));
            return false;});

    } catch (Exception exception) {
      Logger.getLogger().error(exception);
      return false;
    }
  }

  private boolean isOverridingSingleLevel(IGMethod gMethod) {
    return isOverridingSingleLevel(gMethod.getType(),
                                   gMethod.getName(),
                                   gMethod.getParameters(),
                                   gMethod.isConstructor());
  }

  /**
   * Checks each direct parent's methods, then recurses into that parent, so the whole ancestor
   * chain is searched depth first; a type with no parents yields false.
   */
  private boolean isOverridingSingleLevel(IGType gType, String sMethodName, String sMethodParameters, boolean bIsConstructor) {
    Set<IGInheritance> gParentsInheritance = gType.getParents();
    for (IGInheritance gParentInheritance : gParentsInheritance) {
      IGType gParentType = gParentInheritance.getParent();
      Set<IGMethod> gParentMethods = gParentType.getMethods();

      // A constructor matches only another constructor with an equal parameter string; the name is
      // not compared.
      if (bIsConstructor) {
        for (IGMethod gParentMethod : gParentMethods) {
          if (gParentMethod.isConstructor() && (sMethodParameters.equals(gParentMethod.getParameters()))) {
            return true;
          }
        }
      } else {
        for (IGMethod gParentMethod : gParentMethods) {
          if (sMethodName.equals(gParentMethod.getName())) {
            // A generic candidate is matched by parameter count alone through compareParameters; a
            // non-generic one needs an equal parameter string.
            if (gParentMethod.isGenericMethod()) {
              if (compareParameters(sMethodParameters, gParentMethod.getParameters())) {
                return true;
              }
            } else if (sMethodParameters.equals(gParentMethod.getParameters())) {
              return true;
            }
          }
        }
      }

      // Recursing after the direct check means a nearer parent's methods are examined before that
      // parent's own ancestors.
      if (isOverridingSingleLevel(gParentType, sMethodName, sMethodParameters, bIsConstructor)) {
        return true;
      }
    }

    return false;
  }

  private boolean isOverriddenSingleLevel(IGMethod gMethod) {
    return isOverriddenSingleLevel(gMethod.getType(),
                                   gMethod.getName(),
                                   gMethod.getParameters(),
                                   gMethod.isConstructor());
  }

  /**
   * Mirrors the parent walk over child links: each child's methods are checked first, then that
   * child's descendants, depth first.
   */
  private boolean isOverriddenSingleLevel(IGType gType, String sMethodName, String sMethodParameters,
          boolean bIsConstructor) {
    Set<IGInheritance> gChildrenInheritance = gType.getChildren();
    for (IGInheritance gChildInheritance : gChildrenInheritance) {
      IGType gChildType = gChildInheritance.getChild();
      Set<IGMethod> gChildMethods = gChildType.getMethods();

      if (bIsConstructor) {
        for (IGMethod gChildMethod : gChildMethods) {
          if (gChildMethod.isConstructor() && (sMethodParameters.equals(gChildMethod.getParameters()))) {
            return true;
          }
        }
      } else {
        for (IGMethod gChildMethod : gChildMethods) {
          if (sMethodName.equals(gChildMethod.getName())) {
            if (gChildMethod.isGenericMethod()) {
              if (compareParameters(sMethodParameters, gChildMethod.getParameters())) {
                return true;
              }
            } else if (sMethodParameters.equals(gChildMethod.getParameters())) {
              return true;
            }
          }
        }
      }

      if (isOverriddenSingleLevel(gChildType, sMethodName, sMethodParameters, bIsConstructor)) {
        return true;
      }
    }

    return false;
  }
  
  // Compares only the number of comma-separated parameters
  private boolean compareParameters(String sLeftMethodParameters, String sRightMethodParameters) {
    // A string of two characters or fewer counts as zero parameters; otherwise the count is the
    // number of commas plus one. For example, "(a,b)" gives 2 and "()" gives 0, so "(T,U)" against
    // "(int,long)" returns true.
    int leftNumberParams = 0;
    int rightNumberParams = 0;

    if (sLeftMethodParameters.length() > 2) {
      leftNumberParams = TextUtil.countMatches(sLeftMethodParameters, ",") + 1;
    }
    if (sRightMethodParameters.length() > 2) {
      rightNumberParams = TextUtil.countMatches(sRightMethodParameters, ",") + 1;
    }

    return leftNumberParams == rightNumberParams ? true : false;
  }
}
