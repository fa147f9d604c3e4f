package game.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public final class SoundManager {

    private float leftVolume;
    private float rightVolume;

    private Context context;
    private SoundPool soundPool;
    private HashMap soundIds;
    private HashMap playingStreams;

    public SoundManager(Context context) {
        this.context = context;

        playingStreams = new HashMap();
        soundIds = new HashMap();
        // At most five streams play at once.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 5);

        leftVolume = 0.5f;
        rightVolume = 0.5f;
    }

    /**
     * Paths starting with "/" load from the file system, others from the app assets. Returns -1 on
     * any failure.
     */
    private int load(String name) {
        android.content.res.AssetFileDescriptor afd;
        int id = -1;

        try {
            if (name.startsWith("/")) {
                id = soundPool.load(name, 0);
            } else {
                afd = context.getAssets().openFd(name);
                id = soundPool.load(afd, 0);
            }
        } catch (Exception e) {
            id = -1;
            Log.e("Cocos2dxSound", "error: " + e.getMessage(), e);
        }
        return id;
    }

    public final int getSoundId(String path) {
        Integer soundId = (Integer) soundIds.get(path);
        // A failed load is cached as -1 too, so it is not retried.
        if (soundId == null) {
            soundId = load(path);
            soundIds.put(path, soundId);
        }
        return soundId.intValue();
    }

    /**
     * A sound not yet cached is loaded and played through a recursive call, but this call still
     * returns -1. A loop value of -1 repeats without end.
     */
    public final int play(String path, boolean isLoop) {
        Integer soundId = (Integer) soundIds.get(path);
        int streamId = -1;
        if (soundId != null) {
            streamId = soundPool.play(
                    soundId.intValue(),
                    leftVolume,
                    rightVolume,
                    1,
                    isLoop ? -1 : 0,
                    1.0f);
            ArrayList ids = (ArrayList) playingStreams.get(path);
            if (ids == null) {
                ids = new ArrayList();
                playingStreams.put(path, ids);
            }
            // Every stream id is kept in a list for its path.
            ids.add(Integer.valueOf(streamId));
        } else {
            int id = getSoundId(path);
            if (id != -1) {
                play(path, isLoop);
            }
        }
        return streamId;
    }
}
