/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package core;

/** Thrown by the config parser for input that is not a usable OpenVPN config. */
public class ConfigParseException extends Exception {
    public ConfigParseException(String message) {
        super(message);
    }
}
