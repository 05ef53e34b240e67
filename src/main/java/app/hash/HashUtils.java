/*
 * Adds modifier to the string's hash code, then multiplies; int overflow wraps.
 */
package app.hash;

public abstract class HashUtils {
	public static int hash(String input, int modifier, int multiplier) {
		return (input.hashCode() + modifier) * multiplier;
	}
}
