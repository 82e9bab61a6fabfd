package com.ellelia.xtest.flowanalysis.configuration.utils;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.ellelia.xtest.flowanalysis.configuration.utils.UDotnetVersionComparator.VersionCompareResult;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Comparison of the framework version of a method's assembly with a requested version.
 */
public class UDotnetVersionComparatorTest {

  @Test
  public void twoDigitComponentComparesAsNumber() {
    // hashCode and equals go by identity, so the method can serve as a key. Every other call
    // returns null.
    IModelMethod method = (IModelMethod)Proxy.newProxyInstance( IModelMethod.class.getClassLoader(),
      new Class<?>[] { IModelMethod.class }, ( proxy, m, args ) -> m.getName().equals( "hashCode" )
        ? Integer.valueOf( System.identityHashCode( proxy ) ) : m.getName().equals( "equals" ) ? proxy == args[0] : null );
    UDotnetVersionComparator comparator = new UDotnetVersionComparator();
    comparator.addModelMethod( "app.dll", method );
    comparator.addNetFrameworkVersions( "app.dll", ".NETFramework", "4.10" );
    // Components compare as numbers: 10 > 5, whereas the text "10" sorts before "5".
    assertEquals( VersionCompareResult.BIGGER, comparator.compareDotnetVersion( method, ".NETFramework", "4.5.2" ) );
    // With equal leading components, the shorter version is lower: 4.10 < 4.10.1.
    assertEquals( VersionCompareResult.LOWER, comparator.compareDotnetVersion( method, ".NETFramework", "4.10.1" ) );
    assertEquals( VersionCompareResult.EQUAL, comparator.compareDotnetVersion( method, ".NETFramework", "4.10" ) );
  }
}
