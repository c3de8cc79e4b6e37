/*
 * Attaches an on-chart indicator to one instrument. It detects iceberg orders and stop chains from
 * market-by-order, trade and depth data and draws them as tinted icons through a screen-space
 * painter. initialize checks that the instrument is usable, then wires a MulticastListener that
 * fans each event out to the trackers in a fixed order. It also builds the settings panels on the
 * Swing event thread, tints the icon sets and registers the painter; stop tears this down and
 * shuts the thread pools. checkStops and checkIcebergs recompute automatic size thresholds as the
 * mean plus a multiple of the standard deviation on worker pools and post the results back to the
 * event thread. The class also answers broadcast subscriptions with a serialized snapshot followed
 * by live events, and builds the Telegram configuration panel.
 */
package velox.indicators.sionchart;

import app.orders.OrderTracker;
import app.telegram.MessageCallback;
import app.telegram.NotifierSettings;
import app.telegram.TelegramNotifier;
import app.telegram.api.TelegramApi;
import app.telegram.api.model.BotRequest;
import app.telegram.api.model.SendMessageRequest;
import app.text.TextUtils;
import app.ui.UiComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyDateLicensed;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.PreparedImage;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiUserMessageNotification;
import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.api.layer1.providers.helper.TargetedRequestHelper;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.CustomModuleAdapter;
import velox.api.layer1.simplified.CustomSettingsPanelProvider;
import velox.api.layer1.simplified.HistoricalModeListener;
import velox.api.layer1.simplified.InitialState;
import velox.api.layer1.simplified.NoAutosubscription;
import velox.gui.StrategyPanel;
import velox.gui.utils.GuiUtils;
import velox.indicators.sionchart.support.DepthListeners;
import velox.indicators.sionchart.support.ImageUtils;
import velox.indicators.sionchart.support.LinkLabel;
import velox.indicators.sionchart.support.MulticastListener;
import velox.indicators.sionchart.support.TooltipPanel;
import velox.indicators.sionchart.support.Utils;
import velox.indicators.sionchart.broadcast.Event;
import velox.indicators.sionchart.broadcast.Helper;
import velox.indicators.sionchart.broadcast.Snapshot;
import velox.indicators.sionchart.broadcast.SubscribeMessage;
import velox.indicators.sionchart.broadcast.Subscription;
import velox.indicators.sionchart.broadcast.SubscriptionType;
import velox.indicators.sionchart.broadcast.UnsubscribeMessage;

/**
 * The annotations register the class with the host API under a display name that repeats
 * STRATEGY_NAME, so the two must be changed together, and they declare the API version it is
 * written against.
 */
@Layer1SimpleAttachable
@Layer1StrategyName("Stops&Icebergs On-Chart")
@Layer1StrategyDateLicensed("BM.Indicators.IcebergsTracker")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
@NoAutosubscription
public class SitIndicator implements Layer1ApiAdminAdapter, ScreenSpacePainterFactory, CustomModuleAdapter, CustomSettingsPanelProvider, HistoricalModeListener {
    /**
     * Used as the painter name prefix, in the version label, in the Test button's component name
     * and in the version-check call, so renaming it changes how the painter and that button are
     * identified.
     */
    public static final String STRATEGY_NAME = "Stops&Icebergs On-Chart";
    /**
     * Appears only in user-facing dialog text, never in identifiers.
     */
    public static final String SHORT_NAME = "SI On-Chart";
    /**
     * Provider times are compared in nanoseconds, so this is 60,000,000,000. It serves both as the
     * minimum gap between threshold checks and as the minutes-to-nanos factor: a 5-minute SD
     * interval moves the window start back by 300,000,000,000.
     */
    private final static long MINUTE_NANOS = TimeUnit.MINUTES.toNanos(1);

    /**
     * Ask and bid share one blue here, and both stop constants share one red. The tinting in
     * applySettings reads its colors from the settings object, not from these constants.
     */
    public final static Color ICEBERGS_ASK_COLOR = new Color(0x0099FF);
    public final static Color ICEBERGS_BID_COLOR = new Color(0x0099FF);
    public final static Color STOPS_ASK_COLOR = new Color(0xFF0000);
    public static final Color STOPS_BID_COLOR = new Color(0xFF0000);

    /**
     * Loaded from the classpath root in the constructor. If the resource is absent,
     * getResourceAsStream returns null and Properties.load then throws NullPointerException, which
     * escapes the IOException catch, so construction fails either way.
     */
    private static final String PROPERTIES_FILE = "app.properties";
    private static final String VERSION_KEY = "version";

    /**
     * Static, so the data-aggregation warning dialog is shown at most once per loaded class,
     * however many charts have an instance attached.
     */
    private final static AtomicBoolean warningShown = new AtomicBoolean(false);


    /**
     * api, alias and pips are assigned only on the enabled path of initialize. On a disabled or
     * never-initialized instance they stay null or zero.
     */
    Api api;
    SitIndicatorSettings settings;
    String alias;
    SitAlertManager alertManager;
    double pips;

    // if alias doesn't support MBO feature
    volatile boolean enabled = false;


    private final boolean unused = false;

    /**
     * These panels are created later on the Swing event thread, so right after initialize returns
     * they can still be null. getCustomSettingsPanels and the threshold code read them without
     * waiting.
     */
    IcebergsSettingsBuilder icebergsSettings;
    SitIndicatorSettingsPanel stopsSettingsPanel;
    AggregationLinesSettings aggregationLinesSettings;
    private RestoreDefaultsPanel restoreDefaultsPanel;
    BroadcastingSettingsPanel broadcastingPanel;

    /**
     * Null until the chart calls createScreenSpacePainter, which is why every use below checks for
     * null first.
     */
    private SitIcebergPainter painter;

    /**
     * Created eagerly because onStopAlias looks orders up in its ordersById. It is registered
     * first among the listeners, so its state is updated before the other trackers see the same
     * event.
     */
    private final OrderTradeTracker orderTradeTracker = new OrderTradeTracker();
    private IcebergTracker icebergTracker;
    private StopChainTracker stopChainTracker;

    /**
     * Provider times at which the data-aggregation notification arrived, appended in onUserMessage
     * and handed to the painter by reference.
     */
    private final List<Long> aggregationTimestamps = new ArrayList<>();

    /**
     * sourceIcons holds the untinted images keyed by event type. The other four maps are derived
     * from it by recolorIcons with the normal and hidden buy/sell colors, and only buyIcons and
     * sellIcons are given to the painter at construction.
     */
    private final Map<OrderEventType, PreparedImage> sourceIcons = new ConcurrentHashMap<>();
    private final Map<OrderEventType, PreparedImage> buyIcons = new ConcurrentHashMap<>();
    private final Map<OrderEventType, PreparedImage> sellIcons = new ConcurrentHashMap<>();
    final Map<OrderEventType, PreparedImage> buyHiddenIcons = new ConcurrentHashMap<>();
    final Map<OrderEventType, PreparedImage> sellHiddenIcons = new ConcurrentHashMap<>();

    /**
     * Shared by every toggle button in the settings panels: showIcon marks a collapsed section and
     * hideIcon an expanded one.
     */
    public static final ImageIcon showIcon = new ImageIcon(SitIndicator.class.getResource("/resources/icons/bottom_panel_show.png"));
    public static final ImageIcon hideIcon = new ImageIcon(SitIndicator.class.getResource("/resources/icons/bottom_panel_hide.png"));

    /**
     * Provider time in nanoseconds of the last check that found data. It starts at 0, so the first
     * call always passes the one-minute gate.
     */
    private long lastStopsCheck = 0;
    private long lastIcebergsCheck = 0;

    /**
     * Two threads each, so a display-threshold job and an alert-threshold job of the same kind can
     * run side by side.
     */
    private final ExecutorService stopsExecutor = Executors.newFixedThreadPool(2);
    private final ExecutorService icebergsExecutor = Executors.newFixedThreadPool(2);

    /**
     * telegramSettings points at settings.telegramSettings, so token and chat ID edits are
     * persisted whenever applySettings saves the settings object.
     */
    final TelegramApi telegramApi = TelegramApi.DEFAULT_API;
    TelegramSettingsExtended telegramSettings;
    ExecutorService telegramExecutor;

    /**
     * Static and rewritten by every constructor call, including the throwaway instance built for
     * the disabled panels.
     */
    public static String version;

    /**
     * A single thread, so snapshot and event-send tasks run strictly in submission order. An event
     * submitted after a snapshot task has registered its subscriptions therefore runs after that
     * snapshot has been built and handed to its consumer.
     */
    final ExecutorService snapshotExecutor = Executors.newSingleThreadExecutor();

    /**
     * A synchronized list: single calls lock internally, but iteration must hold the list's own
     * monitor, as onIcebergEvent does.
     */
    final List<SubscriptionHandlers> subscriptions = Collections.synchronizedList(new LinkedList<>());

    /**
     * Reads only the version property. getCustomDisabledSettingsPanels calls this constructor too,
     * so the properties resource is read each time the disabled panels are built.
     */
    public SitIndicator() {
        Properties props = new Properties();

        try (InputStream is = SitIndicator.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
            props.load(is);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // A property value of 1.2 gives "v.1.2". A missing key gives "v.Version not specified"
        // rather than failing.
        version = "v." + props.getProperty(VERSION_KEY, "Version not specified");
    }

    @Override
    public void initialize(String alias, InstrumentInfo info, Api api, InitialState initialState) {
        // If the platform check fails, enabled stays false and nothing below is set up, so every
        // later guarded call does nothing.
        enabled = Utils.checkBookmapVersion("7.3.0.26", STRATEGY_NAME);

        if (enabled) {
            // Only aliases with one of the two accepted suffixes may continue. Any other alias is
            // disabled and the user is told on the event thread, so initialize itself never blocks
            // on a dialog.
            if (!alias.endsWith("@RITHMIC") && !alias.endsWith("@Copy")) {
                enabled = false;
                SwingUtilities.invokeLater(() -> {
                    String prefix = "Instrument " + alias + " is not supported by the " + SHORT_NAME + " addon.<br>For more information you may visit our ";
                    String suffix = ".";
                    LinkLabel label = new LinkLabel(
                            prefix, "knowledge base", suffix, "https://bookmap.com/knowledgebase/docs/Addons-Stops-And-Icebergs-On-Chart-Indicator"
                    );
                    JOptionPane.showMessageDialog(
                            null,
                            label,
                            "Instrument type is not supported",
                            JOptionPane.INFORMATION_MESSAGE
                    );
                });
            } else {
                // The MBO flag from the provider decides the final state. If the query throws,
                // enabled keeps the true value from the platform check.
                try {
                    enabled = TargetedRequestHelper.getSupportedFeaturesForAlias(api.getProvider(), alias).mbo;
                } catch (Exception ignore) {
                    // do nothing
                }
                // A second dialog covers an instrument whose provider reports no MBO support.
                if (!enabled) {
                    SwingUtilities.invokeLater(() ->
                            JOptionPane.showMessageDialog(
                                    null,
                                    new JLabel("Instrument " + alias + " does not provide MBO data. Please check that data aggregation is disabled in the connection configuration."),
                                    "No MBO data",
                                    JOptionPane.INFORMATION_MESSAGE
                            ));
                }
            }
        }

        // Everything from here on runs only for an accepted instrument. The order matters:
        // settings must exist before the trackers and panels read them, and icons must be loaded
        // before applySettings tints them.
        if (enabled) {
            this.api = api;
            this.alias = alias;
            this.pips = info.pips;
            // api has just been assigned, so getSettings loads the persisted settings instead of
            // defaults, and caches them for every later call.
            settings = getSettings();

            // Both trackers receive this instance, through which they can reach settings and the
            // callbacks defined below.
            icebergTracker = new IcebergTracker(this);
            stopChainTracker = new StopChainTracker(this, false);

            // OrderTracker reports filled stop orders through onStopAlias and chain state changes
            // through onStopChainState. Both callbacks rely on the trackers created just above.
            final OrderTracker orderTracker = new OrderTracker();
            orderTracker.setFilledCallback(this::onStopAlias);
            orderTracker.setStateCallback(this::onStopChainState);

            MulticastListener multicastListener = new MulticastListener();
            // Registration order decides dispatch order within each event: orderTradeTracker is fed
            // before icebergTracker, and onStopAlias reads orderTradeTracker.ordersById. The depth listener
            // gets only orderTracker.
            multicastListener.tradeDataListeners.addAll(Arrays.asList(orderTradeTracker, icebergTracker, orderTracker, stopChainTracker));
            // Market-by-order events follow the same order as trades. Time events skip
            // orderTracker, and depth events reach only orderTracker.
            multicastListener.marketByOrderListeners.addAll(Arrays.asList(orderTradeTracker, icebergTracker, orderTracker, stopChainTracker));
            multicastListener.timeListeners.addAll(Arrays.asList(orderTradeTracker, icebergTracker, stopChainTracker));
            multicastListener.depthListeners.add(orderTracker);

            // MBO data goes through DepthListeners.guard, while trade, time and depth data reach
            // the multicast listener directly.
            api.addMarketByOrderDepthDataListeners(DepthListeners.guard(multicastListener));
            api.addTradeDataListeners(multicastListener);
            api.addTimeListeners(multicastListener);
            api.addDepthDataListeners(multicastListener);
            // Registers this class for the historical/realtime switch, which leads to
            // onRealtimeStart.
            api.addHistoricalModeListeners(this);

            // Swing components are built on the event thread. Each panel receives this instance
            // and can read the settings loaded above.
            SwingUtilities.invokeLater(() -> {
                icebergsSettings = new IcebergsSettingsBuilder(SitIndicator.this);
                stopsSettingsPanel = new SitIndicatorSettingsPanel(this);
                alertManager = new SitAlertManager(this);
                aggregationLinesSettings = new AggregationLinesSettings(this);
                restoreDefaultsPanel = new RestoreDefaultsPanel(SitIndicator.this);
                broadcastingPanel = new BroadcastingSettingsPanel(this);
            });

            // All five iceberg-related event types share one image and STOP has its own.
            // recolorIcons later gives the STOP entry the stop color and every other key the
            // iceberg color.
            sourceIcons.put(OrderEventType.TRADE, loadIcon("Iceberg"));
            sourceIcons.put(OrderEventType.DETECTION, loadIcon("Iceberg"));
            sourceIcons.put(OrderEventType.CANCELLATION, loadIcon("Iceberg"));
            sourceIcons.put(OrderEventType.EXECUTION, loadIcon("Iceberg"));
            sourceIcons.put(OrderEventType.ACTIVE, loadIcon("Iceberg"));

            sourceIcons.put(OrderEventType.STOP, loadIcon("Stop"));

            // Owned by this instance and shut down in stop.
            telegramExecutor = TelegramNotifier.createDefaultExecutor();
            telegramSettings = settings.telegramSettings;

            // Tints the four icon maps from sourceIcons, which is why it must follow the loads
            // above, and saves the settings.
            applySettings();

            // Needs api and alias, both set above, to name and route the painter message.
            sendAddPainter();

            // Registers this instance with the provider, which is the path by which onUserMessage
            // receives subscribe, unsubscribe and notification messages.
            ListenableHelper.addListeners(api.getProvider(), this);

            // Called last, once all wiring is done.
            onReady();
        }
    }

    /**
     * An empty hook that initialize calls after setup.
     */
    public void onReady() {
    }

    /**
     * Does nothing unless initialize enabled the indicator. The painter is removed first, then
     * queued alerts are cancelled and the shared alert dialog is disposed. The dialog is static
     * and so is shared by every instance. Last, this instance's thread pools are shut down.
     */
    @Override
    public void stop() {
        if (enabled) {
            // Cleared first so that createScreenSpacePainter and the guarded branches of
            // onUserMessage refuse new work while teardown runs.
            enabled = false;
            sendRemovePainter();

            if (alertManager != null) alertManager.cancelQueuedAlerts(true);
            if (SitAlertManager.alertDialog != null) {
                SitAlertManager.alertDialog.dispose();
                SitAlertManager.alertDialog = null;
            }

            // Subscriptions are cleared before snapshotExecutor shuts down, so no new event tasks
            // are queued. shutdown() still lets already queued tasks finish.
            onClose();
            stopsExecutor.shutdown();
            icebergsExecutor.shutdown();
            snapshotExecutor.shutdown();
            telegramExecutor.shutdown();
        }
    }

    /**
     * Drops every broadcast subscriber; onIcebergEvent then returns at its empty check.
     */
    public void onClose() {
        subscriptions.clear();
    }

    /**
     * Called by OrderTracker when a passive order is filled. Ids with no orderTradeTracker entry are
     * ignored.
     */
    public void onStopAlias(final String stopAlias) {
        // The stop alias is used as an order id. The same IcebergOrder object found here is passed
        // on to icebergTracker.
        final IcebergOrder chain = orderTradeTracker.ordersById.get(stopAlias);
        if (chain != null) {
            icebergTracker.addIcebergOrder(chain);
        }
    }

    /**
     * The parameter is the app.orders event type, distinct from this package's OrderEvent; it is
     * forwarded without filtering.
     */
    public void onStopChainState(final app.orders.OrderEvent state) {
        stopChainTracker.onChainState(state);
    }

    /**
     * A missing resource makes getResource return null, and ImageIO.read then throws
     * IllegalArgumentException, not IOException. Either way, initialize fails.
     */
    private PreparedImage loadIcon(String filename) {
        BufferedImage img;
        try {
            // Icons are read from the classpath folder that also holds the toggle button images.
            img = ImageIO.read(this.getClass().getResource("/resources/icons/" + filename + ".png"));
        } catch (IOException e) {
            throw new RuntimeException("Error on icon file load: " + e.getMessage());
        }
        return new PreparedImage(img);
    }

    @Override
    public ScreenSpacePainter createScreenSpacePainter(String indicatorAlias, String indicatorInstrumentAlias, ScreenSpaceCanvasFactory canvasFactory) {
        // The add message names the painter STRATEGY_NAME + ":" + alias, so for an alias ABC the
        // indicator alias ends with ":ABC" and passes. Any other combination throws. Each
        // successful call replaces the painter field, and later refreshes reach only the newest
        // painter.
        if (enabled && indicatorAlias.endsWith(":" + indicatorInstrumentAlias)) {
            painter = new SitIcebergPainter(api, canvasFactory, icebergTracker, stopChainTracker, aggregationTimestamps, buyIcons, sellIcons, this);
            return painter;
        } else {
            throw new RuntimeException("Trying to create ScreenSpacePainter on alias " + this.alias + " for alias " + indicatorInstrumentAlias);
        }
    }

    void recolorIcons(
            final Map<OrderEventType, PreparedImage> source,
            final Map<OrderEventType, PreparedImage> dest,
            final Color colorOrder,
            final Color colorStop
    ) {
        // Each source entry is tinted into a new image and written into dest under the same key,
        // overwriting the previous tint. Keys present in dest but absent from source are left as
        // they are.
        for (Map.Entry<OrderEventType, PreparedImage> entry : source.entrySet()) {
            Color colorToUse = (entry.getKey() == OrderEventType.STOP) ? colorStop : colorOrder;
            BufferedImage icon = ImageUtils.tintImage(entry.getValue().getReadOnlyImage(), colorToUse);
            dest.put(entry.getKey(), new PreparedImage(icon));
        }
    }

    private Layer1ApiUserMessageModifyScreenSpacePainter buildPainterMessage(String name, boolean isAdd) {
        // The alias is copied into a local so the anonymous filter compares against the value
        // current when the message is built.
        String alias = this.alias;
        AliasFilter aliasFilter = new AliasFilter() {
            @Override
            public boolean isDisplayedForAlias(String indicatorAlias) {
                return alias.equals(indicatorAlias);
            }
        };

        // Add and remove messages use the same class, name and factory, so the remove message
        // refers to the same painter registration as the add message.
        return Layer1ApiUserMessageModifyScreenSpacePainter
                .builder(SitIndicator.class, name)
                .setIsAdd(isAdd)
                .setScreenSpacePainterFactory(this)
                .setAliasFilter(aliasFilter)
                .build();
    }

    public void sendAddPainter() {
        Layer1ApiUserMessageModifyScreenSpacePainter message = buildPainterMessage(STRATEGY_NAME + ':' + this.alias, true);
        api.sendUserMessage(message);
    }

    /**
     * Called from stop, which needs api and alias to still be set.
     */
    public void sendRemovePainter() {
        Layer1ApiUserMessageModifyScreenSpacePainter message = buildPainterMessage(STRATEGY_NAME + ':' + this.alias, false);
        api.sendUserMessage(message);
    }

    /**
     * Reached through the historical mode listener once realtime data begins. It asks the painter
     * to redraw with everything gathered during history.
     */
    public void onRealtimeStart() {
        if (enabled && painter != null) {
            painter.onMoveEnd();
        }
    }

    /**
     * Lazily created and cached. With an api, persisted settings are loaded and both hidden
     * transparencies are raised to at least 30, so a stored 10 becomes 30. Without an api, as on
     * the throwaway instance used for disabled panels, fresh defaults are returned.
     */
    protected SitIndicatorSettings getSettings() {
        if (settings == null) {
            if (api != null) {
                settings = api.getSettings(SitIndicatorSettings.class);
                if (settings.icebergsHiddenTransparency < 30) settings.icebergsHiddenTransparency = 30;
                if (settings.stopsHiddenTransparency < 30) settings.stopsHiddenTransparency = 30;
            } else {
                settings = new SitIndicatorSettings();
            }
        }
        return settings;
    }

    protected void applySettings() {
        SitIndicatorSettings settings = getSettings();

        // Called before the hidden-color getters are read below, so the hidden maps are tinted
        // with the values it sets.
        settings.setHiddenColors();

        // Buy icons take the bid colors and sell icons the ask colors, for both iceberg and stop
        // entries.
        recolorIcons(sourceIcons, buyIcons, settings.icebergsBidColor, settings.stopsBidColor);
        recolorIcons(sourceIcons, sellIcons, settings.icebergsAskColor, settings.stopsAskColor);
        recolorIcons(sourceIcons, buyHiddenIcons, settings.getIcebergsHiddenBidColor(), settings.getStopsHiddenBidColor());
        recolorIcons(sourceIcons, sellHiddenIcons, settings.getIcebergsHiddenAskColor(), settings.getStopsHiddenAskColor());

        // Persists the whole object, including the shared telegramSettings, but only when an api
        // exists.
        if (api != null) api.setSettings(settings);

        // Icon sizes are recalculated before the redraw so the redraw uses them.
        if (painter != null) {
            painter.recalculateIconSizes();
            painter.onMoveEnd();
        }
    }

    @Override
    public StrategyPanel[] getCustomSettingsPanels() {
        // The enabled path reuses the panels built in initialize but creates a new Telegram panel
        // and aggregation-lines panel on every call. A disabled instance gets greyed-out panels
        // built from defaults.
        if (enabled) {
            return buildSettingsPanels(api, icebergsSettings, stopsSettingsPanel, alertManager, createTelegramPanel(),
                    aggregationLinesSettings.createPanel(), restoreDefaultsPanel, broadcastingPanel);
        }
        return getCustomDisabledSettingsPanels();
    }

    private static StrategyPanel[] buildSettingsPanels(
            Api api,
            IcebergsSettingsBuilder icebergsSettings,
            SitIndicatorSettingsPanel stopsSettingsPanel,
            SitAlertManager alertManager,
            StrategyPanel telegramPanel,
            StrategyPanel aggregationLinesPanel,
            RestoreDefaultsPanel restoreDefaultsPanel,
            StrategyPanel broadcastingPanel
    ) {
        // The icebergs grid is filled in two passes: column 0 is laid out top to bottom first,
        // then column 1 restarts at row 0 and uses jumps in gridy to land beside its labels.
        // Adding or removing a row in one pass requires adjusting the jumps in the other.
        JPanel iconsFiltersPanel = new JPanel();
        iconsFiltersPanel.setLayout(new GridBagLayout());
        // Hidden until its toggle button is pressed.
        iconsFiltersPanel.setVisible(false);
        GridBagConstraints cs = new GridBagConstraints();
        cs.fill = GridBagConstraints.HORIZONTAL;
        cs.insets = new Insets(5, 5, 5, 5);

        // Column 0 gets weight 2 against 3 for column 1, so extra width is split 2:3 between
        // labels and controls.
        cs.weightx = 2;
        cs.gridx = 0;
        cs.gridy = 0;

        JLabel label;

        // RELATIVE ends the label next to the last cell and leaves room
        // for a control in column 1.
        cs.gridwidth = GridBagConstraints.RELATIVE;
        label = new JLabel("Aggregated threshold (>=)");
        label.setToolTipText("Filter applied after icons aggregation");
        iconsFiltersPanel.add(label, cs);

        // Full-width separators and checkboxes use REMAINDER so they span both columns. Column 1
        // leaves those rows empty.
        cs.gridy++;
        cs.gridwidth = GridBagConstraints.REMAINDER;
        iconsFiltersPanel.add(new JSeparator(JSeparator.HORIZONTAL), cs);

        cs.gridwidth = GridBagConstraints.RELATIVE;
        cs.gridy++;
        label = new JLabel("Individual threshold (>=)");
        iconsFiltersPanel.add(label, cs);
        label.setToolTipText("<html>Only orders which total traded size is more or equal to  <br>the selected value would be indicated on the screen</html>");
        cs.gridy++;
        cs.gridwidth = GridBagConstraints.REMAINDER;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.autoThresholdBox, "Sets automatic size threshold based on the current settings"), cs);

        cs.gridwidth = GridBagConstraints.RELATIVE;
        cs.gridy++;
        label = new JLabel("SD interval, minutes");
        label.setToolTipText("Sets the time interval (moving window) to calculate the standard deviation on");
        iconsFiltersPanel.add(label, cs);

        cs.gridy++;
        label = new JLabel("SD multiplier");
        label.setToolTipText("Sets the standard deviation multiplier. The higher the value is - the higher is the threshold");
        iconsFiltersPanel.add(label, cs);

        cs.gridy++;
        cs.gridwidth = GridBagConstraints.REMAINDER;
        iconsFiltersPanel.add(new JSeparator(JSeparator.HORIZONTAL), cs);

        cs.gridy++;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.applyThresholdBox, "Apply size threshold to active (partially filled) icebergs"), cs);

        cs.gridy++;
        iconsFiltersPanel.add(new JSeparator(JSeparator.HORIZONTAL), cs);

        cs.gridy++;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.showHiddenIconsBox, "Show the icons filtered out by the filters"), cs);

        cs.gridwidth = GridBagConstraints.RELATIVE;
        cs.gridy++;
        label = new JLabel("Filtered icons transparency");
        label.setToolTipText("Transparency of the icons filtered out by the filters");
        iconsFiltersPanel.add(label, cs);

        cs.gridy++;
        cs.gridwidth = GridBagConstraints.REMAINDER;
        iconsFiltersPanel.add(new JSeparator(JSeparator.HORIZONTAL), cs);

        cs.gridwidth = GridBagConstraints.RELATIVE;
        cs.gridy++;
        iconsFiltersPanel.add(icebergsSettings.showExecutionsBox, cs);

        cs.gridy++;
        iconsFiltersPanel.add(icebergsSettings.showCancellationsBox, cs);

        cs.gridy++;
        iconsFiltersPanel.add(icebergsSettings.showActiveBox, cs);

        cs.gridy++;
        cs.gridwidth = GridBagConstraints.REMAINDER;
        iconsFiltersPanel.add(new JSeparator(JSeparator.HORIZONTAL), cs);

        cs.gridwidth = GridBagConstraints.RELATIVE;
        cs.gridy++;
        iconsFiltersPanel.add(icebergsSettings.showTotalsBox, cs);

        cs.gridy++;
        iconsFiltersPanel.add(icebergsSettings.showLettersBox, cs);

        cs.gridy++;
        label = new JLabel("Sells color");
        iconsFiltersPanel.add(label, cs);

        cs.gridy++;
        label = new JLabel("Buys color");
        iconsFiltersPanel.add(label, cs);

        cs.gridy++;
        label = new JLabel("Icons size");
        iconsFiltersPanel.add(label, cs);
        label.setToolTipText("Sets the icons size");

        cs.gridy++;
        label = new JLabel("Icons offset");
        iconsFiltersPanel.add(label, cs);
        label.setToolTipText("Sets the length of the icons offset lines");

        cs.gridy++;
        label = new JLabel("Order line width");
        iconsFiltersPanel.add(label, cs);
        label.setToolTipText("Sets the order line width");

        cs.gridy++;
        label = new JLabel("Offset line width");
        iconsFiltersPanel.add(label, cs);
        label.setToolTipText("Sets the icons offset lines width");

        cs.gridy++;
        cs.gridwidth = GridBagConstraints.REMAINDER;
        iconsFiltersPanel.add(new JSeparator(JSeparator.HORIZONTAL), cs);

        cs.gridy++;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.notAggregatedBox, "Disable icons aggregation"), cs);

        cs.gridwidth = GridBagConstraints.RELATIVE;
        cs.gridy++;
        label = new JLabel("Price aggregation (vertical)");
        iconsFiltersPanel.add(label, cs);
        label.setToolTipText("Sets the vertical size of the area to be aggregated in the icon heights");

        cs.gridy++;
        label = new JLabel("Time aggregation (horizontal)");
        iconsFiltersPanel.add(label, cs);
        label.setToolTipText("Sets the horizontal size of the area to be aggregated in the icon widths");

        // Second pass over the same rows: row 0 holds the aggregated threshold, rows 1 and 3 are
        // full-width, so the threshold spinner lands on row 2.
        cs.weightx = 3;
        cs.gridx = 1;
        cs.gridy = 0;

        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.aggThresholdSpinner, "Filter applied after aggregation"), cs);
        cs.gridy++;
        cs.gridy++;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.thresholdSpinner, "<html>Only orders which total traded size is more or equal to  <br>the selected value would be indicated on the screen</html>"), cs);

        // Row 4 is the SD interval label and row 5 the multiplier label.
        cs.gridy += 2;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.sdIntervalSpinner, "Sets the time interval (moving window) to calculate the standard deviation on"), cs);
        cs.gridy++;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.sdMultiplierPanel, "Sets the standard deviation multiplier. The higher the value is - the higher is the threshold"), cs);

        // Jumping 5 from row 5 skips the separator, apply-threshold, separator and show-hidden
        // rows and reaches the transparency label on row 10.
        cs.gridy += 5;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.hiddenTransparencyPanel, "Transparency of the icons filtered out by the aggregated filter"), cs);

        // Row 12 pairs detections with executions, and rows 13 and 14 follow with trades and
        // aggregation beside cancellations and active.
        cs.gridy += 2;
        iconsFiltersPanel.add(icebergsSettings.showDetectionsBox, cs);
        cs.gridy++;
        iconsFiltersPanel.add(icebergsSettings.showTradesBox, cs);
        cs.gridy++;
        iconsFiltersPanel.add(icebergsSettings.aggregateBox, cs);

        // Row 16 lines up the icebergs-number box beside show-totals. The ask color config then
        // lands on row 18 beside "Sells color" and the bid config beside "Buys color".
        cs.gridy += 2;
        iconsFiltersPanel.add(icebergsSettings.showIcebergsNumberBox, cs);
        cs.gridy++;
        iconsFiltersPanel.add(icebergsSettings.showEventVolumesBox, cs);
        cs.gridy++;
        iconsFiltersPanel.add(icebergsSettings.askColorConfig, cs);
        cs.gridy++;
        iconsFiltersPanel.add(icebergsSettings.bidColorConfig, cs);
        cs.gridy++;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.iconsHeightPanel, "Sets the icons size"), cs);
        cs.gridy++;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.iconsOffsetPanel, "Sets the length of the icons offset lines"), cs);
        cs.gridy++;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.orderLineWidthPanel, "Sets the order line width"), cs);
        cs.gridy++;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.offsetLineWidthPanel, "Sets the icons offset lines width"), cs);

        // Jumping 3 from row 23 skips the separator and the full-width not-aggregated box and
        // reaches the price-aggregation label on row 26.
        cs.gridy += 3;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.priceAreaPanel, "Sets the vertical size of the area to be aggregated in the icon heights"), cs);
        cs.gridy++;
        iconsFiltersPanel.add(new TooltipPanel(icebergsSettings.timeAreaPanel, "Sets the horizontal size of the area to be aggregated in the icon widths"), cs);

        JPanel togglePanel = new JPanel();
        togglePanel.setLayout(new GridBagLayout());
        JButton toggleButton = new JButton();
        toggleButton.setIcon(showIcon);
        toggleButton.setPreferredSize(new Dimension(22, 22));

        // Flips the grid's visibility and swaps the icon so that hideIcon shows while the section
        // is open.
        toggleButton.addActionListener(e -> {
            boolean isVisible = !iconsFiltersPanel.isVisible();
            iconsFiltersPanel.setVisible(isVisible);
            if (isVisible) {
                toggleButton.setIcon(hideIcon);
            } else {
                toggleButton.setIcon(showIcon);
            }
        });

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 2, 4, 2);
        gc.weightx = 0;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.LINE_START;
        togglePanel.add(toggleButton, gc);

        gc.gridx = 1;
        gc.weightx = 1;
        togglePanel.add(icebergsSettings.showIcebergsBox, gc);

        // The toggle row sits above the collapsible grid in a vertical box.
        StrategyPanel iconsFilterPanel = new StrategyPanel("Icebergs visual settings");
        iconsFilterPanel.setLayout(new BoxLayout(iconsFilterPanel, BoxLayout.Y_AXIS));
        iconsFilterPanel.add(togglePanel);
        iconsFilterPanel.add(iconsFiltersPanel);

        // Stops visual settings

        JPanel stopsFiltersPanel = new JPanel();
        // The stops grid follows the same two-pass layout as the icebergs grid, with its own row
        // numbering.
        stopsFiltersPanel.setLayout(new GridBagLayout());
        stopsFiltersPanel.setVisible(false);
        GridBagConstraints sCs = new GridBagConstraints();
        sCs.fill = GridBagConstraints.HORIZONTAL;
        sCs.insets = new Insets(5, 5, 5, 5);

        // Here column 0 gets weight 3 and column 1 weight 2, the reverse of the icebergs grid.
        sCs.weightx = 3;
        sCs.gridx = 0;
        sCs.gridy = 0;

        JLabel slabel;

        slabel = new JLabel("Aggregated threshold (>=)");
        slabel.setToolTipText("Filter applied after icons aggregation");
        stopsFiltersPanel.add(slabel, sCs);

        sCs.gridy++;
        sCs.gridwidth = GridBagConstraints.REMAINDER;
        stopsFiltersPanel.add(new JSeparator(JSeparator.HORIZONTAL), sCs);

        sCs.gridwidth = GridBagConstraints.RELATIVE;
        sCs.gridy++;
        slabel = new JLabel("Individual threshold (>=)");
        stopsFiltersPanel.add(slabel, sCs);
        slabel.setToolTipText("<html>Only stop chains which total traded size is more or equal <br>to the selected value would be indicated on the screen</html>");

        sCs.gridy++;
        sCs.gridwidth = GridBagConstraints.REMAINDER;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.autoThresholdCheck, "Sets automatic size threshold based on the current settings"), sCs);

        sCs.gridwidth = GridBagConstraints.RELATIVE;
        sCs.gridy++;
        slabel = new JLabel("SD interval, minutes");
        slabel.setToolTipText("Sets the time interval (moving window) to calculate the standard deviation on");
        stopsFiltersPanel.add(slabel, sCs);

        sCs.gridy++;
        slabel = new JLabel("SD multiplier");
        slabel.setToolTipText("Sets the standard deviation multiplier. The higher the value is - the higher is the threshold");
        stopsFiltersPanel.add(slabel, sCs);

        sCs.gridy++;
        sCs.gridwidth = GridBagConstraints.REMAINDER;
        stopsFiltersPanel.add(new JSeparator(JSeparator.HORIZONTAL), sCs);

        sCs.gridy++;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.showOnlyStopRuns, "Show only stop chains executed on multiple price levels"), sCs);

        sCs.gridy++;
        stopsFiltersPanel.add(new JSeparator(JSeparator.HORIZONTAL), sCs);

        sCs.gridy++;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.showFilteredIcons, "Show the icons filtered out by the filters"), sCs);

        sCs.gridwidth = GridBagConstraints.RELATIVE;
        sCs.gridy++;
        slabel = new JLabel("Filtered icons transparency");
        slabel.setToolTipText("Transparency of the icons filtered out by the filters");
        stopsFiltersPanel.add(slabel, sCs);

        sCs.gridy++;
        sCs.gridwidth = GridBagConstraints.REMAINDER;
        stopsFiltersPanel.add(new JSeparator(JSeparator.HORIZONTAL), sCs);

        sCs.gridwidth = GridBagConstraints.RELATIVE;
        sCs.gridy++;
        stopsFiltersPanel.add(stopsSettingsPanel.showVolumes, sCs);

        sCs.gridy++;
        stopsFiltersPanel.add(new JLabel("Sells color"), sCs);

        sCs.gridy++;
        stopsFiltersPanel.add(new JLabel("Buys color"), sCs);

        sCs.gridy++;
        slabel = new JLabel("Icons size");
        stopsFiltersPanel.add(slabel, sCs);
        slabel.setToolTipText("Sets the icons size");

        sCs.gridy++;
        slabel = new JLabel("Icons offset");
        stopsFiltersPanel.add(slabel, sCs);
        slabel.setToolTipText("Sets the length of the icons offset lines");

        sCs.gridy++;
        slabel = new JLabel("Order line width");
        stopsFiltersPanel.add(slabel, sCs);
        slabel.setToolTipText("Sets the order line width");

        sCs.gridy++;
        slabel = new JLabel("Offset line width");
        stopsFiltersPanel.add(slabel, sCs);
        slabel.setToolTipText("Sets the icons offset lines width");

        sCs.gridy++;
        sCs.gridwidth = GridBagConstraints.REMAINDER;
        stopsFiltersPanel.add(new JSeparator(JSeparator.HORIZONTAL), sCs);

        sCs.gridy++;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.notAggregated, "Disable icons aggregation"), sCs);

        sCs.gridwidth = GridBagConstraints.RELATIVE;
        sCs.gridy++;
        slabel = new JLabel("Price aggregation (vertical)");
        stopsFiltersPanel.add(slabel, sCs);
        slabel.setToolTipText("Sets the vertical size of the area to be aggregated in the icon heights");

        sCs.gridy++;
        slabel = new JLabel("Time aggregation (horizontal)");
        stopsFiltersPanel.add(slabel, sCs);
        slabel.setToolTipText("Sets the horizontal size of the area to be aggregated in the icon widths");

        // Row 2 holds the individual threshold spinner, and rows 4 and 5 the SD interval and
        // multiplier controls, beside their labels.
        sCs.weightx = 2;
        sCs.gridx = 1;
        sCs.gridy = 0;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.aggThresholdSpinner, "Filter applied after aggregation"), sCs);

        sCs.gridy += 2;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.thresholdSpinner, "<html>Only stop chains which total traded size is more or equal <br>to the selected value would be indicated on the screen</html>"), sCs);

        sCs.gridy += 2;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.sdIntervalSpinner, "Sets the time interval (moving window) to calculate the standard deviation on"), sCs);
        sCs.gridy++;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.sdMultiplierPanel, "Sets the standard deviation multiplier. The higher the value is - the higher is the threshold"), sCs);

        // Jumping 5 from row 5 reaches the transparency label on row 10.
        sCs.gridy += 5;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.hiddenTransparencyPanel, "Transparency of the icons filtered out by the aggregated filter"), sCs);

        // Row 12 pairs the stops-number box with show-volumes, and the color configs follow on
        // rows 13 and 14 beside the sells and buys labels.
        sCs.gridy += 2;
        stopsFiltersPanel.add(stopsSettingsPanel.showStopsNumber, sCs);
        sCs.gridy++;
        stopsFiltersPanel.add(stopsSettingsPanel.askColorConfig, sCs);
        sCs.gridy++;
        stopsFiltersPanel.add(stopsSettingsPanel.bidColorConfig, sCs);
        sCs.gridy++;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.iconsSizePanel, "Sets the icons size"), sCs);
        sCs.gridy++;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.iconsOffsetPanel, "Sets the length of the icons offset lines"), sCs);
        sCs.gridy++;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.orderLinePanel, "Sets the order line width"), sCs);
        sCs.gridy++;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.offsetLinePanel, "Sets the icons offset lines width"), sCs);

        // Jumping 3 from row 18 skips the separator and the not-aggregated box and reaches the
        // price-aggregation label on row 21.
        sCs.gridy += 3;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.priceAreaPanel, "Sets the vertical size of the area to be aggregated in the icon heights"), sCs);
        sCs.gridy++;
        stopsFiltersPanel.add(new TooltipPanel(stopsSettingsPanel.timeAreaPanel, "Sets the horizontal size of the area to be aggregated in the icon widths"), sCs);

        JPanel stopsFiltersTogglePanel = new JPanel();
        stopsFiltersTogglePanel.setLayout(new GridBagLayout());
        JButton stopsToggleButton = new JButton();
        stopsToggleButton.setIcon(showIcon);
        stopsToggleButton.setPreferredSize(new Dimension(22, 22));
        stopsToggleButton.setMaximumSize(new Dimension(22, 22));

        // Same show/hide behaviour as the icebergs toggle, but for the stops grid.
        stopsToggleButton.addActionListener(e -> {
            boolean isVisible = !stopsFiltersPanel.isVisible();
            stopsFiltersPanel.setVisible(isVisible);
            if (isVisible) {
                stopsToggleButton.setIcon(hideIcon);
            } else {
                stopsToggleButton.setIcon(showIcon);
            }
        });

        GridBagConstraints sgc = new GridBagConstraints();
        sgc.insets = new Insets(4, 2, 4, 2);
        sgc.weightx = 0;
        sgc.gridx = 0;
        sgc.gridy = 0;
        sgc.anchor = GridBagConstraints.LINE_START;
        stopsFiltersTogglePanel.add(stopsToggleButton, sgc);

        sgc.weightx = 1;
        sgc.gridx = 1;
        stopsFiltersTogglePanel.add(stopsSettingsPanel.showStops, sgc);

        StrategyPanel stopsFiltersPanelOuter = new StrategyPanel("Stops visual settings");
        stopsFiltersPanelOuter.setLayout(new BoxLayout(stopsFiltersPanelOuter, BoxLayout.Y_AXIS));
        stopsFiltersPanelOuter.add(stopsFiltersTogglePanel);
        stopsFiltersPanelOuter.add(stopsFiltersPanel);

        // Shown without a toggle.
        broadcastingPanel.setVisible(true);

        // Reset settings panel

        StrategyPanel resetSettingsPanel = new StrategyPanel("Reset settings");
        resetSettingsPanel.setLayout(new GridBagLayout());
        resetSettingsPanel.add(restoreDefaultsPanel.restoreButton);

        // The label sits on the right, for example "Stops&Icebergs On-Chart v.1.2".
        StrategyPanel versionPanel = new StrategyPanel(null);
        versionPanel.setLayout(new BorderLayout());
        versionPanel.add(new JLabel(STRATEGY_NAME + ' ' + version),
                BorderLayout.EAST);

        // The array order is the order in which the panels are returned to the host.
        var panels = new StrategyPanel[]{
                iconsFilterPanel,
                alertManager.icebergAlerts,
                stopsFiltersPanelOuter,
                alertManager.stopAlerts,
                telegramPanel,
                aggregationLinesPanel,
                broadcastingPanel,
                resetSettingsPanel,
                versionPanel};

        // A null api marks the throwaway instance from getCustomDisabledSettingsPanels. Each panel
        // is then disabled as a whole.
        if (api == null) {
            for (var p : panels) {
                GuiUtils.setPanelEnabled(p, false);
            }
        }

        return panels;
    }

    /**
     * Builds the panels from a new instance that is never initialized: its api is null, so
     * getSettings gives defaults and buildSettingsPanels greys everything out. Components are
     * created on the calling thread, not through invokeLater.
     */
    public static StrategyPanel[] getCustomDisabledSettingsPanels() {
        SitIndicator indicator = new SitIndicator();

        // A no-op save, so edits in the disabled Telegram panel are never persisted.
        Runnable saveCallback = () -> {
        };

        var aggregationLinesSettings = new AggregationLinesSettings(indicator);

        return buildSettingsPanels(
                null,
                new IcebergsSettingsBuilder(indicator),
                new SitIndicatorSettingsPanel(indicator),
                new SitAlertManager(indicator),
                createTelegramPanel(TelegramApi.DEFAULT_API, new NotifierSettings(),
                        TelegramNotifier.createDefaultExecutor(), saveCallback),
                aggregationLinesSettings.createPanel(),
                new RestoreDefaultsPanel(indicator),
                new BroadcastingSettingsPanel(indicator)
        );
    }

    /**
     * Token or chat ID edits run applySettings, which re-tints the icons and saves the settings
     * object holding telegramSettings.
     */
    private StrategyPanel createTelegramPanel() {
        final Runnable saveCallback = this::applySettings;
        return createTelegramPanel(telegramApi, telegramSettings, telegramExecutor, saveCallback);
    }

    /**
     * Chains whose first order is at or after startTime are collected. The threshold is the mean
     * volume plus multiplier times the population SD, truncated to int and capped at the largest
     * volume. With volumes 10, 20 and 30 the mean is 20 and the SD is about 8.16; a multiplier of
     * 2 gives 36.3, which truncates to 36 and is capped to 30.
     */
    private void recalcStopsThreshold(long startTime, boolean calcAlerts, boolean forBoth) {
        int totalSize = 0;
        List<StopChain> stopChains = new ArrayList<>();
        // Matching chains are copied under the tracker's lock, so the statistics run without
        // holding it.
        synchronized (stopChainTracker.stopChains) {
            for (StopChain stopChain : stopChainTracker.stopChains) {
                // Every chain must contain at least one order, or get(0) throws.
                if (stopChain.orders.get(0).time >= startTime) {
                    stopChains.add(stopChain);
                }
            }
        }
        // An empty window sets the affected thresholds to 0 instead of dividing by zero.
        if (stopChains.size() > 0) {
            int maxSize = 0;
            for (StopChain stopChain : stopChains) {
                totalSize += stopChain.totalVolume;
                if (stopChain.totalVolume > maxSize) {
                    maxSize = stopChain.totalVolume;
                }
            }
            double avgSize = totalSize / (double) stopChains.size();

            double sumVariance = 0;

            for (StopChain stopChain : stopChains) {
                sumVariance += Math.pow(stopChain.totalVolume - avgSize, 2);
            }

            double sd = Math.sqrt(sumVariance / stopChains.size());

            // The flags select the targets: (false, true) sets both thresholds, (false, false)
            // only the display threshold and (true, false) only the alert threshold, each with its
            // own multiplier.
            if (calcAlerts || forBoth) {
                int sdThreshold = (int) (avgSize + sd * settings.stopsAlertSdMultiplier);
                if (sdThreshold > maxSize) sdThreshold = maxSize;
                settings.stopsAlertThreshold = sdThreshold;
            }

            if (!calcAlerts || forBoth) {
                int sdThreshold = (int) (avgSize + sd * settings.stopsSdMultiplier);
                if (sdThreshold > maxSize) sdThreshold = maxSize;
                settings.stopsThreshold = sdThreshold;
            }
        } else {
            if (calcAlerts || forBoth) {
                settings.stopsAlertThreshold = 0;
            }
            if (!calcAlerts || forBoth) {
                settings.stopsThreshold = 0;
            }
        }
        // The UI updates go through the EDT. This relies on the panels already existing; the
        // painter exists only once the chart has created it.
        SwingUtilities.invokeLater(() -> {
            // Both spinners are set whichever threshold was recalculated. The untouched one is
            // rewritten with its current value.
            stopsSettingsPanel.thresholdSpinner.setValue(settings.stopsThreshold);
            alertManager.stopAlerts.thresholdSpinner.setValue(settings.stopsAlertThreshold);
            if (painter != null) painter.onMoveEnd();
        });
    }

    /**
     * A check passes when okToRepeat is set or more than a full minute has passed since the last
     * check that found chains; exactly 60 seconds is not enough. current is read once so every job
     * from this call uses the same window end.
     */
    public void checkStops(boolean okToRepeat) {
        if (settings.showStops || settings.stopsAlertEnabled) {
            long current = api.getProvider().getCurrentTime();
            if (okToRepeat || current - lastStopsCheck > MINUTE_NANOS) {
                if (stopChainTracker.stopChains.size() > 0) {
                    lastStopsCheck = current;

                    // When display and alert auto thresholds are both active over the same
                    // interval, one job computes both in one pass over the chains. Otherwise each
                    // active auto threshold gets its own job.
                    if (settings.showStops && settings.stopsAutoThreshold && settings.stopsAlertEnabled && settings.stopsAlertAutoThreshold && settings.stopsSdInterval == settings.stopsAlertSdInterval) {
                        Thread thread = new Thread("Calc stops threshold thread") {
                            @Override
                            public void run() {
                                // The SD interval is read when the job runs, not when it is
                                // submitted.
                                recalcStopsThreshold(current - settings.stopsSdInterval * MINUTE_NANOS, false, true);
                            }
                        };
                        stopsExecutor.submit(thread);
                    } else {
                        if (settings.showStops && settings.stopsAutoThreshold) {
                            Thread thread = new Thread("Calc stops threshold thread") {
                                @Override
                                public void run() {
                                    recalcStopsThreshold(current - settings.stopsSdInterval * MINUTE_NANOS, false, false);
                                }
                            };
                            stopsExecutor.submit(thread);
                        }
                        if (settings.stopsAlertEnabled && settings.stopsAlertAutoThreshold) {
                            Thread thread = new Thread("Calc stops alerts threshold thread") {
                                @Override
                                public void run() {
                                    recalcStopsThreshold(current - settings.stopsAlertSdInterval * MINUTE_NANOS, true, false);
                                }
                            };
                            stopsExecutor.submit(thread);
                        }
                    }
                } else {
                    // With no chains, each auto threshold is zeroed on the calling thread and only
                    // its spinner is updated. lastStopsCheck is not advanced, so the next call
                    // after the minute checks again.
                    if (settings.stopsAutoThreshold) {
                        settings.stopsThreshold = 0;
                        SwingUtilities.invokeLater(() -> stopsSettingsPanel.thresholdSpinner.setValue(settings.stopsThreshold));
                    }
                    if (settings.stopsAlertAutoThreshold) {
                        settings.stopsAlertThreshold = 0;
                        SwingUtilities.invokeLater(() -> alertManager.stopAlerts.thresholdSpinner.setValue(settings.stopsAlertThreshold));
                    }
                }
            }
        }
    }

    /**
     * Same mean + multiplier × SD scheme as for stops, using getTradedSize() as the size. It
     * only counts icebergs whose last event is an execution or cancellation that is currently
     * shown. The UI updates only the threshold that was recalculated.
     */
    private void recalcIcebergsThreshold(long startTime, boolean calcAlerts, boolean forBoth) {
        int totalSize = 0;
        List<IcebergOrder> icebergOrders = new ArrayList<>();
        // Iterating the values view requires holding the map's lock.
        synchronized (icebergTracker.ordersById) {
            for (IcebergOrder icebergOrder : icebergTracker.ordersById.values()) {
                if (icebergOrder.events.get(0).time >= startTime) {
                    // Only the last event counts: an order whose latest event is ACTIVE, or an
                    // execution while executions are hidden, is left out. Each order must have at
                    // least one event.
                    if ((settings.showExecution && icebergOrder.events.get(icebergOrder.events.size() - 1).type == OrderEventType.EXECUTION) ||
                            settings.showCancellation && icebergOrder.events.get(icebergOrder.events.size() - 1).type == OrderEventType.CANCELLATION) {
                        icebergOrders.add(icebergOrder);
                    }
                }
            }
        }

        if (icebergOrders.size() > 0) {
            int maxSize = 0;
            for (IcebergOrder icebergOrder : icebergOrders) {
                totalSize += icebergOrder.getTradedSize();
                if (icebergOrder.getTradedSize() > maxSize) {
                    maxSize = icebergOrder.getTradedSize();
                }
            }
            // A zero-sized window cannot reach this division because of the size check above.
            double avgSize = totalSize / (double) icebergOrders.size();

            double sumVariance = 0;

            for (IcebergOrder icebergOrder : icebergOrders) {
                sumVariance += Math.pow(icebergOrder.getTradedSize() - avgSize, 2);
            }

            double sd = Math.sqrt(sumVariance / icebergOrders.size());

            if (calcAlerts || forBoth) {
                int sdThreshold = (int) (avgSize + sd * settings.icebergsAlertSdMultiplier);
                if (sdThreshold > maxSize) sdThreshold = maxSize;
                settings.icebergsAlertThreshold = sdThreshold;
            }

            if (!calcAlerts || forBoth) {
                int sdThreshold = (int) (avgSize + sd * settings.icebergsSdMultiplier);
                if (sdThreshold > maxSize) sdThreshold = maxSize;
                settings.icebergsThreshold = sdThreshold;
            }
        } else {
            if (calcAlerts || forBoth) {
                settings.icebergsAlertThreshold = 0;
            }
            if (!calcAlerts || forBoth) {
                settings.icebergsThreshold = 0;
            }
        }
        // The painter redraws after the spinners are updated, using the new threshold.
        SwingUtilities.invokeLater(() -> {
            if (calcAlerts || forBoth) alertManager.icebergAlerts.thresholdSpinner.setValue(settings.icebergsAlertThreshold);
            if (!calcAlerts || forBoth) icebergsSettings.thresholdSpinner.setValue(settings.icebergsThreshold);
            if (painter != null) painter.onMoveEnd();
        });
    }

    /**
     * Works like checkStops with one difference: when no orders exist, only an automatic display
     * threshold is reset, and the alert threshold is left as it is.
     */
    public void checkIcebergs(boolean okToRepeat) {
        if (settings.showIcebergs || settings.icebergsAlertEnabled) {
            long current = api.getProvider().getCurrentTime();
            if (okToRepeat || current - lastIcebergsCheck > MINUTE_NANOS) {
                // lastIcebergsCheck advances only when orders exist, so the empty case is
                // re-evaluated on every call once the minute has passed.
                if (icebergTracker.ordersById.size() > 0) {
                    lastIcebergsCheck = current;

                    // A single combined job replaces two when both auto thresholds share the same
                    // interval.
                    if (settings.showIcebergs && settings.icebergsAutoThreshold && settings.icebergsAlertEnabled && settings.icebergsAlertAutoThreshold && settings.icebergsSdInterval == settings.icebergsAlertSdInterval) {
                        Thread thread = new Thread("Calc icebergs threshold thread") {
                            @Override
                            public void run() {
                                recalcIcebergsThreshold(current - settings.icebergsSdInterval * MINUTE_NANOS, false, true);
                            }
                        };
                        icebergsExecutor.submit(thread);
                    } else {
                        if (settings.showIcebergs && settings.icebergsAutoThreshold) {
                            Thread thread = new Thread("Calc icebergs threshold thread") {
                                @Override
                                public void run() {
                                    recalcIcebergsThreshold(current - settings.icebergsSdInterval * MINUTE_NANOS, false, false);
                                }
                            };
                            icebergsExecutor.submit(thread);
                        }
                        if (settings.icebergsAlertEnabled && settings.icebergsAlertAutoThreshold) {
                            Thread thread = new Thread("Calc icebergs alerts threshold thread") {
                                @Override
                                public void run() {
                                    recalcIcebergsThreshold(current - settings.icebergsAlertSdInterval * MINUTE_NANOS, true, false);
                                }
                            };
                            icebergsExecutor.submit(thread);
                        }
                    }
                } else if (settings.icebergsAutoThreshold) {
                    settings.icebergsThreshold = 0;
                    SwingUtilities.invokeLater(() -> icebergsSettings.thresholdSpinner.setValue(settings.icebergsThreshold));
                }
            }
        }
    }

    /**
     * Builds a two-row panel: a toggle row with the expand button and a Test button, then a hidden
     * column of fields and links. Every edit writes into telegramSettings and then runs
     * saveCallback, so the caller decides whether changes are persisted.
     */
    public static StrategyPanel createTelegramPanel(
            TelegramApi telegramApi,
            NotifierSettings telegramSettings,
            ExecutorService executor,
            Runnable saveCallback
    ) {
        StrategyPanel telegramPanel = new StrategyPanel("Telegram configuration");

        telegramPanel.setLayout(new GridBagLayout());
        JPanel togglePanel = new JPanel();
        JPanel panel = new JPanel();

        panel.setVisible(false);

        GridBagConstraints frameConstraints = new GridBagConstraints();
        frameConstraints.fill = GridBagConstraints.HORIZONTAL;
        frameConstraints.weightx = 1;
        frameConstraints.insets = new Insets(0, 0, 0, 0);
        frameConstraints.gridx = 0;
        frameConstraints.gridy = 0;
        telegramPanel.add(togglePanel, frameConstraints);
        frameConstraints.gridy += 1;
        telegramPanel.add(panel, frameConstraints);

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // The callback fires per edit, so each change to the token is saved immediately on the
        // enabled path.
        UiComponents.addPasswordField(panel, "Token", telegramSettings.getToken(), token -> {
                    telegramSettings.setToken(token);
                    saveCallback.run();
                }
        );

        UiComponents.addPasswordField(panel, "Chat ID", telegramSettings.getChatId(), chatId -> {
                    telegramSettings.setChatId(chatId);
                    saveCallback.run();
                }
        );

        JLabel tdesktopRecommendationLabel = new JLabel("<html>We recommend using the Telegram Desktop application for better user experience during the configuration process.</html>");
        JPanel notePanel = new JPanel();
        notePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        notePanel.setLayout(new BoxLayout(notePanel, BoxLayout.Y_AXIS));
        notePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        notePanel.add(tdesktopRecommendationLabel);
        panel.add(notePanel);

        UiComponents.addCopyableLink(panel,
                String.format("Follow further instructions to %s. Please click the button below to open the url in a browser." +
                        "\nIf you want you can also click the url below to copy it to the clipboard and paste it into a browser by yourselves",
                        "create Telegram bot and obtain the token"),
                String.format("https://t.me/%s", TextUtils.urlEncode("BotFather"))
        );

        UiComponents.addCopyableLink(panel,
                String.format("Follow further instructions to %s. Please click the button below to open the url in a browser." +
                        "\nIf you want you can also click the url below to copy it to the clipboard and paste it into a browser by yourselves",
                        "obtain chat ID"),
                String.format("https://t.me/%s", TextUtils.urlEncode("get_id_bot"))
        );

        // The shown link carries a placeholder. The supplier later builds the real start link on
        // the given executor from the bot username fetched with the current token; an empty
        // username yields an empty link.
        UiComponents.addCopyableLink(panel,
                String.format("Follow further instructions to %s. Please click the button below to open the url in a browser." +
                        "\nIf you want you can also click the url below to copy it to the clipboard and paste it into a browser by yourselves",
                        "subscribe / start conversation"),
                String.format("https://t.me/%s", "<bot-username>"),
                () -> CompletableFuture.supplyAsync(() -> {
                    // The token is read when the future runs, so it reflects the latest edit
                    // rather than the value at panel creation.
                    String botUsername = TelegramNotifier.fetchBotUsername(telegramApi, telegramSettings.getToken());

                    return botUsername.isEmpty() ? "" : String.format("https://t.me/%s?start=subscribe", botUsername);
                }, executor)
        );

        // Results of the Test send are shown as a message anchored to the hidden field panel.
        MessageCallback callback = MessageCallback.create(message -> UiComponents.showMessage(panel, "Telegram Notifier", message));

        togglePanel.setLayout(new GridBagLayout());
        JButton toggleButton = new JButton();
        toggleButton.setIcon(showIcon);
        toggleButton.setPreferredSize(new Dimension(22, 22));

        toggleButton.addActionListener(e -> {
            boolean isVisible = !panel.isVisible();
            panel.setVisible(isVisible);
            if (isVisible) {
                toggleButton.setIcon(hideIcon);
            } else {
                toggleButton.setIcon(showIcon);
            }
        });

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 2, 4, 2);
        gc.weightx = 0;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.LINE_START;

        togglePanel.add(toggleButton, gc);

        // The Test button takes the rest of the toggle row, centred.
        gc.weightx = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.gridwidth = GridBagConstraints.REMAINDER;

        JButton testButton = new JButton("Test");

        // Sends a timestamped test text with the token and chat ID current at click time. The
        // request runs on the executor and its outcome reaches the callback above.
        testButton.addActionListener(e -> {
            String message = String.format("Test message: %s", new Date());
            BotRequest botRequest = new BotRequest(telegramSettings.getToken());
            TelegramNotifier.sendMessageAsync(telegramApi, new SendMessageRequest(botRequest, telegramSettings.getChatId(), message), executor, callback);
        });
        // The name combines STRATEGY_NAME with a fixed suffix so the component can be found by
        // name.
        testButton.setName(STRATEGY_NAME + ";telegramTestButton");

        togglePanel.add(testButton, gc);

        return telegramPanel;
    }

    /**
     * Goes through the provider's sendUserMessage with a popup, unlike the painter messages, which
     * use api.sendUserMessage.
     */
    public void sendSoundAlert(String text) {
        Layer1ApiSoundAlertMessage sam = Layer1ApiSoundAlertMessage.builder()
                .setTextInfo(text)
                .setSource(SitIndicator.class)
                .setShowPopup(true)
                .build();
        api.getProvider().sendUserMessage(sam);
    }

    /**
     * The three checks are independent, so one message may match more than one branch. Subscribe
     * and unsubscribe are honoured only while broadcasting is enabled in settings.
     */
    public void onUserMessage(Object data) {
        if (enabled && settings.enableBroadcasting && data instanceof final SubscribeMessage message) {
            // The payload must deserialize to a Subscription, or the cast throws. Requests for
            // another alias are ignored.
            final Subscription subscription = (Subscription) Helper.deserialize(message.bytes);
            if (alias.equals(subscription.alias)) {
                sendSnapshot(new SubscriptionHandlers(subscription, message.snapshotsConsumer, message.eventsConsumer));
            }
        }
        if (enabled && settings.enableBroadcasting && data instanceof final UnsubscribeMessage message) {
            final Subscription subscription = (Subscription) Helper.deserialize(message.bytes);
            // Unsubscribing with type ALL removes both the ICEBERGS and STOPS entries of that
            // subscriber. Unsubscribing ICEBERGS leaves its STOPS entry in place.
            subscriptions.removeIf(subscriptionHandlers -> matchesSubscription(subscription, subscriptionHandlers));
        }
        if (enabled && data instanceof final Layer1ApiUserMessageNotification info) {
            if (info.text != null && info.text.startsWith("Aggregating market data events in order to keep up")) {
                // Only the first caller across all instances wins the flag, so the warning dialog
                // appears once.
                if (warningShown.compareAndSet(false, true)) {
                    SwingUtilities.invokeLater(() -> {
                        final String prefix = "The data aggregation mechanism was activated in order to keep up. Note that it seriously<br>" +
                                "affects the " + SHORT_NAME + " add-on and may cause wrong detections.<br>" +
                                "For more information you may visit our ";
                        final String suffix = ".";

                        LinkLabel label = new LinkLabel(
                                prefix,
                                "knowledge base",
                                suffix,
                                "https://bookmap.com/addons/si-on-chart/guide/data-aggregation"
                        );

                        JOptionPane.showMessageDialog(
                                null,
                                label,
                                "Data aggregation warning",
                                JOptionPane.WARNING_MESSAGE
                        );
                    });
                }
                // A timestamp is recorded for every matching notification, even after the warning
                // has been shown.
                aggregationTimestamps.add(api.getProvider().getCurrentTime());
            }
        }
    }

    /**
     * An ALL subscription is stored as one ICEBERGS entry and one STOPS entry, because
     * onIcebergEvent matches types exactly. Each entry is added while the matching tracker
     * collections are locked, in the same step as their contents are copied.
     */
    private Snapshot buildSnapshot(final SubscriptionHandlers subscriptionHandlers) {
        final List<Event> events = new ArrayList<>();
        if (subscriptionHandlers.subscription.type == SubscriptionType.ALL ||
                subscriptionHandlers.subscription.type == SubscriptionType.ICEBERGS) {
            synchronized (icebergTracker.bidEvents) {
                // both collections are locked so the snapshot is taken consistently
                synchronized (icebergTracker.askEvents) {
                    subscriptions.add(new SubscriptionHandlers(
                            new Subscription(subscriptionHandlers.subscription.subscriber, this.alias, SubscriptionType.ICEBERGS),
                            subscriptionHandlers.snapshotHandler,
                            subscriptionHandlers.eventHandler
                    ));
                    // Bid events are copied before ask events. Icebergs are not filtered by any
                    // threshold, unlike the stop chains below.
                    for (final OrderEvent e : icebergTracker.bidEvents) {
                        events.add(new Event(
                                e.order.orderId,
                                e.type,
                                e.time,
                                e.price,
                                e.size,
                                e.order.isBuy,
                                e.tradedSize
                        ));
                    }
                    for (final OrderEvent e : icebergTracker.askEvents) {
                        events.add(new Event(
                                e.order.orderId,
                                e.type,
                                e.time,
                                e.price,
                                e.size,
                                e.order.isBuy,
                                e.tradedSize
                        ));
                    }
                }
            }
        }

        if (subscriptionHandlers.subscription.type == SubscriptionType.ALL ||
                subscriptionHandlers.subscription.type == SubscriptionType.STOPS) {
            synchronized (stopChainTracker.stopChains) {
                subscriptions.add(new SubscriptionHandlers(
                        new Subscription(subscriptionHandlers.subscription.subscriber, this.alias, SubscriptionType.STOPS),
                        subscriptionHandlers.snapshotHandler,
                        subscriptionHandlers.eventHandler
                ));
                for (final StopChain stopChain : stopChainTracker.stopChains) {
                    // Stop chains go through the current display filters: volume at or above
                    // stopsThreshold and, when that option is on, executions on more than one
                    // price.
                    if (stopChain.totalVolume >= settings.stopsThreshold) {
                        if (!settings.showOnlyStopsTBPL || stopChain.hasMultiplePrices()) {
                            // Each chain's order list is read under its own lock while the chain
                            // list lock is still held.
                            synchronized (stopChain.orders) {
                                for (final OrderEvent e : stopChain.orders) {
                                    events.add(new Event(
                                            e.order.orderId,
                                            e.type,
                                            e.time,
                                            e.price,
                                            e.size,
                                            e.order.isBuy,
                                            e.tradedSize
                                    ));
                                }
                            }
                        }
                    }
                }
            }
        }
        // The snapshot keeps the requested type, such as ALL, even though the stored entries were
        // split.
        return new Snapshot(events, this.alias, subscriptionHandlers.subscription.type);
    }

    /**
     * Runs on snapshotExecutor, so building and serializing the snapshot never blocks the message
     * thread, and the subscriptions are registered there rather than on the caller.
     */
    private void sendSnapshot(final SubscriptionHandlers subscriptionHandlers) {
        Thread thread = new Thread("Send snapshot") {
            @Override
            public void run() {
                subscriptionHandlers.snapshotHandler.accept(Helper.serialize(buildSnapshot(subscriptionHandlers)));
            }
        };
        snapshotExecutor.submit(thread);
    }

    /**
     * STOP events go to STOPS entries and every other type to ICEBERGS entries, with one task per
     * matching handler. The isEmpty check skips locking when nobody listens. Tasks share the
     * single snapshot thread, so they run after any snapshot task queued before them.
     */
    public void onIcebergEvent(OrderEvent orderEvent) {
        if (!subscriptions.isEmpty()) {
            final SubscriptionType type = orderEvent.type == OrderEventType.STOP ? SubscriptionType.STOPS : SubscriptionType.ICEBERGS;
            synchronized (subscriptions) {
                for (final SubscriptionHandlers subscriptionHandlers : subscriptions) {
                    if (subscriptionHandlers.subscription.type == type) {
                        snapshotExecutor.submit(new SendEventTask(this, "Send event", subscriptionHandlers, orderEvent));
                    }
                }
            }
        }
    }

    /**
     * The subscriber must be equal. An ALL request matches any entry of that subscriber, and any
     * other type matches only an entry of that exact type.
     */
    private static boolean matchesSubscription(Subscription subscription, final SubscriptionHandlers subscriptionHandlers) {
        return subscriptionHandlers.subscription.subscriber.equals(subscription.subscriber) &&
                (subscription.type == SubscriptionType.ALL ||
                        subscriptionHandlers.subscription.type == subscription.type);
    }

}
