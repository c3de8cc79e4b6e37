// The stand-in host: does the trading platform's part for the add-ons (see README.md).
package host;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiDataAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory.ScreenSpaceCanvasType;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage.SoundAlertStatus;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.Layer1ApiUserMessageNotification;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.api.layer1.messages.indicators.SettingsAccess;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.StrategyUpdateGeneratorFilter;
import velox.api.layer1.messages.indicators.StrategyUpdateGeneratorFilter.StrategyUpdateGeneratorEventType;
import velox.api.layer1.settings.Layer1ConfigSettingsInterface;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.CustomModuleAdapter;
import velox.api.layer1.simplified.DepthDataListener;
import velox.api.layer1.simplified.HistoricalModeListener;
import velox.api.layer1.simplified.InitialState;
import velox.api.layer1.simplified.MarketByOrderDepthDataListener;
import velox.api.layer1.simplified.TimeListener;
import velox.api.layer1.simplified.TradeDataListener;

public class Host implements Layer1ApiProvider {
    /** Playback time of a sound alert per character of its text; tests may set it to 0. */
    public static volatile long soundMillisPerChar = 20;
    public static final int PIXELS_WIDTH = 1200;
    public static final int PIXELS_HEIGHT = 600;
    public static final int RIGHT_OF_TIMELINE_WIDTH = 100;

    static {
        if (GraphicsEnvironment.isHeadless()) {
            // Nimbus sliders ask for the mouse position, which throws without a screen: keep the default
            // look and feel and give it the font Nimbus defines.
            UIManager.getLookAndFeelDefaults().put("defaultFont", new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        } else {
            try {
                UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            } catch (Exception e) {
                System.err.println("Host: look and feel not set: " + e);
            }
        }
    }

    private volatile long currentTime;
    private final Map<String, InstrumentInfo> instruments = new LinkedHashMap<>();
    private final Map<String, Boolean> mboByAlias = new HashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Map<String, Object>> addons = new LinkedHashMap<>();
    private final List<HostApi> apis = new CopyOnWriteArrayList<>();
    private final List<Painter> painters = new CopyOnWriteArrayList<>();
    private final List<Generator> generators = new CopyOnWriteArrayList<>();
    private final Map<String, List<CustomGeneratedEvent>> generatedEvents = new ConcurrentHashMap<>();
    private final List<SoundAlert> soundAlerts = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<SoundAlert> playQueue = new LinkedBlockingQueue<>();
    private final List<Object> sentMessages = new CopyOnWriteArrayList<>();
    private final Map<String, Object> settings = new HashMap<>();
    private final Map<String, JsonElement> loadedSettings = new HashMap<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting()
            .registerTypeHierarchyAdapter(Color.class, new ColorAdapter().nullSafe()).create();
    private long minTime = Long.MAX_VALUE, maxTime = Long.MIN_VALUE;
    private double minPrice = Double.MAX_VALUE, maxPrice = -Double.MAX_VALUE;
    private long viewTimeLeft, viewTimeWidth, viewPriceHeight;

    public Host() {
        Thread player = new Thread(this::playLoop, "Host sound alert playback");
        player.setDaemon(true);
        player.start();
    }

    // ---- provider ----

    @Override
    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long time) {
        currentTime = time;
    }

    public boolean isMbo(String alias) {
        return mboByAlias.getOrDefault(alias, false);
    }

    public void addInstrument(String alias, InstrumentInfo info, boolean mbo) {
        instruments.put(alias, info);
        mboByAlias.put(alias, mbo);
        for (Object l : listeners) {
            if (l instanceof Layer1ApiInstrumentAdapter) {
                ((Layer1ApiInstrumentAdapter) l).onInstrumentAdded(alias, info);
            }
        }
    }

    /** ListenableHelper.addListeners: o gets user messages, trades and instruments by the interfaces it implements. */
    public void addListeners(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // ---- attaching add-ons ----

    /**
     * Creates the add-on as the host does. A @Layer1Attachable class gets one instance for all instruments,
     * a @Layer1SimpleAttachable class one instance per instrument. Returns the (first) instance.
     */
    public Object attach(Class<?> addonClass) throws Exception {
        Map<String, Object> byAlias = addons.computeIfAbsent(addonClass, c -> new LinkedHashMap<>());
        if (addonClass.isAnnotationPresent(Layer1Attachable.class)) {
            Object addon = addonClass.getConstructor(Layer1ApiProvider.class).newInstance(this);
            if (addon instanceof Layer1ConfigSettingsInterface) {
                ((Layer1ConfigSettingsInterface) addon).acceptSettingsInterface(settingsAccess(addonClass));
            }
            flushEdt();
            for (Map.Entry<String, InstrumentInfo> e : instruments.entrySet()) {
                byAlias.put(e.getKey(), addon);
                if (addon instanceof Layer1ApiInstrumentAdapter) {
                    ((Layer1ApiInstrumentAdapter) addon).onInstrumentAdded(e.getKey(), e.getValue());
                }
            }
            flushEdt();
            if (addon instanceof Layer1ApiAdminAdapter) {
                UserMessageLayersChainCreatedTargeted created = new UserMessageLayersChainCreatedTargeted(addonClass);
                ((Layer1ApiAdminAdapter) addon).onUserMessage(created);
            }
            for (String alias : instruments.keySet()) {
                tick(addonClass, alias);
            }
            return addon;
        } else if (addonClass.isAnnotationPresent(Layer1SimpleAttachable.class)) {
            for (String alias : instruments.keySet()) {
                tick(addonClass, alias);
            }
            return byAlias.values().stream().findFirst().orElse(null);
        }
        throw new IllegalArgumentException(addonClass + " is not an attachable add-on");
    }

    /** The user's tick on the chart: onStrategyCheckboxEnabled(alias, true), or a new simple add-on initialized. */
    public void tick(Class<?> addonClass, String alias) throws Exception {
        Map<String, Object> byAlias = addons.get(addonClass);
        if (addonClass.isAnnotationPresent(Layer1Attachable.class)) {
            Object addon = byAlias.get(alias);
            if (addon instanceof Layer1ApiInstrumentSpecificEnabledStateProvider) {
                ((Layer1ApiInstrumentSpecificEnabledStateProvider) addon).onStrategyCheckboxEnabled(alias, true);
            }
        } else {
            Constructor<?> ctor = addonClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            CustomModuleAdapter addon = (CustomModuleAdapter) ctor.newInstance();
            byAlias.put(alias, addon);
            HostApi api = new HostApi(addonClass, alias);
            apis.add(api);
            addon.initialize(alias, instruments.get(alias), api, new InitialState());
        }
        flushEdt();
    }

    /** The user's untick: onStrategyCheckboxEnabled(alias, false), or stop() of the simple add-on of the alias. */
    public void untick(Class<?> addonClass, String alias) {
        Map<String, Object> byAlias = addons.get(addonClass);
        if (addonClass.isAnnotationPresent(Layer1Attachable.class)) {
            Object addon = byAlias.get(alias);
            if (addon instanceof Layer1ApiInstrumentSpecificEnabledStateProvider) {
                ((Layer1ApiInstrumentSpecificEnabledStateProvider) addon).onStrategyCheckboxEnabled(alias, false);
            }
        } else {
            Object addon = byAlias.remove(alias);
            if (addon != null) {
                ((CustomModuleAdapter) addon).stop();
                apis.removeIf(a -> a.addonClass == addonClass && a.alias.equals(alias));
                listeners.remove(addon);
            }
        }
        flushEdt();
    }

    /** Unloads the add-on: unticks every alias, then finish() (Layer1ApiFinishable), and forgets it. */
    public void detach(Class<?> addonClass) {
        Map<String, Object> byAlias = addons.get(addonClass);
        for (String alias : new ArrayList<>(byAlias.keySet())) {
            untick(addonClass, alias);
        }
        for (Object addon : byAlias.values()) {
            if (addon instanceof Layer1ApiFinishable) {
                ((Layer1ApiFinishable) addon).finish();
            }
            listeners.remove(addon);
        }
        addons.remove(addonClass);
        flushEdt();
    }

    public Object getAddon(Class<?> addonClass, String alias) {
        return addons.getOrDefault(addonClass, Collections.emptyMap()).get(alias);
    }

    /** Runs what the add-on queued on the Swing thread so far (panels built with invokeLater). */
    public static void flushEdt() {
        if (SwingUtilities.isEventDispatchThread()) {
            return;
        }
        try {
            SwingUtilities.invokeAndWait(() -> {
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- feed ----

    private void advance(long time, String alias, double price) {
        currentTime = time;
        minTime = Math.min(minTime, time);
        maxTime = Math.max(maxTime, time);
        if (!Double.isNaN(price)) {
            minPrice = Math.min(minPrice, price);
            maxPrice = Math.max(maxPrice, price);
        }
        for (HostApi api : apisOf(alias)) {
            api.timeListeners.forEach(l -> l.onTimestamp(time));
        }
    }

    private List<HostApi> apisOf(String alias) {
        List<HostApi> result = new ArrayList<>();
        for (HostApi api : apis) {
            if (alias == null || api.alias.equals(alias)) {
                result.add(api);
            }
        }
        return result;
    }

    /** onTimestamp to the time listeners of every instrument. */
    public void timestamp(long time) {
        advance(time, null, Double.NaN);
    }

    public void send(long time, String alias, String orderId, boolean isBid, int price, int size) {
        advance(time, alias, price);
        for (HostApi api : apisOf(alias)) {
            api.mboListeners.forEach(l -> l.send(orderId, isBid, price, size));
        }
    }

    public void replace(long time, String alias, String orderId, int price, int size) {
        advance(time, alias, price);
        for (HostApi api : apisOf(alias)) {
            api.mboListeners.forEach(l -> l.replace(orderId, price, size));
        }
    }

    public void cancel(long time, String alias, String orderId) {
        advance(time, alias, Double.NaN);
        for (HostApi api : apisOf(alias)) {
            api.mboListeners.forEach(l -> l.cancel(orderId));
        }
    }

    public void depth(long time, String alias, boolean isBid, int price, int size) {
        advance(time, alias, price);
        for (HostApi api : apisOf(alias)) {
            api.depthListeners.forEach(l -> l.onDepth(isBid, price, size));
        }
    }

    /** A trade: to the strategy update generators of the alias (setTime, onTrade), to data adapters and to the simplified API. */
    public void trade(long time, String alias, double price, int size, TradeInfo tradeInfo) {
        advance(time, alias, price);
        for (Generator g : generators) {
            if (g.alias.equals(alias) && (!(g.generator instanceof StrategyUpdateGeneratorFilter)
                    || ((StrategyUpdateGeneratorFilter) g.generator).getGeneratorUpdateTypes().contains(StrategyUpdateGeneratorEventType.TRADES))) {
                g.generator.setTime(time);
                g.generator.onTrade(alias, price, size, tradeInfo);
            }
        }
        for (Object l : listeners) {
            if (l instanceof Layer1ApiDataAdapter) {
                ((Layer1ApiDataAdapter) l).onTrade(alias, price, size, tradeInfo);
            }
        }
        for (HostApi api : apisOf(alias)) {
            api.tradeListeners.forEach(l -> l.onTrade(price, size, tradeInfo));
        }
    }

    /** A notification (e.g. about data aggregation), delivered to onUserMessage. */
    public void notification(long time, String text) {
        advance(time, null, Double.NaN);
        deliver(new Layer1ApiUserMessageNotification(text));
    }

    /** The recorded data ends: onRealtimeStart to the historical mode listeners. */
    public void realtimeStart(long time) {
        advance(time, null, Double.NaN);
        for (HostApi api : apis) {
            api.historicalModeListeners.forEach(HistoricalModeListener::onRealtimeStart);
        }
    }

    // ---- user messages ----

    @Override
    public void sendUserMessage(Object message) {
        sentMessages.add(message);
        if (message instanceof Layer1ApiUserMessageModifyScreenSpacePainter) {
            Layer1ApiUserMessageModifyScreenSpacePainter m = (Layer1ApiUserMessageModifyScreenSpacePainter) message;
            if (m.isAdd) {
                for (String alias : new ArrayList<>(instruments.keySet())) {
                    if (m.aliasFilter == null || m.aliasFilter.isDisplayedForAlias(alias)) {
                        Painter p = new Painter(m.source, m.name, alias);
                        p.painter = m.screenSpacePainterFactory.createScreenSpacePainter(m.name, alias, p::createCanvas);
                        painters.add(p);
                        giveView(p.painter);
                    }
                }
            } else {
                for (Painter p : painters) {
                    if (p.source == m.source && p.name.equals(m.name)) {
                        painters.remove(p);
                        p.painter.dispose();
                        p.canvases.forEach(Canvas::dispose);
                    }
                }
            }
        } else if (message instanceof Layer1ApiUserMessageAddStrategyUpdateGenerator) {
            Layer1ApiUserMessageAddStrategyUpdateGenerator m = (Layer1ApiUserMessageAddStrategyUpdateGenerator) message;
            if (m.isAdd) {
                m.generator.setGeneratedEventsConsumer(e -> store(m.source, e.alias, e.event));
                generators.add(new Generator(m.source, m.alias, m.generator));
            } else {
                generators.removeIf(g -> g.source == m.source && g.alias.equals(m.alias));
            }
        } else if (message instanceof Layer1ApiDataInterfaceRequestMessage) {
            ((Layer1ApiDataInterfaceRequestMessage) message).callback.accept((source, alias, fromTime, toTime, eventAlias) -> {
                List<Object> result = new ArrayList<>();
                for (CustomGeneratedEvent e : getGeneratedEvents(source, alias)) {
                    if (e.getTime() >= fromTime && e.getTime() < toTime) {
                        result.add(e);
                    }
                }
                return result;
            });
        } else if (message instanceof Layer1ApiSoundAlertMessage) {
            Layer1ApiSoundAlertMessage m = (Layer1ApiSoundAlertMessage) message;
            SoundAlert alert = new SoundAlert(m);
            soundAlerts.add(alert);
            System.out.println("Sound alert: " + m.textInfo);
            alert.report(SoundAlertStatus.PENDING);
            playQueue.add(alert);
        } else if (message instanceof Layer1ApiSoundAlertCancelMessage) {
            Layer1ApiSoundAlertCancelMessage m = (Layer1ApiSoundAlertCancelMessage) message;
            for (SoundAlert alert : soundAlerts) {
                if (alert.status != SoundAlertStatus.DONE && m.filter.shouldCancelMessage(alert.message)) {
                    alert.cancel();
                }
            }
        } else {
            deliver(message);
        }
    }

    private void deliver(Object message) {
        for (Object l : listeners) {
            if (l instanceof Layer1ApiAdminAdapter) {
                ((Layer1ApiAdminAdapter) l).onUserMessage(message);
            }
        }
    }

    private void store(Class<?> source, String alias, CustomGeneratedEvent event) {
        List<CustomGeneratedEvent> list = generatedEvents.computeIfAbsent(source.getName() + "|" + alias,
                k -> Collections.synchronizedList(new ArrayList<>()));
        CustomGeneratedEvent copy = (CustomGeneratedEvent) event.clone();
        synchronized (list) {
            int i = list.size();
            while (i > 0 && list.get(i - 1).getTime() > copy.getTime()) {
                i--;
            }
            list.add(i, copy);
        }
    }

    // ---- the view ----

    /** Gives every painter the view (also what painters added later get) and then onMoveEnd(). */
    public void showView(long timeLeft, long timeWidth, long priceHeight) {
        viewTimeLeft = timeLeft;
        viewTimeWidth = timeWidth;
        viewPriceHeight = priceHeight;
        for (Painter p : painters) {
            giveView(p.painter);
        }
    }

    /** showView with the whole fed time range and price range (plus 5 ticks above and below) visible. */
    public void showWholeFeed() {
        showView(Math.max(1, minTime), maxTime - minTime + 1, (long) Math.ceil(maxPrice - minPrice) + 11);
    }

    /**
     * Painters always get a heatmap of PIXELS_WIDTH by PIXELS_HEIGHT pixels and a fixed
     * right-of-timeline width, plus a default time width and price height until showView sets a
     * view; the platform instead reports the chart's actual size and position.
     */
    private void giveView(ScreenSpacePainter painter) {
        long width = viewTimeWidth > 0 ? viewTimeWidth : 60_000_000_000L;
        painter.onHeatmapFullPixelsWidth(PIXELS_WIDTH);
        painter.onHeatmapPixelsHeight(PIXELS_HEIGHT);
        painter.onHeatmapPriceHeight(viewPriceHeight > 0 ? viewPriceHeight : 100);
        painter.onHeatmapTimeLeft(viewTimeWidth > 0 ? viewTimeLeft : Math.max(1, currentTime));
        painter.onHeatmapActiveTimeWidth(width);
        painter.onHeatmapFullTimeWidth(width);
        painter.onRightOfTimelineWidth(RIGHT_OF_TIMELINE_WIDTH);
        painter.onMoveEnd();
    }

    // ---- what the add-ons produced ----

    public List<Painter> getPainters() {
        return new ArrayList<>(painters);
    }

    public List<Painter> getPainters(String alias) {
        List<Painter> result = new ArrayList<>();
        for (Painter p : painters) {
            if (p.alias.equals(alias)) {
                result.add(p);
            }
        }
        return result;
    }

    public List<StrategyUpdateGenerator> getGenerators(String alias) {
        List<StrategyUpdateGenerator> result = new ArrayList<>();
        for (Generator g : generators) {
            if (g.alias.equals(alias)) {
                result.add(g.generator);
            }
        }
        return result;
    }

    /** The kept generated events of (source, alias), in time order. */
    public List<CustomGeneratedEvent> getGeneratedEvents(Class<?> source, String alias) {
        List<CustomGeneratedEvent> list = generatedEvents.get(source.getName() + "|" + alias);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** All kept generated events, by "sourceClassName|alias". */
    public Map<String, List<CustomGeneratedEvent>> getGeneratedEvents() {
        Map<String, List<CustomGeneratedEvent>> result = new LinkedHashMap<>();
        generatedEvents.forEach((k, list) -> {
            synchronized (list) {
                result.put(k, new ArrayList<>(list));
            }
        });
        return result;
    }

    public List<SoundAlert> getSoundAlerts() {
        return new ArrayList<>(soundAlerts);
    }

    /** Waits until every recorded sound alert is DONE; false on timeout. */
    public boolean awaitSoundAlerts(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (soundAlerts.stream().anyMatch(a -> a.status != SoundAlertStatus.DONE)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    /** Everything the add-ons passed to sendUserMessage (provider or Api). */
    public List<Object> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }

    public List<Object> getListeners() {
        return new ArrayList<>(listeners);
    }

    // ---- settings ----

    private static String key(Class<?> addonClass, String alias, Class<?> cls) {
        return addonClass.getName() + "|" + alias + "|" + cls.getName();
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getSettings(Class<?> addonClass, String alias, Class<? extends T> cls) {
        String key = key(addonClass, alias, cls);
        Object value = settings.get(key);
        if (value == null) {
            JsonElement json = loadedSettings.get(key);
            try {
                if (json != null) {
                    value = gson.fromJson(json, cls);
                } else {
                    Constructor<? extends T> ctor = cls.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    value = ctor.newInstance();
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            settings.put(key, value);
        }
        return (T) value;
    }

    public synchronized void setSettings(Class<?> addonClass, String alias, Object value, Class<?> cls) {
        settings.put(key(addonClass, alias, cls), value);
    }

    private SettingsAccess settingsAccess(Class<?> addonClass) {
        return new SettingsAccess() {
            @Override
            public <T> T getSettings(String alias, String indicatorName, Class<? extends T> cls) {
                return Host.this.getSettings(addonClass, alias, cls);
            }

            @Override
            public void setSettings(String alias, String indicatorName, Object value, Class<?> cls) {
                Host.this.setSettings(addonClass, alias, value, cls);
            }
        };
    }

    /** Reads settings saved by saveSettings; each is turned into its class when the add-on asks for it. */
    public synchronized void loadSettings(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject all = JsonParser.parseReader(r).getAsJsonObject();
            all.entrySet().forEach(e -> loadedSettings.put(e.getKey(), e.getValue()));
        }
    }

    public synchronized void saveSettings(Path file) throws IOException {
        JsonObject all = new JsonObject();
        loadedSettings.forEach(all::add);
        settings.forEach((k, v) -> all.add(k, gson.toJsonTree(v)));
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            gson.toJson(all, w);
        }
    }

    private static class ColorAdapter extends TypeAdapter<Color> {
        @Override
        public void write(JsonWriter out, Color color) throws IOException {
            out.value(String.format("#%08X", color.getRGB()));
        }

        @Override
        public Color read(JsonReader in) throws IOException {
            return new Color((int) Long.parseLong(in.nextString().substring(1), 16), true);
        }
    }

    // ---- sound alert playback ----

    private void playLoop() {
        while (true) {
            SoundAlert alert;
            try {
                alert = playQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            alert.play();
        }
    }

    public static class SoundAlert {
        public final Layer1ApiSoundAlertMessage message;
        public volatile SoundAlertStatus status;
        public volatile boolean cancelled;

        SoundAlert(Layer1ApiSoundAlertMessage message) {
            this.message = message;
        }

        synchronized void report(SoundAlertStatus newStatus) {
            status = newStatus;
            if (message.statusListener != null) {
                message.statusListener.onSoundAlertStatus(message.alertId, newStatus);
            }
        }

        /**
         * No sound is played here: play only waits the text length times soundMillisPerChar, then
         * reports DONE unless cancelled, whereas the platform plays the alert audibly.
         */
        void play() {
            long end = System.currentTimeMillis()
                    + (message.textInfo == null ? 0 : message.textInfo.length()) * soundMillisPerChar;
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                report(SoundAlertStatus.PLAYING);
                long left;
                while (!cancelled && (left = end - System.currentTimeMillis()) > 0) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!cancelled) {
                    report(SoundAlertStatus.DONE);
                }
            }
        }

        synchronized void cancel() {
            if (status != SoundAlertStatus.DONE) {
                cancelled = true;
                report(SoundAlertStatus.DONE);
                notifyAll();
            }
        }

        @Override
        public String toString() {
            return message.textInfo + " [" + status + (cancelled ? ", cancelled" : "") + "]";
        }
    }

    // ---- painters and canvases ----

    public static class Painter {
        public final Class<?> source;
        public final String name;
        public final String alias;
        public ScreenSpacePainter painter;
        public final List<Canvas> canvases = new CopyOnWriteArrayList<>();

        Painter(Class<?> source, String name, String alias) {
            this.source = source;
            this.name = name;
            this.alias = alias;
        }

        ScreenSpaceCanvas createCanvas(ScreenSpaceCanvasType type) {
            Canvas canvas = new Canvas(type);
            canvases.add(canvas);
            return canvas;
        }
    }

    /** Records the shapes added and removed; no renderer. */
    public static class Canvas implements ScreenSpaceCanvas {
        public final ScreenSpaceCanvasType type;
        private final List<CanvasIcon> shapes = new ArrayList<>();
        public int addedCount;
        public int removedCount;
        public boolean disposed;

        Canvas(ScreenSpaceCanvasType type) {
            this.type = type;
        }

        @Override
        public synchronized void addShape(CanvasIcon icon) {
            shapes.add(icon);
            addedCount++;
        }

        @Override
        public synchronized void removeShape(CanvasIcon icon) {
            shapes.remove(icon);
            removedCount++;
        }

        @Override
        public synchronized void dispose() {
            shapes.clear();
            disposed = true;
        }

        public synchronized List<CanvasIcon> getShapes() {
            return new ArrayList<>(shapes);
        }
    }

    // ---- generators and the simplified API ----

    private static class Generator {
        final Class<?> source;
        final String alias;
        final StrategyUpdateGenerator generator;

        Generator(Class<?> source, String alias, StrategyUpdateGenerator generator) {
            this.source = source;
            this.alias = alias;
            this.generator = generator;
        }
    }

    /** The Api handed to a simple add-on: one per (add-on, alias). */
    public class HostApi implements Api {
        final Class<?> addonClass;
        final String alias;
        final List<MarketByOrderDepthDataListener> mboListeners = new CopyOnWriteArrayList<>();
        final List<TradeDataListener> tradeListeners = new CopyOnWriteArrayList<>();
        final List<TimeListener> timeListeners = new CopyOnWriteArrayList<>();
        final List<DepthDataListener> depthListeners = new CopyOnWriteArrayList<>();
        final List<HistoricalModeListener> historicalModeListeners = new CopyOnWriteArrayList<>();

        HostApi(Class<?> addonClass, String alias) {
            this.addonClass = addonClass;
            this.alias = alias;
        }

        @Override
        public Layer1ApiProvider getProvider() {
            return Host.this;
        }

        @Override
        public void sendUserMessage(Object message) {
            Host.this.sendUserMessage(message);
        }

        @Override
        public <T> T getSettings(Class<? extends T> cls) {
            return Host.this.getSettings(addonClass, alias, cls);
        }

        @Override
        public void setSettings(Object value) {
            Host.this.setSettings(addonClass, alias, value, value.getClass());
        }

        @Override
        public void addMarketByOrderDepthDataListeners(MarketByOrderDepthDataListener listener) {
            mboListeners.add(listener);
        }

        @Override
        public void addTradeDataListeners(TradeDataListener listener) {
            tradeListeners.add(listener);
        }

        @Override
        public void addTimeListeners(TimeListener listener) {
            timeListeners.add(listener);
        }

        @Override
        public void addDepthDataListeners(DepthDataListener listener) {
            depthListeners.add(listener);
        }

        @Override
        public void addHistoricalModeListeners(HistoricalModeListener listener) {
            historicalModeListeners.add(listener);
        }
    }
}
