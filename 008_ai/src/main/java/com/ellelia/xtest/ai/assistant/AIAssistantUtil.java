package com.ellelia.xtest.ai.assistant;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.ellelia.xtest.ai.assistant.conversation.AIConversationTopic;
import com.ellelia.xtest.ai.assistant.conversation.Conversation;
import com.ellelia.xtest.ai.assistant.conversation.IAIResponseHandler;
import com.ellelia.xtest.common.UTesting;
import com.ellelia.xtest.common.ai.ILlmPreferences;
import com.ellelia.xtest.common.ai.LlmPreferencesUtil;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.assistant.IAIAssistantConfiguration;
import com.ellelia.xtest.common.api.ai.assistant.IDocumentationRetriever;
import com.ellelia.xtest.common.progress.ProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.AttributeProvider;
import org.commonmark.renderer.html.CoreHtmlNodeRenderer;
import org.commonmark.renderer.html.HtmlNodeRendererContext;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Miscellaneous utility methods
 */
public class AIAssistantUtil {

  private static Parser _PARSER;

  private static HtmlRenderer _RENDERER;

  private static FileLinkAttributeProvider _FILE_LINK_ATTRIBUTE_PROVIDER = new FileLinkAttributeProvider();

  static {
    List<Extension> extensions = new ArrayList<Extension>();
    extensions.add(TablesExtension.create());
    _PARSER = Parser.builder().extensions(extensions).build();
    // Custom renderers replace the core handling of paragraphs and links, and every link receives
    // attributes from the one shared provider, whose patterns change as configurations are
    // initialized or cleared.
    _RENDERER = HtmlRenderer
        .builder()
        .extensions(extensions)
        .nodeRendererFactory(context -> new SkipParentWrapperParagraphsRenderer(context))
        .nodeRendererFactory(context -> new LinkNodeRenderer(context))
        .attributeProviderFactory(context -> _FILE_LINK_ATTRIBUTE_PROVIDER).build();
  }


  public static final String SYSTEM_PROMPT     = "prompt.system";
  public static final String USER_PROMPT_FORMAT_PREFIX  = "prompt.format.";
  public static final String USER_PROMPT_EXAMPLE_PREFIX  = "prompt.example.";
  public static final String USER_PROMPT_PREFIX = "prompt.";

  private static final JsonFactory YAML_FACTORY = YAMLFactory.builder().build();

  private static final String AI_TEMPERATURE = "ai.temperature";

  private AIAssistantUtil() {};

  /**
   * Get the system prompt for the specified topic.
   * 
   * @param topic conversation topic
   * @param props conversation properties
   * @return the system prompt for the specified topic, or null if not defined.
   */
  public static String getSystemPrompt(String topic, Properties props) {
    return getProperty(SYSTEM_PROMPT, topic, props);
  }

  /**
   * gets the trimmed string value for the given property name prefixed with the given topic
   * 
   * @param propertyName the name of the property
   * @param topic        the topic to prefix the property name with
   * @param props        properties
   * @return the trimmed string value of the topic prefixed property, or null if it is not defined
   */
  public static String getProperty(String propertyName, String topic, Properties props) {
    return getTrimmedProperty(addTopicPrefix(propertyName, topic), props);
  }

  /**
   * adds the given topic as a prefix to the given propertyName.
   * 
   * @param propertyName the name of the property
   * @param topic        the topic to add as a prefix to the propertyName.
   * @return the property name with the topic prefixed to it.
   */
  public static String addTopicPrefix(String propertyName, String topic) {
    // String.valueOf turns a null topic into the text "null", so a null topic yields keys like
    // "null.prompt.system" rather than throwing.
    return new StringBuilder(String.valueOf(topic)).append(".").append(propertyName).toString();
  }

  private static String getTrimmedProperty(String key, Properties props) {
    String result = props.getProperty(key);
    return result != null ? result.trim() : null;
  }

  /**
   * Get the user prompt for the specified topic and qualifier.
   * 
   * @param topic     conversation topic
   * @param qualifier e.g. rules or tests
   * @param userPrompt  user prompt
   * @param props     conversation properties
   * @return topic specific user prompt
   */
  public static String getFormattedPrompt(String topic, String qualifier, String userPrompt, Properties props, ProductInfo productInfo) {
    String format = getPrompt(USER_PROMPT_FORMAT_PREFIX, qualifier, topic, props);
    if (format == null) {
      return userPrompt;
    }
    format = doDefaultSubstitutions(format, productInfo);
    // Substitutions run before $PROMPT is inserted, so text typed by the user is never put through
    // the product substitutions.
    return format.replace("$PROMPT", userPrompt);
  }

  /**
   * Looks up key plus qualifier first, then falls back to key plus DEFAULT; for example
   * "prompt.format.rules" falls back to "prompt.format.DEFAULT" under the same topic.
   */
  private static String getPrompt(String key, String qualifier, String topic, Properties props) {
    String result = getProperty(key + qualifier, topic, props);
    if (result == null) {
      result = getProperty(key + PROMPT_FORMAT_QUALIFIER_DEFAULT, topic, props);
    }
    return result;
  }

  /** Qualifier for prompt configurations applied to all topics */
  public static final String PROMPT_FORMAT_QUALIFIER_DEFAULT = "DEFAULT";

  private static List<IAIAssistantConfiguration> _configs = null;
  private static boolean _initialized = false;

  /**
   * Two stages: the service list is loaded once and kept, while retriever init and link pattern
   * registration run again whenever clearConfigurations has reset the initialized flag.
   */
  public static synchronized void initializeAIAssistantConfigurations(IParasoftServiceContext context) {
    if( _configs == null ) {
      Logger.getLogger().debug("Initializing AI assistant configurations");
      _configs = ServiceUtil.getServices(IAIAssistantConfiguration.class);
      if (_configs.isEmpty()) {
        Logger.getLogger().debug("No AI assistant configurations service found. Using default configuration");
        // The list returned by the service lookup must be mutable here, since the default
        // configuration is added to it.
        _configs.add(new DefaultAIAssistantConfiguration());
      } else {
        Logger.getLogger().debug("Found " + _configs.size() + " AI assistant configurations");
      }
      IAIAssistantConfiguration.IAIConfigurationChangedListener listener = new IAIAssistantConfiguration.IAIConfigurationChangedListener() {
        @Override
        public void configurationChanged() {
          clearConfigurations();
        }
      };
      // Any configuration change clears the initialized state, so the next call re-runs retriever
      // init and rebuilds the file link patterns.
      _configs.forEach(c -> c.addConfigurationChangedListener(listener));
    }
    if (!_initialized) {
      _initialized = true;
      for (IAIAssistantConfiguration config : _configs) {
        IDocumentationRetriever docRetriever = config.getDocumentationRetriever();
        if (docRetriever != null) {
          docRetriever.init(context);
        }
        _FILE_LINK_ATTRIBUTE_PROVIDER.addPatterns(config.getFileLinkPatterns());
      }
    }
  }

  /**
   * Returns the shared list itself, not a copy.
   */
  public static List<IAIAssistantConfiguration> getAIAssistantConfigurations(IParasoftServiceContext context) {
    initializeAIAssistantConfigurations(context);
    return _configs;
  }

  public static String convertMarkdownToHTML(String contents) {
    Node doc = _PARSER.parse(contents);
    // While rendering, we need to do 2 things:
    // 1. Avoid generating <p> tags within <li> tags
    // 2. Avoid consecutive <br> tags, which is caused by Hard Line Breaks skipping a blank line
    // This is done by changing the default paragraph renderer so that it renders no paragraph,
    //   then inserting HardLineBreak nodes before the first child of the paragraph node when needed
    return _RENDERER.render(doc).replace("\r", "").replace(">\n", ">");
  }

  /**
   * Renders paragraphs without a p wrapper and uses HardLineBreak nodes for the spacing a
   * paragraph would have given.
   */
  static class SkipParentWrapperParagraphsRenderer extends CoreHtmlNodeRenderer {

    public SkipParentWrapperParagraphsRenderer(HtmlNodeRendererContext context) {
      super(context);
    }

    @Override
    public Set<Class<? extends Node>> getNodeTypes() {
      return Collections.singleton(Paragraph.class);
    }

    @Override
    public void render(Node node) {
      // The breaks are inserted into the tree before the children are visited, so they render as
      // br tags ahead of the paragraph text.
      int lines = addLinesBefore(node);
      for (int i = 0; i < lines; i++) {
        node.getFirstChild().insertBefore(new HardLineBreak());
      }
      Node next = node.getNext();
      if (next instanceof TableBlock) {
        // A table directly after a paragraph gets one break at its start to separate it from the
        // text.
        next.getFirstChild().insertBefore(new HardLineBreak());
      }
      this.visitChildren(node);
    }

    /**
     * Returns the number of br tags to place before the paragraph: 0 inside lists, first in its
     * parent, or after a list or heading; 1 after a table; 2 after any other block.
     */
    private int addLinesBefore(Node node) {
      Node parent = node.getParent();
      if (parent instanceof ListBlock || parent instanceof ListItem) {
        // This is a paragraph within a <li> tag, do not render anything
        return 0;
      } else {
        // Paragraph outside of a list: separate it from the preceding block
        Node prev = node.getPrevious();
        if (prev == null) {
          return 0;
        } else if (prev instanceof ListBlock || prev instanceof Heading) {
          return 0;
        } else if (prev instanceof TableBlock) {
          return 1;
        }
        return 2;
      }
    }
  }

  static class LinkNodeRenderer extends CoreHtmlNodeRenderer {
    public LinkNodeRenderer(HtmlNodeRendererContext context) {
      super(context);
    }

    @Override
    public Set<Class<? extends Node>> getNodeTypes() {
      return Collections.singleton(Link.class);
    }

    @Override
    public void render(Node node) {
      Link link = (Link)node;
      // Links without a title show their destination as the tooltip.
      if (link.getTitle() == null) {
        link.setTitle(link.getDestination());
      }
      super.render(node);
    }
  }

  static class FileLinkAttributeProvider implements AttributeProvider {
    private Set<String>   fileLinkPatterns = new HashSet<String>();

    @Override
    public void setAttributes(Node node, String tagName, Map<String, String> attributes) {
      if ( node instanceof Link ) {
        if ( fileLinkPatterns.isEmpty() ) {
          return;
        }
        String url = ((Link)node).getDestination();
        if ( url == null ) {
          return;
        }
        for (String pattern : fileLinkPatterns) {
          // String.matches requires the whole URL to match the regular expression, not just a
          // part; the first matching pattern wins.
          if( url.matches(pattern) ) {
            // Escape the url for use inside a single quoted JavaScript string
            String jsUrl = url.replace("\\", "\\\\").replace("'", "\\'");
            // openFile is expected to return true when it handled the file, and only then is the
            // default navigation cancelled.
            attributes.put("onclick", "if(openFile('" + jsUrl + "')){event.preventDefault();}");
            // Button 1 is the middle mouse button.
            attributes.put("onauxclick", "if(event.button == 1) {openFile('" + jsUrl + "'); event.preventDefault();}");
            return;
          }
        }
      }
    }

    private void addPatterns(Set<String> patterns) {
      if( patterns != null ) {
        this.fileLinkPatterns.addAll(patterns);
      }
    }

    private void clearPatterns() {
      this.fileLinkPatterns.clear();
    }
  }

  public static void clearConfigurations() {
    // The service list is dropped only under test so it is reloaded; otherwise the same
    // configurations are kept and only re-initialized.
    if( UTesting.get() ) {
      _configs = null;
    }
    _initialized = false;
    _FILE_LINK_ATTRIBUTE_PROVIDER.clearPatterns();
  }

  private static double DEFAULT_ASSISTANT_TEMPERATURE = 1D;

  /**
   * Falls back to 1.0 when the property is missing or not a number; out-of-range values are passed
   * on as given.
   */
  public static double getTemperature(String topic, Properties props) {
    String value = getProperty(AI_TEMPERATURE, topic, props);
    if (value != null) {
      try {
        return Double.parseDouble(value);
      } catch (NumberFormatException e) {
        Logger.getLogger().debug("Unable to parse temperature value: " + value, e);
      }
    }
    return DEFAULT_ASSISTANT_TEMPERATURE;
  }

  private static Properties getPropertiesFromTXT(InputStream txtStream) {

    Properties topicProps = new Properties();

    // The try-with-resources closes the caller's stream here, even when it fails to load.
    try(InputStream stream = txtStream) {
      if (stream != null) {
        topicProps.load(stream);
      }
    } catch (IOException e) {
      Logger.getLogger().debug(e);
    }
    return topicProps;
  }

  private static Properties getPropertiesFromYAML(InputStream yamlStream) {
    Properties topicProps = new Properties();

    try (InputStream stream = yamlStream) {
      if (stream != null) {
        ObjectMapper mapper = new ObjectMapper(YAML_FACTORY);
        JsonNode node = mapper.readTree(stream);

        // Only top-level scalar values are kept; nested maps and lists are skipped.
        node.fields().forEachRemaining(entry -> {
          JsonNode valueAsNode = entry.getValue();
          if (valueAsNode.isValueNode()) {
            topicProps.setProperty(entry.getKey(), valueAsNode.asText());
          }
        });

      }
    } catch (IOException e) {
      Logger.getLogger().debug(e);
    }
    return topicProps;

  }

  /**
   * Returns resolved properties.
   *
   * @param prompts  streams of the prompt resource files
   * @param fileType format of the prompt resource files
   * @param topic    conversation topic
   * @return a collection of all requested properties with keys prefixed by the topic.
   */
  public static Properties getProperties(List<InputStream> prompts, AIConversationTopic.PromptSourceType fileType, String topic) {
    // Prepare common prompts
    Properties properties = new Properties();
    if (prompts != null && !prompts.isEmpty()) {
      if (fileType == AIConversationTopic.PromptSourceType.YAML) {
        properties = new Properties();
        for(InputStream prompt : prompts) {
          properties.putAll(getPropertiesFromYAML(prompt));
        }
      }
      if (fileType == AIConversationTopic.PromptSourceType.TXT) {
        properties = new Properties();
        for(InputStream prompt : prompts) {
          properties.putAll(getPropertiesFromTXT(prompt));
        }
      }
      // Prefix each key with the topic.
      Properties topicProperties = new Properties();
      // For example key "prompt.system" with topic "review" becomes "review.prompt.system".
      properties.forEach((k, v) -> topicProperties.put(addTopicPrefix((String) k, topic), v));

      return topicProperties;
    }
    return properties;
  }

  public static String doDefaultSubstitutions(String s, ProductInfo productInfo) {
    return s == null || productInfo == null ? s : productInfo.createSubstitutions().apply(s);
  }

  public static String query(String topic, String prompt, IParasoftServiceContext context,
      AIConversationTopic.PromptSourceType type, Class<?> clazz, ProductInfo pInfo)
      throws AIException {
    String sideConversationSubject = null;

    // If topic contains a . (dot) it is probably a sub topic
    int indexOfDot = topic.indexOf('.');
    // Only the first dot splits; "a.b.c" gives topic "a" and subject "b.c".
    if (indexOfDot > -1) {
      sideConversationSubject = topic.substring(indexOfDot + 1);
      topic = topic.substring(0, indexOfDot);
    }

    AIConversationTopic conversationTopic =
        AIConversationTopic.newInstance(topic, sideConversationSubject, type, clazz, pInfo);
    StringBuilder responseContentHolder = new StringBuilder();
    IAIResponseHandler handler = responseMessage -> {
      responseContentHolder.append(responseMessage.getContent());
    };

    try {
      // The response may arrive in several pieces, which the handler joins in order.
      new Conversation(conversationTopic, context).call(prompt, handler, new ProgressMonitor());
    } catch (AIException e) {
      throw new AIException(e.getMessage());
    }
    return responseContentHolder.toString();
  }

  // Given the last chunk of content that was streamed with an appended delta, return
  //   a new string that contains only the portion of the original chunk that can be
  //   guaranteed not to contain a segment of "Parasoft", and stores any chunk of
  //   "Parasoft" that extends into the start of the delta within the given buffer
  public static String doCompanySubstitution(StringBuilder buffer, String delta) {
    if (ProductInfo.isDefaultCompanyName() && buffer.length() == 0) {
      return delta;
    }
    final String text = buffer.toString() + delta;
    buffer.delete(0, buffer.length());
    
    if (ProductInfo.isDefaultCompanyName()) {
      return text;
    }

    final int nameLen = "Parasoft".length();
    // Text after the last full match is held back since it may begin another occurrence.
    int indexOf = text.lastIndexOf("Parasoft");
    if (indexOf > -1) {
      buffer.append(text.substring(indexOf + nameLen));
      return text.substring(0, indexOf + nameLen).replace("Parasoft", ProductInfo.getCompanyName());
    }

    final String minimumFragment = "Parasoft".substring(0, 1); 
    indexOf = text.lastIndexOf(minimumFragment);
    if (indexOf > -1) {
      String s = text.substring(indexOf);
      // Only the first letter of a trailing candidate is known to match, so it is cut to the
      // name's length before the prefix check.
      if (s.length() > nameLen) {
        s = s.substring(0, nameLen);
      }
      if ("Parasoft".startsWith(s)) {
        buffer.append("Parasoft".substring(0, s.length()));
        return text.substring(0, indexOf);
      }
    }
    return text;
  }

  public static AIException createIncompleteConfigurationException(ILlmPreferences prefs) {
    return new AIException(LlmPreferencesUtil.isAzure(prefs) ? Messages.INCOMPLETE_AZURE_CONFIGURATION : Messages.INCOMPLETE_CONFIGURATION);
  }

}
