/*
 * Mutable key and value holder with public fields and no methods.
 */
package app.gamesdk;

public class TextPair {
    public String key;
    public String value;

    public TextPair() {
    }
}
