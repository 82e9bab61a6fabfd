/*
 * Decides whether a field or a method carries an injection annotation whose type names come from
 * the test configuration. There is one lazily built matcher per kind, "field" and "method", and
 * each reads its own configuration key on first use. The static checks scan the element's
 * annotations and stop at the first match. cleanUp drops both cached matchers, so the next check
 * reads the configuration again.
 */
package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.configuration.preferences.UXmlTableProperties;
import com.ellelia.xtest.language.api.IModelAnnotation;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.matchers.TypeRange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UAnnotation {

  /**
   * Static, so every caller shares the same two matchers and any change made by cleanUp.
   */
  private static AnnotationTypeMatcher _fieldAnnotationsMatcher = new AnnotationTypeMatcher( "field" );
  private static AnnotationTypeMatcher _methodAnnotationsMatcher = new AnnotationTypeMatcher( "method" );

  /**
   * The {0} placeholder is filled with the matcher kind, so each kind reads its own property key.
   */
  private static final String _CUSTOM_JTEST_ANNOTATION_KEY_PATTERN = "com.ellelia.jtest.ioc.{0}.annotations";

  
  /**
   * Purpose: it checks is method have produce or get dynamic value by annotation.
   * @param method IModelMethod instance to check
   * @return true if method are called by annotation.
   */
  public static boolean isInjectingMethod(IModelMethod method) {
    // Stops at the first annotation that matches; a method with no annotations gives false.
    for(IModelAnnotation annotation : method.getAnnotations()){
      if(_methodAnnotationsMatcher.matches(annotation)){
        return true;
      }
    }
    return false;
  }

  
  /**
   * Purpose: it checks is field with dynamic value by annotation.
   * @param field IModelField to check
   * @return true if field are got data by annotation.
   */
  public static boolean isInjectedField(IModelField field) {
    for(IModelAnnotation annotation : field.getAnnotations()){
      if(_fieldAnnotationsMatcher.matches(annotation)){
        return true;
      }
    }
    return false;
  }

  
  /**
   * Call this after the configuration changes, because a built matcher never rereads the
   * properties on its own.
   */
  public static void cleanUp(){
    _fieldAnnotationsMatcher.cleanUp();
    _methodAnnotationsMatcher.cleanUp();
  }

  
  private static class AnnotationTypeMatcher{

    private final String _sKind;
    private ITypeMatcher<String> _matcher = null;
    
    public AnnotationTypeMatcher(String sKind) {
      _sKind = sKind;
    }

    
    public boolean matches(IModelAnnotation annotation) {
      // Cheap unsynchronized check; the synchronized initializer checks again before building.
      if( _matcher == null ) {
        initializeMatcher();
      }
      // Only the annotation type's simple type name is matched, so package qualification plays no
      // part.
      return _matcher.match(annotation.getType().getSimpleType());
    }
    
    
    public void cleanUp(){
      _matcher = null;
    }
    
    
    private synchronized void initializeMatcher(){
      // Checked again under the lock, so two threads that both saw null at the first check build
      // the matcher only once.
      if( _matcher == null ) {
        Map<String, String> initializedByTypes = new HashMap<>();
        // An absent property defaults to "", and the decoded entries become the configured
        // annotation type names.
        List<String> annotationTypes = UXmlTableProperties.decodeXmlTableOfStrings(
          FAGlobalProperties.INSTANCE.getTestConfigPropertyString(
            UFormat.format(_CUSTOM_JTEST_ANNOTATION_KEY_PATTERN, _sKind), "", null), 1, 2 );
        for (String sAnnotationType : annotationTypes) {
          // Each name is stored as both key and value, so a name listed twice collapses into one
          // entry.
          initializedByTypes.put(sAnnotationType, sAnnotationType);
        }
        _matcher = new TypeRange(initializedByTypes, true);
      }
    }

  }
  
}
