package com.lanritix.superheronew;

// Wraps a wallpaper's description in a page for the description WebView
public class HtmlTemplate {
    public static String build(String body) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<style>body{color:#fff;background:#37474f;font-family:sans-serif}a{color:#ff9800}</style>"
                + "</head><body>" + (body == null ? "" : body) + "</body></html>";
    }
}
