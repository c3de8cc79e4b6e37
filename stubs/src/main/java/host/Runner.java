// The stand-in host's runner: starts an add-on on a feed file as the trading platform would, and prints what it produced.
package host;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasIcon;
import velox.api.layer1.simplified.CustomSettingsPanelProvider;
import velox.gui.StrategyPanel;
import velox.indicators.sionchart.broadcast.Event;
import velox.indicators.sionchart.broadcast.Helper;
import velox.indicators.sionchart.broadcast.Snapshot;
import velox.indicators.sionchart.broadcast.SubscribeMessage;
import velox.indicators.sionchart.broadcast.Subscription;
import velox.indicators.sionchart.broadcast.SubscriptionType;

/**
 * {@code --addon <class> --feed <file> [--settings <json>] [--panels] [--subscribe ALL|ICEBERGS|STOPS] [--telegram]}
 * <p>
 * Feed: one event a line, {@code #} starts a comment, times in nanoseconds, prices in ticks:
 * {@code <t>,INSTRUMENT,<alias>,<pips>,<sizeMultiplier>,<type>} (the instrument carries MBO data when the feed has
 * SEND lines for its alias), {@code <t>,SEND,<alias>,<orderId>,BUY|SELL,<price>,<size>},
 * {@code <t>,REPLACE,<alias>,<orderId>,<price>,<size>}, {@code <t>,CANCEL,<alias>,<orderId>},
 * {@code <t>,TRADE,<alias>,<price>,<size>,BUY|SELL (aggressor),<aggressorOrderId>,<passiveOrderId>},
 * {@code <t>,DEPTH,<alias>,BID|ASK,<price>,<size>}, {@code <t>,NOTIFY,<alias>,<text>}.
 * Events are replayed in time order.
 */
public class Runner {
    /** The bot and chat the Telegram stand-in knows (the sample settings use them). */
    public static final String TELEGRAM_TOKEN = "123456789:STAND-IN-TOKEN";
    public static final String TELEGRAM_CHAT = "100200300";

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            boolean flag = args[i].equals("--panels") || args[i].equals("--telegram");
            opts.put(args[i], flag ? "" : args[++i]);
        }
        if (!opts.containsKey("--addon") || !opts.containsKey("--feed")) {
            System.err.println("usage: --addon <class> --feed <file> [--settings <json>] [--panels]"
                    + " [--subscribe ALL|ICEBERGS|STOPS] [--telegram]");
            System.exit(2);
        }
        TelegramStandIn telegram = null;
        if (opts.containsKey("--telegram")) {
            telegram = new TelegramStandIn(Map.of(TELEGRAM_TOKEN, "standin_bot"), List.of(TELEGRAM_CHAT));
            System.out.println("Telegram stand-in at " + telegram.start());
        }
        Host host = new Host();
        Path settings = opts.containsKey("--settings") ? Path.of(opts.get("--settings")) : null;
        if (settings != null && Files.exists(settings)) {
            host.loadSettings(settings);
        }

        List<String[]> feed = readFeed(Path.of(opts.get("--feed")));
        Set<String> aliases = new LinkedHashSet<>();
        for (String[] f : feed) {
            if (f[1].equals("INSTRUMENT")) {
                String alias = f[2];
                boolean mbo = feed.stream().anyMatch(g -> g[1].equals("SEND") && g[2].equals(alias));
                host.addInstrument(alias, new InstrumentInfo(alias.split("@")[0], alias.contains("@") ? alias.split("@")[1] : "",
                        f[5], Double.parseDouble(f[3]), Double.parseDouble(f[4])), mbo);
                aliases.add(alias);
            }
        }
        host.setCurrentTime(Long.parseLong(feed.get(0)[0]));

        Class<?> addonClass = Class.forName(opts.get("--addon"));
        host.attach(addonClass);

        List<Object> snapshots = opts.containsKey("--subscribe") ? new CopyOnWriteArrayList<>() : null;
        List<Object> events = new CopyOnWriteArrayList<>();
        // the other add-on subscribes halfway through the feed: a snapshot of what is there, then live events
        Runnable subscribe = () -> {
            if (snapshots != null) {
                SubscriptionType type = SubscriptionType.valueOf(opts.get("--subscribe"));
                for (String alias : aliases) {
                    CompletableFuture<Object> snapshot = new CompletableFuture<>();
                    host.sendUserMessage(new SubscribeMessage(Helper.serialize(new Subscription("runner", alias, type)),
                            b -> snapshot.complete(snapshots.add(Helper.deserialize(b))), b -> events.add(Helper.deserialize(b))));
                    // as the other add-on, wait (3 s at most) for the snapshot before the feed goes on
                    snapshot.completeOnTimeout(null, 3, TimeUnit.SECONDS).join();
                }
            }
        };

        replay(host, feed, 0, "", subscribe);
        Thread.sleep(500); // the add-ons' own threads (absorption detector, broadcast, alerts)
        host.showWholeFeed();
        Host.flushEdt();
        Thread.sleep(300);
        host.awaitSoundAlerts(30_000);
        if (telegram != null) {
            Thread.sleep(1000);
        }
        report(host, feed, snapshots, events, telegram);
        if (settings != null) {
            host.saveSettings(settings);
            System.out.println("Settings saved to " + settings);
        }

        if (opts.containsKey("--panels")) {
            showPanels(host, addonClass, aliases, settings);
            long span = Long.parseLong(feed.get(feed.size() - 1)[0]) - Long.parseLong(feed.get(0)[0]) + 1_000_000_000L;
            for (int loop = 1; ; loop++) {
                Thread.sleep(5000);
                replay(host, feed, loop * span, "." + loop, () -> { });
                host.showWholeFeed();
            }
        }
        System.exit(0);
    }

    static List<String[]> readFeed(Path file) throws Exception {
        List<String[]> feed = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",", 4);
            feed.add(f[1].equals("NOTIFY") ? f : line.split(","));
        }
        feed.sort((a, b) -> Long.compare(Long.parseLong(a[0]), Long.parseLong(b[0])));
        return feed;
    }

    /** Replays the feed, times shifted by shift and order ids suffixed (for the loops behind the panels). */
    static void replay(Host host, List<String[]> feed, long shift, String idSuffix, Runnable atHalf) {
        for (String[] f : feed) {
            if (f == feed.get(feed.size() / 2)) {
                atHalf.run();
            }
            long t = Long.parseLong(f[0]) + shift;
            switch (f[1]) {
            case "SEND":
                host.send(t, f[2], f[3] + idSuffix, f[4].equals("BUY"), Integer.parseInt(f[5]), Integer.parseInt(f[6]));
                break;
            case "REPLACE":
                host.replace(t, f[2], f[3] + idSuffix, Integer.parseInt(f[4]), Integer.parseInt(f[5]));
                break;
            case "CANCEL":
                host.cancel(t, f[2], f[3] + idSuffix);
                break;
            case "TRADE":
                host.trade(t, f[2], Double.parseDouble(f[3]), Integer.parseInt(f[4]), new TradeInfo(f[5].equals("BUY"),
                        f.length > 6 && !f[6].isEmpty() ? f[6] + idSuffix : null, f.length > 7 && !f[7].isEmpty() ? f[7] + idSuffix : null));
                break;
            case "DEPTH":
                host.depth(t, f[2], f[3].equals("BID"), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
                break;
            case "NOTIFY":
                host.notification(t, f[3]);
                break;
            case "INSTRUMENT":
                host.timestamp(t);
                break;
            default:
                throw new IllegalArgumentException("unknown feed event: " + String.join(",", f));
            }
        }
        host.realtimeStart(host.getCurrentTime());
    }

    static void report(Host host, List<String[]> feed, List<Object> snapshots, List<Object> events, TelegramStandIn telegram) {
        long first = Long.parseLong(feed.get(0)[0]);
        System.out.println("== Painters");
        for (Host.Painter p : host.getPainters()) {
            System.out.println(p.name + " (" + p.source.getSimpleName() + ", " + p.alias + ")");
            for (Host.Canvas c : p.canvases) {
                List<CanvasIcon> shapes = c.getShapes();
                System.out.println("  canvas " + c.type + ": " + shapes.size() + " shapes" + (c.disposed ? " (disposed)" : ""));
                for (CanvasIcon icon : shapes) {
                    long x = icon.x1.dataX();
                    System.out.printf("    time %s, price %s, image %dx%d%n",
                            x == 0 ? "0 (pixel)" : String.format("+%.3f ms", (x - first) / 1e6), icon.y1.dataY(),
                            icon.getImage().getReadOnlyImage().getWidth(), icon.getImage().getReadOnlyImage().getHeight());
                }
            }
        }
        System.out.println("== Sound alerts (" + host.getSoundAlerts().size() + ")");
        host.getSoundAlerts().forEach(a -> System.out.println("  " + a));
        System.out.println("== Generated events");
        for (Map.Entry<String, List<CustomGeneratedEvent>> e : host.getGeneratedEvents().entrySet()) {
            System.out.println("  " + e.getKey() + ": " + e.getValue().size());
            e.getValue().forEach(g -> System.out.println("    " + g));
        }
        if (snapshots != null) {
            System.out.println("== Broadcast snapshots (" + snapshots.size() + ")");
            for (Object o : snapshots) {
                Snapshot s = (Snapshot) o;
                System.out.println("  " + s.alias + " " + s.type + ": " + s.events.size() + " events");
                s.events.forEach(e -> System.out.println("    " + e));
            }
            System.out.println("== Broadcast live events (" + events.size() + ")");
            events.forEach(e -> System.out.println("  " + ((Event) e).alias + " " + e));
        }
        if (telegram != null) {
            System.out.println("== Telegram messages");
            telegram.messages().forEach((chat, texts) -> texts.forEach(t -> System.out.println("  chat " + chat + ": " + t)));
        }
    }

    /** The add-on's settings panels in a window; closing it saves the settings (with --settings) and ends the run. */
    static void showPanels(Host host, Class<?> addonClass, Set<String> aliases, Path settings) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Box box = Box.createVerticalBox();
            for (String alias : aliases) {
                Object addon = host.getAddon(addonClass, alias);
                StrategyPanel[] panels = addon instanceof Layer1CustomPanelsGetter
                        ? ((Layer1CustomPanelsGetter) addon).getCustomGuiFor(alias, addonClass.getAnnotation(Layer1StrategyName.class).value())
                        : ((CustomSettingsPanelProvider) addon).getCustomSettingsPanels();
                for (StrategyPanel panel : panels) {
                    box.add(panel);
                }
            }
            JFrame frame = new JFrame(addonClass.getSimpleName() + " settings (" + String.join(", ", aliases) + ")");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(new JScrollPane(box));
            frame.pack();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            frame.setSize(Math.min(Math.max(frame.getWidth() + 20, 480), screen.width), Math.min(frame.getHeight(), screen.height));
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    try {
                        if (settings != null) {
                            host.saveSettings(settings);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    System.exit(0);
                }
            });
            frame.setVisible(true);
        });
    }
}
