package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.ICfgIdentifierFactory;
import com.ellelia.xtest.language.api.ITypeInfoProvider;
import com.ellelia.xtest.language.api.comparator.ILanguageElementsComparatorProvider;

/**
 * Language-specific entry point supplying the models, identifiers, graph builders and presentation
 * helpers flow analysis needs.
 */
public interface IFlowAnalysisLanguageFactory{

	/**
	 * @return model provider which during flow analysis gives access to all models and other elements to part of
	 * 		     flow analysis which need them.
	 */
	IFALanguageModelProvider getModelProvider();
	
	/**
	 * @return comparator which is able to determine if two language elements are equal.
	 */
	ILanguageElementsComparatorProvider getLanguageElementsComparatorProvider();
	
	/**
	 * @return factory which is able to create control flow graph identifiers for selected element.
	 */
	ICfgIdentifierFactory getCfgIdentifierFactory();
	
	/**
	 * @return factory which is able to create control flow graph.
	 */
	IControlFlowGraphBundleFactory getGraphsBundleFactory();
	
	/**
	 * @return builder of description for violation elements
	 */
	AbstractElementDescriptorsBuilder getElementsDescriptorBuilder(
			IPresentationProvider presentationProvider, IDescriptorTypeChangeListener descriptorTypeChangeListener,
			FlowPath flowPath);

	/**
	 * Returns type information provider for selected language.
	 * 
	 * @return type information provider for selected language
	 */
	ITypeInfoProvider getTypeInfoProvider();

	/**
	 * Language option read by flow analysis that controls completion of violations whose path has
	 * one element.
	 */
	boolean getCompleteOneElementPathViolationsOption();
}
