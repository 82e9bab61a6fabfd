/*
 * Adds a USER_LANGUAGE substitution read from the documentation provider, which replaces the
 * system-language default that Substitutions registers. Only the product name is copied from the
 * given info, so productInfo must be non-null.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.common.api.ai.assistant.IDocumentationProvider;

public class ExtendedProductInfo extends ProductInfo {
    private final IDocumentationProvider _documentationProvider;

    public ExtendedProductInfo(ProductInfo productInfo, IDocumentationProvider documentationProvider) {
        super(productInfo.getProductName());
        _documentationProvider = documentationProvider;
    }

    @Override
    public Substitutions createSubstitutions() {
        Substitutions substitutions = super.createSubstitutions();
        if( _documentationProvider != null) {
            substitutions.with("USER_LANGUAGE", _documentationProvider::getUserLanguage);
        }
        return substitutions;
    }
}
