package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.common.IVisitor;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.language.api.IModelMember;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.IModelMemberMatcher;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.UModelInterpreter;
import com.ellelia.xtest.language.api.models.nls.IResourceProvider;
import com.ellelia.xtest.language.api.models.security.LanguageTaintedDataModelFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Access to the models of library methods: the language models of the registered providers and
 * the models read from given model files (see {@link ModelersBuilder} for the format).
 */
public final class UModels {

  /**
   * Registration replaces entries while readers iterate without locking; each iteration sees a
   * snapshot, so a provider registered meanwhile is simply not seen.
   */
  private static final List<ILanguageModelProvider> _PROVIDERS = new CopyOnWriteArrayList<ILanguageModelProvider>();

  private UModels() {
  }

  /**
   * Registers the provider of language models; a provider of the same class replaces the former
   * one.
   */
  public static synchronized void registerModelProvider( ILanguageModelProvider provider ) {
    // Removing inside the loop is allowed because the iterator walks a snapshot. Classes must be
    // exactly equal, so a subclass instance does not replace its parent's provider.
    for( ILanguageModelProvider registered : _PROVIDERS ) {
      if( registered.getClass() == provider.getClass() ) {
        _PROVIDERS.remove( registered );
      }
    }
    // The new provider goes last, so its streams come after those of earlier providers.
    _PROVIDERS.add( provider );
  }

  /**
   * Returns the model files of all languages holding models of the aspect. The streams can be read
   * more than once (they are reset after reading).
   */
  public static InputStream[] getXmlModels( ModelAspectId aspect ) {
    // Streams come in provider registration order; a provider returning null or nothing adds
    // nothing.
    List<InputStream> result = new ArrayList<InputStream>();
    for( ILanguageModelProvider provider : _PROVIDERS ) {
      addStreams( result, provider.getXmlModels( aspect ) );
    }
    return result.toArray( new InputStream[result.size()] );
  }

  /**
   * Returns the model files of the language (see {@link ILanguageModelProvider}) holding models of
   * the aspect.
   */
  public static InputStream[] getXmlModels( ModelAspectId aspect, int iLanguageModel ) {
    List<InputStream> result = new ArrayList<InputStream>();
    for( ILanguageModelProvider provider : _PROVIDERS ) {
      if( provider.getLanguageModelIndex() == iLanguageModel ) {
        addStreams( result, provider.getXmlModels( aspect ) );
      }
    }
    return result.toArray( new InputStream[result.size()] );
  }

  /**
   * Each provider stream is read fully into memory and then closed. The caller gets a byte-array
   * copy that can be reset and read again. Null arrays and null entries are skipped. A stream that
   * fails while reading is logged and left out.
   */
  private static void addStreams( List<InputStream> result, InputStream[] aStreams ) {
    if( aStreams == null ) {
      return;
    }
    for( InputStream stream : aStreams ) {
      if( stream == null ) {
        continue;
      }
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // A read of 0 bytes keeps the loop going; only -1 ends it.
        for( int read = stream.read( buffer ); read >= 0; read = stream.read( buffer ) ) {
          bytes.write( buffer, 0, read );
        }
        result.add( new ByteArrayInputStream( bytes.toByteArray() ) );
      } catch( IOException e ) {
        Logger.getLogger().error( "Cannot read language model", e ); //$NON-NLS-1$
      } finally {
        try {
          // Closing in finally closes the provider stream even when reading failed. A failed close
          // is logged at debug level only.
          stream.close();
        } catch( IOException e ) {
          Logger.getLogger().debug( e );
        }
      }
    }
  }

  /**
   * Returns the resource provider of the language, or null when no such language is registered.
   */
  public static IResourceProvider getResourceProviderForLanguageModel( int iLanguageModel ) {
    // The first registered provider with the index wins. Providers of different classes may share
    // an index.
    for( ILanguageModelProvider provider : _PROVIDERS ) {
      if( provider.getLanguageModelIndex() == iLanguageModel ) {
        return provider.getResourceProvider();
      }
    }
    return null;
  }

  /**
   * Reads the model files through the interpreters.
   */
  public static <T> IModelersBuilder<T> buildModel( InputStream[] aModels, IModelInterpreter... aInterpreters ) {
    return buildModel( aModels, aInterpreters, null );
  }

  /**
   * Reads the groups of the model files matched by the group matcher through the interpreter.
   */
  public static <T> IModelersBuilder<T> buildModel( InputStream[] aModels, IModelInterpreter interpreter,
                                                    ISimpleMatcher<?> groupMatcher ) {
    return buildModel( aModels, new IModelInterpreter[] { interpreter }, groupMatcher );
  }

  private static <T> IModelersBuilder<T> buildModel( InputStream[] aModels, IModelInterpreter[] aInterpreters,
                                                     ISimpleMatcher<?> groupMatcher ) {
    ModelersBuilder<T> builder = new ModelersBuilder<T>( aInterpreters, groupMatcher );
    readModelDefinitions( builder, aModels );
    return builder;
  }

  /**
   * Reads the model files into the builder (a wrong model file is logged and skipped).
   */
  public static void readModelDefinitions( ModelersBuilder<?> builder, InputStream[] aModels ) {
    // A null array reads nothing and leaves the builder unchanged.
    if( aModels == null ) {
      return;
    }
    // One element factory serves every file.
    IXmlModelElementFactory elementFactory = new DefaultXmlModelElementFactory();
    for( InputStream model : aModels ) {
      if( model == null ) {
        Logger.getLogger().warn( "Model file not found" ); //$NON-NLS-1$
        continue;
      }
      // A ModelException stops this file only; the remaining files are still read.
      try {
        builder.readModels( model, elementFactory );
      } catch( ModelException e ) {
        Logger.getLogger().error( e.getMessage(), e );
      }
    }
  }

  /**
   * Returns the matcher giving, for a method, the descriptor of the first of the aspects it has.
   */
  public static <T> AbstractMethodMatcher<T> getModeler( IModelersBuilder<T> builder, ModelAspectId... aAspects ) {
    // Null aspects are skipped. With none left, the combined matcher below always returns null.
    final List<AbstractMethodMatcher<T>> matchers = new ArrayList<AbstractMethodMatcher<T>>();
    for( ModelAspectId aspect : aAspects ) {
      if( aspect != null ) {
        matchers.add( builder.getModeler( aspect ) );
      }
    }
    // A single aspect needs no wrapper, so its own matcher is returned.
    if( matchers.size() == 1 ) {
      return matchers.get( 0 );
    }
    return new AbstractMethodMatcher<T>() {
      @Override
      public T getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
        // Aspect order is priority: the first non-null descriptor wins, e.g. (A, B) returns A's
        // descriptor when the method has both.
        for( AbstractMethodMatcher<T> matcher : matchers ) {
          T result = matcher.getMaskedAssociatedObject( method, type );
          if( result != null ) {
            return result;
          }
        }
        return null;
      }
    };
  }

  /**
   * Returns the matcher of the methods having one of the aspects; the associated descriptor holds
   * the descriptors of all the aspects and of the property aspects the method has.
   */
  @SuppressWarnings( { "rawtypes", "unchecked" } )
  public static AbstractMethodMatcher<MultiAspectModelDescriptor> getMultiAspectModeler( IModelersBuilder builder,
                                                                                         final ModelAspectId[] aAspects,
                                                                                         final ModelAspectId[] aProperties ) {
    return builder.getModeler( new IModelDescriptorFactory<Object>() {
      @Override
      public Object createDescriptor( IModelMethod method, Map<ModelAspectId, IModelDescriptor> descriptorsMap ) {
        // The linked map keeps the order of aAspects.
        Map<ModelAspectId, IModelDescriptor> descriptors = new LinkedHashMap<ModelAspectId, IModelDescriptor>();
        for( ModelAspectId aspect : aAspects ) {
          if( descriptorsMap.containsKey( aspect ) ) {
            descriptors.put( aspect, descriptorsMap.get( aspect ) );
          }
        }
        // A method with only property aspects gets no descriptor, so properties alone never make a
        // match.
        if( descriptors.isEmpty() ) {
          return null;
        }
        Map<ModelAspectId, IModelDescriptor> properties = new LinkedHashMap<ModelAspectId, IModelDescriptor>();
        for( ModelAspectId aspect : aProperties ) {
          if( descriptorsMap.containsKey( aspect ) ) {
            properties.put( aspect, descriptorsMap.get( aspect ) );
          }
        }
        return new MultiAspectModelDescriptor( descriptors, properties );
      }
    } );
  }

  /**
   * Returns the modeler of the aspect built from the language models.
   */
  public static <T> AbstractMethodMatcher<T> getModeler( ModelAspectId aspect ) {
    return getModeler( aspect, (ISimpleMatcher<?>)null );
  }

  /**
   * Returns the modeler of the aspect built from the groups of the language models matched by the
   * group matcher.
   */
  public static <T> AbstractMethodMatcher<T> getModeler( ModelAspectId aspect, ISimpleMatcher<?> groupMatcher ) {
    // Only the files and interpreters of this one aspect are used.
    IModelersBuilder<T> builder = buildModel( getXmlModels( aspect ),
                                              UModelInterpreter.getModelInterpreters( new ModelAspectId[] { aspect } ),
                                              groupMatcher );
    return builder.getModeler( aspect );
  }

  /**
   * Returns the modeler of the aspect built from the language models (the rule parameters do not
   * change the language models).
   */
  public static <T> AbstractMethodMatcher<T> getModeler( ModelAspectId aspect, ParameterizableMap parameters ) {
    // The parameters are not passed on; the result is the same as getModeler(aspect).
    return getModeler( aspect );
  }

  /**
   * Returns the modeler of the aspect built from the language models, after the customizer has
   * added its methods to the models.
   */
  @SuppressWarnings( "rawtypes" )
  public static <T> AbstractMethodMatcher<T> getModeler( ModelAspectId aspect, IVisitor<IModelersBuilder<T>> customizer,
                                                         Map parameters ) {
    // The customizer runs after the files are read and before the modeler is requested, so the
    // methods it adds are part of the modeler.
    IModelersBuilder<T> builder = buildModel( getXmlModels( aspect ),
                                              UModelInterpreter.getModelInterpreters( new ModelAspectId[] { aspect } ),
                                              null );
    if( customizer != null ) {
      customizer.visit( builder );
    }
    return builder.getModeler( aspect );
  }

  /**
   * Returns the modelers of the aspects (in the same order) built from the language models.
   */
  @SuppressWarnings( "rawtypes" )
  public static AbstractMethodMatcher[] getModelers( ModelAspectId[] aAspects ) {
    // One builder reads the files of all the aspects, so a method holding several aspects is
    // described in one place.
    IModelersBuilder<Object> builder = buildModel( getXmlModels( aAspects ), UModelInterpreter.getModelInterpreters( aAspects ),
                                                   null );
    // result[i] is the modeler of aAspects[i].
    AbstractMethodMatcher[] result = new AbstractMethodMatcher[aAspects.length];
    for( int i = 0; i < aAspects.length; i++ ) {
      result[i] = builder.getModeler( aAspects[i] );
    }
    return result;
  }

  /**
   * Streams are grouped by provider, then by aspect within each provider.
   */
  private static InputStream[] getXmlModels( ModelAspectId[] aAspects ) {
    List<InputStream> result = new ArrayList<InputStream>();
    List<ILanguageModelProvider> providers = new ArrayList<ILanguageModelProvider>( _PROVIDERS );
    for( ILanguageModelProvider provider : providers ) {
      for( ModelAspectId aspect : aAspects ) {
        addStreams( result, provider.getXmlModels( aspect ) );
      }
    }
    return result.toArray( new InputStream[result.size()] );
  }

  /**
   * Adds the methods with the descriptor to the builder (a method already having the aspect is
   * skipped).
   */
  @SuppressWarnings( { "rawtypes", "unchecked" } )
  public static void applyCustomizationToModelersBuilder( ModelMethod[] aMethods, IModelersBuilder builder,
                                                          IModelDescriptor descriptor ) {
    // A null array adds nothing.
    if( aMethods == null ) {
      return;
    }
    for( ModelMethod method : aMethods ) {
      // A redefinition only skips that method: the earlier definition stays and the loop goes on.
      try {
        builder.addMethod( method, descriptor );
      } catch( ModelRedefinitionException e ) {
        Logger.getLogger().debug( e.getMessage() );
      }
    }
  }

  /**
   * Returns the factory of the tainted data matchers of the language models of the rules matched
   * (by their group names).
   */
  public static LanguageTaintedDataModelFactory getTaintedDataModelFactory( ISimpleMatcher<?> ruleMatcher ) {
    return new LanguageTaintedDataModelFactory( ruleMatcher );
  }

  /**
   * Reads a model of fields: the {@code <method>} elements of the model name fields ("type" is the
   * type declaring them, "name" the field name). The matcher matches these fields.
   */
  public static IModelMemberMatcher createFieldMatcher( InputStream model ) {
    // Fields are read as methods of the USER_METHODS aspect through the "field" attribute.
    final IModelersBuilder<Object> builder = buildModel( new InputStream[] { model },
                                                         new SimpleModelAspectInterpreter( ModelAspectId.USER_METHODS,
                                                                                           "field" ) ); //$NON-NLS-1$
    // The patterns are taken once, so methods added to the builder later are not matched.
    final MatchedMethodPattern[] aPatterns = builder.getDefinedModelMethods( ModelAspectId.USER_METHODS );
    return new IModelMemberMatcher() {
      @Override
      public boolean match( IModelMember member ) {
        // With no patterns nothing matches.
        for( MatchedMethodPattern pattern : aPatterns ) {
          if( pattern.matchesMember( member ) ) {
            return true;
          }
        }
        return false;
      }
    };
  }
}
