/*
 * Reads a jQuery-style form setup from a response's script text instead of from an HTML form. The
 * action comes from the last matching attr("action") call. The values map takes each input name to
 * its val() argument in first-seen order, and a repeated name keeps its last value.
 */
package app.web;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.jalvovia.HttpResponse;

public final class JqueryForm {
  
  public static final Pattern JQUERY_ACTION_PATTERN = Pattern.compile("me\\.find\\(\\\"form\\[name=([^\\]]*)\\]\\\"\\)\\.attr\\(\\\"action\\\"[^\\\"]*\\\"([^\\\"]*)",
      Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
  public static final Pattern JQUERY_VALUE_PATTERN = Pattern.compile("me\\.find\\(\\\"input\\[name=([^\\]]*)\\]\\\"\\)\\.val\\(\\\"([^\\\"]*)",
      Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
  public LinkedHashMap values;
  public String action;
  
  
  public JqueryForm(HttpResponse res) {
    String html = HtmlUtil.stripComments(res.body);

    Matcher m = JQUERY_ACTION_PATTERN.matcher(html);
    while (m.find())
      action = m.group(2);
    
    m = JQUERY_VALUE_PATTERN.matcher(html);
    values = new LinkedHashMap();
    while (m.find()) {
      String key = m.group(1);
      String value = m.group(2);
      values.put(key, value);
    }
  }
  
}
