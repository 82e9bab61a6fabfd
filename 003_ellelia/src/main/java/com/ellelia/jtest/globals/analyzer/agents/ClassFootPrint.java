/*
 * Computes a 64-bit fingerprint of a compilation unit's type signatures. For each type from
 * unit.types() it appends the binary name, the modifier bits as decimal text and every declared
 * method's key into one string, then hashes that string with MD5. Two units with the same names,
 * modifiers and method keys in the same order give the same number, and a type whose binding
 * cannot be resolved is logged and adds nothing.
 */
package com.ellelia.jtest.globals.analyzer.agents;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXCompilationUnit;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;

import java.text.MessageFormat;

public class ClassFootPrint
{
  static long calculate(IXCompilationUnit unit)
  {
    StringBuilder sbFootPrint = new StringBuilder();
    for (IXAbstractTypeDeclaration typeDeclaration : unit.types()) {
      calcTypeFootprint(sbFootPrint, typeDeclaration);
    }

    return doHash(sbFootPrint.toString());
  }

  private static long doHash(String sInputString) {
    Hasher hasher = Hashing.md5().newHasher();
    HashCode hc = hasher.putString(sInputString, Charsets.UTF_8).hash();
    // Guava's asLong keeps only the first eight bytes of the 16-byte MD5 digest.
    return hc.asLong();
  }

  private static void calcTypeFootprint(StringBuilder sbFootPrint, IXAbstractTypeDeclaration type)
  {
    IXTypeBinding binding = type.resolveBinding();
    if (binding == null) {
      Logger.getLogger().warn(MessageFormat.format("Got null binding for type: {0}", type));
      return;
    }

    //Test rename fixed class name
    String binaryName = binding.getBinaryName();
    sbFootPrint.append(binaryName);

    //Test change fixed modifier
    int modifiers = binding.getModifiers();
    sbFootPrint.append(String.valueOf(modifiers));

    //Test added methods & re-signature methods
    for (IXMethodBinding methodBinding : binding.getDeclaredMethods()) {
      String key = methodBinding.getKey();
      sbFootPrint.append(key);
    }
  }
}
