/*
 * Checked exception HtmlForm throws when a page holds no form.
 */
package app.web;

public final class FormNotFoundException extends Exception {
  
  public FormNotFoundException() {
    super("No form found in the HTML.");
  }
  
}
