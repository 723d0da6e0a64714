/*
 * A step's apply writes flags to the given TutorialState, and each subclass chooses which flags.
 */
package tutorial;

public interface Step {
    void apply(TutorialState state);
}
