// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages;

import java.util.UUID;

public class Layer1ApiSoundAlertMessage {
    public final String alertId = UUID.randomUUID().toString();
    public final byte[] sound;
    public final String textInfo;
    public final long repeatCount;
    public final Object repeatDelay;
    public final SoundAlertStatusListener statusListener;
    public final Class<?> source;
    public final String metadata;
    public final boolean showPopup;

    public Layer1ApiSoundAlertMessage(byte[] sound, String textInfo, long repeatCount, Object repeatDelay,
            SoundAlertStatusListener statusListener, Class<?> source, String metadata) {
        this(sound, textInfo, repeatCount, repeatDelay, statusListener, source, metadata, false);
    }

    private Layer1ApiSoundAlertMessage(byte[] sound, String textInfo, long repeatCount, Object repeatDelay,
            SoundAlertStatusListener statusListener, Class<?> source, String metadata, boolean showPopup) {
        this.sound = sound;
        this.textInfo = textInfo;
        this.repeatCount = repeatCount;
        this.repeatDelay = repeatDelay;
        this.statusListener = statusListener;
        this.source = source;
        this.metadata = metadata;
        this.showPopup = showPopup;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String textInfo;
        private Class<?> source;
        private boolean showPopup;

        public Builder setTextInfo(String textInfo) {
            this.textInfo = textInfo;
            return this;
        }

        public Builder setSource(Class<?> source) {
            this.source = source;
            return this;
        }

        public Builder setShowPopup(boolean showPopup) {
            this.showPopup = showPopup;
            return this;
        }

        /**
         * build() in this stub always leaves sound, repeatDelay, statusListener and metadata null
         * and repeatCount zero, while the platform's builder has setters for these.
         */
        public Layer1ApiSoundAlertMessage build() {
            return new Layer1ApiSoundAlertMessage(null, textInfo, 0, null, null, source, null, showPopup);
        }
    }

    public enum SoundAlertStatus {
        PENDING, PLAYING, DONE
    }

    public interface SoundAlertStatusListener {
        void onSoundAlertStatus(String alertUid, SoundAlertStatus status);
    }

    @Override
    public String toString() {
        return "SoundAlert[" + textInfo + "]";
    }
}
