// Stand-in for the Belteza viewer's Language: reads the calling plug-in's own language file lang/<file>.properties.
package com.belteza.api;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Language {

    private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    public static String getTranslatedText(String file, String key) {
        return translate(walker.getCallerClass(), file, key, Locale.getDefault());
    }

    public static String getTranslatedText(String file, String key, Locale locale) {
        return translate(walker.getCallerClass(), file, key, locale);
    }

    private static String translate(Class<?> caller, String file, String key, Locale locale) {
        try {
            return ResourceBundle.getBundle("lang/" + file, locale, caller.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
