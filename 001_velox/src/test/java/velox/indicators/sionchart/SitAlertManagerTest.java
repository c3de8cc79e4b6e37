/*
 * Checks how SitAlertManager fills alert templates and how its queue of sound alerts behaves when
 * more alerts pile up behind one that is playing. This covers the single notice dialog and the
 * cleanup on detach.
 */
package velox.indicators.sionchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

import host.Host;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage.SoundAlertStatus;

class SitAlertManagerTest {
    @Test
    void alertTextFillsTheTemplateWithPriceRoundedToThePipsDecimals() {
        SitIndicatorSettings settings = new SitIndicatorSettings();
        settings.stopsAlertTemplate = "$INSTRUMENT $INSTR $SIDE $PRICE $VOLUME $THRESHOLD";
        // $INSTRUMENT is the full alias and $INSTR the part before '@'. The price 6000.6667 is
        // shown with the two decimals of a 0.25 pip, giving 6000.67.
        assertEquals("ESH5@RITHMIC ESH5 buy 6000.67 60 10",
                SitAlertManager.buildAlertText(settings, "ESH5@RITHMIC", 6000.6667, 60, 10, 0.25, true, true));
        // With both flags false the iceberg template of fresh settings is used and the side reads
        // sell. With a null alias $INSTR is left as written, and 12.25 with a 0.1 pip shows as
        // 12.3.
        assertEquals("Iceberg $INSTR sell at 12.3 crossed 40",
                SitAlertManager.buildAlertText(settings, null, 12.25, 50, 40, 0.1, false, false));
        assertEquals("Iceberg ES sell at 6000.5 crossed 40",
                SitAlertManager.buildAlertText(settings, "ES@Copy", 6000.50, 50, 40, 0.25, false, false));
    }

    @Test
    void sixthWaitingAlertCancelsTheQueueAndShowsOneNotice() throws Exception {
        Host host = new Host();
        host.addInstrument("ESH5@RITHMIC", new InstrumentInfo("ESH5", "CME", "FUTURES", 0.25, 1), true);
        SitIndicator indicator = (SitIndicator) host.attach(SitIndicator.class);
        // At 1000 ms per character the first alert keeps playing while the next five are queued;
        // the static value is put back to 0 in finally, so other tests are not slowed.
        Host.soundMillisPerChar = 1000;
        try {
            indicator.alertManager.playAlert(24001, 50, true, false);
            SitIndicatorTest.await(() -> host.getSoundAlerts().get(0).status == SoundAlertStatus.PLAYING);
            for (int i = 0; i < 5; i++) {
                indicator.alertManager.playAlert(24001, 50, true, false);
            }
            Host.flushEdt();
            // Of the six alerts, the first plays on and the second to fifth are cancelled; the
            // sixth is not, and exactly one visible "Information" dialog is shown.
            assertEquals(List.of(false, true, true, true, true, false),
                    host.getSoundAlerts().stream().map(a -> a.cancelled).toList());
            assertEquals(1, List.of(Window.getWindows()).stream().filter(w -> w instanceof JDialog d && d.isVisible()
                    && d.getTitle().equals("Information")).count());

            // Detaching finishes every alert and clears the static alertDialog.
            host.detach(SitIndicator.class);
            assertTrue(host.getSoundAlerts().stream().allMatch(a -> a.status == SoundAlertStatus.DONE));
            assertEquals(null, SitAlertManager.alertDialog);
        } finally {
            Host.soundMillisPerChar = 0;
        }
    }
}
