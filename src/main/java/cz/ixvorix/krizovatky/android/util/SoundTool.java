/*
 * Plays the game's short sound effects through one SoundPool and loops the background music
 * through a MediaPlayer, behind a single shared instance. init must run once before getInstance,
 * which throws until then; it loads every effect, starts the music and applies the stored sound
 * setting. Each play call records the stream it started for its resource, so stop, mute and unmute
 * can later stop, pause or resume those streams, and muting also pauses the music.
 */
package cz.ixvorix.krizovatky.android.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import cz.ixvorix.krizovatky.android.R;

import java.util.HashMap;
import java.util.Map;

public class SoundTool {

    private static volatile SoundTool instance;
    private static final Object LOCK = new Object();
    private SoundPool soundPool;
    private Map<Integer, Integer> soundIdMap = new HashMap<Integer, Integer>();
    private Map<Integer, Integer> playIdMap = new HashMap<Integer, Integer>();
    private boolean muted = false;
    private int maxVolume;
    private int streamVolume;
    private MediaPlayer musicPlayer;
    private float musicVolume;

    private SoundTool() {
        // no operations, just prevent from instantiation outside
    }

    public static SoundTool getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    // Checked again under the lock, so an init that has just finished on another
                    // thread is seen instead of throwing.
                    throw new IllegalStateException("SoundTool.init must be called first");
                }
            }
        }
        return instance;
    }

    public static void init(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                SoundTool tool = new SoundTool();
                // At most six effects sound at once; when all are busy, SoundPool drops the
                // lowest-priority stream, which is why the callers pass different priorities.
                tool.soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
                tool.load(context, R.raw.ak_countdown);
                tool.load(context, R.raw.ak_timeout);
                tool.load(context, R.raw.ak_round_start);
                tool.load(context, R.raw.ak_crash);
                tool.load(context, R.raw.ak_myska);
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                tool.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                tool.streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                tool.musicPlayer = MediaPlayer.create(context, R.raw.music);
                boolean soundsOn = Common.isSounds(context);
                if (tool.musicPlayer != null) {
                    tool.musicPlayer.setLooping(true);
                    // Music starts at zero volume, so nothing is heard before the mute state is
                    // applied; it is raised to 0.6 only afterwards.
                    tool.setMusicVolume(0);
                    tool.musicPlayer.start();
                }
                // muted is still false here, so this call has an effect only when sounds are off,
                // and then it pauses the music just started.
                tool.setMuted(!soundsOn);
                tool.setMusicVolume(0.6f);
                instance = tool;
            }
        }
    }

    private void load(Context context, int resourceId) {
        int soundId = soundPool.load(context, resourceId, 1);
        soundIdMap.put(resourceId, soundId);
    }

    public void playCrash() {
        play(R.raw.ak_crash, 5, 0);
    }

    public void playMiss() {
        play(R.raw.ak_myska , 5, 0);
    }

    public void playRoundStart() {
        play(R.raw.ak_round_start, 4, 0);
    }

    private void stopCountdown() {
        stop(R.raw.ak_countdown);
    }

    public void playCountdown() {
        play(R.raw.ak_countdown, 6, 0);
    }

    public void playTimeout() {
        // The countdown stream is stopped first so it does not run on under the timeout sound;
        // priority 8 is the highest used.
        stopCountdown();
        play(R.raw.ak_timeout, 8, 0);
    }

    private void stop(int resourceId) {
        Integer playId = playIdMap.remove(resourceId);
        if (playId != null) {
            soundPool.stop(playId);
        }
    }

    public void setMusicVolume(float volume) {
        if (musicPlayer != null) {
            // The volume is recorded only when music exists, so getMusicVolume stays 0 if the
            // player could not be created.
            this.musicVolume = volume;
            musicPlayer.setVolume(volume, volume);
        }
    }

    private void play(int resourceId, int priority, int loops) {
        play(resourceId, priority, loops, 1);
    }

    private void play(int resourceId, int priority, int loops, float rate) {
        // While muted, only looping sounds (negative loops means forever in SoundPool) are
        // started, and they are paused at once so that unmuting resumes them; one-shot sounds are
        // skipped.
        if (!muted || loops < 0) {
            Integer soundId = soundIdMap.get(resourceId);
            if (soundId == null) {
                Common.logE("SoundTool.play", "no soundId for " + resourceId, null);
            } else {
                int playId = soundPool.play(soundId, 1, 1, priority, loops, rate);
                playIdMap.put(resourceId, playId);
                // SoundPool returns 0 when playing fails, so any id below 1 is logged; the entry
                // is still stored.
                if (playId < 1) {
                    Common.logE("SoundTool.play", "playing failed for " + resourceId, null);
                }
                if (muted) {
                    autoPause();
                }
            }
        }
    }

    public void setMuted(boolean muted) {
        synchronized (LOCK) {
            if (muted != this.muted) {
                this.muted = muted;
                if (muted) {
                    autoPause();
                    if (musicPlayer != null) {
                        musicPlayer.pause();
                    }
                } else {
                    autoResume();
                    if (musicPlayer != null) {
                        musicPlayer.start();
                    }
                }
            }
        }
    }

    public boolean isMuted() {
        return muted;
    }


    public float getMusicVolume() {
        return musicVolume;
    }

    private void autoPause() {
        for(Integer streamId : playIdMap.values()) {
            soundPool.pause(streamId);
        }
    }

    private void autoResume() {
        for(Integer streamId : playIdMap.values()) {
            soundPool.resume(streamId);
        }
    }
}
