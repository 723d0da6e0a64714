/*
 * Picks the current tutorial step from a TutorialState by testing flags from the most advanced
 * stage down and returning on the first that holds. The notification, language and cloud flags
 * combine, so a fuller setting wins over a partial one. When no flag holds, the result is
 * LOGIN_GUIDE. The order matches StepResolver, with the notification flag in place of the keyboard
 * flag.
 */
package tutorial;

/**
 * 通知の設定状態をもとにした TutorialStep の決定ロジック。
 */
public class LegacyStepResolver implements StepProvider {

    /**
     * Held by reference and read again on every resolve call, so changes between calls show up in
     * the next result.
     */
    private TutorialState state;

    public LegacyStepResolver(TutorialState state) {
        this.state = state;
    }

    @Override
    public TutorialStep resolve() {
        if (state.isMyPassportSet()) {
            return TutorialStep.MYPASSPORT_SETTING;	//マイパスポートサービスの設定をした。
        }
        // This three-flag test must come before the two-flag one, or OPEN_LANGUAGE would hide
        // CLOUD_SETTING.
        if (state.isNotificationEnabled() && state.isLanguageOpened()
        		&& state.isCloudSet()) {
            return TutorialStep.CLOUD_SETTING;		//クラウドサービスの設定をした。
        }
        if (state.isNotificationEnabled()
        		&& state.isLanguageOpened()) {
            return TutorialStep.OPEN_LANGUAGE;
        }
        if (state.isNotificationEnabled()) {
            return TutorialStep.NOTIFICATION;
        }
        if (state.isSerialShown()) {
            return TutorialStep.SHOW_SERIAL;		//マイパスポート認証情報を表示した。
        }
        if (state.isCreateComplete()) {
            return TutorialStep.CREATE_COMPLETE;	//プロファイルを作成。
        }
        if (state.isCreateConfirmed()) {
            return TutorialStep.CREATE_CONFIRM;		//パスワードを入力した。
        }
        if (state.isProfilePromoted()) {
            return TutorialStep.PROMOTE_PROFILE;	//プロファイル作成に促すダイアログを表示。
        }
        if (state.isLoggedIn()) {
            return TutorialStep.LOGIN;				//ログインした。
        }
        if (state.isAccountCreating()) {
            return TutorialStep.CREATE;				//作成ボタンを押下。
        }
        if (state.isNumConfirmed()) {
            return TutorialStep.CONFIRM_NUM;		//確認コードを未入力。
        }
        if (state.isMailReentered()) {
            return TutorialStep.RE_INPUT_MAIL;
        }
        if (state.isMailInput()) {
            return TutorialStep.INPUT_MAIL;
        }
        return TutorialStep.LOGIN_GUIDE;			//プロファイル作成を促すバナーを押す。
    }
}
