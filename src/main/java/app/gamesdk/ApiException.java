/*
 * Checked exception that carries a numeric error code, read back through getCode, together with a
 * message field.
 */
package app.gamesdk;

public class ApiException extends Exception {
    public int code;
    public String message;

    public ApiException(int code, String msg) {
        this.code = code;
        this.message = msg;
    }

    public int getCode() {
        return this.code;
    }
}
