/*
 * Attaches SitIndicator to a Host with broadcasting switched on or off and lets one resting order
 * trade until an iceberg is detected. The tests then deliver subscribe, unsubscribe and plain
 * messages as user messages and count the serialized snapshots and live events that reach the two
 * recording lists. Both lists are thread-safe because the indicator calls the handlers from its
 * own threads.
 */
package velox.indicators.sionchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import host.Host;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.indicators.sionchart.broadcast.Event;
import velox.indicators.sionchart.broadcast.Helper;
import velox.indicators.sionchart.broadcast.Snapshot;
import velox.indicators.sionchart.broadcast.SubscribeMessage;
import velox.indicators.sionchart.broadcast.Subscription;
import velox.indicators.sionchart.broadcast.SubscriptionType;
import velox.indicators.sionchart.broadcast.UnsubscribeMessage;

/**
 * Event broadcasting driven as the host does it: another add-on's SubscribeMessage gets a snapshot,
 * then the live events; UnsubscribeMessage or Restore defaults stops them; with broadcasting disabled nothing
 * is sent.
 */
class BroadcastTest {
    static final String ALIAS = "ESZ6@RITHMIC";

    final Host host = new Host();
    final List<Object> snapshots = new CopyOnWriteArrayList<>();
    final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * The broadcasting flag is written into the stored settings before attaching, so the indicator
     * starts with the chosen value.
     */
    SitIndicator start(boolean broadcasting) throws Exception {
        host.addInstrument(ALIAS, new InstrumentInfo("ESZ6", "CME", "FUTURES", 0.25, 1), true);
        host.getSettings(SitIndicator.class, ALIAS, SitIndicatorSettings.class).enableBroadcasting = broadcasting;
        SitIndicator indicator = (SitIndicator) host.attach(SitIndicator.class);
        // a resting sell order of 5 traded 6 times by one aggressor: an iceberg is detected
        host.send(1_000, ALIAS, "P1", false, 100, 5);
        // Both trades name A1 as the aggressor and P1 as the passive order, and each is for 3.
        host.trade(2_000, ALIAS, 100, 3, new TradeInfo(true, "A1", "P1"));
        host.trade(3_000, ALIAS, 100, 3, new TradeInfo(true, "A1", "P1"));
        return indicator;
    }

    /**
     * Submitting an empty task to snapshotExecutor and waiting for it gives the snapshot work that
     * the message placed on that executor time to run before the lists are checked.
     */
    void message(SitIndicator indicator, Object message) throws Exception {
        host.sendUserMessage(message);
        indicator.snapshotExecutor.submit(() -> { }).get();
    }

    /**
     * Serializes a Subscription of the ICEBERGS type for the given alias, with "test" as its first
     * argument.
     */
    byte[] subscription(String alias) {
        return Helper.serialize(new Subscription("test", alias, SubscriptionType.ICEBERGS));
    }

    @Test
    void subscriberGetsSnapshotThenLiveEventsUntilUnsubscribed() throws Exception {
        SitIndicator indicator = start(true);
        // A subscription for another alias gets no snapshot.
        message(indicator, new SubscribeMessage(subscription("other@RITHMIC"), snapshots::add, events::add));
        assertTrue(snapshots.isEmpty());

        message(indicator, new SubscribeMessage(subscription(ALIAS), snapshots::add, events::add));
        // The snapshot holds the detection event, with size 6, the total of the two trades of 3.
        Snapshot snapshot = (Snapshot) Helper.deserialize((byte[]) snapshots.get(0));
        assertEquals(ALIAS, snapshot.alias);
        assertEquals(OrderEventType.DETECTION, snapshot.events.get(0).type);
        assertEquals(6, snapshot.events.get(0).size);

        host.trade(4_000, ALIAS, 100, 2, new TradeInfo(true, "A1", "P1"));
        // A plain "flush" string goes through message(), and so waits on the snapshot executor,
        // before the first live event is read.
        message(indicator, "flush");
        Event live = (Event) Helper.deserialize((byte[]) events.get(0));
        assertEquals(OrderEventType.TRADE, live.type);
        assertEquals("P1", live.orderId);
        assertEquals(ALIAS, live.alias);

        // After unsubscribing, a further trade adds no event and no snapshot, so one of each
        // remains.
        message(indicator, new UnsubscribeMessage(subscription(ALIAS)));
        host.trade(5_000, ALIAS, 100, 2, new TradeInfo(true, "A1", "P1"));
        message(indicator, "flush");
        assertEquals(1, events.size());
        assertEquals(1, snapshots.size());
    }

    @Test
    void restoreDefaultsDropsTheSubscriptions() throws Exception {
        SitIndicator indicator = start(true);
        message(indicator, new SubscribeMessage(subscription(ALIAS), snapshots::add, events::add));
        Host.flushEdt();
        // Panel 7 is the Reset settings panel, and its first button is Restore defaults; clicking
        // it drops the subscription, so the later trade reaches nobody.
        JButton restore = SitIndicatorPanelsTest.find(indicator.getCustomSettingsPanels()[7], JButton.class).get(0);
        SwingUtilities.invokeAndWait(restore::doClick);
        host.trade(4_000, ALIAS, 100, 2, new TradeInfo(true, "A1", "P1"));
        message(indicator, "flush");
        assertEquals(1, snapshots.size());
        assertTrue(events.isEmpty());
    }

    @Test
    void disabledBroadcastingIgnoresSubscriptions() throws Exception {
        // With broadcasting off, a subscription gets neither a snapshot nor live events.
        SitIndicator indicator = start(false);
        message(indicator, new SubscribeMessage(subscription(ALIAS), snapshots::add, events::add));
        host.trade(4_000, ALIAS, 100, 2, new TradeInfo(true, "A1", "P1"));
        message(indicator, "flush");
        assertTrue(snapshots.isEmpty());
        assertTrue(events.isEmpty());
    }
}
