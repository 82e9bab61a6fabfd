package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMember;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelParameterizableMember;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelTypeParameter;
import com.ellelia.xtest.language.api.UFlags;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible for converting language model elements into xml
 * structures. It dumps all major aspects of the language model hierarchy, 
 * like classes, types, fields and methods.
 */
public class LanguageElementDumper {

   /**
    * Access is limited; all dumping goes through static methods and INSTANCE.
    */
   protected LanguageElementDumper()
   {
      super();
   }

   /**
    * This method is responsible for dumping reference to general type.
    * @param type Type to be dumped.
    * @param parent Parent xml node.
    * @param bFullDump Switch determining whether the dumper should add
    * all possible informaton about type.
    */
   public static void dumpGeneralTypeRef( IModelGeneralType type, Element parent, boolean bFullDump )
      throws ReflectionException
   {
      // In a full dump, the element type is appended under typeElement, so it
      // becomes a child of this GeneralType node. Non-full dumps skip size, typedef, element
      // type and flags, while type parameters, arguments and a type-parameter reference are always
      // written.
      Element typeElement = createElement( "GeneralType", parent );
      typeElement.setAttribute( "name", type.getName() );

      if (bFullDump) {
         // A size of -1 means there is no size, so no size element is written.
         if (type.getSize() != -1) {
            // The size is read by reflection, so getSize must stay a public no-argument method of
            // the runtime class. A boxed number falls through to dumpObject and becomes an Object
            // element with a toString attribute inside a getSize element.
            dumpComplexResult( type, "getSize", typeElement );
         }

         if (type.getTypedefBaseType() != null) {
            // The base type is dispatched by its runtime type inside a getTypedefBaseType element.
            // A general type there is dumped in full, so typedef chains nest.
            dumpComplexResult( type, "getTypedefBaseType", typeElement );
         }

         IModelGeneralType elementType = type.getElementType();
         if (elementType != null) {
            // The flag is passed down, so each nesting level adds an ElementType element holding
            // its own GeneralType.
            dumpGeneralTypeRef( elementType, createElement( "ElementType", typeElement ), bFullDump );
         }
      }

      IModelType simpleType = type.getSimpleType();
      if (simpleType != null) {
         IModelTypeParameter[] aTypeParameters = simpleType.getTypeParameters();
         if (aTypeParameters.length > 0) {
            // This overload treats simpleType itself as the object to dump, so it writes a nested
            // Type element with its parameter references.
            dumpComplexResult( simpleType, typeElement );
         }

         if (bFullDump) {
            // Flags come from the simple type, so a general type without one writes no flags even
            // in a full dump.
            dumpFlags( simpleType, typeElement );
         }
      }

      IModelTypeParameter typeParameter = type.getTypeParameter();
      if (typeParameter != null) {
         // Only the name and declaring member are written here. Bounds appear only when a type
         // parameter itself reaches dumpComplexResult.
         dumpTypeParameterRef( typeParameter, typeElement );
      }

      IModelGeneralType[] aTypeArguments = type.getTypeArguments();
      if (aTypeArguments != null && aTypeArguments.length > 0) {
         // Arguments go through the generic dispatch, which calls dumpGeneralTypeRef with true, so
         // each argument is dumped in full even when bFullDump is false.
         dumpComplexResult( aTypeArguments, createElement( "TypeArgs", typeElement ) );
      }
   }

   /**
    * This method is responsible for converting object to xml.
    * @param parent XML node to add result to.
    * @param sMethodName Name of the method to be invoked on parent object.
    */
   private static void dumpAttribute( Element parent, Object parentObject, String sMethodName )
      throws ReflectionException
   {
      // Only public no-argument methods are found by getMethod. An exception thrown by the invoked
      // method is recorded as an Exception child rather than rethrown. Any other failure,
      // including a null return hitting toString, is wrapped in ReflectionException.
      Class<?> cls = parentObject.getClass();
      try {
         Method method = cls.getMethod( sMethodName );
         String sValue = method.invoke( parentObject ).toString();
         // The attribute is named after the method, so dumpObject yields an Object element with a
         // toString attribute.
         parent.setAttribute( sMethodName, sValue );
      }
      catch (InvocationTargetException ite) {
         // The target exception is the one the invoked method threw. Its class and message are
         // recorded and dumping continues.
         addExceptionElement( parent, ite.getTargetException() );
      }
      catch (Exception exc) {
         throw new ReflectionException( exc );
      }
   }

   /**
    * This method is responsible for appending node describing exception info
    * to specified xml element.
    * @param parent Parent element.
    * @param t Exception object to be dumped.
    */
   private static void addExceptionElement( Node parent, Throwable t )
   {
      Element exceptionElement = createElement( "Exception", parent );
      // The class name is always written. The message attribute is omitted, not set empty, when
      // there is none.
      exceptionElement.setAttribute( "class", t.getClass().getName() );

      String sMessage = t.getMessage();
      if (sMessage != null) {
         exceptionElement.setAttribute( "message", sMessage );
      }
   }

   /**
    * This method is reponsible for invoking some method on parentObject
    * and dumping result to specified parent node.
    * @param parentObject Object to invoke method on.
    * @param sMethodName Method name to be invoked.
    * @param parent Node to dump result to.
    */
   private static void dumpComplexResult( final Object parentObject, final String sMethodName, final Node parent )
      throws ReflectionException
   {
      // The result element is named after the method, for example "getSize", and is created before
      // invoking. It therefore stays in the tree, even empty, when the call fails or returns null.
      Element resultElement = createElement( sMethodName, parent );

      Class<?> cls = parentObject.getClass();
      try {
         Method method = cls.getMethod( sMethodName );
         Object methodInvokationResult = method.invoke( parentObject );

         // The result goes back through the type dispatch, so a returned array or model element is
         // expanded inside the method-named element.
         dumpComplexResult( methodInvokationResult, resultElement );
      }
      catch (InvocationTargetException ite) {
         addExceptionElement( resultElement, ite.getTargetException() );
      }
      catch (Exception exc) {
         throw new ReflectionException( exc );
      }
   }

   /**
    * This method is responsible for dumping unknown object to xml document.
    * It analyzes type of the given object and invokes an adequate method
    * to deal with this object.
    * @param object Object to be dumped.
    * @param parent XML node to add result to.
    */
   private static void dumpComplexResult( Object object, Element parent )
      throws ReflectionException
   {
      // A null result adds nothing, leaving any already-created wrapper element empty.
      if (object == null) {
         return;
      }

      // The check order matters: arrays come before model types. Only an exact String is handled
      // as a string, and the remaining objects fall through to their toString.
      if (object instanceof Object[]) {
         // Arrays of primitives are not Object[], so they reach dumpObject and are written through
         // their toString.
         dumpArray( (Object[]) object, parent );
      }
      else if (String.class.equals( object.getClass() )) {
         dumpString( (String) object, parent );
      }
      else if (object instanceof IModelType) {
         // An object implementing both IModelType and IModelGeneralType is dumped as a Type, never
         // as a GeneralType.
         dumpType( (IModelType) object, parent );
      }
      else if (object instanceof IModelMethod) {
         dumpMethod( (IModelMethod) object, parent );
      }
      else if (object instanceof IModelField) {
         dumpField( (IModelField) object, parent );
      }
      else if (object instanceof IModelGeneralType) {
         dumpGeneralTypeRef( (IModelGeneralType) object, parent, true );
      }
      else if (object instanceof IModelTypeParameter) {
         dumpTypeParameter( (IModelTypeParameter) object, parent );
      }
      else {
         dumpObject( object, parent );
      }
   }

   /**
    * This method is responsible for dumping array of objects.
    * @param objects Array of objects to be dumped.
    * @param parent XML node to add result to.
    */
   private static void dumpArray( Object[] objects, Element parent )
      throws ReflectionException
   {
      // Array items are appended flat into parent, with no per-item wrapper; null entries are
      // skipped.
      for (int i = 0; i < objects.length; i++) {
         dumpComplexResult( objects[i], parent );
      }
   }

   /**
    * This method is resposible for dumping type parameter info.
    * @param param Type parameter to be dumped.
    * @param parent XML node to append results to.
    */
   private static void dumpTypeParameter( IModelTypeParameter param, Node parent )
      throws ReflectionException
   {
      Element paramElement = createElement( "TypeParam", parent );
      paramElement.setAttribute( "name", param.getName() );

      IModelGeneralType[] aBounds;
      try {
         aBounds = param.getBounds();
      } catch( com.ellelia.xtest.language.api.LanguageModelException e ) {
         // A failure reading the bounds aborts the dump instead of being recorded as an Exception
         // element.
         throw new ReflectionException( e );
      }
      if (aBounds.length > 0) {
         // Bounds are dispatched like any array, so each general-type bound gets a full
         // GeneralType dump.
         dumpComplexResult( aBounds, createElement( "Bounds", paramElement ) );
      }
   }

   /**
    * This method is responsible for dumping type.
    * @param type Type to be dumped.
    * @param parent XML node to append resutl to.
    */
   private static void dumpType( IModelType type, Node parent )
   {
      Element typeElement = createElement( "Type", parent );
      typeElement.setAttribute( "fullyName", type.getFullyQualifiedName() );

      IModelTypeParameter[] aTypeParameters = type.getTypeParameters();
      if (aTypeParameters.length > 0) {
         for (int i = 0; i < aTypeParameters.length; i++) {
            dumpTypeParameterRef( aTypeParameters[i], typeElement );
         }
      }
   }

   /**
    * This method is responsible for dumping reference to type parameters.
    * @param typeParameter Type parameter to be dumped.
    * @param parent XML node to be updated with result.
    */
   private static void dumpTypeParameterRef( IModelTypeParameter typeParameter, Node parent )
   {
      Element paramElement = createElement( "TypeParam", parent );
      paramElement.setAttribute( "name", typeParameter.getName() );

      IModelParameterizableMember declaringMember = typeParameter.getDeclaringMember();
      if (declaringMember != null) {
         // The attribute is left out, not set empty, when no declaring member is known.
         paramElement.setAttribute( "declaringMember", declaringMember.getName() );
      }
   }

   /**
    * This method is responsible for dumping method's name and signature to XML.
    * @param method Method to be dumped.
    * @param parent Node to be updated with result.
    */
   private static void dumpMethod( IModelMethod method, Node parent )
   {
      Element methodElement = createElement( "Method", parent );
      methodElement.setAttribute( "name", method.getName() );
      methodElement.setAttribute( "signature", method.getSignature() );
   }

   /**
    * This method is responsible for converting field to xml.
    * Field is represented by its name and its general type with
    * all uderlying elements.
    * @param field Field to be converted.
    * @param parent Parent xml node.
    */
   private static void dumpField( IModelField field, Node parent )
      throws ReflectionException
   {
      Element fieldElement = createElement( "Field", parent );
      fieldElement.setAttribute( "name", field.getName() );

      // The field's type is always dumped in full, including flags and element types.
      dumpGeneralTypeRef( field.getGeneralType(), fieldElement, true );
   }

   /**
    * This method handles dumping of strings.
    * @param str String to be dumped.
    * @param parent XML node to add result to.
    */
   private static void dumpString( String str, Node parent )
   {
      Element strElement = createElement( "String", parent );
      strElement.setAttribute( "value", str );
   }

   /**
    * This method is responsible for dumping naive object.
    * Producing XML valid result is upped to toString implementation
    * on this object.
    * @param object Object to be dumped.
    * @param parent XML node to add result to.
    */
   private static void dumpObject( Object object, Node parent )
      throws ReflectionException
   {
      Element elObject = createElement( "Object", parent );
      // toString is called through reflection, so an exception it throws is recorded as an
      // Exception child of the Object element.
      dumpAttribute( elObject, object, "toString" );
   }

   /**
    * This method is a helper routine used to simplify dumping of
    * member flags to xml.
    * @param modelMember Member to be dumped.
    * @param node XML node to update with result.
    */
   private static void dumpFlags( IModelMember modelMember, Node node )
      throws ReflectionException
   {
      // Zero flags write no element at all. Otherwise every static UFlags method whose name starts
      // with "is" is called with the flags as a Long. This assumes each such method takes one
      // long-compatible argument and returns Boolean, and a mismatch surfaces as
      // ReflectionException. Only the true flags become attributes.
      long flags = modelMember.getFlags();
      if (flags == 0) {
         return;
      }

      Element flagsElement = createElement( "getFlags", node );
      Class<?> cls = UFlags.class;
      // Methods come back in no defined order, which does not change the result because DOM
      // attributes are unordered.
      Method[] aMethods = cls.getDeclaredMethods();
      for (int i = 0; i < aMethods.length; i++) {
         Method method = aMethods[i];
         if (method.getName().startsWith( "is" )) {
            try {
               // The receiver is null because the methods are expected to be static. An instance
               // method would fail here and become a ReflectionException.
               Object resultObject = method.invoke( null, new Object[] {
                               Long.valueOf( flags )
                            } );

               if(((Boolean)resultObject).booleanValue()) {
                  // The attribute value is therefore always "true", and false flags leave no
                  // trace.
                  flagsElement.setAttribute( method.getName(), resultObject.toString() );
               }
            }
            catch (Exception exc) {
               throw new ReflectionException( exc );
            }
         }
      }
   }

   /**
    * This method creates an element with given name and appends it
    * to the specified element.
    * @param sElementName Name of element to be created.
    * @param parent Parent element.
    * @return Created element.
    */
   private static Element createElement( String sElementName, Node parent )
   {
      // The parent must belong to a document; the new element is appended as its last child.
      Element newElement = parent.getOwnerDocument().createElement( sElementName );
      // Children appear in call order, and that order fixes the sequence of elements in the dump.
      parent.appendChild( newElement );

      return newElement;
   }

   /**
    * This is the shared instance. The constructor is protected, so subclasses can still create
    * their own.
    */
   public static final LanguageElementDumper INSTANCE = new LanguageElementDumper();

   public static final class ReflectionException extends Exception {

      private static final long serialVersionUID = 5279728695441352951L;

      public ReflectionException( Exception e )
      {
         // The cause is kept, so the original reflection or model failure stays available.
         super( e );
      }
   }
}
