/*
 * Fans each path-element visit out to an ordered array of visitors, so a traversal that drives one
 * IPathElementVisitor drives all of them. preVisit stops at the first visitor that returns false
 * and reports false; later visitors are not asked. Every visit overload and postVisit call each
 * visitor in turn without filtering. Whether any of them receives an element therefore depends on
 * the caller honoring the combined preVisit result, as OneElementChecker does.
 */
package com.ellelia.xtest.flowanalysis.api.path;

import com.ellelia.xtest.flowanalysis.api.cfg.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IAssert;
import com.ellelia.xtest.flowanalysis.api.cfg.IDeallocation;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.api.cfg.IMultiDefinitionCfe;
import com.ellelia.xtest.flowanalysis.api.cfg.INoOp;
import com.ellelia.xtest.flowanalysis.api.cfg.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IReturnStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeEnd;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeStart;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.api.cfg.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IThrowStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IUnprocessedCodeElement;

/**
 * This class joins several visitors and provides user - class common interface.
 * It is assumed that user is generally interested in performance, therefore one
 * can be interested in behavior of this class as equivalent to single
 * PathElementVisitor. For example <code>preVisitor</code> methods are called
 * consequently and if any of them returns <code>false</code> the users visit
 * method is not even called.
 */
public final class CompositePathElementVisitor
  implements IPathElementVisitor {

  /**
   * Delegates, called in array order. With an empty array the composite does nothing and its
   * preVisit returns true.
   */
  private final IPathElementVisitor[] _aVisitors;

  /**
   * Creates a visitor delegating to all given visitors.
   */
  public CompositePathElementVisitor( IPathElementVisitor[] aVisitors ) {
    // Keeps the caller's array itself, so replacing its entries later changes which visitors
    // receive calls.
    _aVisitors = aVisitors;
  }

  @Override
  public void postVisit( IPathElement element ) {
    // The composite keeps no per-visitor result, so either all visitors get postVisit or none
    // does, depending on how the caller acted on the combined preVisit.
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].postVisit( element );
    }
  }

  @Override
  public boolean preVisit( IPathElement element ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      // Example: with visitors A, B, C where B returns false, A and B are asked, C is not, and the
      // result is false. Under OneElementChecker none of the three then receives visit or
      // postVisit, even though A agreed.
      if( !_aVisitors[ i ].preVisit( element ) ) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void visit( ISwitchStatement switchStatement ) {
    // Each overload forwards the element to every visitor in array order. An exception from one
    // visitor ends the loop, so the visitors after it miss that element.
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( switchStatement );
    }
  }

  @Override
  public void visit( IIfStatement ifStatement ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( ifStatement );
    }
  }

  @Override
  public void visit( IThrowStatement throwStatement ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( throwStatement );
    }
  }

  @Override
  public void visit( IReturnStatement returnStatement ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( returnStatement );
    }
  }

  @Override
  public void visit( MethodExit methodExit ) {
    // MethodExit and MethodEntering have overloads declared in IPathElementVisitor itself rather
    // than inherited from ICfeVisitor.
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( methodExit );
    }
  }

  @Override
  public void visit( MethodEntering methodEntering ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( methodEntering );
    }
  }

  @Override
  public void visit( IScopeStart scopeStart ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( scopeStart );
    }
  }

  @Override
  public void visit( IScopeEnd scopeEnd ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( scopeEnd );
    }
  }

  @Override
  public void visit( IAssert assertElement ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( assertElement );
    }
  }

  @Override
  public void visit( ISimpleAssignment definition ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( definition );
    }
  }

  @Override
  public void visit( IMultiDefinitionCfe multiDefinition ) {
    // Forwards explicitly even though IPathElementVisitor gives this overload an empty default, so
    // delegates that override it still receive multi-definitions.
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( multiDefinition );
    }
  }

  @Override
  public void visit( IJumpInFlow jumpInFlow ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( jumpInFlow );
    }
  }

  @Override
  public void visit( INoOp noOp ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( noOp );
    }
  }

  @Override
  public void visit( IAcquireLockElement acquireLockElement ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( acquireLockElement );
    }
  }

  @Override
  public void visit( IReleaseLockElement releaseLockElement ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( releaseLockElement );
    }
  }

  @Override
  public void visit( IDeallocation deallocation ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( deallocation );
    }
  }

  @Override
  public void visit( IUnprocessedCodeElement unprocessedCodeElement ) {
    for( int i = 0; i < _aVisitors.length; i++ ) {
      _aVisitors[ i ].visit( unprocessedCodeElement );
    }
  }
}
