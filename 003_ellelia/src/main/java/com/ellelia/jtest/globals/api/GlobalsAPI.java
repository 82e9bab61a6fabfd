/*
 * Answers queries about the stored global data by passing each call to one of four helpers built
 * from the same database facade. Item lookups go to the items helper, usage questions to the
 * usages helper, overriding checks to the inheritance helper and access levels to the
 * accessibility helper. The last two also read through the items helper. No method here adds logic
 * of its own, so results, empties and exceptions are whatever the chosen helper produces.
 */
package com.ellelia.jtest.globals.api;

import com.ellelia.jtest.database.api.IDatabaseFacade;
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
 * 
 * This class is used for making query to the 'globals database'.
 * It gives possibility to read information from 'globals database' by Hibernate.
 * 
 **/
public class GlobalsAPI extends DatabaseAPI implements IGlobalsAPI{

	/**
	 * Shared with the accessibility and inheritance helpers, so all three read items through this
	 * one object.
	 */
	private final GlobalsItemsAPI _globalsItemsAPI;
	private final GlobalsUsagesAPI _globalsUsagesAPI;
	private final GlobalsAccessibilityAPI _globalsAccessibilityAPI;
	private final GlobalsInheritanceAPI _globalsInheritanceAPI;
	
	public GlobalsAPI( IDatabaseFacade databaseFacade ) {
		super( databaseFacade );
		// Must be assigned before the last two helpers are built, since both take it.
		_globalsItemsAPI = new GlobalsItemsAPI( databaseFacade );
		_globalsUsagesAPI = new GlobalsUsagesAPI( databaseFacade );
		_globalsAccessibilityAPI = new GlobalsAccessibilityAPI( databaseFacade, _globalsItemsAPI );
		_globalsInheritanceAPI = new GlobalsInheritanceAPI( databaseFacade, _globalsItemsAPI );
	}

	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#getMethodsByName(java.lang.String)
	 */
	@Override
	public List<GExternalContainer<IGMethod>> getMethodsByName(String sMethodName) {
		// Each returned container keeps a session open until the caller calls its close method.
		return _globalsItemsAPI.getMethodsByName( sMethodName );
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#getGType(com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration)
	 */
	@Override
	public Optional<GExternalContainer <IGType>> getGType(@Nonnull IXAbstractTypeDeclaration xTypeDeclaration ) {
		// A present result holds a session that the caller must release with close.
		return _globalsItemsAPI.getGType( xTypeDeclaration );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#findImportCycleByName(java.lang.String[])
	 */
	@Override
	public List<GExternalContainer<GImports>> findImportCycleByName( @Nonnull String ... sQualifiedNames) {
		// The varargs names go unchanged to the items helper, and every container in the returned
		// list must be closed.
		return _globalsItemsAPI.findImportCycleByName( sQualifiedNames );
	}

	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#findAllImportQualifiedNames()
	 */
	@Override
	public Set<String> findAllImportQualifiedNames() {
		// Returns plain strings rather than containers, so there is no session here for the caller
		// to close.
		return _globalsItemsAPI.findAllImportQualifiedNames();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#findTypeByQualifiedName(java.lang.String)
	 */
	@Override
	public List<GExternalContainer<IGType>> findTypeByQualifiedName( @Nonnull String sQualifiedName ) {
		// Returns a list rather than an Optional, so more than one stored type can match a single
		// qualified name.
		return _globalsItemsAPI.findTypeByQualifiedName( sQualifiedName );
	}

	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#getGCompilation(com.ellelia.jtest.parser.api.java.IXCompilationUnit)
	 */
	@Override
	public Optional<GExternalContainer<IGCompilation>> getGCompilation(@Nonnull IXCompilationUnit xCompilationUnit) {
		// Like getGType, a present result must be closed by the caller.
		return _globalsItemsAPI.getGCompilation( xCompilationUnit );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#isUsed(com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration)
	 */
	@Override
	public boolean isUsed(IXAbstractTypeDeclaration xOriginalType) throws UnrecognizedQNameException {
		// The checked UnrecognizedQNameException from the usages helper reaches the caller
		// unchanged, because nothing here catches it.
		return _globalsUsagesAPI.isUsed( xOriginalType );
	}

	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#isUsed(com.ellelia.jtest.parser.api.java.IXMethodDeclaration)
	 */
	@Override
	public boolean isUsed(IXMethodDeclaration xMethodDeclaration) throws UnrecognizedQNameException {
		// Same exception pass-through as the type overload.
		return _globalsUsagesAPI.isUsed( xMethodDeclaration );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#isUsed(java.lang.String)
	 */
	@Override
	public boolean isUsed(String sMethodQualifiedName) {
		// Unlike the declaration overloads, this one takes a method's qualified name as a string
		// and declares no checked exception.
		return _globalsUsagesAPI.isUsed( sMethodQualifiedName );
	}

	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#isUsed(com.ellelia.jtest.parser.api.java.IXVariableDeclarationFragment)
	 */
	@Override
	public boolean isUsed(IXVariableDeclarationFragment xVariableDeclarationFragment)
			throws UnrecognizedQNameException {
		// Field usage is checked per declaration fragment, so a declaration with several variables
		// is asked about one variable at a time.
		return _globalsUsagesAPI.isUsed( xVariableDeclarationFragment );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#isUsed(com.ellelia.jtest.parser.api.java.IXEnumConstantDeclaration)
	 */
	@Override
	public boolean isUsed( IXEnumConstantDeclaration xEnumConstant ) {
		// Declares no checked exception, unlike the type, method and field overloads.
		return _globalsUsagesAPI.isUsed( xEnumConstant );
	}

	/**
	 * isOverriding and isOverridden are both answered by the inheritance helper.
	 */
	@Override
	public boolean isOverriding( IXMethodDeclaration xMethodDeclaration ) {
		return _globalsInheritanceAPI.isOverriding( xMethodDeclaration );
	}
	
	@Override
	public boolean isOverridden( IXMethodDeclaration xMethodDeclaration ) {
		return _globalsInheritanceAPI.isOverridden( xMethodDeclaration );
	}
	
	/**
	 * The getMaxAccessibility overloads for types, methods and fields all go to the accessibility
	 * helper. Results can be ranked with AccessModifier.isLessAccessible, where PUBLIC is 4 and
	 * PRIVATE is 1.
	 */
	@Override
	public Optional<AccessModifier> getMaxAccessibility( IXAbstractTypeDeclaration xAbstractTypeDeclaration ) {
		return _globalsAccessibilityAPI.getMaxAccessibility( xAbstractTypeDeclaration );
	}

	@Override
	public Optional<AccessModifier> getMaxAccessibility( IXMethodDeclaration xMethodDeclaration ) {
		return _globalsAccessibilityAPI.getMaxAccessibility( xMethodDeclaration );
	}

	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#getTypeUsage(java.lang.String)
	 */
	@Override
	public List<GExternalContainer<GTypeUsage>> getTypeUsage(String sQualifiedName) {
		// Goes to the usages helper, while getTypeByUsage goes to the items helper and takes plain
		// GTypeUsage objects. Usages from here must therefore be unwrapped with getGElement before
		// they are passed there.
		return _globalsUsagesAPI.getTypeUsage( sQualifiedName );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#getTypeByUsage(java.util.List)
	 */
	@Override
	public List<GExternalContainer<IGType>> getTypeByUsage(List<GTypeUsage> typeUsages) {
		return _globalsItemsAPI.getTypeByUsage( typeUsages );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#getMaxAccessibility(com.ellelia.jtest.parser.api.java.IXVariableDeclarationFragment)
	 */
	@Override
	public Optional<AccessModifier> getMaxAccessibility(IXVariableDeclarationFragment xVariableDeclarationFragment) {
		// The field overload, which uses the same accessibility helper as the type and method
		// overloads.
		return _globalsAccessibilityAPI.getMaxAccessibility( xVariableDeclarationFragment );
	}

	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#getMaxAccessibilityOfMethodBasedOnInheritance(com.ellelia.jtest.parser.api.java.IXMethodDeclaration)
	 */
	@Override
	public Optional< AccessModifier > getMaxAccessibilityOfMethodBasedOnInheritance( IXMethodDeclaration xMethodDeclaration ) {
		// Kept separate from the method overload of getMaxAccessibility, although both go to the
		// accessibility helper.
		return _globalsAccessibilityAPI.getMaxAccessibilityOfMethodBasedOnInheritance( xMethodDeclaration );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#hasWriteAccess(com.ellelia.jtest.parser.api.java.IXVariableDeclarationFragment)
	 */
	@Override
	public boolean hasWriteAccess( IXVariableDeclarationFragment xVariableDeclarationFragment ) {
		// Write access is decided by the accessibility helper, not by the usages helper.
		return _globalsAccessibilityAPI.hasWriteAccess( xVariableDeclarationFragment );
	}

	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#getGFieldUsages(com.ellelia.jtest.parser.api.java.IXVariableDeclarationFragment)
	 */
	@Override
	public List<GExternalContainer <IGFieldUsage>> getGFieldUsages( IXVariableDeclarationFragment xVariableDeclarationFragment ) {
		// Field usages come from the usages helper, and each returned container must be closed by
		// the caller.
		return _globalsUsagesAPI.getGFieldUsages( xVariableDeclarationFragment );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ellelia.jtest.globals.api.IGlobalsAPI#getGMethod(com.ellelia.jtest.parser.api.java.IXMethodDeclaration)
	 */
	@Override
	public Optional<GExternalContainer<IGMethod>> getGMethod(IXMethodDeclaration xMethodDeclaration){
		// Looks up a method by its declaration through the items helper, the same helper that
		// getMethodsByName uses.
		return _globalsItemsAPI.getGMethod( xMethodDeclaration );
	}
	
}
