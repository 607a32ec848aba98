/*
 * Checked exception for when no usable anchor link is found on a page.
 */
package app.web;

public final class LinkNotFoundException extends Exception {
  
  public LinkNotFoundException() {
    super("No A link found.");
  }
  
}
