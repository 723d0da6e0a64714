package exceptions;

/**
 * Thrown when the editor rejects composing characters.
 */
public class Credentials extends Exception {
    public Credentials(String message) {
        super(message);
    }
}
