package com.ellelia.xtest.reports.internal.importers.dtp.transform;

/**
 * Provides a way to transform data into another textual representation.
 * <br>
 * Example: transforming a DTP response into canonical JSON structure.
 */
public interface IStringTransformer {
    /**
     * Transforms the input data into a different representation.
     *
     * @param value the input data to transform
     * @return the transformed data
     */
    String transform(String value);
}
