package app.express;

import android.os.Handler;

/**
 * Receives a result on the thread of its own handler: the sender posts deliver(result) to
 * getHandler().
 */
public interface HandlerCallback
{
	public Handler getHandler();

	public void deliver( Object result );
}
