/*
 * Checked exception carrying a caller-supplied message about window.location handling.
 */
package app.web;

public final class WindowLocationException extends Exception {
  
  public WindowLocationException(String msg) {
    super(msg);
  }
  
}
