/*
 * Gives flow analysis access to the CFG model archivist and to the provider of thrown types.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.analyser.IThrownTypesProvider;
import com.ellelia.xtest.repository.api.IArchivist;

public interface IFALanguageModelProvider {

	IArchivist getCfgModels();

	IThrownTypesProvider getThrownTypesProvider();
}
