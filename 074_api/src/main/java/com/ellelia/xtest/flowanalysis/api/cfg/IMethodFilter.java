/*
 * Declares a yes-or-no test that decides whether a model method is accepted.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.language.api.IModelMethod;

public interface IMethodFilter {

  boolean accept(IModelMethod method);
}
