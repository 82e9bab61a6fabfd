package com.ellelia.xtest.testassist.api.testgen.manipulations;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.syntaxtree.IXBodyDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.IXMethodDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;
import com.ellelia.xtest.testassist.api.syntaxtree.comment.IXComment;
import com.ellelia.xtest.testassist.api.testgen.IImportChanges;
import com.ellelia.xtest.testassist.api.testgen.UpdateAnnotationInfo;

import java.util.Collection;
import java.util.List;

/**
 * The set of operations for making source changes. 
 * It is implemented for each supported language since syntax trees and rewriters
 * are always close connected.
 */
public interface ISyntaxTreeRewriter {
	
	/**
	 * A pending edit produced by applyChanges; nothing changes in the file until apply is called.
	 */
	public interface ITextEdit {
		
		/**
		 * Applies the edit and returns the range to select afterwards, starting from the given
		 * selection hint.
		 */
		public ISourceRange apply( ISourceRange nextSelection );
		
		/**
		 * Works out the selection range from the description's NextSelection setting.
		 */
		public ISourceRange getNextSelectionRange( ISourceManipulationDescription description );
	}
	
	/**
	 * Queues the code lines at the given location relative to node; the text does not change until
	 * applyChanges.
	 */
	public void addSourceChange( final List<String> code, final IXSyntaxTreeNode node, 
			final ISourceGenerationDescription.ChangeLocation location, final IProgressMonitor progress );

	/**
	 * Can throw because import resolution may fail; callers must handle a checked Exception.
	 */
	public void addImportChanges( final IImportChanges importChanges, final IProgressMonitor progress )
			throws Exception;
	
	public void addJavadoc( final String sAdditionalText, final IXBodyDeclaration declaration );
	
	public void addJavadocTag( final String sTag, final IXBodyDeclaration declaration );

	public void deleteJavadocTag( final String sTag, final IXBodyDeclaration declaration );

	public void deleteComment( final IXComment comment );

	public void addThrownExceptions( final Collection<IModelType> exceptions, final IXMethodDeclaration declaration );

	/**
	 * Adds, changes or removes annotations on the given declaration as listed in the infos.
	 */
	public void updateAnnotations( final Collection<UpdateAnnotationInfo> annotations, final IXBodyDeclaration node );
	
	/**
	 * Prepares the state of internal backend to be updated into the file. The changes
	 * are described by the source manipulation descriptions
	 * and applied to the text file by backend.
	 * @param mode should the format be applied with the changes on whole code file,
	 * on the code snippet or not at all.
	 * @param nextSelectionRange the hint for the backend layer about target 
	 * location of the cursor in the modified file.
	 * @param monitor the progress monitor to report about the status of changing
	 * files. 
	 * @throws Exception
	 */
	public ITextEdit applyChanges( final ISourceManipulationEngine.CodeFormatMode mode, final ISourceRange nextSelectionRange, 
			final IProgressMonitor monitor ) throws Exception;
}
