package app.session;

import y6.ConnectionState;

/**
 * セッションのインターフェース。
 *
 */
public interface Session {

	/**
	 * 状態を取得します。
	 * @return 状態
	 */
	ConnectionState getState();

}
