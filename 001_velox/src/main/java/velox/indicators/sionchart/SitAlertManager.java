/*
 * Turns stop and iceberg detections into spoken alerts: buildAlertText fills a template, playAlert
 * synthesizes speech and sends it to the platform as a sound message, and it can forward the same
 * text to Telegram. playAlertAsync queues playAlert on one shared executor thread. Each sent alert
 * carries a SoundAlertStatusHolder kept in a static set, and the statuses the platform reports are
 * used to count alerts still waiting or playing. At five or more, cancelQueuedAlerts drops this
 * indicator's pending messages and one information dialog tells the user that alerts were skipped.
 */
package velox.indicators.sionchart;

import app.telegram.MessageCallback;
import app.telegram.TelegramNotifier;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;
import velox.api.layer1.layers.utils.SoundSynthHelper;
import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage.SoundAlertStatus;
import velox.indicators.sionchart.support.SoundAlertStatusHolder;
import velox.indicators.sionchart.support.Utils;

/**
 * Helper class to send sound alerts for Stops&Icebergs indicator
 */
public class SitAlertManager {

    public final static String STOP_ALERT_TEMPLATE = "Stop $INSTR $SIDE at $PRICE volume $VOLUME";
    public final static String ICEBERG_ALERT_TEMPLATE = "Iceberg $INSTR $SIDE at $PRICE crossed $THRESHOLD";

    private final SitIndicatorSettings settings;
    private final SitIndicator indicator;

    /**
     * Single-threaded, so alerts submitted through playAlertAsync are built and sent one at a time
     * in submission order; being static, it is shared by every instance.
     */
    public final static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Status holders of the alerts sent so far, shared by all instances; playAlert prunes the DONE
     * ones before counting the rest.
     */
    private final static HashSet<SoundAlertStatusHolder> activeAlerts = new HashSet<>();
    /**
     * The overflow dialog now on screen, or null; while it is non-null no second dialog is opened.
     */
    static JDialog alertDialog = null;

    AlertSettingsPanel icebergAlerts;
    AlertSettingsPanel stopAlerts;

    SitAlertManager(SitIndicator indicator) {
        this.settings = indicator.getSettings();
        this.indicator = indicator;
        icebergAlerts = new AlertSettingsPanel(indicator, false);
        stopAlerts = new AlertSettingsPanel(indicator, true);
    }

    /**
     * Fills the stop or iceberg template from settings. The price is rounded half up to as many
     * decimals as Utils.countDecimals(pips) gives, then printed without trailing zeros or
     * exponent, so with a scale of 2 the value 4325.50 prints as 4325.5. When the alias is null,
     * $INSTRUMENT and $INSTR stay in the text as written.
     */
    static String buildAlertText(SitIndicatorSettings settings, String instrumentAlias, double price, int volume, int threshold, double pips, boolean buy, boolean stop) {
        String message = (stop ? settings.stopsAlertTemplate : settings.icebergsAlertTemplate)
                .replace("$PRICE", BigDecimal.valueOf(price).setScale(Utils.countDecimals(pips), BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString())
                .replace("$VOLUME", Integer.toString(volume))
                .replace("$THRESHOLD", Integer.toString(threshold))
                .replace("$SIDE", buy ? "buy" : "sell");
        if (instrumentAlias != null) {
            int atIndex = instrumentAlias.indexOf('@');
            // $INSTRUMENT goes first, since $INSTR is its prefix. For alias "ES@RITHMIC", $INSTR
            // becomes "ES"; an '@' at index 0 keeps the whole alias.
            message = message.replace("$INSTRUMENT", instrumentAlias)
                    .replace("$INSTR", atIndex > 0
                    ? instrumentAlias.substring(0, atIndex)
                    : instrumentAlias);
        }
        return message;
    }

    void playAlert(double price, int volume, boolean buy, boolean stop) {
        // An alert counts as active while its status is PENDING, PLAYING or not yet reported
        // (null).
        int activeCount = 0;
        Iterator<SoundAlertStatusHolder> it = activeAlerts.iterator();
        while (it.hasNext()) {
            SoundAlertStatusHolder status = it.next();
            if (status.status == SoundAlertStatus.DONE) {
                it.remove();
            } else if (status.status == SoundAlertStatus.PENDING ||
                    status.status == SoundAlertStatus.PLAYING ||
                    status.status == null) {
                activeCount++;
            }
        }
        // With five or more active, the waiting alerts of this indicator are cancelled, but one
        // that is already playing is kept because false is passed; the new alert is still sent
        // afterwards.
        if (activeCount >= 5) {
            cancelQueuedAlerts(false);
            // The field is set on the Swing thread, so it is checked again there: of several
            // overflows close together only the first shows a dialog.
            if (alertDialog == null) {
                SwingUtilities.invokeLater(() -> {
                    if (indicator.enabled && alertDialog == null) {
                        JOptionPane optionPane = new JOptionPane(
                                "<html>Stops&Icebergs On-Chart sound alerts queue<br>grew too long, some alerts were skipped.</html>",
                                JOptionPane.INFORMATION_MESSAGE);
                        JDialog dialog = new JDialog((Dialog) null, "Information");
                        dialog.setSize(450, 150);
                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        // Centres the 450 by 150 dialog: on a 1920 by 1080 screen it is placed at
                        // 735, 465.
                        dialog.setLocation(screenSize.width / 2 - dialog.getSize().width / 2, screenSize.height / 2 - dialog.getSize().height / 2);
                        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        dialog.setContentPane(optionPane);
                        // Closing by the window button clears the field, so a later overflow can
                        // show the dialog again.
                        dialog.addWindowListener(new WindowAdapter() {
                            @Override
                            public void windowClosing(WindowEvent e) {
                                alertDialog = null;
                            }
                        });
                        dialog.setVisible(true);
                        alertDialog = dialog;
                        // Pressing OK changes the option pane's value, which fires this listener;
                        // it closes the dialog and clears the field so a later overflow can show
                        // it again.
                        optionPane.addPropertyChangeListener(changeEvent -> {
                            if (dialog.isVisible()
                                    && changeEvent.getSource() == optionPane) {
                                dialog.dispose();
                                alertDialog = null;
                            }
                        });
                    }
                });
            }
        }
        int threshold = stop ? settings.stopsAlertThreshold : settings.icebergsAlertThreshold;
        // Prices arrive in pip units and are scaled back here: a price of 17301 with pips 0.25
        // gives 4325.25.
        String alertText = buildAlertText(settings, indicator.alias, price * indicator.pips, volume, threshold, indicator.pips, buy, stop);
        byte[] samples = SoundSynthHelper.synthesize(alertText);
        // When the indicator is disabled nothing is sent and no status holder is tracked.
        if (indicator.enabled) {
            SoundAlertStatusHolder status = new SoundAlertStatusHolder();
            activeAlerts.add(status);
            // Tagged with the indicator class, which cancelQueuedAlerts matches on, and carrying
            // the status holder that the platform updates.
            Layer1ApiSoundAlertMessage message = new Layer1ApiSoundAlertMessage(samples, alertText, 1, null, status, indicator.getClass(), indicator.alias);
            indicator.api.sendUserMessage(message);
            // Stop alerts go to Telegram when the secondary setting is enabled, iceberg alerts
            // when the primary one is; the result callback only logs at debug level.
            if ((stop && indicator.telegramSettings.getSecondaryEnabled()) ||
                    (!stop && indicator.telegramSettings.getPrimaryEnabled())) {
                TelegramNotifier.sendNotification(indicator.telegramApi, indicator.telegramSettings,
                        alertText, indicator.telegramExecutor, MessageCallback.create(Log::debug));
            }
        }
    }

    /**
     * Does nothing when the indicator is disabled; otherwise it queues playAlert on the shared
     * executor, where enabled is checked once more just before it runs. The Thread object serves
     * only as a Runnable: the executor calls its run method and no separate thread is started.
     */
    void playAlertAsync(double price, int volume, boolean buy, boolean stop) {
        if (indicator.enabled) {
            Thread thread = new Thread("Send sound alert") {
                @Override
                public void run() {
                    if (indicator.enabled) {
                        playAlert(price, volume, buy, stop);
                    }
                }
            };
            executor.submit(thread);
        }
    }

    /**
     * Asks the platform to cancel sound messages through a filter that it applies to each queued
     * message. Only messages whose source is this indicator's class are touched; of those,
     * messages with no holder, no reported status or PENDING status are cancelled, and PLAYING
     * ones only when currentAlsoIfPlaying is true.
     */
    void cancelQueuedAlerts(boolean currentAlsoIfPlaying) {
        Layer1ApiSoundAlertCancelMessage.Layer1ApiSoundMessagesFilter filter =
                new Layer1ApiSoundAlertCancelMessage.Layer1ApiSoundMessagesFilter() {
                    @Override
                    public boolean shouldCancelMessage(Layer1ApiSoundAlertMessage msg) {
                        if (msg.source == indicator.getClass()) {
                            // Messages sent by playAlert carry a SoundAlertStatusHolder as their
                            // status listener.
                            SoundAlertStatusHolder status = (SoundAlertStatusHolder) msg.statusListener;
                            return status == null
                                    || status.status == SoundAlertStatus.PENDING
                                    || status.status == null
                                    || (currentAlsoIfPlaying
                                    && status.status == SoundAlertStatus.PLAYING);
                        }
                        return false;
                    }
                };
        Layer1ApiSoundAlertCancelMessage msg = new Layer1ApiSoundAlertCancelMessage(indicator.getClass(), filter);
        indicator.api.sendUserMessage(msg);
    }
}
