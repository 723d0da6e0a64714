package tutorial;

/**
 * Names only partly match TutorialStep (CREATE_ACCOUNT here, CREATE there), so
 * TutorialStep.valueOf(name()) throws for some constants.
 */
public enum TutorialScreen {
    /** プロファイルを作成、未入力。 */			INPUT_MAIL,
    /** 確認コードを未入力。 */				CONFIRM_NUM,
    /** メールアドレスを再入力。 */			RE_INPUT_MAIL,
    /** 作成ボタンを押下。 */					CREATE_ACCOUNT,
    /** パスワードを入力した。 */				CREATE_CONFIRM,
    /** プロファイルを作成。 */				CREATE_COMPLETE,
    /** ログインした。 */						LOGIN,
    /** ログアウト中。または未ログイン。	*/		NO_LOGIN,
    /** プロファイル作成に促すダイアログを表示された。 */ PROMPT_PROFILE,
    /** マイパスポート認証情報を表示された。 */	SHOW_SERIAL,
    /** クラウドサービス提供開始要求を表示した。*/
    NOTIFICATION,
    /** IMEを有効化する設定を表示した。	*/		IM_ENABLE,
    /** IMEをアクティブに選択する設定を表示後。 */	IM_SELECT,
    /** クラウドサービスの設定をした。 */			CLOUD_SETTING,
    /** マイパスポートサービスの設定をした。 */	MYPASSPORT_SETTING,
    /** 認証を開始された状態。 */				ACTIVATE,
    /** EULAに同意し始めたとき。*/				AGREE_EULA,
    /** プロファイルの作成をRESET後。 */			RESET_TUTORIAL,
    ;
}
