package app.session;

import p6.SessionConfig;
import p6.SessionHandle;

/**
 * セッションの生成・管理を行う。
 *
 */
public interface SessionFactory {

	/**
	 * セッションを生成します。
	 * @param config セッションの設定
	 * @return 生成したセッション
	 */
	Session createSession(SessionConfig config);

	/**
	 * セッションを開放します。
	 * @param handle 開放するセッション
	 */
	void release(SessionHandle handle);

}
