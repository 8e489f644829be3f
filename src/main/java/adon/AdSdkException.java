/*
 * Checked exception that carries its own message and returns it from getMessage.
 */
package adon;

public final class AdSdkException extends Exception {
    private final String message;

    public AdSdkException(String message) {
        this.message = message;
    }

    public final String getMessage() {
        return message;
    }
}
