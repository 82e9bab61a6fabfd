/*
 * Defines the single-method contract for deciding whether a model method belongs to some kind,
 * plus shared stateless instances: constant true and false, flag tests for file-scope initializers
 * and lambdas, and a check over the method's control-flow graphs.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfg;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;

public interface IModelMethodMatcher {

  public boolean match(IModelMethod meth);

  public final static IModelMethodMatcher TRUE_MATCHER = new IModelMethodMatcher() {
    @Override
    public boolean match(IModelMethod meth) {
      return true;
    }
  };

  public final static IModelMethodMatcher FALSE_MATCHER = new IModelMethodMatcher() {
    @Override
    public boolean match(IModelMethod meth) {
      return false;
    }
  };

  public final static IModelMethodMatcher FILE_SCOPE_INIT_MATCHER = new IModelMethodMatcher() {
    @Override
    public boolean match(IModelMethod meth) {
      return UFlags.isFileScopeInitializer(meth.getFlags());
    }
  };

  public final static IModelMethodMatcher LAMBDA_MATCHER = new IModelMethodMatcher() {
    @Override
    public boolean match(IModelMethod meth) {
      return UFlags.isLambdaMethod(meth.getFlags());
    }
  };

  public final static IModelMethodMatcher CODE_MODEL_MATCHER = new IModelMethodMatcher() {

    @Override
    public boolean match(IModelMethod meth) {
      // Fetches the method info from Configuration's scoped provider on every call rather than
      // caching it; a match requires every CFG of the method to be code model.
      IMethodInfo methodInfo = Configuration.getScopedMethodInfoProvider().getMethodInfo(meth);
      return UCfg.areAllMethodCfgsCodeModel(methodInfo.getCfgs());
    }
  };

}
