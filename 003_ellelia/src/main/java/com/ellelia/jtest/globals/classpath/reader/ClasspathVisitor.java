package com.ellelia.jtest.globals.classpath.reader;

import com.ellelia.jtest.globals.classpath.reader.beans.BClass;
import com.ellelia.jtest.globals.classpath.reader.beans.BMethod;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Reads the modifiers and the methods of a class file into a {@link BClass}.
 */
class ClasspathVisitor extends ClassVisitor {

  private final BClass _bClass;

  ClasspathVisitor( BClass bClass ) {
    // ASM9 is the ASM API level this visitor declares. ASM checks the visits it passes against
    // this level.
    super( Opcodes.ASM9 );
    _bClass = bClass;
  }

  @Override
  public void visit( int version, int access, String name, String signature, String superName, String[] interfaces ) {
    _bClass.setModifiers( access );
  }

  @Override
  public MethodVisitor visitMethod( int access, String name, String descriptor, String signature, String[] exceptions ) {
    BMethod method = new BMethod();
    method.setName( name );
    method.setModifiers( access );
    // getClassName gives the source form. For the descriptor (I[Ljava/lang/String;)V the return
    // type is "void" and the arguments are "int" and "java.lang.String[]".
    method.setReturnType( Type.getReturnType( descriptor ).getClassName() );
    Type[] argumentTypes = Type.getArgumentTypes( descriptor );
    String[] asArgumentTypes = new String[argumentTypes.length];
    for( int i = 0; i < argumentTypes.length; i++ ) {
      asArgumentTypes[i] = argumentTypes[i].getClassName();
    }
    method.setArgumentTypes( asArgumentTypes );
    _bClass.addMethod( method );
    // Returning null makes ASM skip the method body, so only the signature is recorded.
    return null;
  }
}
