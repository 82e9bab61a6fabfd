package com.ellelia.xtest.testassist.api.model;

/**
 * A class representing a subclass used anonymously, i.e. <code>q = new A()</code>,
 * where <code>A</code> is a subclass of class <code>B</code>
 */
public interface IModelSubClass {

}
