/*
 * Keeps the latest status that the platform reports for one sound alert; it stays null until the
 * first report, and SitAlertManager reads it to count and cancel alerts.
 */
package velox.indicators.sionchart.support;

import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;

public class SoundAlertStatusHolder implements Layer1ApiSoundAlertMessage.SoundAlertStatusListener {
    public Layer1ApiSoundAlertMessage.SoundAlertStatus status;

    @Override
    public void onSoundAlertStatus(String alertUid, Layer1ApiSoundAlertMessage.SoundAlertStatus status) {
        this.status = status;
    }
}
