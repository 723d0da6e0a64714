/*
 * Computes the current tutorial step from TutorialState flags, testing the most advanced stage
 * first and returning on the first flag that holds. The keyboard flag gates the three setting
 * steps: with the language opened and cloud set it gives CLOUD_SETTING, with only the language
 * opened OPEN_LANGUAGE, and alone NOTIFICATION. Below those, the account flags are checked from
 * serial display down to mail input, and LOGIN_GUIDE is the fallback.
 */
package tutorial;

/**
 * キーボードの設定状態をもとにした TutorialStep の決定ロジック。
 *
 */
public class StepResolver implements StepProvider {

	private TutorialState state;	//状態の遷移を司る。

    public StepResolver(TutorialState state) {
        this.state = state;
    }

    @Override
    public TutorialStep resolve() {
        // Wins over every other flag, even when the keyboard or account flags are unset.
        if (state.isMyPassportSet()) {
            return TutorialStep.MYPASSPORT_SETTING;
        }
        if (state.isKeyboardSet() 	//キーボードを利用可能にする設定が完了した。
        		&& state.isLanguageOpened()
        		&& state.isCloudSet()) {
            return TutorialStep.CLOUD_SETTING;
        }
        // Example: keyboard set and language opened with cloud unset fails the check above and
        // returns here.
        if (state.isKeyboardSet()
        		&& state.isLanguageOpened()) {
            return TutorialStep.OPEN_LANGUAGE;	//選択言語を日本語にした。
        }
        if (state.isKeyboardSet()) {	//キーボードを利用可能にする設定が完了した。
            return TutorialStep.NOTIFICATION;
        }
        if (state.isSerialShown()) {	//シリアル番号を表示された状態なら
            return TutorialStep.SHOW_SERIAL;
        }
        if (state.isCreateComplete()) {		//プロファイルが作成できたら。
            return TutorialStep.CREATE_COMPLETE;
        }
        if (state.isCreateConfirmed()) {	//プロファイル作成のために、ユーザーが入力する文字を入力し終えた。
            return TutorialStep.CREATE_CONFIRM;
        }
        if (state.isProfilePromoted()) {	//プロファイル作成に促すダイアログを、すでに見せている状態なら
            return TutorialStep.PROMOTE_PROFILE;
        }
        if (state.isLoggedIn()) {	//ログインができているなら
            return TutorialStep.LOGIN;
        }
        if (state.isAccountCreating()) {	//アカウントが作成中
            return TutorialStep.CREATE;
        }
        if (state.isNumConfirmed()) {
            return TutorialStep.CONFIRM_NUM;
        }
        if (state.isMailReentered()) {
            return TutorialStep.RE_INPUT_MAIL;
        }
        if (state.isMailInput()) {
            return TutorialStep.INPUT_MAIL;
        }
        return TutorialStep.LOGIN_GUIDE;
    }
}
