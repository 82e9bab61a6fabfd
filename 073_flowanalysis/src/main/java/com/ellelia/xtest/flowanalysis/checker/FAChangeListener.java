/*
 * Empty class with no fields or methods; it holds no state.
 */
package com.ellelia.xtest.flowanalysis.checker;

public class FAChangeListener {

}
