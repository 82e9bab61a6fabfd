package com.ellelia.xtest.flowanalysis.cfg.expression.constant;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.ModelStubs;

import java.math.BigInteger;

import org.junit.Test;

public class IntegerConstantTest {

  @Test
  public void javaLongShiftMasksCountToSixBits() {
    ILanguageDialect java = ModelStubs.stub( ILanguageDialect.class, "getId", "java" );
    // The "java" dialect and the signed 8-byte size make this the Java long type. Java uses only
    // the low six bits of its shift count: 65 & 63 = 1.
    IModelGeneralType longType = ModelStubs.stub( IModelGeneralType.class, "getName", "long", "getUniqueKey", "t:long", "getSize", 8,
                                                  "getLanguageDialect", java, "isSigned", true );
    IntegerConstant one = IntegerConstant.get( longType, BigInteger.ONE, null );
    IntegerConstant count = IntegerConstant.get( longType, BigInteger.valueOf( 65 ), null );
    // 1L << 65 is 1L << 1 in Java
    assertEquals( BigInteger.valueOf( 2 ), ( (IntegerConstant)one.shiftLeft( count ) ).getValue() );
  }
}
