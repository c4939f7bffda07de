/*
 * Stand-in for the phone's media device: a silent replacement of MicroEmulator's
 * javax.microedition.media.Manager, whose players need a sound line that these machines lack.
 * Nothing is played; players keep the media API's states and a volume level. It is compiled with
 * the tests, before microemu-midp on the classpath, and does not go into the game's jar.
 */
package javax.microedition.media;

import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        return new SilentPlayer(type);
    }

    private static final class SilentPlayer implements Player {
        private final String type;
        private final Volume volume = new Volume();
        private int state = UNREALIZED;
        private int loopCount = 1;

        SilentPlayer(String type) {
            this.type = type;
        }

        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            if (state == UNREALIZED || state == REALIZED) {
                state = PREFETCHED;
            }
        }

        /** Looping forever stays started until stopped; any other count ends its silence at once. */
        public void start() {
            prefetch();
            state = loopCount == -1 ? STARTED : PREFETCHED;
        }

        public void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            if (state == PREFETCHED || state == STARTED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return 0;
        }

        public String getContentType() {
            return type;
        }

        public void setLoopCount(int count) {
            loopCount = count;
        }

        public void addPlayerListener(PlayerListener playerListener) {
        }

        public void removePlayerListener(PlayerListener playerListener) {
        }

        public Control[] getControls() {
            return new Control[] {volume};
        }

        public Control getControl(String controlType) {
            return controlType.endsWith("VolumeControl") ? volume : null;
        }
    }

    /** Keeps its level, clamped to 0..100. */
    private static final class Volume implements VolumeControl {
        private int level = 100;

        public int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
        }

        public boolean isMuted() {
            return false;
        }
    }
}
