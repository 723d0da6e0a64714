/*
 * Maps a tutorial screen to the Step that updates the state for it.
 */
package tutorial;

public interface StepFactory {
    public abstract Step createStep(TutorialScreen screen);
}
