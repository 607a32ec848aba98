/*
 * Extracts one HTML form from an HTTP response into an action URL, an upper-case method and an
 * ordered map of input names to values. Every constructor calls parse, which looks for the form in
 * a copy of the page stripped of comments and scripts, resolves the action against the response
 * URL and collects the inputs that would be submitted. It then scans the page with its scripts
 * kept for assignments to the form action and field values, which override what the markup gave.
 * If no form is found it throws FormNotFoundException.
 */
package app.web;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.jalvovia.HttpHelper;
import net.jalvovia.HttpResponse;

public final class HtmlForm {
  
  public static final Pattern INPUT_PATTERN = Pattern.compile("<input(.*?)>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  /**
   * Group 1 holds the form tag's attributes and group 2 its inner HTML up to the first closing
   * form tag.
   */
  public static final Pattern FORM_PATTERN = Pattern.compile("<form([^>]*)>(.*?)<\\s*/\\s*form[^>]*>", Pattern.DOTALL
      | Pattern.CASE_INSENSITIVE);
  
  /**
   * Group 1 is either action or a name followed by .value; group 2 holds that name only in the
   * value case, and group 3 holds the assigned expression.
   */
  public static final Pattern SCRIPT_ACTION_PATTERN = Pattern.compile("document\\.forms[^\\.]*\\.(action|([^\\.]*).value)\\s*=\\s*([^ ;]*)", Pattern.DOTALL
      | Pattern.CASE_INSENSITIVE);
  /**
   * Group 1 says whether group 2 is a name or an id, and group 3 holds the assigned expression.
   */
  public static final Pattern SCRIPT_VALUE_PATTERN = Pattern.compile("document\\.getElementBy(Name|Id)[^\\(]*\\(['\"]([^\\)]*)['\"]\\)\\.value\\s*=\\s*([^ ;]*)",
      Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
  public URL action;
  public String method;  
  public Map<String, String> fields;
  /**
   * Maps input id attributes to input names, so that script assignments made by id can find their
   * field.
   */
  public Map<String, String> nameById;
  
  
  public HtmlForm(HttpResponse res) throws MalformedURLException, FormNotFoundException {
    // Uses the first form with no alternate action pattern.
    parse(res.url, res.body, 1, null, 0);
  }
  
  
  public HtmlForm(HttpResponse res, int formIndex) throws MalformedURLException, FormNotFoundException {
    parse(res.url, res.body, formIndex, null, 0);
  }
  
  
  public HtmlForm(HttpResponse res, int formIndex, Pattern altActionPattern) throws MalformedURLException, FormNotFoundException {
    // When altActionPattern matches, its group 1 becomes the action.
    parse(res.url, res.body, formIndex, altActionPattern, 1);
  }

  
  @SuppressWarnings("unchecked")
  public void parse(URL resUrl, String resBody, int formIndex, Pattern altActionPattern, int altActionPatternGroup) throws MalformedURLException,
      FormNotFoundException {
    String html = HtmlUtil.stripComments(resBody);
    // Only the form search uses this script-free copy; the script passes further down read html.
    String htmlNoScripts = HtmlUtil.SCRIPT_PATTERN.matcher(html).replaceAll("");  // Remove <script> tags
    
    // Search through the HTML looking for the form matching the specified index;
    // if there are fewer forms, the last one found is used
    Matcher m = FORM_PATTERN.matcher(htmlNoScripts);
    String formAttrs = "";
    String inner = "";
    int i = 1;
    boolean found = false;
    // If formIndex is past the number of forms, or below 1, the loop ends on the last form;
    // formIndex 3 on a page with two forms uses the second.
    while (m.find()) {
      formAttrs = m.group(1);
      inner = m.group(2);
      found = true;
      if (i == formIndex)
        break;
      ++i;
    }
    
    if (found) {
      // Get action URI, or use the current one if none is specified
      HashMap<String, String> attrs = HtmlUtil.parseAttributes(formAttrs);
      String actionUri = attrs.get("action");
    
      if (altActionPattern != null) {
        // Runs against the raw body, comments included, and overrides the action attribute
        // whenever it matches.
        Matcher m2 = altActionPattern.matcher(resBody);
        if (m2.find())
          actionUri = m2.group(altActionPatternGroup);
      }
      // A relative action is resolved against the response URL.
      if (actionUri == null)
        action = resUrl;
      else
        action = new URL(resUrl, HttpHelper.unescapeUrl(actionUri));
    
      // Get form method, defaulting to GET
      method = attrs.get("method");
      if (method == null)
        method = "GET";
      else
        method = method.toUpperCase(Locale.ENGLISH);
    
      // Get each input tag's attributes
      Map<String, String> fields = new LinkedHashMap<String, String>();
      Map<String, String> nameById = new HashMap<String, String>();
      Matcher mi = INPUT_PATTERN.matcher(inner);
      // A later input with the same name replaces the value but keeps the first one's position in
      // the ordered map.
      while (mi.find()) {
        attrs = HtmlUtil.parseAttributes(mi.group(1));
        String type = attrs.get("type");
        String name = attrs.get("name");
        String disabled = attrs.get("disabled");
        
        // Nameless and disabled inputs are dropped before the id mapping, so script assignments
        // made by their id are ignored.
        if (name == null || disabled != null)
          continue;
      
        String id = attrs.get("id");
        if (id != null)
          nameById.put(id, name);
      
        // An unchecked radio button is not submitted, so a group sends its checked one.
        if (type != null && type.equalsIgnoreCase("radio") && attrs.get("checked") == null)
          continue;

        String value = attrs.get("value");
        if (value == null)
          value = "";
        
        // For checkboxes, use "on" if none specified
        if (type != null && type.equalsIgnoreCase("checkbox") && "".equals(value))
          value = "on";
        // Image inputs submit fixed click coordinates under name.x and name.y instead of a value.
        if (type != null && type.equalsIgnoreCase("image")) {
          fields.put(name + ".x", "20");
          fields.put(name + ".y", "30");
        } else
          fields.put(name, value);
      }
      
      List<Object> ret = new ArrayList<Object>();
      ret.add(fields);
      ret.add(nameById);
      // The fields and nameById must be set before the script passes, which read and update them.
      this.fields = (Map<String, String>) ret.get(0);
      this.nameById = (Map<String, String>) ret.get(1);
    
      Matcher ms = SCRIPT_ACTION_PATTERN.matcher(html);
      // Matches come from the whole page, for any document.forms entry, and later ones win; an
      // empty result, which extractValue returns when it cannot resolve the expression, is
      // skipped.
      while (ms.find()) {
        String v = HtmlUtil.extractValue(html, ms.group(3));
        if (!"".equals(v)) {
          // A null group 2 means the action was assigned; otherwise the named field is set, even
          // if the form had no such input.
          if (ms.group(2) == null)
            this.action = new URL(resUrl, HttpHelper.unescapeUrl(v));
          else
            this.fields.put(ms.group(2), v);
        }
      }
      Matcher ms2 = SCRIPT_VALUE_PATTERN.matcher(html);
      List<String> formSet = new ArrayList<String>();
      // Id targets are translated through nameById; only fields already in the form change, and
      // formSet keeps the first assignment for each name from being replaced by later ones.
      while (ms2.find()) {
        String id;
        if ("Id".equals(ms2.group(1)))
          id = this.nameById.get(ms2.group(2));
        else
          id = ms2.group(2);
        if (id != null) {
          String v = HtmlUtil.extractValue(html, ms2.group(3));
          if (!"".equals(v) && this.fields.containsKey(id) && !formSet.contains(id)) {
            this.fields.put(id, v);
            formSet.add(id);
          }
        }
      }
    }
    
    if (!found)
      throw new FormNotFoundException();
  }
  
}
