package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor.IParametersDescriptorsProvider;
import com.ellelia.xtest.language.api.models.IMethodDescriptor.LValueDescriptor;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.security.TaintedDataCategory;
import com.ellelia.xtest.language.api.models.security.TaintedDataMethodDescriptor;

import java.io.Serializable;
import java.util.BitSet;
import java.util.List;

/**
 * Turns the method tables of the settings into models. An entry names the type ("type"), the
 * method ("name"), the number of parameters ("paramnum"), whether it applies to the subclasses
 * ("defsInSubClasses") and which values are affected: the parameters ("paramsn": 1 based numbers
 * separated by ',', or "*" for all), the returned value ("rv") and the target object ("this").
 */
public final class UElementInfo {

  private UElementInfo() {
  }

  /**
   * Creates the descriptor of a method entry; null leaves the method out.
   */
  public interface ICustomMethodDescriptorFactory {

    IModelDescriptor create( ElementInfo methodInfo );
  }

  /**
   * Returns the affected parameters of the entry, as AFFECTED.
   */
  public static IParametersDescriptorsProvider getParametersDescriptorsProvider( ElementInfo element ) {
    return getParametersDescriptorsProvider( element, LValueDescriptor.AFFECTED );
  }

  /**
   * Returns the affected parameters of the entry, as the given descriptor.
   */
  public static IParametersDescriptorsProvider getParametersDescriptorsProvider( ElementInfo element,
                                                                                 LValueDescriptor affected ) {
    // Accepts "*" plainly or with the wildcard prefix that PropertyInfo.getValue adds.
    String sParameters = element.getAffectedParameters().trim();
    if( "*".equals( sParameters ) || "wild:*".equals( sParameters ) ) { //$NON-NLS-1$ //$NON-NLS-2$
      return new AllParameters( affected );
    }
    BitSet parameters = new BitSet();
    // Numbers are split on commas and whitespace and are 1 based. "1, 3" marks indexes 0 and 2.
    // Zero and negative numbers are ignored, and non-numbers are logged and skipped.
    for( String sNumber : sParameters.split( "[,\\s]+" ) ) { //$NON-NLS-1$
      if( sNumber.length() > 0 ) {
        try {
          int iNumber = Integer.parseInt( sNumber );
          if( iNumber > 0 ) {
            parameters.set( iNumber - 1 );
          }
        } catch( NumberFormatException e ) {
          Logger.getLogger().warn( "Wrong parameter number in method table: " + sNumber ); //$NON-NLS-1$
        }
      }
    }
    // BitSet.length is the highest set index plus one. So "1,3" gives [affected, NOT_AFFECTED,
    // affected], and no valid number gives an empty array.
    LValueDescriptor[] aDescriptors = new LValueDescriptor[parameters.length()];
    for( int i = 0; i < aDescriptors.length; i++ ) {
      aDescriptors[i] = parameters.get( i ) ? affected : LValueDescriptor.NOT_AFFECTED;
    }
    return new MethodDescriptor.ArrayParametersDescriptorsProvider( aDescriptors );
  }

  /**
   * Adds the active entries to the builder with the descriptors of the factory.
   */
  @SuppressWarnings( { "rawtypes", "unchecked" } )
  public static void addModelsFromPreferenceStore( List<IElementInfo> elements, IModelersBuilder builder,
                                                   IXmlModelElementFactory elementFactory,
                                                   ICustomMethodDescriptorFactory descriptorFactory ) {
    if( elements == null ) {
      return;
    }
    for( IElementInfo element : elements ) {
      // Inactive entries and entries of other kinds add nothing.
      if( !element.isActive() || !( element instanceof ElementInfo ) ) {
        continue;
      }
      ElementInfo methodInfo = (ElementInfo)element;
      // An entry without a method name cannot be matched, so it is skipped.
      if( methodInfo.getMethodName().getValue() == null ) {
        continue;
      }
      IModelDescriptor descriptor = descriptorFactory.create( methodInfo );
      if( descriptor == null ) {
        continue;
      }
      // A failing entry is logged and skipped, so the remaining entries are still added.
      try {
        builder.addMethod( elementFactory.createModelMethod( methodInfo ), descriptor );
      } catch( ModelRedefinitionException e ) {
        Logger.getLogger().warn( e.getMessage() );
      } catch( NumberFormatException e ) {
        Logger.getLogger().warn( "Wrong method table entry: " + methodInfo ); //$NON-NLS-1$
      }
    }
  }

  /**
   * Adds the active entries to the builder as models of the aspect.
   */
  @SuppressWarnings( "rawtypes" )
  public static void addModelsFromPreferenceStore( List<IElementInfo> elements, IModelersBuilder builder,
                                                   final ModelAspectId aspect, IXmlModelElementFactory elementFactory ) {
    addModelsFromPreferenceStore( elements, builder, elementFactory, new ICustomMethodDescriptorFactory() {
      @Override
      public IModelDescriptor create( ElementInfo methodInfo ) {
        return new ModelMethodDescriptor( aspect, getParametersDescriptorsProvider( methodInfo ),
                                          MethodDescriptor.getLValueDescriptor( methodInfo.affectsReturnedValue() ),
                                          MethodDescriptor.getLValueDescriptor( methodInfo.affectsThisObject() ) );
      }
    } );
  }

  /**
   * Returns the matcher of the methods of the entries. Without a factory, the descriptors are
   * {@link TaintedDataMethodDescriptor}s of user defined data with the given message.
   */
  public static <T> AbstractMethodMatcher<T> composeMethodMatcher( final ModelAspectId aspect, List<IElementInfo> methods,
                                                                   ICustomMethodDescriptorFactory descriptorFactory,
                                                                   final String sMessage,
                                                                   IXmlModelElementFactory elementFactory ) {
    // The builder has no interpreters; models come only from the entries.
    ModelersBuilder<T> builder = new ModelersBuilder<T>( new IModelInterpreter[0] );
    ICustomMethodDescriptorFactory factory = descriptorFactory;
    // Without a factory, each entry becomes a user defined tainted data source carrying sMessage.
    if( factory == null ) {
      factory = new ICustomMethodDescriptorFactory() {
        @Override
        public IModelDescriptor create( ElementInfo methodInfo ) {
          return new TaintedDataMethodDescriptor( aspect, getParametersDescriptorsProvider( methodInfo ),
                                                  MethodDescriptor.getLValueDescriptor( methodInfo.affectsReturnedValue() ),
                                                  MethodDescriptor.getLValueDescriptor( methodInfo.affectsThisObject() ),
                                                  TaintedDataCategory.TAINTED_DATA_SOURCE_USER_DEFINED, sMessage );
        }
      };
    }
    addModelsFromPreferenceStore( methods, builder, elementFactory, factory );
    return builder.getModeler( aspect );
  }

  /**
   * Returns the matcher of the methods of the entries with the constraint of their returned value
   * ("retValueConstraint").
   */
  public static AbstractMethodMatcher<CorrectValueMethodDescriptor> composeCorrectValueMethodMatcher(
    final ModelAspectId aspect, List<IElementInfo> methods, IXmlModelElementFactory elementFactory ) {
    ModelersBuilder<CorrectValueMethodDescriptor> builder =
      new ModelersBuilder<CorrectValueMethodDescriptor>( new IModelInterpreter[0] );
    addModelsFromPreferenceStore( methods, builder, elementFactory, new ICustomMethodDescriptorFactory() {
      @Override
      public IModelDescriptor create( ElementInfo methodInfo ) {
        // The constraint is read without negation. Empty or wrong text gives a null constraint,
        // and the entry is still added.
        ILValueConstraint constraint = ULValueConstraintParser.valueOf(
          methodInfo.getProperty( PropertyInfo.RETURNED_VALUE_CONSTRAINT_PROPERTY_NAME ).getValue(), false );
        return new CorrectValueMethodDescriptor( aspect, getParametersDescriptorsProvider( methodInfo ),
                                                 MethodDescriptor.getLValueDescriptor( methodInfo.affectsReturnedValue() ),
                                                 MethodDescriptor.getLValueDescriptor( methodInfo.affectsThisObject() ),
                                                 constraint, null );
      }
    } );
    return builder.getModeler( aspect );
  }

  /**
   * Every parameter is affected.
   */
  private static final class AllParameters implements IParametersDescriptorsProvider, Serializable {

    private static final long serialVersionUID = 1L;

    private final LValueDescriptor _affected;

    AllParameters( LValueDescriptor affected ) {
      _affected = affected;
    }

    @Override
    public LValueDescriptor getParameterDescriptor( int iParameter ) {
      // The same descriptor applies to every index, whatever the number of parameters.
      return _affected;
    }
  }
}
