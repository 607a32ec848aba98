package app.web;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.jalvovia.HttpHelper;
import net.jalvovia.HttpResponse;

public final class HtmlUtil {
  
  /**
   * Group 2 is blank for a bare attribute, which then maps to an empty string; groups 4 to 6 hold
   * the double-quoted, single-quoted or unquoted value.
   */
  public static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([\\w:\\-]+)(\\s*=\\s*(\"(.*?)\"|'(.*?)'|([^ ]*))|(\\s+|\\z))");
  public static final Pattern COMMENT_PATTERN = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
  /**
   * Script bodies are matched non-greedily up to the first closing tag containing '/' and
   * "script".
   */
  public static final Pattern SCRIPT_PATTERN = Pattern.compile("<script[^>]*>.*?<[^>]*/[^>]*script[^>]*>", Pattern.DOTALL
      | Pattern.CASE_INSENSITIVE);
  public static final int MAX_REFRESHES = 20;
  public static final Pattern META_PATTERN = Pattern.compile("<meta(.*?)>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  // Matching both location.href = "..." + window.location.search; and location.href = "url_to_redirect_to"
  
  public static final Pattern LOCATION_HREF_PATTERN = Pattern.compile(
      "location\\.href\\s*=\\s*['\"]?([^'\";<\\)]*)['\"]?\\s*\\+\\s*([^;<]*)[;<]", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
  /**
   * Group 1 keeps any quotes so extractValue can tell a literal from a variable name.
   */
  public static final Pattern LOCATION_HREF_ASSIGN_PATTERN = Pattern.compile("location\\.href\\s*=\\s*(['\"]?[^'\";<\\)]*['\"]?)\\s*[^;<=]*[;<]", Pattern.DOTALL
      | Pattern.CASE_INSENSITIVE);
  
  public static final Pattern DOUBLE_QUOTED_PATTERN = Pattern.compile("\"([^\"]*)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
  public static final Pattern SINGLE_QUOTED_PATTERN = Pattern.compile("'([^']*)'", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
  public static final Pattern ANCHOR_HREF_PATTERN = Pattern.compile("<\\s*a [^>]*href\\s*=\\s*['\"]?([^'\"]*)['\"]?", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
  public static HttpResponse followAnchorLink(HttpResponse res) throws LinkNotFoundException {
    // need to remove script tags
    String html = stripComments(res.body); 
    html = SCRIPT_PATTERN.matcher(html).replaceAll("");
    Matcher m = ANCHOR_HREF_PATTERN.matcher(html);
    // Only the first anchor is tried; a malformed URL ends in LinkNotFoundException.
    if (m.find()) {
      try {
        URL u = new URL(res.url, HttpHelper.unescapeUrl(m.group(1)));
        return followRedirects(HttpHelper.getWithReferer(u.toString(), res));
      } catch (MalformedURLException e) { }
    }
    throw new LinkNotFoundException();
  }
  
  
  /**
   * Continue to follow <code>META</code>-based refresh redirects until there are no more.
   */
  public static HttpResponse followRedirects(HttpResponse res) {
    String refresh = findMetaRefresh(res.body);
    // Stops when a page has no refresh target, a target fails to parse or MAX_REFRESHES pages
    // have been fetched, so a page that keeps refreshing ends the loop too.
    int refreshes = 0;
    while (!"".equals(refresh) && refreshes++ < MAX_REFRESHES) {
      
      try {
        URL refreshUrl = new URL(res.url, HttpHelper.unescapeUrl(refresh));
        res = HttpHelper.getWithReferer(refreshUrl.toString(), res);
      } catch (MalformedURLException e) {
        break;
      }
      
      refresh = findMetaRefresh(res.body);
    }    
    return res;
  }
  
  
  /**
   * Follow <code>window.location.href</code> assignment found in JavaScript code and get the destination page.
   */
  @SuppressWarnings("cast")
  public static HttpResponse followLocationHref(HttpResponse res) throws WindowLocationException {
    String html = stripComments(res.body);
    Matcher m = LOCATION_HREF_PATTERN.matcher(html);  
    
    if (m.find()) { // Try to match against "a = b + c;" type assignments
      try {
        URL u = new URL(res.url, HttpHelper.unescapeUrl(m.group(1)));
        String redirect = u.toString();
        if (m.group(2) != null) {
          Pattern p = Pattern.compile("window\\.location\\.search", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
          Matcher m2 = p.matcher(m.group(2));
          // Appends the current page's query string, if it has one, when the script adds
          // window.location.search.
          if (m2.find() && res.url.getQuery() != null)
            redirect += ("?" + res.url.getQuery());
        }
        HttpResponse resNew = HttpHelper.getWithReferer(redirect, res);
        return followRedirects(resNew);
      } catch (MalformedURLException e) {
        throw new WindowLocationException("Window.location.href found but URL invalid.");
      }
    } else { // Try to match against "a = b;" type assignments
      m = LOCATION_HREF_ASSIGN_PATTERN.matcher(html);
      if (m.find()) { 
        try {
          String loc    = extractValue(html, m.group(1));
          URL u         = new URL(res.url, loc);
          HttpResponse resNew = HttpHelper.getWithReferer(u.toString(), res);
          return followRedirects(resNew);
        } catch (MalformedURLException e) {
          throw new WindowLocationException("Window.location.href found but URL invalid.");
        }
        
      } else
        throw new WindowLocationException("No window.location.href found.");
    }
  }
  
  /**
   * Finds the target of a meta refresh redirect, or an empty string if <code>html</code> describes
   * the final destination.
   */
  public static String findMetaRefresh(String resBody) {
    String html = stripComments(resBody);
    html = SCRIPT_PATTERN.matcher(html).replaceAll("");  // Scripts are removed first to avoid false positives
    Matcher m = META_PATTERN.matcher(html);
    String refresh = "";

    // Only the first refresh meta tag is read, even if it has no content.
    while (m.find()) {
      HashMap<String, String> attrs = parseAttributes(m.group(1));
      String httpEquiv = attrs.get("http-equiv");
      if (httpEquiv == null || !httpEquiv.equalsIgnoreCase("refresh"))
        continue;
      else {
        String content = attrs.get("content");
        if (content != null) {
          String[] contentSplitted = content.split(";");
          // When several parts qualify, the last one wins.
          for (String s : contentSplitted) {
            s = s.trim();
            
            // There are cases where the "URL=" part is omitted in the content attribute;
            // then a part starting with "http" is taken as a whole
            String key = s.toLowerCase(Locale.ENGLISH);
            // Quotes around the url are dropped.
            if (key.startsWith("url="))
              refresh = s.substring(4).trim().replaceAll("^['\"]|['\"]$", "");
            else if (key.startsWith("http"))
              refresh = s;
          }
        }
        break;
      }
    }
    
    return refresh;
  }
  
  /**
   * Parses all HTML attributes in the source string.
   */
  public static HashMap<String, String> parseAttributes(String resBody) {
    HashMap<String, String> attributes = new HashMap<String, String>();
    Matcher m = ATTRIBUTE_PATTERN.matcher(resBody);
    while (m.find()) {
      String name = m.group(1).toLowerCase(Locale.ENGLISH);
      String value = null;
      
      // When a quoted or unquoted group is present it is trimmed, so a value of spaces becomes
      // empty.
      if (m.group(2).trim().length() != 0) {
        for (int i = 4; i <= 6; i++) {
          if (m.group(i) != null) {
            value = m.group(i);
            value = value.trim();
            break;
          }
        }
      } else
        value = "";
      
      attributes.put(name, value);
    }

    return attributes;
  }
  
  /**
   * Returns the value part of the JS variable declaration. Specifically, given the parameters <tt>html</tt> and <tt>variable</tt> which contains
   *     <br><br><code>
   *       &lt;script&gt;<br>
   *       foo = "bar";<br>
   *       zombo = 1234;<br>
   *       &lt;/script&gt;<br>
   *     </code>
   * <p><tt>extractValue(html, "foo");</tt> would return <tt>"bar"</tt>.
   */
  public static String extractValue(String html, String variable) {
    // A quoted literal is returned as is; html is searched only for a bare name.
    Matcher m = DOUBLE_QUOTED_PATTERN.matcher(variable);
    if (m.find())
      return m.group(1);
    else {
      m = SINGLE_QUOTED_PATTERN.matcher(variable);
      if (m.find())
        return m.group(1);
    }
    
    // Couldn't extract value from non-quoted string, so try to find a variable declaration with the same
    // name as 'variable' and use its value instead.
    String ret = "";
    try {
      // The name is put into the regex unescaped; a name that does not compile is caught below and
      // gives an empty string.
      Pattern ptn = Pattern.compile(variable + "\\s*=\\s*\"([^\"]*)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      Matcher mm = ptn.matcher(html);
      if (mm.find())
        ret = mm.group(1);
      else {
        ptn = Pattern.compile(variable + "\\s*=\\s*'([^']*)'", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        mm = ptn.matcher(html);
        if (mm.find())
          ret = mm.group(1);
      }
    } catch (Exception e) { }
    
    // An empty result means nothing was found; callers skip empty values.
    return ret;
  }
  
  /**
   * Removes HTML comments from the source string.
   * @param resBody source string
   * @return stripped string
   */
  public static String stripComments(String resBody) {
    Matcher m = COMMENT_PATTERN.matcher(resBody);
    String stripped = m.replaceAll("");
    return stripped;
  }
}
