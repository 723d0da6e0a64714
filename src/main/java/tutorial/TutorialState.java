/*
 * Flag interface shared by steps and resolvers. Step subclasses write flags through the setters,
 * and StepResolver and LegacyStepResolver read the is-methods to choose a TutorialStep. How a
 * setter relates to any getter is left to the implementation.
 */
package tutorial;

public interface TutorialState {
    /** 認証情報を連携した。	*/				public abstract void setAccountLinked(boolean linked);
    /** アカウント作成実行中。*/				public abstract boolean isAccountCreating();
    /** アカウント作成確認済み。*/				public abstract boolean isNumConfirmed();
    /** ログインが済んでいるか。*/				public abstract boolean isLoggedIn();
    /** キーボードを利用する設定が済んでいるか。*/	public abstract boolean isKeyboardSet();
    /** アカウントが作成完了している状態。*/	public abstract boolean isCreateComplete();
    /** 使用言語を変更して、日本語にする。*/	public abstract boolean isLanguageOpened();
                                       		/**
                                       		 * Both resolvers return SHOW_SERIAL when this holds
                                       		 * and none of the setting checks matched.
                                       		 */
                                       		public abstract boolean isSerialShown();
    /** クラウドセッティングが済んでいるか。*/	public abstract boolean isCloudSet();
    /** マイパスポートの設定をしたか。*/		public abstract boolean isMyPassportSet();
                                       		/**
                                       		 * ProfileSavedStep sets this true, while
                                       		 * AccountLinkStep and ClearAccountStep set it false.
                                       		 */
                                       		public abstract void setProfileSaved(boolean saved);
                                       		/**
                                       		 * SerialRequiredStep sets this true, while
                                       		 * AccountCreatedStep and ClearAccountStep set it
                                       		 * false.
                                       		 */
                                       		public abstract void setSerialRequired(boolean required);
                                       		public abstract void resetFlags();
    /** プロファイルを作成前。			*/	public abstract boolean isMailInput();
    /** ログイン直後。*/						public abstract void setLoginShown(boolean shown);
    /** プロファイルを作成前の状態 */			public abstract void setMailInputShown(boolean shown);
                                       		/**
                                       		 * LegacyStepResolver uses this where StepResolver uses
                                       		 * isKeyboardSet, to gate the setting steps.
                                       		 */
                                       		public abstract boolean isNotificationEnabled();
                                       		/**
                                       		 * AccountCreatedStep sets this true and MailInputStep
                                       		 * sets it false.
                                       		 */
                                       		public abstract void setAccountCreated(boolean created);
    /** プロファイルを作成に促すダイアログの表示済み */
    										public abstract boolean isProfilePromoted();
                                       		public abstract void setCloudShown(boolean shown);
    /** パスポート認証情報を表示した。		*/	public abstract void setPassportShown(boolean shown);
                                       		/**
                                       		 * Checked just before isMailInput, so RE_INPUT_MAIL
                                       		 * wins over INPUT_MAIL when both hold.
                                       		 */
                                       		public abstract boolean isMailReentered();
    /** 確認項目を押した */					public abstract void setConfirmed(boolean confirmed);
    /** アカウントがすでに作成されている状態 */ public abstract boolean isCreateConfirmed();
                                       		/**
                                       		 * FinishStep sets this flag to true.
                                       		 */
                                       		public abstract void setFinished(boolean finished);
    /** プロファイル作成のためのバナーを表示している状態 */
    										public abstract void setOfferShown(boolean offerShown);
}
