/*
 * Records the type each usage node refers to, paired with the compilation given at construction
 * and a database id for the type whose code holds the node. collect resolves the node's binding,
 * maps that binding to a type, then resolves the enclosing type's binding and gets its identifier
 * before it adds a GTypeUsage to a set. getUsages returns everything collected so far. Any missing
 * binding, type or file makes collect drop the node without recording it.
 */
package com.ellelia.jtest.globals.analyzer.agents.usages;

import com.ellelia.jtest.database.IdCreator;
import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.entities.GIdentifier;
import com.ellelia.jtest.database.entities.GTypeUsage;
import com.ellelia.jtest.database.factories.GTypeUsageFactory;
import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXClassInstanceCreation;
import com.ellelia.jtest.parser.api.java.IXConstructorInvocation;
import com.ellelia.jtest.parser.api.java.IXSimpleName;
import com.ellelia.jtest.parser.api.java.IXSuperConstructorInvocation;
import com.ellelia.jtest.parser.api.java.binding.IXAnnotationBinding;
import com.ellelia.jtest.parser.api.java.binding.IXBinding;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;
import com.ellelia.jtest.parser.api.java.binding.IXVariableBinding;

import java.util.HashSet;
import java.util.Set;

public class UsageTypeListener implements IUsageListener {
	
	/**
	 * A set, so a usage equal to one already held, by GTypeUsage's equals and hashCode, is stored
	 * once.
	 */
	private final Set< GTypeUsage > _gTypeUsages = new HashSet<GTypeUsage>( 100 );
	
	private final IGCompilation enclosingCompilation;
	
	public UsageTypeListener(IGCompilation compilation) {
		enclosingCompilation = compilation;
	}
	
	@Override
	public boolean collect( IXASTNode xNode ) {
		IXBinding binding = getNodeBinding( xNode );
		if( binding == null ) {
			return false;
		}
		
		// Example: a simple name for a local variable gives a variable binding and counts as a
		// usage of the variable's declared type, while a constructor call counts as a usage of the
		// constructor's declaring class.
		IXTypeBinding xTypeBinding = getTypeBinding( binding );
		if( xTypeBinding == null ) {
			return false;
		}
		// the usage is recorded against the type enclosing the node
		IXAbstractTypeDeclaration xEnclosingType = xNode.getEnclosingType2();
		if( xEnclosingType == null ) {
			return false;
		}
		IXTypeBinding typeBinding = xEnclosingType.resolveBinding();
		// No type id can be built without a binding and its file, so the node is dropped with a
		// warning.
		if (typeBinding == null || typeBinding.getFile() == null) {
			Logger.getLogger().warn("Got null binding for:"+ xEnclosingType.getSimplyQualifiedName() 
												+" and file path="+ xEnclosingType.getFilePath());
			return false;
		} 
		String sTypeId = UniqueIdBuilder.getTypeId(typeBinding);
		GIdentifier gIdentifier = new GIdentifier(sTypeId, "T");
	     
        // The returned identifier replaces the one built above and supplies the numeric id stored
        // with the usage.
        gIdentifier = IdCreator.checkAndCreateId(gIdentifier);
        Long lTypeId = gIdentifier.getId();
       
		_gTypeUsages.add( GTypeUsageFactory.newInstance( getTypeQualifiedName( xTypeBinding ),
														 enclosingCompilation, lTypeId));
		// Returns false even after recording, so the node is never claimed and a UsageSearcher
		// still offers it to later listeners.
		return false;
	}
	
	public GTypeUsage[] getUsages() {
		return _gTypeUsages.toArray( new GTypeUsage[_gTypeUsages.size()] );
	}
	
	/**
	 * Nodes of any other type give null, which collect treats as no usage.
	 */
	private static IXBinding getNodeBinding(IXASTNode xNode) {
		switch( xNode.getNodeType() ) {
			case 42: {
				IXSimpleName xSimpleName = (IXSimpleName)xNode;
				return xSimpleName.resolveBinding();
			}
			case 17: {
				IXConstructorInvocation xConstructorInv = (IXConstructorInvocation)xNode;
				return xConstructorInv.resolveConstructorBinding();
			}
			case 46: {
				IXSuperConstructorInvocation xConstructorInv = (IXSuperConstructorInvocation)xNode;
				return xConstructorInv.resolveConstructorBinding();
			}
			case 14: {
				IXClassInstanceCreation classInstanceCreation = (IXClassInstanceCreation)xNode;
				return classInstanceCreation.resolveConstructorBinding();
			}
			default:
				return null;
		}
	}
	
	/**
	 * A type binding maps to itself, a method or constructor binding to its declaring class, a
	 * variable binding to its declared type and an annotation binding to its annotation type.
	 * Other kinds give null.
	 */
	private static IXTypeBinding getTypeBinding( IXBinding binding ) {
		switch( binding.getKind() ) {
			case 2:
				return (IXTypeBinding)binding;
			case 4: {
				IXMethodBinding xMethodBinding = (IXMethodBinding)binding;
				return xMethodBinding.getDeclaringClass();
			}
			case 3: {
				IXVariableBinding xVariableBinding = (IXVariableBinding)binding;
				return xVariableBinding.getType();
			}
			case 5: {
				IXAnnotationBinding xAnnotationBinding = (IXAnnotationBinding)binding;
				return xAnnotationBinding.getAnnotationType();
			}
			default:
				return null;
		}
	}
	
	private static String getTypeQualifiedName( IXTypeBinding xTypeBinding ) {
		return xTypeBinding.isLocal() ? xTypeBinding.getBinaryName() : xTypeBinding.getQualifiedName();
	}
	
}
