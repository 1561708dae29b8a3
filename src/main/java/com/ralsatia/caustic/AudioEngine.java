/*
 * Drives audio input and output for an Activity, using either the native OpenSL ES loop or a Java
 * AudioTrack output thread. Input runs on an InputAudioLoop thread that starts only when a working
 * microphone is found and, on the flagged device models, only when mic use is forced. Start,
 * Pause, Resume and Stop pass the request on to private input and output helpers. The helpers
 * steer threads through their m_bRun and m_bProcess flags and wait on m_bFinished for up to two
 * seconds. Changing latency or the API while playing stops output, applies the change, then starts
 * and resumes output again.
 */
package com.ralsatia.caustic;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.ralsatia.OpenSLIO;

public class AudioEngine
{
	private boolean m_bUseOpenSL;
	private InputAudioLoop m_InputLoop;
	private OutputAudioLoop m_OutputLoop;
	/**
	 * True from StartOutput until StopOutput; setting changes check it to decide whether output
	 * must be restarted.
	 */
	private boolean m_bPlaybackStarted;
	public boolean m_bHasMicrophone;
	private boolean m_bHasBuggyTegraMic;
	private boolean m_bForceUseMic;
	/**
	 * Process size handed to each new AudioTrack output thread; on the OpenSL path it is set but
	 * not passed on here.
	 */
	private int m_nAudioLatencySamples;

	// Preference ID's
	private static final int PREF_BUGGY_TEGRA_MIC = 7;

	// API
	static final int API_AUDIOTRACK = 0;
	static final int API_OPENSLES = 1;

	Activity m_Activity;

	public AudioEngine(Activity Activity)
	{
		m_Activity = Activity;

		// initialize
		m_bUseOpenSL = false;
		m_InputLoop = null;
		m_OutputLoop = null;
		m_bPlaybackStarted = false;

		// tell native code that OpenSL may be used
		CausticNative.CanUseOpenSL(true);

		// check for microphone
		m_bHasMicrophone = CheckMicPresent(Activity);

		m_bHasBuggyTegraMic = false;
		m_bForceUseMic = false;

		// models with a buggy Tegra microphone
		if (android.os.Build.MODEL.contains("A700") ||
				android.os.Build.MODEL.contains("A210") ||
				android.os.Build.MODEL.contains("A510") ||
				android.os.Build.MODEL.contains("TF101"))
		{
			m_bHasBuggyTegraMic = true;
			CausticNative.SetPrefs(PREF_BUGGY_TEGRA_MIC, 1);
		}

		m_nAudioLatencySamples = 256;
	}

	private static boolean QueryValidMicSource(int source)
	{
		try
		{
			// determine if mic is truly present
			int buffsize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			// getMinBufferSize returns ERROR_BAD_VALUE when 44.1 kHz mono 16-bit capture is
			// unsupported, so no recorder is built then.
			if (buffsize != AudioRecord.ERROR_BAD_VALUE)
			{
				AudioRecord recorder = new AudioRecord(source, 44100,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize);

				// Only a recorder that reached STATE_INITIALIZED counts; it is released in both
				// cases so the input is not held.
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
				{
					recorder.release();
					return true;
				}
				recorder.release();
			}
		}
		catch (IllegalArgumentException e)
		{
		}

		// An IllegalArgumentException from the AudioRecord constructor also ends here as false.
		return false;
	}

	public static boolean CheckMicPresent(Activity Activity)
	{
		// check for microphone
		boolean hasMicrophone = Activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

		// determine if mic is truly present
		if (hasMicrophone)
		{
			// The feature flag is only a first check: a recorder on the voice-recognition source
			// must also initialize.
			hasMicrophone = QueryValidMicSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
		}

		// call native code
		CausticNative.HasMicrophone(hasMicrophone);

		return hasMicrophone;
	}

	public void SetInternalLatency(int FramesSize)
	{
		boolean bWasPlaying = m_bPlaybackStarted;
		if (bWasPlaying)
			StopOutput();

		if (m_bUseOpenSL)
		{
			int NumBuffers;

			// On the OpenSL path FramesSize only picks the buffer count: 0 gives 1, 1 gives 2, 2
			// gives 3, any other value gives 4.
			m_nAudioLatencySamples = 192;

			switch (FramesSize)
			{
			case 0:
				NumBuffers = 1;
				break;
			case 1:
				NumBuffers = 2;
				break;
			case 2:
				NumBuffers = 3;
				break;
			default:
				NumBuffers = 4;
				break;
			}
			OpenSLIO.SetNumBuffers(NumBuffers);
		}
		else
		{
			// FramesSize 0 to 3 map to 64, 256, 1024 and 4096 samples; other values fall back to
			// 256. The value is used when StartOutput builds the next thread.
			switch (FramesSize)
			{
			case 0:
				m_nAudioLatencySamples = 64;
				break;
			case 1:
				m_nAudioLatencySamples = 256;
				break;
			case 2:
				m_nAudioLatencySamples = 1024;
				break;
			case 3:
				m_nAudioLatencySamples = 4096;
				break;
			default:
				m_nAudioLatencySamples = 256;
				break;
			}
		}

		if (bWasPlaying)
		{
			StartOutput();
			// ResumeOutput sets m_bProcess and the priority again so the restarted output
			// processes at once.
			ResumeOutput();
		}
	}

	public void Start()
	{
		StartInput();
		StartOutput();
		Log.d("Caustic", "AudioEngine started");
	}

	private void StartInput()
	{
		// start input loop
		m_bHasMicrophone = CheckMicPresent(m_Activity);

		if (m_bHasMicrophone)
		{
			// On flagged models input starts only after SetForceUseMic(true).
			if (!m_bHasBuggyTegraMic || m_bForceUseMic)
			{
				// An existing loop is kept, so a repeated Start creates no second thread.
				if (m_InputLoop == null)
				{
					m_InputLoop = new InputAudioLoop();
					m_InputLoop.start();
				}
			}
		}
	}

	private void StartOutput()
	{
		// start output
		if (m_bUseOpenSL)
		{
			Log.d("Caustic", "Starting OpenSLES sound engine");
			CausticNative.SetLatency(192);
			OpenSLIO.StartLoop();
		}
		else
		{
			Log.d("Caustic", "Starting AudioTrack sound engine");

			int buffsize = AudioTrack.getMinBufferSize(44100,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);

			// The minimum buffer is in bytes and a stereo 16-bit frame is 4 bytes, so 3528 bytes
			// gives a latency of 882 frames.
			CausticNative.SetLatency(buffsize / 4);

			// A new thread is built on every start, so StopOutput must have ended the previous
			// one.
			m_OutputLoop = new OutputAudioLoop();
			m_OutputLoop.SetNumProcessSamples(m_nAudioLatencySamples);
			m_OutputLoop.start();
		}
		m_bPlaybackStarted = true;
	}

	public void Pause()
	{
		// stop input loop
		if (m_bHasMicrophone)
		{
			if (m_InputLoop != null)
			{
				m_InputLoop.m_bProcess = false;
				// Pause only clears m_bProcess; the thread stays alive at normal priority.
				m_InputLoop.setPriority(Thread.NORM_PRIORITY);
			}
		}
		PauseOutput();
	}

	private void PauseOutput()
	{
		if (m_bUseOpenSL)
		{
			OpenSLIO.PauseLoop(1);
		}
		else
		{
			if (m_OutputLoop != null)
			{
				m_OutputLoop.m_bProcess = false;
				m_OutputLoop.setPriority(Thread.NORM_PRIORITY);
			}
		}
	}

	public void Resume()
	{
		// start input loop
		if (m_bHasMicrophone)
		{
			if (m_InputLoop != null)
			{
				m_InputLoop.m_bProcess = true;
				// Input runs one priority step below output, which gets MAX_PRIORITY.
				m_InputLoop.setPriority(Thread.MAX_PRIORITY - 1);
			}
		}
		ResumeOutput();
	}

	private void ResumeOutput()
	{
		if (m_bUseOpenSL)
		{
			OpenSLIO.PauseLoop(0);
		}
		else
		{
			if (m_OutputLoop != null)
			{
				m_OutputLoop.m_bProcess = true;
				m_OutputLoop.setPriority(Thread.MAX_PRIORITY);
			}
		}
	}

	public void Stop()
	{
		StopInput();
		StopOutput();
	}

	private void StopInput()
	{
		if (m_bHasMicrophone)
		{
			// stop rendering input sampler thread
			if (m_InputLoop != null)
			{
				// request termination
				m_InputLoop.m_bRun = false;

				// wait for thread to exit
				long StartTime = System.nanoTime();
				// Waits at most 2,000,000,000 ns (two seconds); after that the reference is
				// dropped even if the thread has not finished.
				while (m_InputLoop.m_bFinished == false)
				{
					long CurTime = System.nanoTime();
					if (CurTime - StartTime > 2000000000)
						break;
				}
				m_InputLoop = null;
			}
		}
	}

	private void StopOutput()
	{
		// stop output
		if (m_bUseOpenSL)
		{
			Log.d("Caustic", "Stopping OpenSLES sound engine");
			OpenSLIO.PauseLoop(1);
			OpenSLIO.StopLoop();
		}
		else
		{
			Log.d("Caustic", "Stopping AudioTrack sound engine");

			// stop playback thread
			if (m_OutputLoop != null)
			{
				m_OutputLoop.m_bRun = false;

				// wait for thread to exit
				long StartTime = System.nanoTime();
				while (m_OutputLoop.m_bFinished == false)
				{
					long CurTime = System.nanoTime();
					if (CurTime - StartTime > 2000000000)
						break;
				}
				m_OutputLoop = null;
			}
		}
		// Cleared on both paths, so a later setting change will not restart output.
		m_bPlaybackStarted = false;

		Log.d("Caustic", "AudioEngine stopped");
	}

	public void SetAPI(int API)
	{
		// Any value other than API_OPENSLES selects AudioTrack.
		boolean bUseOpenSL = (API == API_OPENSLES);
		Log.d("Caustic", "Set API to " + (bUseOpenSL ? "OpenSLES" : "AudioTrack"));

		// Selecting the API already in use does nothing, so playback is not interrupted.
		if (bUseOpenSL != m_bUseOpenSL)
		{
			boolean bWasPlaying = m_bPlaybackStarted;
			if (m_bPlaybackStarted)
				StopOutput();

			m_bUseOpenSL = bUseOpenSL;

			if (bWasPlaying)
			{
				StartOutput();
				ResumeOutput();
			}
		}
	}

	public void SetForceUseMic(boolean bForceUseMic)
	{
		m_bForceUseMic = bForceUseMic;

		// Off the flagged models only the stored flag changes.
		if (m_bHasBuggyTegraMic)
		{
			if (!bForceUseMic && m_InputLoop != null)
			{
				// request termination
				m_InputLoop.m_bRun = false;

				// wait for thread to exit
				long StartTime = System.nanoTime();
				while (m_InputLoop.m_bFinished == false)
				{
					long CurTime = System.nanoTime();
					if (CurTime - StartTime > 2000000000)
						break;
				}
				m_InputLoop = null;
			}

			if (bForceUseMic && m_InputLoop == null)
			{
				m_InputLoop = new InputAudioLoop();
				m_InputLoop.setPriority(Thread.MAX_PRIORITY - 1);
				m_InputLoop.start();
				// m_bProcess is set after start so the loop processes right away, as Resume would.
				m_InputLoop.m_bProcess = true;
			}
		}
	}

	public void EnableRecording(boolean bRecord)
	{
		// enable recording
		if (m_InputLoop != null)
			m_InputLoop.m_bRecord = bRecord;
	}
}
