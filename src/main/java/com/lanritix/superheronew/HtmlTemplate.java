/*
 * Puts body unchanged inside a page whose viewport is the device width; a null body gives an empty
 * page.
 */
package com.lanritix.superheronew;

// Wraps a wallpaper's description in a page for the description WebView
public class HtmlTemplate {
    public static String build(String body) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + (body == null ? "" : body) + "</body></html>";
    }
}
