/*
 * Base for steps whose apply leaves the tutorial state untouched.
 */
package tutorial;

abstract class NoOpStep implements Step {
    @Override
    public void apply(TutorialState state) { }
}
