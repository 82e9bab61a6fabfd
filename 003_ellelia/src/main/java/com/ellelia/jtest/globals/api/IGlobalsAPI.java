package com.ellelia.jtest.globals.api;

import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.api.entities.IGFieldUsage;
import com.ellelia.jtest.database.api.entities.IGMethod;
import com.ellelia.jtest.database.api.entities.IGType;
import com.ellelia.jtest.database.entities.GImports;
import com.ellelia.jtest.database.entities.GTypeUsage;
import com.ellelia.jtest.globals.exceptions.UnrecognizedQNameException;
import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXCompilationUnit;
import com.ellelia.jtest.parser.api.java.IXEnumConstantDeclaration;
import com.ellelia.jtest.parser.api.java.IXMethodDeclaration;
import com.ellelia.jtest.parser.api.java.IXVariableDeclarationFragment;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nonnull;

/**
 * Queries of the globals database for the rules: types, methods, fields, their usages, inheritance,
 * accessibility and imports.
 */
public interface IGlobalsAPI {

  /**
   * Method names carry no unique constraint, so a name can match methods of several types.
   */
  List<GExternalContainer<IGMethod>> getMethodsByName(String sMethodName);

  Optional<GExternalContainer <IGType>> getGType(@Nonnull IXAbstractTypeDeclaration xTypeDeclaration );

  /**
   * Takes any number of names. A call with no arguments passes an empty array.
   */
  List<GExternalContainer<GImports>> findImportCycleByName( @Nonnull String ... sQualifiedNames);

  Set<String> findAllImportQualifiedNames();

  /**
   * Returns a list because QUALIFIED_NAME carries no unique constraint in G_TYPE, so several rows
   * may match.
   */
  List<GExternalContainer<IGType>> findTypeByQualifiedName( @Nonnull String sQualifiedName );

  Optional<GExternalContainer<IGCompilation>> getGCompilation(@Nonnull IXCompilationUnit xCompilationUnit);

  /**
   * The overloads that take a type, method or variable declaration may throw
   * UnrecognizedQNameException. The ones taking a method name or an enum constant declare no
   * checked exception.
   */
  boolean isUsed(IXAbstractTypeDeclaration xOriginalType) throws UnrecognizedQNameException;

  boolean isUsed(IXMethodDeclaration xMethodDeclaration) throws UnrecognizedQNameException;

  boolean isUsed(String sMethodQualifiedName);

  boolean isUsed(IXVariableDeclarationFragment xVariableDeclarationFragment) throws UnrecognizedQNameException;

  boolean isUsed( IXEnumConstantDeclaration xEnumConstant );

  boolean isOverriding( IXMethodDeclaration xMethodDeclaration );

  boolean isOverridden( IXMethodDeclaration xMethodDeclaration );

  Optional<AccessModifier> getMaxAccessibility( IXAbstractTypeDeclaration xAbstractTypeDeclaration );

  Optional<AccessModifier> getMaxAccessibility( IXMethodDeclaration xMethodDeclaration );

  List<GExternalContainer<GTypeUsage>> getTypeUsage(String sQualifiedName);

  List<GExternalContainer<IGType>> getTypeByUsage(List<GTypeUsage> typeUsages);

  Optional<AccessModifier> getMaxAccessibility(IXVariableDeclarationFragment xVariableDeclarationFragment);

  Optional< AccessModifier > getMaxAccessibilityOfMethodBasedOnInheritance( IXMethodDeclaration xMethodDeclaration );

  boolean hasWriteAccess( IXVariableDeclarationFragment xVariableDeclarationFragment );

  List<GExternalContainer <IGFieldUsage>> getGFieldUsages( IXVariableDeclarationFragment xVariableDeclarationFragment );

  Optional<GExternalContainer<IGMethod>> getGMethod(IXMethodDeclaration xMethodDeclaration);
}
