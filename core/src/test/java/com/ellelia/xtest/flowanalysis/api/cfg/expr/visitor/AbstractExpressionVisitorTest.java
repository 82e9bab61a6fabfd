package com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ThisReference;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.ModelStubs;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AbstractExpressionVisitorTest {

  @After
  public void tearDown() {
    ModelIdFactory.clear();
  }

  @Test
  public void namedVariableReachesSimpleExpressionHookOnce() {
    ThisReference thisReference = ThisReference.get( ModelStubs.stub( IModelGeneralType.class, "getName", "C*", "getUniqueKey", "t:C*" ) );
    final List<ISimpleExpression> visited = new ArrayList<ISimpleExpression>();
    thisReference.accept( new AbstractExpressionVisitor() {
      @Override
      public void visitISimpleExpression( ISimpleExpression simpleExpression ) {
        visited.add( simpleExpression );
      }
    } );
    assertEquals( 1, visited.size() );
  }
}
