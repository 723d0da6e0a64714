/*
 * Plays a key-click sound and a one-shot vibration through whichever devices KeyboardSettings
 * provides, skipping each one that is null.
 */
package com.taltero.mobile.core.common;

import android.media.AudioManager;
import android.os.Vibrator;

public abstract class FeedbackHelper {
	/**
	 * True when at least one of the vibrator or the audio manager is present.
	 */
	public static boolean hasFeedbackDevice(KeyboardSettings settings) {
		return settings.getVibrator() != null || settings.getAudioManager() != null;
	}
	
    public static void playSound(KeyboardSettings settings, int S) {
		playSoundAndVibrate(settings, S, settings.getVibrationTime());
    }

    public static void playSoundAndVibrate(KeyboardSettings settings, int S, long vibrationTime) {
		Vibrator vibrator = settings.getVibrator();
		if (vibrator != null) {
			SystemUtils.vibrateOneShot(vibrator, vibrationTime);
		}
		AudioManager audioManager = settings.getAudioManager();
		if (audioManager != null) {
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			// The sound volume follows the ring stream; for example, volume 5 of a maximum 7 gives
			// 0.71.
			audioManager.playSoundEffect(S, (float) volume / maxVolume); // Range: 0.0 - 1.0
		}
    }

	public static void playTapFeedback(KeyboardSettings settings) {
		// Taps use a fixed 10 ms vibration instead of the vibration time from the settings.
		playSoundAndVibrate(settings, AudioManager.FX_KEYPRESS_STANDARD, 10L);
    }

}
