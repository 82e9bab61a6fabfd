/*
 * Pairs a declared resource with two ways of recognizing an endpoint URL that hits it. One is the
 * literal full path built from the service base URL and the resource id. The other is a regex in
 * which each {variable} in the id matches one path segment. ServiceNode builds one of these per
 * declared resource through create and asks whether a recorded endpoint matches exactly or by
 * pattern, using getParamCount to prefer the most specific template. buildURLFromFields is the
 * shared helper that joins a base URL and a path.
 */
package com.ellelia.xtest.reports.xml.apicoverage;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.api.webservice.ICoverableResource;
import com.ellelia.xtest.coverage.api.webservice.ICoverableService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EndpointToResource {

    /** regexp for any latin digit or segment character */
    private static final String NL_PATH_SEGMENT = "[a-zA-Z_0-9[-._~!\\$&'()*+;=:@%,]]+";

    /** regexp for variable name in URI */
    private static final Pattern VARIABLE_REGX = Pattern.compile("\\{[^/]+\\}");

    /**
     * Compiled from the quoted base URL followed by the id, with its variables replaced; it is
     * used with whole-string matching.
     */
    private final Pattern _pattern;
    /**
     * The trimmed base URL joined to the resource id, still containing any {variable}
     * placeholders.
     */
    private final String _id;
    private final ResourceNode _resourceNode;

    /**
     * @param id
     *            - endpoint in string constant format
     * @param pattern
     *            - endpoint in regex format
     */
    private EndpointToResource(String id, Pattern pattern, ResourceNode resourceNode) {
        this._id = id;
        this._pattern = pattern;
        this._resourceNode = resourceNode;
    }

    /**
     * Returns null when the service has no base URL, since then neither the id nor the pattern can
     * be built, or when node is null; callers must skip a null result.
     */
    static EndpointToResource create(ICoverableService coverableService, ICoverableResource resource, ResourceNode node) {
        EndpointToResource endpointToResource = null;

        String id = createId(coverableService, resource);
        Pattern pattern = createPattern(coverableService, resource);
        if (id != null && pattern != null && node != null) {
            endpointToResource = new EndpointToResource(id, pattern, node);
        }

        return endpointToResource;
    }

    public boolean matches(String url) {
        boolean matches = false;

        if (url != null) {
            Matcher matcher = _pattern.matcher(url);
            matches = matcher.matches();
        }

        return matches;
    }

    /**
     * Plain string equality with the built id, placeholders included, so it accepts only a URL
     * identical to a template that has no variables, or the template text itself.
     */
    public boolean matchesExactly(String url) {
        boolean matchesExactly = false;

        if (url != null) {
            matchesExactly = url.equals(this._id);
        }

        return matchesExactly;
    }

    public ResourceNode getResourceNode() {
        return _resourceNode;
    }

    private static String createId(ICoverableService coverableService, ICoverableResource resource) {
        return createFullPath(coverableService, resource.getId());
    }

    private static String createFullPath(ICoverableService coverableService, String id) {
        String fullPath = null;
        String baseUrl = coverableService.getBaseUrl();
        if (baseUrl != null) {
            fullPath = buildURLFromFields(baseUrl, id);
        }
        return fullPath;
    }

    private static Pattern createPattern(ICoverableService coverableService, ICoverableResource resource) {
        return createWildcardPattern(coverableService, resource.getId());
    }

    private static Pattern createWildcardPattern(ICoverableService coverableService, String id) {
        Pattern pattern = null;
        String baseUrl = coverableService.getBaseUrl();
        if (baseUrl != null) {
            String idRegex = Matcher.quoteReplacement(id);

            // replace any variable with any-segment matching regex
            idRegex = VARIABLE_REGX.matcher(id).replaceAll(NL_PATH_SEGMENT);

            // quote the base URL so its regex characters are taken literally
            pattern = Pattern.compile(Pattern.quote(baseUrl) + idRegex);
        }
        return pattern;
    }

    /**
     * Combines the same three fields that equals compares, so equal objects hash alike.
     */
    @Override public int hashCode() {
        int result = 17;
        int idHash = this._id != null ? this._id.hashCode() : 0;
        result = 31 * result + idHash;
        int patternHash = this._pattern != null ? this._pattern.hashCode() : 0;
        result = 31 * result + patternHash;
        int resourceNodeHash = this._resourceNode != null ? this._resourceNode.hashCode() : 0;
        result = 31 * result + resourceNodeHash;
        return result;
    }

    @Override public String toString() {
        StringBuilder content = new StringBuilder();
        content.append(this._id);
        content.append(", ");
        content.append(this._pattern);
        content.append(", ");
        content.append(this._resourceNode);
        return content.toString();
    }

    @Override public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        // Requires the exact same class, so an instance of a subclass never equals an instance of
        // this type.
        if ((o == null) || (o.getClass() != this.getClass()))
        {
            return false;
        }
        EndpointToResource other = (EndpointToResource)o;
        if (!UObject.equals(_id, other._id)){
            return false;
        }
        if (!UObject.equals(_pattern, other._pattern)) {
            return false;
        }
        if (!UObject.equals(_resourceNode, other._resourceNode)) {
            return false;
        }
        return true;
    }

    /**
     * Counts the {...} placeholders in the full id, base URL included; /pets/{id}/toys/{toyId}
     * gives 2.
     */
    public int getParamCount() {
        int paramCount = 0;
        Matcher matcher = VARIABLE_REGX.matcher(this._id);

        while (matcher.find()) {
            paramCount++;
        }

        return paramCount;
    }

    /**
     * Builds url from given baseurl string and path string, joined by exactly one forward slash.
     * A trailing "&amp;" is removed from the path. Method trims passed parameters.
     *
     * @param baseurl
     *            explicitly declared baseurl field or stored baseurl field
     * @param path
     *            desired api path
     * @return built and cleaned URL
     */
    public static String buildURLFromFields(String baseurl, String path)  {
        StringBuilder ret = new StringBuilder();
        // A null base URL becomes empty, so for the path pets the result is /pets.
        baseurl = baseurl != null ? baseurl.trim() : "";
        ret.append(baseurl);
        // A null or blank path leaves only the trimmed base URL.
        if (UString.isNonEmptyTrimmed(path)) {
            path = path.trim();
            path = path.endsWith("&") ? path.substring(0, path.length() - 1) : path;
            if (!baseurl.endsWith("/") && !path.startsWith("/")) {
                ret.append("/");
            } else if (baseurl.endsWith("/") && path.startsWith("/")) {
                path = path.substring(1);
            }
            ret.append(path);
        }
        return ret.toString();
    }
}
