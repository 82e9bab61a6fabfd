package com.ellelia.jtest.globals.api;

import com.ellelia.jtest.context.api.IJavaFile;
import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.api.entities.IGMethod;
import com.ellelia.jtest.database.api.entities.IGType;
import com.ellelia.jtest.database.entities.GImports;
import com.ellelia.jtest.database.entities.GMethod;
import com.ellelia.jtest.database.entities.GType;
import com.ellelia.jtest.database.entities.GTypeUsage;
import com.ellelia.jtest.database.exceptions.DAOException;
import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXCompilationUnit;
import com.ellelia.jtest.parser.api.java.IXMethodDeclaration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.hibernate.Session;

/**
 * API for solving all *_item tables.
 *
 */
class GlobalsItemsAPI extends DatabaseAPI {

  GlobalsItemsAPI(IDatabaseFacade databaseFacade) {
    super(databaseFacade);
  }

  /**
   * Returns list of all GMethod list labeled by same name
   * @param sMethodName - Name of GMethod
   */
  List<GExternalContainer<IGMethod>> getMethodsByName(String sMethodName) {
    // The session stays open when results are returned, because each GExternalContainer is built
    // with it; it is closed here only when nothing was found or the query failed.
    Session session = getSession();
    List<GExternalContainer<IGMethod>> result = new ArrayList<>();
    List<GMethod> methodByName = null;
    try {
      methodByName = _databaseFacade.getMethodByName(session, sMethodName);
      for (GMethod gMethod : methodByName) {
        result.add(new  GExternalContainer<>(session, gMethod));
      }
      return result;
    } catch (DAOException e) {
      Logger.getLogger().error(e);
    }finally {
      // An empty or failed result has no container to own the session, so it is closed; a
      // non-empty result leaves closing to the holders of the returned containers.
      if (methodByName == null || methodByName.size() < 1) {
        session.close();
      }
    }
    // Reached only after a DAOException; the list returned is then empty, not null.
    return result;
  }

  /**
   * Returns {@linkplain IGType} object compatible with provided {@link IXAbstractTypeDeclaration}.
   * Uses a {@linkplain IDatabaseFacade#getType(Session, String)} query.
   * @param xTypeDeclaration - {@linkplain IXAbstractTypeDeclaration} in question.
   * @return {@linkplain IGType} connected to provided {@linkplain IXAbstractTypeDeclaration}.
   */
  Optional<GExternalContainer<IGType>> getGType(@Nonnull IXAbstractTypeDeclaration xTypeDeclaration) {
    // Empty when the declaration has no binding or no matching type row exists.
    return Optional.ofNullable(xTypeDeclaration.resolveBinding())
        .map(UniqueIdBuilder::getTypeId)
        .flatMap(typeId -> getOptionalGItem(_databaseFacade::getType, typeId));
  }


  /**
   * Returns {@linkplain GImports} objects matching the provided qualified names.
   */
  List<GExternalContainer<GImports>> findImportCycleByName(@Nonnull String... sQualifiedNames) {
    Session session = getSession();
    List<GImports> gImports = null;
    List<GExternalContainer<GImports>> result = new ArrayList<>();
    try {
      gImports = _databaseFacade.findImportsByQName(session, sQualifiedNames);
      for (GImports gimport : gImports) {
        result.add(new GExternalContainer<>(session, gimport));
      }
      return result;
    } catch (DAOException e) {
      Logger.getLogger().error(e);
    }finally {
      // Same ownership rule as getMethodsByName: only an empty or failed lookup closes the
      // session.
      if (gImports == null || gImports.size() < 1) {
        session.close();
      }
    }
    // Unlike getMethodsByName, a DAOException here returns null, so callers must null-check.
    return null;
  }

  Set<String> findAllImportQualifiedNames() {
    // Plain strings need no open session afterwards, so try-with-resources closes it right away.
    try (Session session = getSession()) {
      List<String> allInRange = _databaseFacade.findAllImportsQualifiedNames(session);
      return new HashSet<>(allInRange);
    } catch (DAOException e) {
      Logger.getLogger().error(e);
    }
    // Returns null on a DAOException; an empty database gives an empty set.
    return null;
  }

  /**
   * Returns {@linkplain IGType} object compatible with provided qualified name.
   * @param sQualifiedName - Class qualified name in question.
   */
  List<GExternalContainer<IGType>> findTypeByQualifiedName(@Nonnull String sQualifiedName) {
    Session session = getSession();
    List<GType> gTypes = null;
    List<GExternalContainer<IGType>> result = new ArrayList<>();
    try {
      gTypes = _databaseFacade.findTypeByQualifiedName(session, sQualifiedName);
      for (GType gType : gTypes) {
        result.add(new GExternalContainer<IGType>(session, gType));
      }
      return result;
    } catch (DAOException e) {
      Logger.getLogger().error(e);
    }finally {
      // Returned containers share the open session; it is closed only when no type matched or the
      // query failed.
      if (gTypes == null || gTypes.size() < 1) {
        session.close();
      }
    }
    // Null after a DAOException, while a lookup with no match returns an empty list.
    return null;
  }

  Optional<GExternalContainer<IGCompilation>> getGCompilation(@Nonnull IXCompilationUnit xCompilationUnit) {
    // Empty when the unit has no backing resource. The cast assumes any resource present is an
    // IJavaFile.
    return Optional.ofNullable((IJavaFile) xCompilationUnit.getResource())
        .map(UniqueIdBuilder::getCompilationId)
        .flatMap(compilationId -> getOptionalGItem(_databaseFacade::getCompilation, compilationId));
  }

  /**
   * Returns List of GType for the given usages; a database exception is logged and ignored
   * @param typeUsages - List of GTypeUsage
   */
  List<GExternalContainer<IGType>> getTypeByUsage(List<GTypeUsage> typeUsages) {
    Session session = getSession();
    List<GExternalContainer<IGType>> result = new ArrayList<>();
    List<GType> gTypes = null;
    try {
      gTypes = _databaseFacade.findTypes(session,typeUsages);
      for (GType gType : gTypes) {
        result.add(new GExternalContainer<IGType>(session, gType));
      }
      return result;
    } catch (DAOException e) {
      Logger.getLogger().error(e);
    }finally {
      // The session passes to the returned containers unless the result is empty or the query
      // failed.
      if (gTypes == null || gTypes.size() < 1) {
        session.close();
      }
    }
    return result;
  }

  /**
   * Returns {@linkplain IGMethod} compatible with provided {@linkplain IXMethodDeclaration}
   * Uses a {@linkplain IDatabaseFacade#getMethod(Session, String) query}.
   * @param xMethodDeclaration - {@linkplain IXMethodDeclaration} in question
   * @return {@linkplain IGMethod} connected to provided {@linkplain IXMethodDeclaration}
   */
  Optional<GExternalContainer<IGMethod>> getGMethod(IXMethodDeclaration xMethodDeclaration) {
    // getMethodId itself returns an Optional, so flatMap is used; any missing step gives an empty
    // result.
    return Optional.ofNullable(xMethodDeclaration.resolveBinding())
        .flatMap(UniqueIdBuilder::getMethodId)
        .flatMap(methodId -> getOptionalGItem(_databaseFacade::getMethod, methodId));
  }
}
