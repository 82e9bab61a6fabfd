package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.common.collections.UnsynchronizedStack;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;

import java.util.ArrayList;

/**
 * Allows to find the latest expression defining a temporary variable.
 */
public class TempVarDefinitionsCollector {

  /**
   * The definitions list.
   */
  private final ArrayList<IDefinition> _definitions = new ArrayList<IDefinition>();

  /**
   * The indices of the definitions that have been used to get the expression for
   * the temporary variable.
   * <p/>
   * The last used definition index is located on the top of the stack; lookups start
   * from the definition preceding it.
   */
  private final UnsynchronizedStack<Integer> _usedDefinitionIndices = new UnsynchronizedStack<Integer>();

  /**
   * Adds the definition to this collector.
   *
   * @param pathElement the definition to be added, not null.
   */
  public final void addDefinition( final IPathElement pathElement ) {
    // The definition is registered through its CFG element, not the path element itself, so
    // lookups compare against CFG elements.
    if( pathElement instanceof IDefinition ) {
      // The cast requires the CFG element of an IDefinition path element to be an IDefinition as
      // well.
      addDefinition( (IDefinition)pathElement.getCfgElement() );
    }
  }

  /**
   * Adds the definition to this collector.
   *
   * @param definition the definition to be added, not null.
   */
  public final void addDefinition( final IDefinition definition ) {
    ILValue[] definedVariables = definition.getDefinedVariables();
    // the definition is added once for every temporary variable it defines
    if( definedVariables.length > 0 ) {
      // A definition defining two temporary variables is added twice, so it occupies two indices
      // in the list.
      for( int i = 0; i < definedVariables.length; i++ ) {
        ILValue lValue = definedVariables[i];
        if( lValue instanceof TemporaryVariable ) {
          IExpression expr = definition.getDefiningExpression();
          // Definitions whose expression is a value provider are never recorded, so they cannot be
          // found by later lookups.
          if( !(expr instanceof IValueProvider) ) {
            _definitions.add( definition );
          }
        }
      }
    }
    else {
      // If it is the constructor call then we also count it
      if( definition instanceof IMethodCall ) {
        IMethodCall methodCall = (IMethodCall)definition;
        ITyped targetObject = methodCall.getTargetObject();
        // Track constructor calls too but only if they involve the temporary variables.
        if( methodCall.getTargetMethod().isConstructor() && targetObject instanceof TemporaryVariable ) {
          // A constructor call is added once, since it defines no variables.
          _definitions.add( methodCall );
        }
      }
    }
  }

  /**
   * Returns a pair containing a definition that was learned to define the specified
   * temporary variable, and the defining expression.
   *
   * @param temporaryVariable the temporary variable, not null.
   *
   * @return the pair containing definition and the expression, never null.
   */
  public final Pair<IDefinition, IExpression> getDefiningExpression( final TemporaryVariable temporaryVariable ) {
    // Defining constructor is used as an alternative when no defining expression is found.
    Pair<IDefinition, IExpression> definingConstructor = new Pair(null, null);
    // Iterate from the most recent definitions
    for( int i = getLastIndex(); i >= 0; i-- ) {
      // Scanning starts below the last used index, so a definition already consumed by an
      // enclosing lookup is skipped.
      IDefinition definition = _definitions.get( i );
      IExpression exp = getDefiningExpression( temporaryVariable, definition );
      if( exp != null ) {
        // The first hit is the most recent matching definition below the last used index.
        return new Pair<IDefinition, IExpression>( definition, exp );
      }
      // Remember first defining constructor to be returned when the defining expression cannot be found.
      if( definingConstructor.getSecond() == null ) {
        // This is overwritten on every step until a constructor is found. Without one, it ends up
        // holding the lowest-index definition examined, with a null second.
        definingConstructor = new Pair( definition,
                                        getDefiningConstructor( temporaryVariable,
                                                                definition ) );
      }
    }
    // When nothing matches, the pair may hold a definition with a null constructor, or two nulls
    // if the list is empty.
    return definingConstructor;
  }

  /**
   * Pops only when the top index belongs to the given expression, so unmatched pops leave the
   * stack unchanged.
   */
  public void popUsedExpression( final IExpression definingExpression ) {
    if( !_usedDefinitionIndices.isEmpty() ) {
      int index = _usedDefinitionIndices.peek();
      // Comparison is by identity, so only the very definition or expression that was pushed pops
      // its index.
      if( isIndexForExpression( index, definingExpression ) ) {
        _usedDefinitionIndices.pop();
      }
    }
  }

  /**
   * Pushes the index of the nearest matching definition below the current top; nothing is pushed
   * when no match exists.
   */
  public void pushUsedExpression( final IExpression definingExpression ) {
    // The search starts below the current top, so pushed indices strictly decrease from the bottom
    // of the stack to its top.
    Integer index = getIndexForExpression( definingExpression );
    if( index != null ) {
      _usedDefinitionIndices.push( index );
    }
  }

  /**
   * Returns the last index to be used while looping over the definitions. If an index was used
   * then it is not used but the index preceding it.
   *
   * @return the last index, can be negative.
   */
  private int getLastIndex() {
    if( !_usedDefinitionIndices.isEmpty() ) {
      // With a used index of 0 this returns -1, so callers' loops run zero times.
      return _usedDefinitionIndices.peek() - 1;
    }
    // An empty list gives -1, so lookups find nothing.
    return _definitions.size() - 1;
  }

  private Integer getIndexForExpression( final IExpression definingExpression ) {
    for( int i = getLastIndex(); i >= 0; i-- ) {
      if( isIndexForExpression( i, definingExpression ) ) {
        return i;
      }
    }
    return null;
  }

  /**
   * The index must be within the list. Callers pass only values from getLastIndex downward or
   * taken from the stack.
   */
  private boolean isIndexForExpression( final int index,
                                        final IExpression definingExpression ) {
    final IDefinition definition = _definitions.get( index );
    // Matches either the definition object itself or its defining expression, both by identity.
    return definition == definingExpression || definition.getDefiningExpression() == definingExpression;
  }

  private static IExpression getDefiningExpression( final TemporaryVariable temporaryVariable,
                                                    final IDefinition definition ) {
    ILValue[] definedVariables = definition.getDefinedVariables();
    for( int i = 0; i < definedVariables.length; i++ ) {
      // Variables are compared with equals here, whereas expressions elsewhere are matched by
      // identity.
      if( temporaryVariable.equals( definedVariables[i] ) ) {
        IExpression expr = definition.getDefiningExpression();
        // Value-provider expressions are never returned, consistent with addDefinition not
        // recording them.
        if( !(expr instanceof IValueProvider) ) {
          return expr;
        }
      }
    }
    return null;
  }

  private static IMethodCall getDefiningConstructor( final TemporaryVariable temporaryVariable,
                                                     final IDefinition definition ) {
    // Constructor calls define no variables; the temporary variable appears as the call's target
    // object instead.
    if( definition.getDefinedVariables().length == 0 && definition instanceof IMethodCall ) {
      IMethodCall methodCall = (IMethodCall)definition;
      ITyped targetObject = methodCall.getTargetObject();
      // Equality, not identity, decides whether the target object is the temporary.
      if( temporaryVariable.equals( targetObject ) && methodCall.getTargetMethod().isConstructor() ) {
        return methodCall;
      }
    }
    return null;
  }

}
