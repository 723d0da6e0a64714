/*
 * A step that inherits an empty apply, so the state never changes.
 */
package tutorial;

public abstract class PassiveStep extends NoOpStep { }
