/*
 * Marker subtype of IModelUnit that declares no members of its own.
 */
package com.ellelia.xtest.testassist.api.model;

public interface IModelSourceUnit extends IModelUnit {

}
