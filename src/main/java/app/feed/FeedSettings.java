/*
 * Extends EntryBase with primary and secondary FeedElement entries, alongside the seven entries
 * passed to the base.
 */
package app.feed;

public final class FeedSettings extends EntryBase
{
    private FeedElement secondary;
    private FeedElement primary;

    /**
     * Relies on EntryBase's no-argument constructor and gives each extra entry its own new
     * FeedElement.
     */
    public FeedSettings()
    {
        primary = new FeedElement();
        secondary = new FeedElement();
    }

    /**
     * The last argument goes to the base together with the first six, while secondary and primary
     * are kept here as given.
     */
    public FeedSettings( final FeedElement newEmail, final FeedElement newDevice,
            final FeedElement newCurrent,
            final FeedElement newKeyboard, final FeedElement newHinban, final FeedElement newPurchased,
            final FeedElement secondary,
            final FeedElement primary, final FeedElement defaul )
    {
        super(
            newEmail, newDevice, newCurrent, newKeyboard, newHinban, newPurchased, defaul );
        this.secondary = secondary;
        this.primary = primary;
    }
}
