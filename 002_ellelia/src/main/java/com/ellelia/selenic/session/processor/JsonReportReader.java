/*
 * Streams a report JSON document from a file or URL with Jackson's token parser and turns it into
 * IJsonReportHandler callbacks, without building a tree of the whole report. parse() walks the top
 * object, parseClass handles scenarios elements, parseTest handles their tests, and parseAction
 * and parseResult handle each test's actions and result. Unknown fields and values of an
 * unexpected type are skipped whole. All helpers share one parser and its current position, so
 * each step must leave it on the last token it consumed.
 */
package com.ellelia.selenic.session.processor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.util.TimestampUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class JsonReportReader implements Closeable {

    /**
     * Both limits are in milliseconds, so connecting and each blocking read may each wait up to 30
     * seconds before a SocketTimeoutException.
     */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private static final JsonFactory JSON_FACTORY = new JsonFactory();


    private JsonParser parser;

    /**
     * Receives every event in the order the fields appear in the JSON, not in a fixed order.
     */
    private IJsonReportHandler handler;

    /**
     * Stays null for file sources and for URLs whose protocol is neither http nor https, and
     * cancel() then does nothing.
     */
    private HttpURLConnection connection;

    public JsonReportReader(File file, IJsonReportHandler handler) throws IOException {
        this(JSON_FACTORY.createParser(file), handler);
    }

    public JsonReportReader(URL url, IJsonReportHandler handler) throws IOException {
        this(url, handler, null);
    }

    /**
     * The connection is opened and its stream fetched inside the constructor, so network and HTTP
     * errors surface here as IOException before parse() is called.
     */
    public JsonReportReader(URL url, IJsonReportHandler handler, JsonReportReaderCanceler listener) throws IOException {
        init(createConnectionParser(url, listener), handler);
    }

    private JsonReportReader(JsonParser parser, IJsonReportHandler handler) throws IOException {
        init(parser, handler);
    }

    private void init(JsonParser parser, IJsonReportHandler handler) {
        this.parser = parser;
        this.handler = handler;

        // The ObjectMapper codec is needed by readValueAs, which binds metadata and recommended
        // locators to objects; Jackson throws IllegalStateException when a parser has no codec.
        parser.setCodec(new ObjectMapper());
    }

    private JsonParser createConnectionParser(URL url, JsonReportReaderCanceler listener) throws IOException {
        String protocol = url.getProtocol().toLowerCase();
        // Only http and https get a connection object, so the timeouts, GET method and canceler
        // registration below apply to them alone.
        if ("http".equalsIgnoreCase(protocol)) {
            connection = (HttpURLConnection) url.openConnection();
        } else if ("https".equalsIgnoreCase(protocol)) {
            connection = (HttpsURLConnection) url.openConnection();
        }
        JsonParser jsonParser = null;
        if (connection != null) {
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // The canceler is registered before getInputStream(), where the connect and the wait
            // for the response happen, so cancel() can already disconnect a hanging request.
            if (listener != null) {
                listener.setReader(this);
            }
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoOutput(false);

            // A response code of 400 or more makes getInputStream throw, so an error page is never
            // handed to the parser.
            InputStream is = connection.getInputStream();
            jsonParser = JSON_FACTORY.createParser(is);
        } else {
            // Other protocols, such as file: or jar:, are opened by Jackson itself, with no
            // timeouts and no way to cancel.
            jsonParser = JSON_FACTORY.createParser(url);
        }

        return jsonParser;
    }

    /**
     * Cancels the reader's network transaction by disconnecting the connection.
     */
    public void cancel() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void close() throws IOException {
        // With Jackson's default auto-close setting, closing the parser also closes the file or
        // response stream under it.
        parser.close();
    }

    /**
     * The top level must be an object; anything else is skipped whole and no events are sent.
     * Example: a top-level array is consumed through its END_ARRAY and parse() returns without
     * calling the handler.
     */
    public void parse() throws IOException {
        // start reading
        JsonToken currentToken = parser.nextToken();
        // start object -> fields -> ... -> end object
        if (currentToken == null || currentToken != JsonToken.START_OBJECT) {
            // expect start object
            skipCurrentStructure(parser);
        } else {
            // parse fields
            parseField(parser, () -> {
                // Each case must leave the parser on the last token of its field's value, because
                // parseField then calls nextToken() and expects the next field name or END_OBJECT.
                switch (parser.getCurrentName()) {
                    // fields
                    case "scenarios":
                        if (parser.nextToken() == JsonToken.START_ARRAY) {
                            parseArray(parser, this::parseClass);
                        } else {
                            skipCurrentStructure(parser);
                        }
                        break;
                    // A sessionCreationTime that is not a string, for example a number, is
                    // skipped, and the handler's sessionCreationTime is never called.
                    case "sessionCreationTime":
                        if (parser.nextToken() == JsonToken.VALUE_STRING) {
                            String time = TimestampUtil.getDisplayTime(parser.getValueAsString());
                            handler.sessionCreationTime(time);
                        } else {
                            skipCurrentStructure(parser);
                        }
                        break;
                    default:
                        skipCurrentStructure(parser);
                }
            });
        }
    }

    /**
     * parseArray calls this with the parser already on an array element, so it reads
     * currentToken() instead of advancing.
     */
    private void parseClass() throws IOException {
        // start object -> fields -> ... -> end object
        JsonToken currentToken = parser.currentToken();
        // A non-object element, for example a string inside scenarios, is skipped and produces no
        // startClass/endClass pair.
        if (currentToken == null || currentToken != JsonToken.START_OBJECT) {
            // expect start object
            skipCurrentStructure(parser);
        } else {
            // parse fields
            handler.startClass();

            // A handler may see a class's tests before its name if the report lists the tests
            // field first.
            parseField(parser, () -> {
                switch (parser.getCurrentName()) {
                    // fields
                    case "class":
                        if (parser.nextToken() == JsonToken.VALUE_STRING) {
                            handler.className(parser.getValueAsString());
                        } else {
                            skipCurrentStructure(parser);
                        }
                        break;
                    case "displayName":
                        if (parser.nextToken() == JsonToken.VALUE_STRING) {
                            handler.classDisplayName(parser.getValueAsString());
                        } else {
                            skipCurrentStructure(parser);
                        }
                        break;
                    case "tests":
                        if (parser.nextToken() == JsonToken.START_ARRAY) {
                            parseArray(parser, this::parseTest);
                        } else {
                            skipCurrentStructure(parser);
                        }
                        break;
                    default:
                        skipCurrentStructure(parser);
                }
            });

            handler.endClass();
        }
    }

    private void parseTest() throws IOException {
        // start object -> fields -> ... -> end object
        JsonToken currentToken = parser.currentToken();
        if (currentToken == null || currentToken != JsonToken.START_OBJECT) {
            // expect start object
            skipCurrentStructure(parser);
        } else {
            // parse fields
            handler.startTest();

            parseField(parser, () -> {
                switch (parser.getCurrentName()) {
                    // fields
                    case "name":
                        if (parser.nextToken() == JsonToken.VALUE_STRING) {
                            handler.testName(parser.getValueAsString());
                        } else {
                            skipCurrentStructure(parser);
                        }
                        break;
                    case "displayName":
                        if (parser.nextToken() == JsonToken.VALUE_STRING) {
                            handler.testDisplayName(parser.getValueAsString());
                        } else {
                            skipCurrentStructure(parser);
                        }
                        break;
                    case "actions":
                        if (parser.nextToken() == JsonToken.START_ARRAY) {
                            parseArray(parser, this::parseAction);
                        } else {
                            skipCurrentStructure(parser);
                        }
                        break;
                    case "result":
                        if (parser.nextToken() == JsonToken.START_OBJECT) {
                            parseResult();
                        } else {
                            skipCurrentStructure(parser);
                        }
                        break;
                    default:
                        skipCurrentStructure(parser);
                }
            });

            handler.endTest();
        }
    }

    private void parseAction() throws IOException {
        // start object -> fields -> ... -> end object
        JsonToken currentToken = parser.currentToken();
        if (currentToken == null || currentToken != JsonToken.START_OBJECT) {
            // expect start object
            skipCurrentStructure(parser);
        } else {
            // parse fields
            handler.startAction();

            parseField(parser, () -> {
                switch (parser.getCurrentName()) {
                    // fields
                    case "metadata":
                        // Unlike the other fields, metadata is not type-checked; the parser moves
                        // onto the value, and readValueAs consumes it whatever its shape.
                        parser.nextToken();
                        handler.actionMetaData(parser.readValueAs(MetaData.class));
                        break;
                    case "recommendedLocators":
                        if (parser.nextToken() == JsonToken.START_ARRAY) {
                            parseArray(parser, this::parseRecommendedLocator);
                        } else {
                            skipCurrentStructure(parser);
                        }
                        break;
                    default:
                        skipCurrentStructure(parser);
                }
            });

            handler.endAction();
        }
    }

    /**
     * Runs for each element of recommendedLocators: the extra nextToken() moves from the element's
     * START_OBJECT onto its first field, and readValueAs then binds the rest of that object,
     * ending on its END_OBJECT.
     */
    private void parseRecommendedLocator() throws IOException {
        parser.nextToken();
        handler.locatorRecommendation(parser.readValueAs(DefaultLocatorRecommendation.class));
    }

    // the "result" object is expected with camelCase field names:
    // {
    //   "result": {
    //     "status": ...,
    //     "causedBy": 1
    //   }
    // }
    private void parseResult() throws IOException {
        // One-element arrays let the lambda below write these values, since a lambda can only
        // capture effectively final locals.
        String[] status = new String[] { null };
        Integer[] causedBy = new Integer[] { null };

        // parse fields
        parseField(parser, () -> {
            switch (parser.getCurrentName()) {
                case "status":
                    if (parser.nextToken() == JsonToken.VALUE_STRING) {
                        status[0] = parser.getValueAsString();
                    } else {
                        skipCurrentStructure(parser);
                    }
                    break;
                case "causedBy":
                    if (parser.nextToken() == JsonToken.VALUE_NUMBER_INT) {
                        causedBy[0] = parser.getValueAsInt();
                    } else {
                        skipCurrentStructure(parser);
                    }
                    break;
                default:
                    skipCurrentStructure(parser);
            }
        });
        // A result without a string status sends no event, and a causedBy on its own is dropped.
        // Example: {"causedBy": 2} gives no call, while {"status": "failed"} gives
        // testResult("failed", null).
        if (status[0] != null) {
            handler.testResult(status[0], causedBy[0]);
        }
    }

    @FunctionalInterface
    private interface ParseAction {
        void parse() throws IOException;
    }

    /**
     * Runs action once for each FIELD_NAME of the current object and ignores other tokens. Because
     * each action consumes its value, the loop sees only field names and the closing END_OBJECT.
     */
    private static void parseField(JsonParser jp, ParseAction action) throws IOException {
        parseObject(jp, () -> {
            switch (jp.currentToken()) {
                case FIELD_NAME:
                    action.parse();
                    break;
                default:
                    // skip
                    break;
            }
        });
    }

    private static void parseObject(JsonParser jp, ParseAction action) throws IOException {
        parseStructure(jp, action, JsonToken.END_OBJECT);
    }

    private static void parseArray(JsonParser jp, ParseAction action) throws IOException {
        parseStructure(jp, action, JsonToken.END_ARRAY);
    }

    /**
     * nextToken() comes before each action, so the action starts on each child's first token, and
     * the closing token itself is consumed. Example: for [1, {...}] the action runs on
     * VALUE_NUMBER_INT and then on START_OBJECT, and the loop ends at END_ARRAY. Inner closing
     * tokens never stop this loop only because each action consumes its child fully.
     */
    private static void parseStructure(JsonParser jp, ParseAction action, JsonToken endToken) throws IOException {
        while (jp.nextToken() != endToken) {
            action.parse();
        }
    }

    /**
     * Leaves the parser on the last token of the current value: a field name is first stepped
     * past, a scalar needs nothing more, and an object or array is walked recursively. Example: at
     * field "x" with value {"a":[1,2]}, it moves to START_OBJECT, reaches field a, skips the array
     * through its END_ARRAY, and stops at the outer END_OBJECT.
     */
    private static void skipCurrentStructure(JsonParser jp) throws IOException {
        JsonToken t = jp.currentToken();
        if (t == null) {
            return;
        }
        if (t == JsonToken.FIELD_NAME) {
            t = jp.nextToken();
        }
        switch (t) {
            case START_OBJECT:
                parseObject(jp, () -> skipCurrentStructure(jp));
                break;
            case START_ARRAY:
                parseArray(jp, () -> skipCurrentStructure(jp));
                break;
            default:
                // scalar value, nothing to skip
                break;
        }
    }

}
