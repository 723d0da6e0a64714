package exceptions;

/**
 * Thrown when the editor rejects composing characters.
 */
public class Credentials extends Exception {
    public Credentials() {
        super("some composing characters are rejected.");
    }
}
