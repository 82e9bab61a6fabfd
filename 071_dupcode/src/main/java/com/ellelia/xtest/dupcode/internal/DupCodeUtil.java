package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.dupcode.ITestableInputProvider;
import com.ellelia.xtest.dupcode.api.IDupCodeImpl;
import com.ellelia.xtest.dupcode.api.IDupCodeService;
import com.ellelia.xtest.dupcode.api.TestableInputKey;
import com.ellelia.xtest.dupcode.api.util.LightTokenUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DupCodeUtil {

  private DupCodeUtil() {
    // to hide
  }

  /**
   * Obtains duplicate code detection service.
   * @return duplicate code detection service, a backward compatibility service if there is no one registered
   */
  public static IDupCodeService getDupCodeService() {
    // With several services registered, the first one returned is used, and a warning lists all of
    // them.
    List<IDupCodeService> services = ServiceUtil.getServices(IDupCodeService.class);
    if (services.isEmpty()) {
      Logger.getLogger().warn("No IDupCodeService2 registered. Using backward compatibility mode.");
      // The fallback service offers no parser providers, so nothing is parsed through it.
      return new BackCompatibilityDupCodeService();
    }
    else if (services.size() > 1) {
      StringBuilder msg = new StringBuilder("More than one IDupCodeService2 service registered:");
      for (IDupCodeService service : services) {
        msg.append(IStringConstants.LINE_SEPARATOR).append(service.getAnalyzerId());
      }
      Logger.getLogger().warn(msg.toString());
    }
    return services.get(0);
  }

  public static IFileTestableInput getInputSurely(TestableInputKey key, ITestableInputProvider provider) {

    // The input is cached on the key, so later calls do not query the provider again. A null
    // result from the provider is not cached, so the provider is asked again on the next call.
    if (null != key.getInput()) { //try to read from key
      return key.getInput();
    }
    else { //read directly

      IFileTestableInput storedInput = provider.getTestableInput(key);
      if (null == storedInput) {
        return null;
      }

      key.setInput(storedInput); //speed up

      return key.getInput();
    }
  }

  public static Map<String, List<Integer>> splitTokenIndices(IDupCodeImpl impl, List<Integer> tokenIndices) {

    // A null from the implementation means no grouping: all indices then fall into one group, and
    // the caller's list is used directly rather than copied.
    Map<String, List<Integer>> splitedLists = impl.splitTokenIndices(tokenIndices);

    //if user doesn't provide any meaningful implementation, do it for him
    if (null == splitedLists)
    {
      splitedLists = new HashMap<>(1);
      splitedLists.put("default", tokenIndices); //default //No I18N
    }
    return splitedLists;
  }

  /**
   * Combines the given integers into a single long value.
   *  
   * @param int1 first integer
   * @param int2 second integer
   */
  public static long combineInts(int int1, int int2) {
    return LightTokenUtil.toLightToken(int1, int2);
  }

  /**
   * Only to make it compatible with previous versions of registry.
   */
  private static class BackCompatibilityDupCodeService implements IDupCodeService {

    @Override
    public String getAnalyzerId() {
      return "com.ellelia.xtest.dupcode.detector";
    }

    @Override
    public List<IParserProvider> getEnabledParserProviders(IParasoftServiceContext context) {
      return Collections.emptyList();
    }

  }

}
