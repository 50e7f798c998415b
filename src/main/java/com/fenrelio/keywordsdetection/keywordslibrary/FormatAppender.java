/*
 * Appends the locale-formatted arguments, then the suffix, to the caller's builder and returns
 * that same builder.
 */
package com.fenrelio.keywordsdetection.keywordslibrary;

import java.util.Locale;

public abstract class FormatAppender {

      public static StringBuilder appendFormatted(Locale l, String format, Object[] args, StringBuilder sb, String suffix) {
        return sb.append(String.format(l, format, args))
                .append(suffix);
    }

}
