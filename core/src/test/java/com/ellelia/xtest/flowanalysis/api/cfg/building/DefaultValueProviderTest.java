package com.ellelia.xtest.flowanalysis.api.cfg.building;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.IntegerConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.NullReference;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.ModelStubs;

import java.math.BigInteger;

import org.junit.Test;

public class DefaultValueProviderTest {

  @Test
  public void integersGetZeroAndReferencesGetNull() {
    IModelGeneralType intType = ModelStubs.stub( IModelGeneralType.class, "getName", "int", "getUniqueKey", "t:int",
                                                 "isPrimitive", true, "getSize", 4 );
    IModelGeneralType pointerType = ModelStubs.stub( IModelGeneralType.class, "getName", "int*", "getUniqueKey", "t:int*",
                                                     "isPointer", true );
    IModelGeneralType arrayType = ModelStubs.stub( IModelGeneralType.class, "getName", "int[]", "getUniqueKey", "t:int[]",
                                                   "isArray", true );
    assertEquals( BigInteger.ZERO, ( (IntegerConstant)DefaultValueProvider.INSTANCE.getValue( intType ) ).getValue() );
    assertSame( NullReference.INSTANCE, DefaultValueProvider.INSTANCE.getValue( pointerType ) );
    assertSame( NullReference.INSTANCE, DefaultValueProvider.INSTANCE.getValue( arrayType ) );
  }
}
