/*
 * Picks the call-entering guide for precondition analysis from the global properties and the
 * per-run settings. The enter-all property overrides every other option. When neither hierarchy
 * entry nor any method kind is configured, a shared constant guide is returned that enters either
 * only code-model methods or nothing. Only otherwise is a CustomAnalysisGuide built for the
 * current method.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.guide;

import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Set;

public class UMethodAnalysisGuideProvider {

  public static IMethodAnalysisGuide getMethodAnalysisGuide(IModelMethod currentModelMethod, IPreconditionSettings settings) {
    if (FAGlobalProperties.INSTANCE.shouldUtaEnterAll()) {
      return IMethodAnalysisGuide.ALL_METHODS;
    } else {
      boolean bEnterClassHierarchy = FAGlobalProperties.INSTANCE.shouldUtaEnterClassHierarchy();
      Set<String> enterMethodKinds = FAGlobalProperties.INSTANCE.getUtaEnterMethodKinds();
      if (!bEnterClassHierarchy && enterMethodKinds.isEmpty()) {
        return settings.shouldEnterToCodeModel() ? IMethodAnalysisGuide.ENTER_ONLY_TO_CODE_MODEL_METHODS : IMethodAnalysisGuide.DONT_ENTER;
      }
      return new CustomAnalysisGuide(bEnterClassHierarchy, enterMethodKinds, currentModelMethod, settings);
    }
  }
}
