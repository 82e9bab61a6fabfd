package com.ellelia.xtest.cpp.flowanalyzer.cfg;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Builder to generate CFG for code model
 */
public interface ICodeModelCfgBuilder {

    /**
     * Decides whether this builder handles the method.
     */
    boolean accepts(IModelMethod codeModelMethod);
    
    /**
     * May return null when no CFG can be generated.
     */
    IMethodCfg buildCfg(IModelMethod codeModelMethod);
    
}
