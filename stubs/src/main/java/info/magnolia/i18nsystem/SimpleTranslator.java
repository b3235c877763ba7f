package info.magnolia.i18nsystem;

import java.text.MessageFormat;
import java.util.*;

import org.apache.commons.lang3.StringUtils;

/** Stand-in for the host's translator: the bundle is named by the key's part before the first dot. */
public class SimpleTranslator {

    public String translate(String key, Object... args) {
        try {
            return MessageFormat.format(ResourceBundle.getBundle(StringUtils.substringBefore(key, ".")).getString(key), args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
