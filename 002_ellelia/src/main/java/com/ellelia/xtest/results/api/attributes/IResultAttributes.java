package com.ellelia.xtest.results.api.attributes;

/**
 * A typed view of the attributes that a result post processor added to a result.
 */
public interface IResultAttributes {

}
