/*
 * A tutorial step whose apply passes the state to onTutorialSelected; by default that does
 * nothing.
 */
package tutorial;

/**
 * キーボード選択のステップ。選ばれたときの処理は onTutorialSelected に書く。
 */
public abstract class TutorialSelectListener implements Step {
    @Override
    public void apply(TutorialState state) {
        onTutorialSelected(state);
    }

    public void onTutorialSelected(TutorialState state) { }
}
