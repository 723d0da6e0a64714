/*
 * Lists tutorial progress stages, each with a string key equal to its constant name and a string
 * resource for its progress title. Several stages share one title resource, which groups them as
 * account, serial number, keyboard setting, cloud and MyPassport stages. The resolvers return only
 * some of these constants. requiresInput marks stages that wait for typed text, and hasNext is
 * false only at FINISH.
 */
package tutorial;

import com.welralin.atokmobile2.pv.service.R;

/**
 * チュートリアルの進捗を表す列挙型。
 */
public enum TutorialStep {
    LOGIN_GUIDE("LOGIN_GUIDE", R.string.tutorial_progress_just_account),	//プロファイル作成以前
    LOGIN("LOGIN", R.string.tutorial_progress_just_account),		//プロファイルを作成していて途中。
    OFFER("OFFER", R.string.tutorial_progress_just_account),			//プロファイル作成バナーを表示。
    INPUT_MAIL("INPUT_MAIL", R.string.tutorial_progress_just_account),	//プロファイルを作成、未入力。
    RE_INPUT_MAIL("RE_INPUT_MAIL", R.string.tutorial_progress_just_account),	//メールアドレスを再入力。
    CONFIRM_NUM("CONFIRM_NUM", R.string.tutorial_progress_just_account),	//確認コードを未入力。
    CREATE("CREATE", R.string.tutorial_progress_just_account),			//作成ボタンを押下。
    CREATE_CONFIRM("CREATE_CONFIRM", R.string.tutorial_progress_just_account), //パスワードを入力した。
    CREATE_COMPLETE("CREATE_COMPLETE", R.string.tutorial_progress_just_account),//プロファイルを作成。
    PROMOTE_PROFILE("PROMOTE_PROFILE", R.string.tutorial_progress_just_account),	//プロファイル作成に促すダイアログを表示。
    SHOW_SERIAL("SHOW_SERIAL", R.string.tutorial_progress_serial_number),	//マイパスポート認証情報を表示された。
    SIGNIN("SIGNIN", R.string.tutorial_progress_just_account),			//ログインした。
    INPUT_SERIAL("INPUT_SERIAL", R.string.tutorial_progress_serial_number),	//マイパスポート認証情報を入力した。
    NOTIFICATION("NOTIFICATION", R.string.tutorial_progress_keyboard_setting),	//クラウドサービス提供開始要求を表示した。
    OPEN_LANGUAGE("OPEN_LANGUAGE", R.string.tutorial_progress_keyboard_setting),	//IMEを有効化する設定を表示した。
    CLOUD_SETTING("CLOUD_SETTING", R.string.tutorial_progress_cloud_setting),	//クラウドサービスの設定をした。
    MYPASSPORT_SETTING("MYPASSPORT_SETTING", R.string.tutorial_progress_mypassport_setting),	//マイパスポートサービスの設定をした。
    FINISH("FINISH", R.string.tutorial_progress_mypassport_setting),	//チュートリアルが終了した。
    ;

    /**
     * Equal to name() for every constant but stored separately, so renaming a constant does not
     * change this string.
     */
    private final String key;
    /**
     * Android string resource id: SHOW_SERIAL and INPUT_SERIAL share one, and FINISH reuses the
     * MyPassport title.
     */
    private final int titleResId;

    private TutorialStep(final String key, int titleResId) {
        this.key = key;
        this.titleResId = titleResId;
    }

    /**
     * True for exactly five stages, and false for every other stage, FINISH included.
     */
    public boolean requiresInput() {	//ユーザーからの文字入力を必要とする場合にtrue
    	switch (this) {
    	case LOGIN:
    	case INPUT_MAIL:
    	case RE_INPUT_MAIL:
    	case CONFIRM_NUM:
    	case CREATE_CONFIRM:
    		return true;
		default:
			return false;
    	}
    }

    public String getKey() {
        return key;
    }

    public int getTitleResId() {
        return titleResId;
    }

    /**
     * Depends only on identity, not on declaration order, so adding constants after FINISH leaves
     * it unchanged.
     */
    public boolean hasNext() {
        return this != FINISH;
    }
}
