/*
 * Looks up a language model by unique id. On a miss it asks the configured graphs repository to
 * load that element's language data and retries once. A second miss is logged and yields null.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

public class ULanguageRepository {

	@SuppressWarnings("unchecked")
	public static synchronized <TModel extends IModelAtom> TModel retrieveOrRead(String sUniqueId) {

		// The cast is unchecked, so a model of another type fails only where the caller uses it.
		TModel model = (TModel)LanguageModelRepository.retrieve(sUniqueId);
		if (model == null) {
			Configuration.getScopedMethodInfoProvider().getGraphsRepository().readLanguageDataForElement(sUniqueId);
			model = (TModel)LanguageModelRepository.retrieve(sUniqueId);
		}

		if (model == null) {
			Logger.INSTANCE.warn("Cannot find model by unique id: " + sUniqueId); //$NON-NLS-1$
			return null;
		}

		return model;
	}
}
