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
    // Sounds asked to play before their load completed: sample id to path and loop flag.
    private HashMap pendingPlays;

    public SoundManager(Context context) {
        this.context = context;

        playingStreams = new HashMap();
        soundIds = new HashMap();
        // At most five streams play at once.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 5);
        pendingPlays = new HashMap();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                Object[] pending = (Object[]) pendingPlays.remove(Integer.valueOf(sampleId));
                if (pending != null && status == 0) {
                    play((String) pending[0], ((Boolean) pending[1]).booleanValue());
                }
            }
        });

        leftVolume = 0.5f;
        rightVolume = 0.5f;
    }

    /**
     * Paths starting with "/" load from the file system, others from the app assets. Returns -1
     * when the sound cannot be loaded; a failure only in closing the asset keeps the loaded id.
     */
    private int load(String name) {
        int id = -1;

        try {
            if (name.startsWith("/")) {
                id = soundPool.load(name, 0);
            } else {
                try (android.content.res.AssetFileDescriptor afd = context.getAssets().openFd(name)) {
                    id = soundPool.load(afd, 0);
                }
            }
        } catch (Exception e) {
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
     * A sound not yet cached is loaded and plays once its load completes, but this call still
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
                pendingPlays.put(Integer.valueOf(id), new Object[] { path, Boolean.valueOf(isLoop) });
            }
        }
        return streamId;
    }
}
