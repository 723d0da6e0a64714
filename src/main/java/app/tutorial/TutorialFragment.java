/*
 * Base for tutorial screens: it builds one StepFactory lazily per view lifetime and reports the
 * screen as not skippable unless a subclass overrides that.
 */
package app.tutorial;

import androidx.fragment.app.Fragment;

public abstract class TutorialFragment extends Fragment {
    private StepFactory helper = null;

    protected StepFactory getHelper() {
        if( helper == null) {
            helper = new StepFactory(this);
        }
        return helper;
    }

    public boolean isSkippable() {
        return false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so that the next view gets a fresh factory bound to it.
        helper = null;
    }
}
