package host;

import android.content.Context;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Device stand-in for the tests and the start example: the host has no audio device, so this
 * shadow reports each sound loaded at once, as a device would once it decoded it.
 */
@Implements(SoundPool.class)
public class ShadowPlayingSoundPool extends ShadowSoundPool {

    @Override
    @Implementation
    protected int load(Context context, int resId, int priority) {
        int soundId = super.load(context, resId, priority);
        notifyResourceLoaded(resId, true);
        return soundId;
    }
}
