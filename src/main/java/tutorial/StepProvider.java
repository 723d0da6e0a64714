/*
 * Implementations such as StepResolver compute the current TutorialStep on each resolve call.
 */
package tutorial;

public interface StepProvider {
    public abstract TutorialStep resolve();
}
