/*
 * Loads one conversation topic's prompt properties, tool-call definitions and system prompt from
 * class-path resources, then serves them to the assistant through the IConversationPrompts
 * methods. Resources are looked up under a company folder and a topic folder, and an "encrypted-"
 * copy is preferred over the plain file. The constructor loads the configuration and then calls
 * reset. After that, the required function and the disallow flag together decide which tool calls,
 * which prompt use case and which required function are reported. newInstance builds a concrete
 * topic, and a non-null side-conversation subject turns it into a prompt-only topic without tool
 * calls.
 */
package com.ellelia.xtest.ai.assistant.conversation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.ellelia.xtest.ai.assistant.AIAssistantUtil;
import com.ellelia.xtest.ai.assistant.ProductInfo;
import com.ellelia.xtest.common.api.ai.assistant.IConversationPrompts;
import com.ellelia.xtest.common.api.ai.assistant.IExamplePrompts;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.text.UString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public abstract class AIConversationTopic implements IConversationPrompts {

  public enum PromptSourceType {
    TXT,
    YAML;
  }

  /**
   * With a non-null sideConversationSubject the topic offers no tool calls and no system prompt,
   * and it formats prompts with the subject as the use case. With a null subject it behaves like
   * the base class. Because the constructor calls reset, the side-conversation disable also
   * applies right after construction.
   */
  public static AIConversationTopic newInstance(String topic,
                                                String sideConversationSubject,
                                                PromptSourceType promptSourceType,
                                                Class<?> resourceClass,
                                                ProductInfo productInfo) {
    return new AIConversationTopic(topic, promptSourceType, productInfo) {

      @Override
      public void reset() {
        super.reset();
        if (sideConversationSubject != null) {
          // reset restores the required function but leaves the disallow flag alone, so a side
          // conversation sets it again on each reset, including after notifyCallFinish has cleared
          // it.
          super.dontInvokeMoreToolCall();
        }
      }

      @Override
      public boolean canInvokeToolCall() {
        return (sideConversationSubject == null) && super.canInvokeToolCall();
      }

      @Override
      public String getFormattedPrompt(String prompt) {
        return sideConversationSubject == null ? super.getFormattedPrompt(prompt) : getFormattedPrompt(sideConversationSubject,
                                                                                                       prompt);
      }

      @Override
      public String getSystemPrompt() {
        return sideConversationSubject == null ? super.getSystemPrompt() : "";
      }

      @Override
      protected Class<?> getResourceClass() {
        return resourceClass;
      }
    };
  }

  /**
   * Returns null only when the name list is null. Blank names and resources that cannot be found
   * are skipped, so the list can be empty.
   */
  private List<InputStream> getStreams(Class<?> clazz, List<String> promptsResourceNames, String topic)
      throws IOException {
    if (promptsResourceNames == null) {
      return null;
    }
    List<InputStream> streams = new ArrayList<>();
    for (String p : promptsResourceNames) {
      if (UString.isNonEmptyTrimmed(p)) {
        InputStream s = openStream(clazz, topic, p);
        if (s != null) {
          streams.add(s);
        }
      }
    }
    return streams;
  }

  protected final String _topic;
  protected final PromptSourceType _promptSourceType;
  protected ProductInfo _productInfo;
  protected Properties _props;

  private ArrayNode _toolCalls;

  private String _systemPrompt;
  private String _requiredFunction;
  private boolean _disallowToolCalls;

  public AIConversationTopic(String topic,
                             PromptSourceType promptSourceType,
                             ProductInfo productInfo) {
    _topic = topic;
    _promptSourceType = promptSourceType;
    _productInfo = productInfo;
    // getResourceClass is abstract and is called from here during construction, so subclasses must
    // be able to answer it before their own fields are set.
    loadConfiguration(getPrompts(),
                      getAgentToolCalls());
    reset();
  }

  /**
   * For TXT this gives "requestPrompts.txt" and "sideConversations.txt", and for YAML the same
   * names with ".yaml". The format calls have no arguments, so they return the text unchanged.
   */
  protected List<String> getPrompts() {
    String fileExtension = _promptSourceType.toString().toLowerCase();
    return Arrays.asList(String.format("requestPrompts." + fileExtension),
                         String.format("sideConversations." + fileExtension));
  }

  protected String getAgentToolCalls() {
    return String.format("toolCalls.json"); //$NON-NLS-$
  }

  /**
   * Nothing is loaded unless the tool-calls name is non-blank; otherwise _props, _toolCalls and
   * _systemPrompt stay null. An IOException is only logged, which can leave the fields that were
   * set before the failure in place.
   */
  protected void loadConfiguration(List<String> promptsResourceNames,
                                   String toolCallsResourceName) {
    Class<?> clazz = getResourceClass();
    try {
      if (UString.isNonEmptyTrimmed(toolCallsResourceName)) {
        _props = AIAssistantUtil.getProperties(getStreams(clazz,
                                                          promptsResourceNames,
                                                          _topic),
                                               _promptSourceType,
                                               _topic);
        // This uses the four-argument overload, so tool calls are looked up only under the
        // configured company name and never under the default folder.
        InputStream toolCallStream = openStream(clazz,
                                                ProductInfo.getCompanyName(),
                                                _topic,
                                                toolCallsResourceName);
        _toolCalls = loadFromToolCallsFile(toolCallStream);
        _systemPrompt = AIAssistantUtil.getSystemPrompt(_topic,
                                                        _props);
      }
    } catch (IOException e) {
      Logger.getLogger().debug(e);
    }
  }

  /**
   * First it tries companyName/topic/encrypted-fileName, decrypts it with CryptUtil and rewraps
   * the text as UTF-8 bytes. The try block closes the resource stream, while the returned
   * in-memory stream stays readable. Without an encrypted copy it returns the plain resource, or
   * null when that is also missing.
   */
  private static InputStream openStream(Class<?> clazz,
                                        String companyName,
                                        String topic,
                                        String fileName) throws IOException {
    URL resource = clazz.getResource(companyName + "/" + topic + "/" + "encrypted-" + fileName);
    if (resource != null) {
      try (DataInputStream dataInputStream = new DataInputStream(resource.openStream())) {
        return new ByteArrayInputStream(CryptUtil.readEncryptedString(dataInputStream).getBytes(StandardCharsets.UTF_8));
      }
    } else {
      return clazz.getResourceAsStream(companyName + "/" + topic + "/" + fileName);
    }
  }

  /**
   * For a non-default company name such as "X", X/topic/… is tried first and the default company
   * folder second. For the default name only the default folder is tried.
   */
  private static InputStream openStream(Class<?> clazz,
                                        String topic,
                                        String fileName) throws IOException {
    InputStream stream = null;
    if (!ProductInfo.isDefaultCompanyName()) {
      stream = openStream(clazz,
                          ProductInfo.getCompanyName(),
                          topic,
                          fileName);
    }
    if (stream == null) {
      stream = openStream(clazz,
                          "Parasoft",
                          topic,
                          fileName);
    }
    return stream;
  }

  protected abstract Class<?> getResourceClass();

  /**
   * An array is returned as it is, and a single object is wrapped in a one-element array. A null
   * stream, any other JSON type or a read failure gives an empty array. The stream is always
   * closed.
   */
  private ArrayNode loadFromToolCallsFile(InputStream inputStream) {
    ObjectMapper mapper = new ObjectMapper();
    try (InputStream i = inputStream) {
      if (i != null) {
        JsonNode rootNode = mapper.readTree(i);
        if (rootNode.isArray()) {
          return (ArrayNode)rootNode;
        } else if (rootNode.isObject()) {
          ArrayNode resultList = mapper.createArrayNode();
          resultList.add(rootNode);
          return resultList;
        }
      }
    } catch (IOException e) {
      Logger.getLogger().debug(e);
    }

    return mapper.createArrayNode();
  }

  @Override
  public String getSystemPrompt() {
    // Default substitutions are applied on every call, so the stored text keeps its placeholders.
    return _systemPrompt != null ? AIAssistantUtil.doDefaultSubstitutions(_systemPrompt, _productInfo) : "";
  }

  @Override
  public IExamplePrompts getExamplePrompts() {
    return null;
  }

  @Override
  public String getFormattedPrompt(String prompt) {
    // Without a required function, the "DEFAULT" use case selects the prompt format.
    String useCase = _requiredFunction;
    if (useCase == null) {
      useCase = "DEFAULT";
    }
    return getFormattedPrompt(useCase,
                              prompt);
  }

  protected String getFormattedPrompt(String useCase,
                                      String prompt) {
    return AIAssistantUtil.getFormattedPrompt(_topic,
                                              useCase,
                                              prompt,
                                              _props,
                                              _productInfo);
  }

  @Override
  public String getFunctionResultString(String functionName,
                                        String nameKey) {
    // For example, functionName "search" and nameKey "title" look up the key
    // "result.search.title".
    return getClientProperty(String.format("result.%s.%s",
                                           functionName,
                                           nameKey));
  }

  protected String getClientProperty(String key) {
    return AIAssistantUtil.getProperty(key,
                                       _topic,
                                       _props);
  }

  /**
   * While tool calls are disallowed, this returns an empty array. With no required function it
   * returns the stored array itself, so callers share that instance.
   */
  @Override
  public Object getToolCalls() {
    ArrayNode list = new ObjectMapper().createArrayNode();
    if (_disallowToolCalls) {
      return list;
    }
    if (_requiredFunction == null) {
      return _toolCalls;
    } else {
      // Keeps only the definitions whose "name" text equals the required function. With "search"
      // required, [{name:search},{name:open}] becomes [{name:search}].
      _toolCalls.forEach(toolCall -> {
        if (_requiredFunction.equals(toolCall.get("name").textValue())) {
          list.add(toolCall);
        }
      });
    }
    return list;
  }

  @Override
  public String getRequiredFunction() {
    // The required function is hidden but not cleared while tool calls are disallowed, so it
    // returns once notifyCallFinish resets the flag.
    return _disallowToolCalls ? null : _requiredFunction;
  }

  @Override
  public void setRequiredFunction(String requiredFunction) {
    _requiredFunction = requiredFunction;
  }

  @Override
  public double getTemperature() {
    return AIAssistantUtil.getTemperature(_topic,
                                          _props);
  }

  @Override
  public boolean useStructuredOutput() {
    return false;
  }

  @Override
  public void reset() {
    _requiredFunction = getInitialFunction();
  }

  protected String getInitialFunction() {
    return null;
  }

  @Override
  public boolean canInvokeToolCall() {
    return true;
  }

  @Override
  public void dontInvokeMoreToolCall() {
    _disallowToolCalls = true;
  }

  @Override
  public boolean isDisallowMoreToolCall() {
    return _disallowToolCalls;
  }

  @Override
  public void notifyCallStart() {
  }

  @Override
  public void notifyCallFinish() {
    _disallowToolCalls = false;
  }

  @Override
  public boolean shouldRemoveFromHistory(String function) {
    return false;
  }

  @Override
  public boolean canHandleMultipleToolCalls() {
    return true;
  }
}
