/*
 * A checked exception that carries an integer code with its message; getCode reads the code back.
 */
package app.gamesdk;

public class SdkException extends Exception {
    private int code;

    public SdkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
