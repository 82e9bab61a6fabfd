package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.LocalScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Implementation of local scope descriptor for methods.
 */
public class ROLocalScope extends LocalScope {

    private static final long serialVersionUID = 1L;
    private IScopedVariable[] _variables = null;  // split to expressions
    
    private static final String _VARS = "vars";
    
    /**
     * DEFAULT constructor ONLY FOR SERIALIZATION USAGE
     */
    public ROLocalScope(){}

    /**
     * Constructor.
     * 
     * @param method        storage method that contains variables
     * @param enclosingScope        enclosing scope
     * @param aVariables variables to be contained in this scope
     */
    public ROLocalScope(IModelMethod method, VariableVisibilityScope enclosingScope, 
                       IScopedVariable[] aVariables){
        super(method, enclosingScope);
        _variables = aVariables;
        
        // A null variables array throws here; an empty one gives a scope with no members.
        for (int i = 0; i < _variables.length; i++)
        {
            // Each variable's scope is set to this scope, so the same variable object must not be
            // shared with another scope.
            _variables[i].setScope(this);
        }
    }
    
    /*
     * @see com.ellelia.xtest.flowanalysis.cfg.expression.VariableScope#getMembers()
     */
    public IScopedVariable[] getMembers() {
        return _variables;
    }
    /*
     * @see com.ellelia.xtest.flowanalysis.cfg.expression.VariableScope#setMembers()
     */
    public void setMembers(IScopedVariable[] aVariables) {
        // Unlike the constructor, this setter does not set the variables' scope.
        _variables = aVariables;
    }
    
    @Override
    public void processScope(ICfgProcessor pWriter) {
        super.processScope(pWriter);
        
        pWriter.processExprArray(_variables, _VARS);        
    }
    

    @Override
    public void readScope(ICfgReadProcessor pReader) {
        // Variables are read before the superclass scope data, the reverse of processScope, which
        // writes the superclass data first.
        _variables = pReader.readExpressionArray(_VARS, IScopedVariable.class);
        
        super.readScope(pReader);
    }
}
