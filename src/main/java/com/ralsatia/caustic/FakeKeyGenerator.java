package com.ralsatia.caustic;

import android.app.Instrumentation;
import android.view.KeyEvent;

/**
 * While started, presses a key into the app's own window at a steady interval, from a thread of
 * its own. The key maps to nothing in CausticGLSurfaceView.ConvertKey, so the engine gets key 0.
 * A Thread can be started only once, so each start() makes a new one.
 */
class FakeKeyGenerator
{
	private static final int FAKE_KEY = KeyEvent.KEYCODE_UNKNOWN;
	private static final long INTERVAL_MS = 1000;

	private Thread m_Thread;

	public synchronized void start()
	{
		if (m_Thread != null)
			return;
		m_Thread = new Thread("FakeKeyGenerator")
		{
			public void run()
			{
				Instrumentation instrumentation = new Instrumentation();
				while (!isInterrupted())
				{
					try
					{
						instrumentation.sendKeyDownUpSync(FAKE_KEY);
						sleep(INTERVAL_MS);
					}
					catch (InterruptedException e)
					{
						return;
					}
					catch (RuntimeException e)
					{
						// Focus went to a window the app may not press keys into; stop() follows
						return;
					}
				}
			}
		};
		m_Thread.start();
	}

	public synchronized void stop()
	{
		if (m_Thread != null)
			m_Thread.interrupt();
		m_Thread = null;
	}
}
