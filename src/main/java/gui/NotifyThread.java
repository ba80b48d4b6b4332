/*
 * Makes one onEvent(code, param) call to a listener on its own thread when started.
 */
package gui;

public class NotifyThread extends Thread
{
	ValueListener listener;
	int code;
	Object param;
	
	public NotifyThread(ValueListener l, int code, Object param)
	{
		listener = l;
		this.code = code;
		this.param = param;
	}
	public void run()
	{
		if(listener != null)
			listener.onEvent(code, param);
	}
}
