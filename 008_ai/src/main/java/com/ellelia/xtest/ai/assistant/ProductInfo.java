/*
 * Carries a per-instance product name and a company name that every instance shares through a
 * static field, and turns both into prompt substitutions.
 */
package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.common.ParasoftConstants;

public class ProductInfo {
    public static final String DEFAULT_COMPANY_NAME = "Parasoft";

    /**
     * Static and mutable: setCompanyName changes it for all instances, and because
     * createSubstitutions reads it through a supplier, substitutions created earlier see the new
     * value when applied.
     */
    private static String _companyName = ParasoftConstants.COMPANY_NAME;

    private String _productName;

    public ProductInfo(String productName) {
        _productName = productName;
    }

    public String getProductName() {
        return _productName;
    }

    public static String getCompanyName() {
        return _companyName;
    }

    public static void setCompanyName(String companyName) {
        _companyName = companyName;
    }

    public static boolean isDefaultCompanyName() {
        return DEFAULT_COMPANY_NAME.equals(getCompanyName());
    }

    public Substitutions createSubstitutions() {
        return new Substitutions()
                .with("COMPANY_NAME", ProductInfo::getCompanyName)
                .with("PRODUCT_NAME", this::getProductName);
    }
}
