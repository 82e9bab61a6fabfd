/*
 * Records which registered builder accepts each offered method, then builds control flow graphs
 * for the accepted methods in one pass. checkAndRemember must run for a method before buildCfgs
 * can include it. Both calls share one map that caches positive and negative answers. The
 * constructor registers a single builder.
 */
package com.ellelia.xtest.cpp.flowanalyzer.cfg;

import com.ellelia.xtest.cpp.flowanalyzer.analysis.Cpp11ThreadsCodeModelCfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeModelCfgBuilderManager {
    
    private List<ICodeModelCfgBuilder> _builders;
    /**
     * A null value marks a method no builder accepted, so repeated checks return false without
     * looping again.
     */
    private Map<IModelMethod, ICodeModelCfgBuilder> _methodsToBuild;
    
    public CodeModelCfgBuilderManager() {
        _builders = new ArrayList<ICodeModelCfgBuilder>();
        _methodsToBuild = new HashMap<IModelMethod, ICodeModelCfgBuilder>();
        
        _builders.add(new Cpp11ThreadsCodeModelCfgBuilder());
    }
    
    public boolean checkAndRemember(IModelMethod method) {
        if (_methodsToBuild.containsKey(method)) {
            return _methodsToBuild.get(method) != null;
        }
        // The first accepting builder in list order wins, and later builders are not asked.
        for (ICodeModelCfgBuilder builder : _builders) {
            if (builder.accepts(method)) {
                _methodsToBuild.put(method, builder);
                return true;
            }
        }
        
        _methodsToBuild.put(method, null);
        return false;
    }
    
    public List<IMethodCfg> buildCfgs() {
        List<IMethodCfg> cfgs = new ArrayList<IMethodCfg>();
        
        // Output order follows HashMap iteration, not the order methods were checked.
        for (Map.Entry<IModelMethod, ICodeModelCfgBuilder> entry : _methodsToBuild.entrySet()) {
            ICodeModelCfgBuilder builder = entry.getValue();
            if (null != builder) {
                IMethodCfg cfg = builder.buildCfg(entry.getKey());
                // A null graph is logged and skipped, so the list can be shorter than the number
                // of accepted methods.
                if (null == cfg) {
                    Logger.getLogger().warn("Cannot generate code model cfg for " + entry.getKey() + " using " //$NON-NLS-1$ //$NON-NLS-2$
                        + entry.getValue());
                    continue;
                }
                cfgs.add(cfg);
            }
        }
        
        return cfgs;
    }

}
