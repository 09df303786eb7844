/*
 * Declares an empty class with no fields or methods.
 */
package vpn;

public class OnlineSession {
}
