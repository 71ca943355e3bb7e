/*
 * Raises or lowers the music stream volume by one step through an AudioManager that is cached once
 * for the whole process and guarded by a lock.
 */
package feed.reader.app.util;

import android.content.Context;
import android.media.AudioManager;

public class VolumeController
{
    private static AudioManager audioManager = null;
    private static final Object lock = new Object();

    private static AudioManager getAudioManager(Context context)
    {
        synchronized (lock)
        {
            // The first non-null context fills the cache, and later contexts are ignored. A null
            // context before that leaves null, which adjustVolume then dereferences.
            if(audioManager != null) { return audioManager; }
            if(context != null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            return audioManager;
        }
    }

    public static void adjustVolume(Context context, boolean volumeUp, boolean showUI) {
        int direction = AudioManager.ADJUST_LOWER;
        if(volumeUp) {
            direction = AudioManager.ADJUST_RAISE;
        }
        // This flag suppresses the feedback sound and vibration on each step; FLAG_SHOW_UI adds
        // the system volume panel.
        int flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
        if(showUI) {
            flags |= AudioManager.FLAG_SHOW_UI;
        }
        AudioManager audioManager = getAudioManager(context);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
    }
}
