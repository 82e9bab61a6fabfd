/*
 * Works out, from usage records in the database, the narrowest access modifier a type, method or
 * field could be given. It also reports whether a field is ever written and what access a matching
 * method in a supertype imposes. The three usage-based overloads each open a session and load the
 * stored entity by an id built with UniqueIdBuilder. They then walk the parser's enclosing
 * declarations up to the outermost type, fetch the element's usages and fold the getAccessibility
 * result for each using type into a maximum. Caught failures are logged and become an empty result
 * or false instead of being rethrown.
 */
package com.ellelia.jtest.globals.api;

import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.database.api.entities.IGField;
import com.ellelia.jtest.database.api.entities.IGInheritance;
import com.ellelia.jtest.database.api.entities.IGMethod;
import com.ellelia.jtest.database.api.entities.IGType;
import com.ellelia.jtest.database.entities.GField;
import com.ellelia.jtest.database.entities.GFieldUsage;
import com.ellelia.jtest.database.entities.GMethod;
import com.ellelia.jtest.database.entities.GMethodUsage;
import com.ellelia.jtest.database.entities.GType;
import com.ellelia.jtest.database.entities.GTypeUsage;
import com.ellelia.jtest.database.exceptions.DAOException;
import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXMethodDeclaration;
import com.ellelia.jtest.parser.api.java.IXVariableDeclarationFragment;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;

/**
 * Each query method opens its own session and closes it with try-with-resources before returning.
 */
class GlobalsAccessibilityAPI extends DatabaseAPI {

    /**
     * Used only by the inheritance entry point, to find the stored method for a parser
     * declaration.
     */
    private final GlobalsItemsAPI _globalsItemsAPI;

    GlobalsAccessibilityAPI(IDatabaseFacade databaseFacade, GlobalsItemsAPI globalsItemsAPI) {
        super(databaseFacade);
        _globalsItemsAPI = globalsItemsAPI;
    }

    /**
     * Returns empty when the binding, the stored type, the outermost type or every usage is
     * missing. Otherwise it returns the widest modifier required by any type that uses this one.
     * checkInterfaces is true here, so a same-package usage involving an "I" kind yields
     * PACKAGE_PRIVATE instead of PUBLIC.
     */
    Optional<AccessModifier> getMaxAccessibility(IXAbstractTypeDeclaration xAbstractTypeDeclaration) {
        // Step 1: get type we want to check for max accessibility.
        // Step 2: get type usages of original type
        // Step 3: compute accessibility for each type that uses type
        AccessModifier mMax = null;
        try (Session session = getSession()) {
            IXTypeBinding ixTypeBinding = xAbstractTypeDeclaration.resolveBinding();
            if (ixTypeBinding == null) {
                Logger.getLogger().debug("Can not resolve type binding of the "
                    + xAbstractTypeDeclaration.getName().getFullyQualifiedName() + "to get max accessibility.");
                return Optional.empty();
            }
            String id = UniqueIdBuilder.getTypeId(ixTypeBinding);
            IGType gOriginalType = _databaseFacade.getType(session, id);

            if (gOriginalType == null)
                return Optional.empty();

            // Starts as the type itself, which holds when there is no enclosing declaration. A
            // nested type gets its outermost enclosing declaration below, so other members of the
            // same top-level class can count as private access.
            IGType gTopLevelType = gOriginalType;
            IXAbstractTypeDeclaration xAbstractTypeDeclarationBinding = xAbstractTypeDeclaration
                .getEnclosingType2();
            if (xAbstractTypeDeclarationBinding != null) {
                IXAbstractTypeDeclaration searchTopLevelClass = xAbstractTypeDeclarationBinding;
                // Walks outward until a declaration has no enclosing type; for a.Outer.Mid.Inner
                // the loop stops at a.Outer.
                while (searchTopLevelClass.getEnclosingType2() != null) {
                    searchTopLevelClass = searchTopLevelClass.getEnclosingType2();
                }
                String fullName = UniqueIdBuilder.getTypeId(searchTopLevelClass.resolveBinding());
                gTopLevelType = _databaseFacade.getType(session, fullName);
            }

            if (gTopLevelType == null)
                return Optional.empty();

            // Usages are looked up by qualified name, then the using types are loaded in one call
            // from the whole usage list.
            List<GTypeUsage> typeUsages = _databaseFacade.findTypeUsages(session, gOriginalType.getQualifiedName());

            if (typeUsages.isEmpty())
                return Optional.empty();

            List<GType> usageTypes = _databaseFacade.findTypes(session, typeUsages);
            if (usageTypes.size() < 1)
                return Optional.empty();

            // The fold starts at the narrowest modifier and keeps whichever has the larger value,
            // so the result is the modifier with the largest value across all usages.
            mMax = AccessModifier.PRIVATE; // PRIVATE - weakest
            for (GType usageType : usageTypes) {
                // No instance name is passed, so the same-type and nested checks in
                // getAccessibility are never weakened by how the type was referenced.
                AccessModifier mCurrent = getAccessibility(gTopLevelType, gOriginalType, usageType, null, true, true);
                if (mMax.value < mCurrent.value)
                    mMax = mCurrent;
            }
        } catch (DAOException e) {
            Logger.getLogger().error(e);
        } catch (ObjectNotFoundException e) {
            Logger.getLogger().warn("Cannot compute maxAccessibility for the " + xAbstractTypeDeclaration.getSimplyQualifiedName());
        }
        // If an exception is caught before the loop starts, mMax is still null and the result is
        // empty.
        return Optional.ofNullable(mMax);
    }

    /**
     * Follows the same flow as the type overload, but usages come from
     * findMethodUsagesWithExcluded keyed by the stored signature, and each usage's own type is
     * loaded separately.
     */
    Optional<AccessModifier> getMaxAccessibility(IXMethodDeclaration xMethodDeclaration) {
        // Step 1: get method we want to check for max accessibility.
        // Step 2: get method usages of original method
        // Step 3: compute accessibility for each type that uses method

        AccessModifier mMax = null;
        try (Session session = getSession()) {
            // A missing binding and an id that cannot be built both collapse into an empty
            // Optional, so the method returns before any database lookup.
            Optional<String> sMethodId = Optional.ofNullable(xMethodDeclaration.resolveBinding()).flatMap(this::getMethodId);
            if (!sMethodId.isPresent()) {
                return Optional.empty();
            }
            GMethod gMethod = _databaseFacade.getMethod(session, sMethodId.get());

            if (gMethod == null)
                return Optional.empty();

            // Defaults to the method's declaring type; the walk below replaces it with the
            // outermost enclosing declaration whenever there is one.
            IGType gTopLevelType = ((IGMethod) gMethod).getType();
            IXAbstractTypeDeclaration xAbstractTypeDeclarationBinding = xMethodDeclaration.getEnclosingType2();
            if (xAbstractTypeDeclarationBinding != null) {
                IXAbstractTypeDeclaration searchTopLevelClass = xAbstractTypeDeclarationBinding;
                while (searchTopLevelClass.getEnclosingType2() != null) {
                    searchTopLevelClass = searchTopLevelClass.getEnclosingType2();
                }
                String fullName = UniqueIdBuilder.getTypeId(searchTopLevelClass.resolveBinding());
                gTopLevelType = _databaseFacade.getType(session, fullName);
            }

            // The declaring type is checked as well, because it is passed to getAccessibility as
            // the original type.
            if (gTopLevelType == null || ((IGMethod) gMethod).getType() == null)
                return Optional.empty();

            List<GMethodUsage> methodUsages = _databaseFacade.findMethodUsagesWithExcluded(session, ((IGMethod) gMethod).getSignature());
            if (methodUsages.size() < 1) {
                return Optional.empty();
            }
            mMax = AccessModifier.PRIVATE; // PRIVATE - weakest
            for (GMethodUsage methodUsage : methodUsages) {
                // Usages whose using type is not stored are skipped rather than failing the whole
                // computation.
                GType usedInType = _databaseFacade.getType(session, methodUsage.getUsedInType());
                if (usedInType == null) {
                    continue;
                }
                // The instance's qualified name is passed so that a call made through a
                // differently named type is not treated as private.
                AccessModifier mCurrent = getAccessibility(gTopLevelType, ((IGMethod) gMethod).getType(), usedInType,
                    methodUsage.getQualifiedNameOfInstance(), true);
                if (mMax.value < mCurrent.value)
                    mMax = mCurrent;
            }
        } catch (DAOException e) {
            Logger.getLogger().error(e);
        } catch (ObjectNotFoundException ex) {
            Logger.getLogger().warn("Cannot compute maxAccessibility for the "
                + Optional.ofNullable(xMethodDeclaration.resolveBinding())
                    .map(IXMethodBinding::getFullyQualifiedName)
                    .orElseGet(() -> xMethodDeclaration.getName().getFullyQualifiedName()));
        }
        return Optional.ofNullable(mMax);
    }

    /**
     * Mirrors the method overload for fields; the outermost type defaults to the field's declaring
     * type.
     */
    Optional<AccessModifier> getMaxAccessibility(IXVariableDeclarationFragment xVariableDeclarationFragment) {
        // Step 1: get field we want to check for max accessibility.
        // Step 2: get field usages of original field
        // Step 3: compute accessibility for each type that uses field

        AccessModifier mMax = null;
        try (Session session = getSession()) {
            GField gField = _databaseFacade.getField(session, UniqueIdBuilder.getFieldId(xVariableDeclarationFragment));

            if (gField == null)
                return Optional.empty();

            IGType gTopLevelType = ((IGField) gField).getType();
            IGType gOriginalType = ((IGField) gField).getType();

            if (gOriginalType == null)
                return Optional.empty();

            IXAbstractTypeDeclaration xAbstractTypeDeclarationBinding = xVariableDeclarationFragment.getEnclosingType2();
            if (xAbstractTypeDeclarationBinding != null) {
                IXAbstractTypeDeclaration searchTopLevelClass = xAbstractTypeDeclarationBinding;
                while (searchTopLevelClass.getEnclosingType2() != null) {
                    searchTopLevelClass = searchTopLevelClass.getEnclosingType2();
                }
                String fullName = UniqueIdBuilder.getTypeId(searchTopLevelClass.resolveBinding());
                gTopLevelType = _databaseFacade.getType(session, fullName);
            }

            if (gTopLevelType == null)
                return Optional.empty();

            // Usages are keyed by the declaring type's qualified name combined with the field
            // name, not by the id used to load the field.
            String sFieldQId = UniqueIdBuilder.createId(gOriginalType.getQualifiedName(), ((IGField) gField).getName());

            List<GFieldUsage> usages = _databaseFacade.findFieldUsages(session, sFieldQId);

            if (usages.size() < 1)
                return Optional.empty();

            mMax = AccessModifier.PRIVATE; // PRIVATE - weakest
            for (GFieldUsage fieldUsage : usages) {
                GType usedInType = _databaseFacade.getType(session, fieldUsage.getUsedInType());
                if (usedInType == null) {
                    continue;
                }
                // checkTopLevel is false, so a sibling nested in the same top-level class cannot
                // get PRIVATE through the top-level rule. Only same-type usages, or usages from a
                // type enclosing the declaring type, can get PRIVATE.
                AccessModifier mCurrent = getAccessibility(gTopLevelType, gOriginalType, usedInType, fieldUsage.getQualifiedNameOfInstance(),
                    false);
                if (mMax.value < mCurrent.value)
                    mMax = mCurrent;
            }
        } catch (DAOException e) {
            Logger.getLogger().error(e);
        } catch (ObjectNotFoundException e) {
            Logger.getLogger().warn("Cannot compute maxAccessibility for the " + xVariableDeclarationFragment.getName().getFullyQualifiedName());
        }
        return Optional.ofNullable(mMax);
    }

    /**
     * The loaded method is passed through the session manager's execute before the recursive
     * search reads its type, parents and parent methods. The manager is closed when the try ends.
     */
    Optional<AccessModifier> getMaxAccessibilityOfMethodBasedOnInheritance(IXMethodDeclaration xMethodDeclaration) {
        try (SessionManager<IGMethod> sessionManager = new SessionManager<>()) {
            return _globalsItemsAPI.getGMethod(xMethodDeclaration)
                .map(sessionManager::execute)
                .map(gMethod -> getMaxAccessibilityOfMethodBasedOnInheritance(gMethod.getType(), gMethod))
                .orElseGet(() -> {
                    // Reached when no stored method matches. It names the method by its erased
                    // binding name, or by its plain name when there is no binding.
                    Logger.getLogger().error(
                        MessageFormat.format("GMethod for sMethodId={0} was not found, but should always be found",
                            Optional.ofNullable(xMethodDeclaration.resolveBinding())
                                .map(IXMethodBinding::getFullyQNErasure)
                                .orElseGet(() -> xMethodDeclaration.getName().getFullyQualifiedName())));
                    return Optional.empty();
                });
        } catch (ObjectNotFoundException ex) {
            Logger.getLogger().warn("Cannot compute maxAccessibility for the "
                + Optional.ofNullable(xMethodDeclaration.resolveBinding())
                    .map(IXMethodBinding::getFullyQualifiedName)
                    .orElseGet(() -> xMethodDeclaration.getName().getFullyQualifiedName()));
        } catch (Exception e) {
            Logger.getLogger().error(e);
        }

        // Every caught exception ends here, so to callers a failure looks the same as having no
        // inherited constraint.
        return Optional.empty();
    }

    /**
     * Returns true as soon as one usage is not a read access. It returns false when the field is
     * not stored, has no usages, is only ever read, or the lookup throws a DAOException.
     */
    boolean hasWriteAccess(IXVariableDeclarationFragment xVariableDeclarationFragment) {
        try (Session session = getSession()) {
            GField gField = _databaseFacade.getField(session, UniqueIdBuilder.getFieldId(xVariableDeclarationFragment));

            if (gField == null)
                return false;

            String sFieldQId = UniqueIdBuilder.createId(((IGField) gField).getType().getQualifiedName(), ((IGField) gField).getName());

            List<GFieldUsage> usages = _databaseFacade.findFieldUsages(session, sFieldQId);

            if (usages.size() < 1)
                return false;

            for (GFieldUsage fieldUsage : usages) {
                if (!fieldUsage.isReadAccess()) {
                    return true;
                }
            }

        } catch (DAOException e) {
            Logger.getLogger().error(e);
        }
        return false;
    }

    /**
     * Used as a flatMap target, so an id that cannot be built becomes an empty Optional.
     */
    private Optional<String> getMethodId(IXMethodBinding xMethodBinding) {
        return UniqueIdBuilder.getMethodId(xMethodBinding);
    }

    // Looks for the same method declared in a parent type and returns its accessibility
    private Optional<AccessModifier> getMaxAccessibilityOfMethodBasedOnInheritance(IGType gType, IGMethod gMethod) {

        // Empty when the type has no parents, so a method of a root type has no inherited
        // constraint.
        Set<IGInheritance> gParentsInheritance = gType.getParents();

        if (gParentsInheritance.isEmpty())
            return Optional.empty();

        // Parents are searched depth-first: a parent's own ancestors are examined before the next
        // direct parent, and the first match found wins.
        for (IGInheritance gParentInheritance : gParentsInheritance) {
            IGType oParentType = gParentInheritance.getParent();
            Set<IGMethod> gParentMethods = oParentType.getMethods();
            // Constructors are never matched against parents. Because this check sits inside the
            // loop, a constructor yields empty only once a parent exists, which is the same result
            // as having none.
            if (gMethod.isConstructor()) {
                return Optional.empty();
            } else {
                for (IGMethod methodFromParent : gParentMethods) {
                    if (!gMethod.getName().equals(methodFromParent.getName())) {
                        continue;
                    }

                    // A match needs the same name and equal parameter lists; return types are not
                    // compared.
                    boolean isEqual = gMethod.getParameters().equals(methodFromParent.getParameters());
                    if (isEqual) {
                        // A match found in an interface parent is reported as PUBLIC; otherwise
                        // AccessModifier.create turns the parent method's modifiers into the
                        // result.
                        if (oParentType.isInterface()) {
                            return Optional.of(AccessModifier.PUBLIC);
                        } else {
                            return AccessModifier.create(methodFromParent.getModifiers());
                        }
                    }
                }
            }

            Optional<AccessModifier> mCurrent = getMaxAccessibilityOfMethodBasedOnInheritance(oParentType, gMethod);
            if (mCurrent.isPresent())
                return mCurrent;
        }

        return Optional.empty();
    }

    /**
     * Overload with checkInterfaces false, used for methods and fields.
     */
    private AccessModifier getAccessibility(IGType gTopLevelType, IGType gOriginalType, IGType gUsedInType,
        String sQualifiedNameOfInstance, boolean checkTopLevel) {
        return getAccessibility(gTopLevelType, gOriginalType, gUsedInType, sQualifiedNameOfInstance, checkTopLevel, false);
    }

    /**
     * Checks run from narrowest to widest and the first that applies wins. The order is: "I" kind
     * on either side, same type, nested in the same top-level class, nested in the using type,
     * same package, subtype, and otherwise public.
     */
    private AccessModifier getAccessibility(IGType gTopLevelType, IGType gOriginalType,
        IGType gUsedInType, String sQualifiedNameOfInstance, boolean checkTopLevel, boolean checkInterfaces) {
        // With checkInterfaces false, an "I" kind on either side gives PUBLIC even within one
        // package.
        if ("I".equals(gOriginalType.getKind())
            || "I".equals(gUsedInType.getKind())) {
            if (checkInterfaces && gOriginalType.getPackageName().equals(gUsedInType.getPackageName())) {
                return AccessModifier.PACKAGE_PRIVATE;
            } else {
                return AccessModifier.PUBLIC;
            }
        }
        // Stays true when no instance name was given or it equals the original type's qualified
        // name. A usage through another name cannot earn PRIVATE from any check below.
        boolean isQualifiedNameProvided = true;
        if (sQualifiedNameOfInstance != null && !gOriginalType.getQualifiedName().equals(sQualifiedNameOfInstance)) {
            isQualifiedNameProvided = false;
        }
        // When the ids match but the flag is false, the else-if also skips the top-level check and
        // later rules decide.
        if (gOriginalType.getId().equals(gUsedInType.getId()) && isQualifiedNameProvided) {
            return AccessModifier.PRIVATE;
        } else if (checkTopLevel) {
            // The trailing dot keeps a.OuterX from counting as nested in a.Outer. With top-level
            // a.Outer, a user a.Outer.Inner in the same compilation unit gives PRIVATE.
            String sTypeIdWithDot = gTopLevelType.getQualifiedName() + ".";
            if (gOriginalType.getCompilation().getId().equals(gUsedInType.getCompilation().getId())
                && gUsedInType.getQualifiedName().startsWith(sTypeIdWithDot)) {
                if (isQualifiedNameProvided) {
                    return AccessModifier.PRIVATE;
                }
            }
        }
        // Covers the reverse nesting, where the original type sits inside the using type, e.g.
        // original a.Outer.Inner used from a.Outer.
        String sTypeIdWithDot = gUsedInType.getQualifiedName() + ".";
        if (gOriginalType.getCompilation().getId().equals(gUsedInType.getCompilation().getId())
            && gOriginalType.getQualifiedName().startsWith(sTypeIdWithDot)) {
            if (isQualifiedNameProvided) {
                return AccessModifier.PRIVATE;
            }
        }
        // check package
        if (gOriginalType.getPackageName().equals(gUsedInType.getPackageName())) {
            // Reached for different types in one package, or for nested cases whose instance name
            // did not match.
            return AccessModifier.PACKAGE_PRIVATE;
        }
        // check if gUsedInType is a subtype of gOriginalType
        if (isSuperOf(gUsedInType, gOriginalType)) {
            // isSuperOf gets the using type first, so this holds when the original type is the
            // using type or one of its ancestors.
            return AccessModifier.PROTECTED;
        }

        // Different package and no inheritance link between the two types.
        return AccessModifier.PUBLIC;
    }

    /**
     * Depth-first walk up from gParentType through getParents. It returns true when
     * gOriginalType's id is met on the way, including at the starting type.
     */
    private boolean isSuperOf(IGType gParentType, IGType gOriginalType) {
        if (gParentType.getId().equals(gOriginalType.getId())) {
            return true;
        }
        Set<IGInheritance> gInheritances = gParentType.getParents();
        for (IGInheritance gInheritance : gInheritances) {
            if (isSuperOf(gInheritance.getParent(), gOriginalType)) {
                return true;
            }
        }
        return false;
    }
}
