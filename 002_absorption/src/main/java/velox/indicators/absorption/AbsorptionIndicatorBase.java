/*
 * Detects trade absorption per instrument alias and paints it on the chart, with per-alias and
 * global settings panels. An alias becomes active once the indicator is initialized and its
 * settings say enabled. Activation creates an AbsorptionDetector that receives live trades from
 * onTrade, registers a screen-space painter, and subscribes an AbsorptionGenerator. The generator
 * turns trades into TradeEvents, marks chain volumes with markAbsorbed and emits finished events
 * to the platform's data store; collectTrades reads them back and adds the generator's newest
 * trades. acceptSettingsInterface must run before any settings lookup, and the layers-chain
 * message sets initialized and requests the data interface.
 */
package velox.indicators.absorption;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiDataAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterAdapter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;
import velox.api.layer1.layers.utils.SoundSynthHelper;
import velox.api.layer1.messages.GeneratedEventInfo;
import velox.api.layer1.messages.Layer1ApiHistoricalDataLoadedMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.api.layer1.messages.indicators.SettingsAccess;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.StrategyUpdateGeneratorFilter;
import velox.api.layer1.settings.Layer1ConfigSettingsInterface;
import velox.gui.StrategyPanel;
import velox.gui.colors.ColorsConfigItem;
import velox.gui.utils.GuiUtils;
import velox.indicators.absorption.utils.ImageUtils;
import velox.indicators.absorption.utils.LinkLabel;
import velox.indicators.absorption.utils.Utils;

public abstract class AbsorptionIndicatorBase implements Layer1ApiAdminAdapter, Layer1ApiDataAdapter, Layer1ApiFinishable,
		Layer1ApiInstrumentAdapter, Layer1ApiInstrumentSpecificEnabledStateProvider, Layer1CustomPanelsGetter,
		ScreenSpacePainterFactory, Layer1ConfigSettingsInterface {
	private final static boolean IS_DEBUG = false;

	/**
	 * The $-tokens are replaced by formatAlert; the RESET button puts this text back through
	 * getDefaultTemplate.
	 */
	public static final String DEFAULT_ALERT_TEMPLATE = "Absorption $INSTR $PASSIVE_SIDE at $PRICE";

	static final Color DEFAULT_ASKS_COLOR = Color.GREEN;
	static final Color DEFAULT_BIDS_COLOR = Color.MAGENTA;
	/**
	 * The fourth argument is alpha, so the default background is partly transparent.
	 */
	static final Color DEFAULT_BACKGROUND_COLOR = new Color(26, 34, 38, 191);

	/**
	 * Set by acceptSettingsInterface; getSettings and getGlobalSettings dereference it, so they
	 * need that call to have happened first.
	 */
	private SettingsAccess settingsAccess;
	/**
	 * Cache of per-alias settings, loaded on first lookup and guarded by synchronizing on this
	 * map.
	 */
	private final Map<String, Settings> settingsByAlias = new HashMap<>();

	/**
	 * Loaded lazily by getGlobalSettings; drawDot reads the field directly, so it depends on
	 * rebuildDotImages having loaded it first.
	 */
	private GlobalSettings globalSettings = null;
	/**
	 * Set from the version check when the layers chain is created and cleared by finish; most
	 * entry points do nothing while it is false.
	 */
	volatile boolean initialized = false;
	/**
	 * Caches a passed version check so the manifests are scanned again only after finish resets
	 * it.
	 */
	volatile boolean versionChecked = false;
	final Layer1ApiProvider provider;
	BufferedImage bidDotImage;
	BufferedImage askDotImage;
	/**
	 * Arrives asynchronously through the request sent in onUserMessage; collectTrades and
	 * updateSdEstimate return early while it is null.
	 */
	private DataStructureInterface dataInterface;
	/**
	 * Filled on the Swing thread from onInstrumentAdded, so getCustomGuiFor and saveSettings can
	 * run before an alias has its panel.
	 */
	private final Map<String, InstrumentSettingsPanel> instrumentPanels = new HashMap<>();
	private VisualSettingsPanel visualPanel;
	/**
	 * Raw-to-display size factor per alias; getSizeLimit multiplies by it and updateSdEstimate
	 * divides by it.
	 */
	final Map<String, Double> sizeMultipliers = new HashMap<>();
	private final Map<String, Double> pipSizes = new HashMap<>();
	private final Set<String> activeAliases = new HashSet<>();
	private java.util.Timer refreshTimer;
	/**
	 * At most one painter per alias; createScreenSpacePainter disposes the previous one before
	 * replacing it, and deactivate disposes and removes it.
	 */
	private final HashMap<String, AbsorptionHeatmapPainter> painters = new HashMap<>();
	private final HashMap<String, AbsorptionDetector> trackers = new HashMap<>();
	BufferedImage iconImage;
	BufferedImage bidsIcon;
	BufferedImage asksIcon;
	/**
	 * One monitor per alias, created with putIfAbsent before the first activate. Every
	 * synchronized block on tradeLocks.get(alias) needs that entry, and the lock keeps data reads
	 * apart from generator unsubscribe and resubscribe.
	 */
	final Map<String, Object> tradeLocks = new HashMap<>();
	/**
	 * Current generator per alias, replaced or removed only through createGeneratorMessage.
	 */
	final Map<String, AbsorptionGenerator> generators = new HashMap<>();

	/**
	 * Keeps recent trades of one alias, raises their chain volumes as new trades arrive, and emits
	 * each trade once it is older than the time window, when its maxChainSize can no longer grow.
	 */
	private static class AbsorptionGenerator implements StrategyUpdateGenerator, StrategyUpdateGeneratorFilter {

		/**
		 * Updated by setTime and used as the timestamp of each trade built in onTrade.
		 */
		private long currentTime = 0;
		private Consumer<CustomGeneratedEventAliased> generatedEventsConsumer;

		private final String alias;
		/**
		 * Appended in onTrade and read by collectWithGenerator on another thread; the concurrent
		 * deque lets both iterate while the other changes it.
		 */
		ConcurrentLinkedDeque<TradeEvent> recentTrades = new ConcurrentLinkedDeque<>();
		private final Settings settings;
		/**
		 * Fixed at construction, so a new time limit only takes effect when a new generator is
		 * subscribed, as the Apply button does.
		 */
		private final long timeLimitNanos;
		private long lastEmittedTime = 0L;
		/**
		 * Trades already emitted that share lastEmittedTime.
		 */
		List<TradeEvent> emittedAtLastTime = new ArrayList<>();

		AbsorptionGenerator(String alias, Settings settings) {
			this.alias = alias;
			this.settings = settings;
			this.timeLimitNanos = settings.getTimeLimitNanos();
		}

		@Override
		public void setGeneratedEventsConsumer(Consumer<CustomGeneratedEventAliased> consumer) {
			generatedEventsConsumer = consumer;
		}

		@Override
		public Consumer<CustomGeneratedEventAliased> getGeneratedEventsConsumer() {
			return generatedEventsConsumer;
		}

		@Override
		public void onStatus(StatusInfo statusInfo) {
		}

		@Override
		public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
		}

		@Override
		public void onOrderExecuted(ExecutionInfo executionInfo) {
		}

		@Override
		public void onBalance(BalanceInfo balanceInfo) {
		}

		@Override
		public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
			// Updates for other aliases and trades without positive size are ignored.
			if (!this.alias.equals(alias) || size <= 0) return;

			TradeEvent newTrade = new TradeEvent(currentTime, price, size, tradeInfo.isBidAggressor);
			recentTrades.add(newTrade);
			// markAbsorbed of this or any later trade only looks back timeLimitNanos, so trades
			// before finalBefore keep their maxChainSize. With a 10 ms window and a trade at
			// 1,000,000,000 ns, finalBefore is 990,000,000.
			long finalBefore = newTrade.time - timeLimitNanos;
			// Final trades stay one more second before removal, so collectWithGenerator can still
			// find those not yet visible in the data store.
			long removeBefore = finalBefore - 1000_000_000L;

			// Trades older than the time window are final: emit them once and drop the oldest ones
			Iterator<TradeEvent> it = recentTrades.iterator();
			while (it.hasNext()) {
				TradeEvent te = it.next();
				// Stops at the first trade not yet final, which relies on the deque holding trades
				// in time order.
				if (te.time >= finalBefore) break;
				// A trade removed here is still emitted below if it never was.
				if (te.time < removeBefore) it.remove();
				// lastEmittedTime and emittedAtLastTime make each final trade be emitted exactly
				// once, even though the loop walks the same old trades again on every new trade.
				// Trades sharing one timestamp are told apart by emittedAtLastTime.contains.
				if (te.time > lastEmittedTime) {
					// setGeneratedEventsConsumer must have been called before trades arrive.
					generatedEventsConsumer.accept(new CustomGeneratedEventAliased(te, alias));
					lastEmittedTime = te.time;
					emittedAtLastTime.clear();
					emittedAtLastTime.add(te);
				} else if (te.time == lastEmittedTime && !emittedAtLastTime.contains(te)) {
					generatedEventsConsumer.accept(new CustomGeneratedEventAliased(te, alias));
					emittedAtLastTime.add(te);
				}
			}
			// This runs after the new trade is appended, since markAbsorbed skips the deque's last
			// element on the assumption that it is newTrade itself.
			markAbsorbed(newTrade, recentTrades, timeLimitNanos, settings);
		}

		@Override
		public void onMarketMode(String alias, MarketMode marketMode) {
		}

		@Override
		public void onDepth(String alias, boolean isBid, int price, int size) {
		}

		@Override
		public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		}

		@Override
		public void onInstrumentRemoved(String alias) {
		}

		@Override
		public void onInstrumentNotFound(String symbol, String exchange, String type) {
		}

		@Override
		public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
		}

		@Override
		public void onUserMessage(Object data) {
		}

		@Override
		public void setTime(long currentTime) {
			this.currentTime = currentTime;
		}

		@Override
		public Set<StrategyUpdateGeneratorEventType> getGeneratorUpdateTypes() {
			// Asks the platform for trade and instrument updates only.
			Set<StrategyUpdateGeneratorEventType> types = new HashSet<>();
			types.add(StrategyUpdateGeneratorEventType.TRADES);
			types.add(StrategyUpdateGeneratorEventType.INSTRUMENTS);
			return types;
		}

		@Override
		public Set<String> getGeneratorAliases() {
			// Limits this generator to its own alias.
			return Collections.singleton(alias);
		}
	}

	/**
	 * Registers this object for every listener interface it implements and loads the icon, which
	 * throws if the resource is missing.
	 */
	public AbsorptionIndicatorBase(Layer1ApiProvider provider) {
		this.provider = provider;
		ListenableHelper.addListeners(provider, this);
		iconImage = loadIcon(getIconName());
	}

	abstract String getIndicatorName();

	abstract String getVersion();

	String getDefaultTemplate() {
		return DEFAULT_ALERT_TEMPLATE;
	}

	Color getDefaultAsksColor() {
		return DEFAULT_ASKS_COLOR;
	}

	Color getDefaultBidsColor() {
		return DEFAULT_BIDS_COLOR;
	}

	/**
	 * Base name of the PNG loaded from /resources/icons/.
	 */
	String getIconName() {
		return "Absorption";
	}

	@Override
	public ScreenSpacePainter createScreenSpacePainter(String indicatorName, String instrumentAlias, ScreenSpaceCanvasFactory canvasFactory) {
		// The name check matches the id "<indicatorName>:<alias>" built in activate; any other
		// request, or any request before initialization, gets a painter that draws nothing.
		if (initialized && indicatorName.endsWith(getIndicatorName() + ":" + instrumentAlias)) {
			AbsorptionHeatmapPainter oldPainter = painters.get(instrumentAlias);

			if (oldPainter != null) oldPainter.dispose();

			AbsorptionHeatmapPainter newPainter = new AbsorptionHeatmapPainter(instrumentAlias, canvasFactory, this);
			painters.put(instrumentAlias, newPainter);
			return newPainter;
		} else {
			return new ScreenSpacePainterAdapter() {
			};
		}
	}

	/**
	 * Debounces changes: every call saves settings, cancels the pending timer and schedules one
	 * refresh a second later, so dragging a control yields a single recalculation. The timer
	 * thread is a daemon.
	 */
	private void scheduleRecalc(String alias, boolean purgeStale) {
		saveSettings(alias);

		if (refreshTimer != null) {
			refreshTimer.cancel();
		}

		refreshTimer = new Timer(true);
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshAbsorption(alias, purgeStale);
			}
		}, 1000L);
	}

	/**
	 * In automatic mode with purgeStale, recomputes the size limit from the last SD interval, and
	 * that path refreshes the painter itself; otherwise only the painter is refreshed.
	 */
	private void refreshAbsorption(String alias, boolean purgeStale) {
		AbsorptionHeatmapPainter painter = this.painters.get(alias);
		// Nothing to refresh until the chart has created the painter.
		if (!initialized || painter == null) return;

		saveSettings(alias);

		Settings settings = getSettings(alias);
		if (purgeStale && settings.autoMode) {
			long currentTime = provider.getCurrentTime();
			AbsorptionDetector tracker = trackers.get(alias);
			if (tracker != null) {
				tracker.setLastRecalcTime(currentTime);
			}
			long fromTime = currentTime - settings.getSdIntervalNanos();
			updateSdEstimate(fromTime, currentTime, alias);
		} else {
			painter.refresh();
		}
	}

	/**
	 * Scans every MANIFEST.MF on the context class loader for the version attribute; a manifest
	 * without it is skipped.
	 */
	private boolean checkVersion(boolean inTheMiddle) {
		if (versionChecked) return true;
		try {
			Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources("META-INF/MANIFEST.MF");
			while (resources.hasMoreElements()) {
				try (InputStream inputStream = resources.nextElement().openStream()) {
					if (inputStream != null) {
						String value = new Manifest(inputStream).getMainAttributes().getValue("BookMap-version");
						// An older version fails the check; the dialog is shown only when called
						// with inTheMiddle set. It compares version strings as text, ignoring case.
						if (value != null && value.compareToIgnoreCase("7.1.0 build:57") < 0) {
							if (inTheMiddle) {
								String assist = "To download the latest beta version click ";
								JOptionPane.showMessageDialog(null, new LinkLabel("This Bookmap version " + value + " does not support the Absorption indicator. " + assist, "here", ".", "http://downloads.example/current/beta"), "Incompatible version", JOptionPane.INFORMATION_MESSAGE);
							}
							return false;
						}
					} else {
						Log.error("MANIFEST.MF not found.");
					}
				}
			}
		} catch (IOException e) {
			// An IOException ends the scan and counts as a pass.
			e.printStackTrace();
		}
		// After the first pass that finds no older version, later calls return at once.
		versionChecked = true;
		return true;
	}

	/**
	 * Returns only trades whose chain volume reached the current size limit, split by side.
	 */
	OrderQueues collectTrades(long fromTime, long toTime, String alias) {
		if (dataInterface == null) return new OrderQueues();

		List<Object> rawTrades;
		// Shares the alias lock with generator swaps, so this read never overlaps an unsubscribe
		// and resubscribe.
		synchronized (tradeLocks.get(alias)) {
			rawTrades = dataInterface.get(this.getClass(), alias, fromTime, toTime, alias);
		}

		return collectWithGenerator(rawTrades, alias, toTime);
	}

	/**
	 * Converts the display limit to raw units. nextDown absorbs float error before rounding up:
	 * 0.07 × 100 gives 7.000000000000001, nextDown makes it 7.0 and ceil keeps 7 instead of 8; an
	 * exact 7.0 becomes 6.999… and still rounds to 7. Unknown aliases use factor 1.
	 */
	int getSizeLimit(String alias) {
		return (int) Math.ceil(Math.nextDown(getSettings(alias).sizeLimit * sizeMultipliers.getOrDefault(alias, 1.0)));
	}

	/**
	 * Buckets trades by price, or all into a single bucket under the null key when prices are not
	 * separated; HashMap accepts the null key. Trades with non-positive size are skipped.
	 */
	private Map<Double, OrderQueues> groupByPrice(List<Object> rawTrades, boolean separatePrices) {
		Map<Double, OrderQueues> tradesGrouped = new HashMap<>();
		for (Object o : rawTrades) {
			TradeEvent trade = (TradeEvent) o;
			if (trade.size <= 0) {
				continue;
			}

			Double price = separatePrices ? trade.price : null;
			OrderQueues tradeQueues = tradesGrouped.get(price);

			if (tradeQueues == null) {
				tradeQueues = new OrderQueues();
				tradesGrouped.put(price, tradeQueues);
			}

			if (trade.isBid) {
				tradeQueues.bids.add(trade);
			} else {
				tradeQueues.asks.add(trade);
			}
		}
		return tradesGrouped;
	}

	/**
	 * Combines stored trades with the generator's newer, not yet stored ones, both filtered by the
	 * size limit.
	 */
	private OrderQueues collectWithGenerator(List<Object> rawTrades, String alias, long toTime) {
		OrderQueues queues = new OrderQueues();
		int sizeLimit = getSizeLimit(alias);

		for (Object o : rawTrades) {
			TradeEvent trade = (TradeEvent) o;
			if (trade.maxChainSize >= sizeLimit) {
				if (trade.isBid) {
					queues.bids.add(trade);
				} else {
					queues.asks.add(trade);
				}
			}
		}

		// The last stored trade is taken as the latest; generator trades strictly after it are
		// added so stored ones are not counted twice. With no stored trades every generator trade
		// up to toTime qualifies.
		long lastTime = rawTrades.isEmpty() ? 0L : ((TradeEvent)rawTrades.get(rawTrades.size() - 1)).time;
		synchronized (tradeLocks.get(alias)) {
			AbsorptionGenerator generator = generators.get(alias);
			if (generator != null) {
				for (TradeEvent te : generator.recentTrades) {
					if (te.time > lastTime && te.time <= toTime && te.maxChainSize >= sizeLimit) {
						if (te.isBid) {
							queues.bids.add(te);
						} else {
							queues.asks.add(te);
						}
					}
				}
			}
		}
		return queues;
	}

	/**
	 * Square ARGB images dotsSize pixels wide, so the painter can draw each dot as an image.
	 */
	private void rebuildDotImages() {
		GlobalSettings gs = getGlobalSettings();
		bidDotImage = new BufferedImage(gs.dotsSize, gs.dotsSize, BufferedImage.TYPE_INT_ARGB);
		drawDot(bidDotImage, true);
		askDotImage = new BufferedImage(gs.dotsSize, gs.dotsSize, BufferedImage.TYPE_INT_ARGB);
		drawDot(askDotImage, false);
	}

	/**
	 * Draws a translucent grey outer shape and a coloured inner shape inset by the border. Size 20
	 * gives a 16×16 inner shape at (2,2); sizes below 5 drop the border, so a size-4 dot is fully
	 * coloured.
	 */
	private void drawDot(BufferedImage image, boolean bid) {
		Graphics g = image.getGraphics();
		Color c = new Color(128, 128, 128, 128);
		int border = 2;
		if (globalSettings.dotsSize < border * 2 + 1) {
			border = 0;
		}
		switch (globalSettings.dotsShape) {
		case ROUND:
			g.setColor(c);
			g.fillOval(0, 0, globalSettings.dotsSize, globalSettings.dotsSize);
			g.setColor(bid ? globalSettings.bidsColor : globalSettings.asksColor);
			g.fillOval(border, border, globalSettings.dotsSize - border * 2,
					globalSettings.dotsSize - border * 2);
			break;
		case RECTANGLE:
			g.setColor(c);
			g.fillRect(0, 0, globalSettings.dotsSize, globalSettings.dotsSize);
			g.setColor(bid ? globalSettings.bidsColor : globalSettings.asksColor);
			g.fillRect(border, border, globalSettings.dotsSize - border * 2,
					globalSettings.dotsSize - border * 2);
			break;
		// An unknown shape leaves the image transparent.
		default:
			Log.error("Unknown absorption indicator dots shape type: " + globalSettings.dotsShape);
			break;
		}
		g.dispose();
	}

	/**
	 * Records the alias's size factor and pip size, then pulls a stored time limit back into the
	 * range its spinner allows for this feed. With isTrueData, a value below 1500 ms becomes 2500;
	 * with isDxFeed, above 5000 becomes 10; on other feeds, above 1000 becomes 10, so 3000 ms
	 * turns into 10 ms.
	 */
	@Override
	public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		this.sizeMultipliers.put(alias, instrumentInfo.sizeMultiplier);
		pipSizes.put(alias, instrumentInfo.pips);
		boolean isTrueData = instrumentInfo.type != null && instrumentInfo.type.endsWith("@EXT:velox.api.layer0.adapters.truedata.TrueDataProvider");
		boolean isDxFeed = instrumentInfo.type != null && instrumentInfo.type.endsWith("@DXFEED");
		Settings settings = getSettings(alias);
		if (isTrueData && settings.getTimeLimitMillis() < 1500) {
			settings.setTimeLimitMillis(2500);
		} else if (!isTrueData && !isDxFeed && settings.getTimeLimitMillis() > 1000) {
			settings.setTimeLimitMillis(10);
		} else if (isDxFeed && settings.getTimeLimitMillis() > 5000) {
			settings.setTimeLimitMillis(10);
		}

		// The panel is created later on the Swing thread; getCustomGuiFor returns no panels until
		// it exists.
		SwingUtilities.invokeLater(() -> instrumentPanels.put(alias, new InstrumentSettingsPanel(alias, isTrueData, isDxFeed)));
		// The lock must exist before activate, since later deactivate and data reads synchronize
		// on it.
		if (initialized && getSettings(alias).isEnabled) {
			tradeLocks.putIfAbsent(alias, new Object());
			activate(alias);
		}
	}

	@Override
	public void onInstrumentRemoved(String alias) {
		deactivate(alias);
		sizeMultipliers.remove(alias);
		instrumentPanels.remove(alias);
		pipSizes.remove(alias);
	}

	/**
	 * Clears both flags so a new start checks the version again. activeAliases is copied because
	 * deactivate removes from it while the loop runs. Alerts for every alias are cancelled,
	 * including those playing.
	 */
	@Override
	public void finish() {
		initialized = false;
		versionChecked = false;
		if (refreshTimer != null) refreshTimer.cancel();
		Set<String> set = new HashSet<>(activeAliases);
		for (String alias : set) {
			deactivate(alias);
		}
		cancelSoundAlerts(true, null);
	}

	/**
	 * Builds new panels on each call but reuses the stored Swing components; Swing gives a
	 * component only one parent, so adding them here moves them out of panels built earlier.
	 * Returns no panels until both the alias's panel and the shared visual panel exist.
	 */
	@Override
	public StrategyPanel[] getCustomGuiFor(String alias, String indicatorFullName) {
		Settings settings = getSettings(alias);
		boolean enabled = initialized && settings.isEnabled;
		InstrumentSettingsPanel instrPanel = instrumentPanels.get(alias);

		if (instrPanel == null || visualPanel == null) return new StrategyPanel[] {};

		// The visual panel is shared by all aliases; its listeners apply changes to the painter of
		// whichever alias last asked for panels.
		visualPanel.alias = alias;
		StrategyPanel panel1 = new StrategyPanel("Settings for " + alias);
		panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));
		JPanel tp = new JPanel();
		tp.setLayout(new FlowLayout());
		tp.add(new JLabel("If within "));
		tp.add(instrPanel.timeLimitSpinner);
		tp.add(new JLabel(" seconds the traded volume "));
		tp.add(new JLabel("was greater or equal to "));
		tp.add(instrPanel.minVolumeSpinner);
		tp.add(new JLabel(","));
		tp.add(new JLabel("mark the chart."));
		tp.setPreferredSize(new Dimension(300, 75));
		tp.setMinimumSize(new Dimension(300, 75));
		panel1.add(tp);

		// Only the sweeps variant shows the minimum price level count.
		if (settings.isSweeps) {
			JPanel psp = new JPanel();
			psp.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = 0;
			c.gridy = 0;
			psp.add(new JLabel("Min price levels"), c);
			c.gridx++;
			psp.add(instrPanel.minLevelsSpinner, c);
			panel1.add(psp);
		}

		JPanel applyPanel = new JPanel();
		applyPanel.add(instrPanel.applyButton);
		panel1.add(applyPanel);

		JPanel autoSettings = new JPanel();
		autoSettings.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		autoSettings.setLayout(new GridBagLayout());
		GridBagConstraints c1 = new GridBagConstraints();
		c1.fill = GridBagConstraints.HORIZONTAL;
		c1.insets = new Insets(5, 5, 5, 5);
		c1.anchor = GridBagConstraints.LINE_START;
		c1.weightx = 1;
		c1.gridx = 0;
		c1.gridy = 0;
		c1.gridwidth = GridBagConstraints.REMAINDER;
		autoSettings.add(new JSeparator(SwingConstants.HORIZONTAL), c1);
		c1.gridwidth = GridBagConstraints.RELATIVE;
		c1.gridy++;
		autoSettings.add(instrPanel.autoModeCheckbox, c1);
		c1.gridy++;
		autoSettings.add(new JLabel("SD interval, minutes"), c1);
		c1.gridx = 1;
		autoSettings.add(instrPanel.sdIntervalSpinner, c1);
		c1.gridx = 0;
		c1.gridy++;
		autoSettings.add(new JLabel("SD multiplier"), c1);
		c1.gridx = 1;
		autoSettings.add(instrPanel.sdPanel, c1);
		panel1.add(autoSettings);

		StrategyPanel soundAlertPanel = buildSoundAlertPanel(alias, instrPanel.alertTemplateField);

		StrategyPanel panel = new StrategyPanel("Visual settings (global)");
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 3;
		panel.add(visualPanel.showIconsCheckbox, c);
		c.gridy++;
		panel.add(new JLabel("Icons size"), c);
		c.gridy++;
		panel.add(new JLabel("Icons offset"), c);
		c.gridy++;
		panel.add(new JLabel("Offset line width"), c);
		c.gridy++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(new JSeparator(SwingConstants.HORIZONTAL), c);
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.gridy++;
		panel.add(visualPanel.showDotsCheckbox, c);
		c.gridy++;
		panel.add(new JLabel("Dots size"), c);
		c.gridy++;
		panel.add(new JLabel("Dots shape"), c);
		c.gridy++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(new JSeparator(SwingConstants.HORIZONTAL), c);
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.gridy++;
		// The colour labels change wording with isSweeps; the colour items added below stay in the
		// same rows.
		panel.add(new JLabel((settings.isSweeps ? "Aggressive Buyers" : "Passive Sellers") + " color"), c);
		c.gridy++;
		panel.add(new JLabel((settings.isSweeps ? "Aggressive Sellers" : "Passive Buyers") + " color"), c);
		c.gridy++;
		panel.add(new JLabel("Background color"), c);

		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 2;
		panel.add(visualPanel.showVolumeCheckbox, c);
		c.gridy++;
		panel.add(visualPanel.iconsPanel, c);
		c.gridy++;
		panel.add(visualPanel.iconOffsetPanel, c);
		c.gridy++;
		panel.add(visualPanel.offsetLinePanel, c);
		// Skips the separator row and the showDots row, so dotsPanel sits in row 6 beside the
		// "Dots size" label.
		c.gridy += 3;
		panel.add(visualPanel.dotsPanel, c);
		c.gridy++;
		panel.add(visualPanel.dotsShapeCombo, c);
		// Skips the second separator so the colour items line up with rows 9 to 11.
		c.gridy += 2;
		panel.add(visualPanel.bidsColorItem, c);
		c.gridy++;
		panel.add(visualPanel.asksColorItem, c);
		c.gridy++;
		panel.add(visualPanel.backgroundColorItem, c);

		StrategyPanel version = new StrategyPanel(null);
		version.setLayout(new BorderLayout());
		version.add(new JLabel(getIndicatorName() + " " + getVersion()), BorderLayout.EAST);

		StrategyPanel[] panels = new StrategyPanel[] { panel1, soundAlertPanel, panel, version };
		for (StrategyPanel sp : panels) {
			// Every panel follows the enabled state; when enabled, automatic mode decides whether
			// the manual volume or the SD controls are editable.
			GuiUtils.setPanelEnabled(sp, enabled);
		}
		if (enabled) {
			instrPanel.minVolumeSpinner.setEnabled(!instrPanel.autoModeCheckbox.isSelected());
			instrPanel.sdIntervalSpinner.setEnabled(instrPanel.autoModeCheckbox.isSelected());
			instrPanel.sdMultiplierSlider.setEnabled(instrPanel.autoModeCheckbox.isSelected());
			instrPanel.sdValueLabel.setEnabled(instrPanel.autoModeCheckbox.isSelected());
			// Apply stays disabled unless a time limit or level change is waiting.
			if (!instrPanel.dirty) instrPanel.applyButton.setEnabled(false);
		}

		return panels;
	}
	@Override
	public void onUserMessage(Object data) {
		// Only the chain-created message aimed at this exact class triggers initialization.
		if (data.getClass() == UserMessageLayersChainCreatedTargeted.class) {
			if (((UserMessageLayersChainCreatedTargeted) data).targetClass == this.getClass()) {
				initialized = checkVersion(false);
				if (initialized) {
					// The data interface arrives later through the callback.
					provider.sendUserMessage( new Layer1ApiDataInterfaceRequestMessage(received -> dataInterface = received));
				}
			}
		} else if (data instanceof Layer1ApiHistoricalDataLoadedMessage) {
			Layer1ApiHistoricalDataLoadedMessage msg = (Layer1ApiHistoricalDataLoadedMessage) data;
			Settings settings = getSettings(msg.alias);
			if (initialized && settings.isEnabled) {
				// Restarts the generator on a separate thread once history has loaded: under the
				// alias lock the old generator is unsubscribed and a fresh one subscribed. The
				// alias must still be active with a generator, so a deactivated alias is never
				// resubscribed.
				new Thread(() -> {
					synchronized (tradeLocks.get(msg.alias)) {
						if (activeAliases.contains(msg.alias) && generators.containsKey(msg.alias)) {
							provider.sendUserMessage(createGeneratorMessage(false, msg.alias));
							provider.sendUserMessage(createGeneratorMessage(true, msg.alias));
						}
					}
				}, getIndicatorName() + " generator restart").start();
			}
		}
	}

	/**
	 * settingsAccess must be stored first, because rebuildDotImages loads global settings through
	 * it; the tints then read the field it loaded.
	 */
	@Override
	public void acceptSettingsInterface(SettingsAccess settingsInterface) {
		this.settingsAccess = settingsInterface;
		SwingUtilities.invokeLater(() -> visualPanel = new VisualSettingsPanel());
		rebuildDotImages();
		bidsIcon = ImageUtils.tintImage(iconImage, globalSettings.bidsColor);
		asksIcon = ImageUtils.tintImage(iconImage, globalSettings.asksColor);
	}

	/**
	 * The first lookup for an alias loads and caches its settings object, so later callers share
	 * and change the same instance.
	 */
	protected Settings getSettings(String alias) {
		synchronized (settingsByAlias) {
			Settings settings = settingsByAlias.get(alias);
			if (settings == null) {
				settings = settingsAccess.getSettings(alias, getIndicatorName(), Settings.class);
				settingsByAlias.put(alias, settings);
			}
			return settings;
		}
	}

	/**
	 * Loads once and then returns the same object, which the visual panel listeners change in
	 * place.
	 */
	protected GlobalSettings getGlobalSettings() {
		if (globalSettings == null) {
			globalSettings = settingsAccess.getSettings(null, getIndicatorName(), GlobalSettings.class);
		}
		return globalSettings;
	}

	/**
	 * Copies every value from the alias's panel into its Settings and persists them, then brings
	 * activation in line with isEnabled. For example, after the checkbox is turned on the alias is
	 * enabled but not active, so its lock is created and it is activated. It needs the alias's
	 * panel to exist.
	 */
	protected void saveSettings(String alias) {
		if (!initialized) return;
		boolean enabled, active;
		synchronized (settingsByAlias) {
			Settings settings = getSettings(alias);
			enabled = settings.isEnabled;
			active = activeAliases.contains(alias);

			InstrumentSettingsPanel panel = instrumentPanels.get(alias);

			settings.sizeLimit = panel.getMinVolume();
			settings.setTimeLimitMillis(panel.getTimeLimitMillis());
			settings.alertEnabled = panel.isSoundAlertEnabled();
			settings.autoMode = panel.isAutoMode();
			settings.setSdIntervalMinutes(panel.getSdIntervalMinutes());
			settings.setRecalcSdIntervalMinutes(panel.getRecalcSdIntervalMinutes());
			settings.sdMultiplier = panel.getSdMultiplier();
			settings.alertTemplate = panel.getAlertTemplate();
			settings.alias = alias;
			settings.minLevels = panel.getMinLevels();
			settingsAccess.setSettings(alias, getIndicatorName(), settings, Settings.class);
		}

		// Nothing to start or stop when activation already matches the setting.
		if (enabled == active) return;

		if (enabled) {
			tradeLocks.putIfAbsent(alias, new Object());
			activate(alias);
		} else {
			deactivate(alias);
		}
	}

	/**
	 * Persists the shared settings, redraws dot images and tinted icons from them, then asks the
	 * given alias's painter to redraw.
	 */
	protected void applyGlobalSettings(String alias) {
		GlobalSettings gs = getGlobalSettings();
		settingsAccess.setSettings(null, getIndicatorName(), gs, GlobalSettings.class);
		rebuildDotImages();
		if (iconImage != null) {
			bidsIcon = ImageUtils.tintImage(iconImage, gs.bidsColor);
			asksIcon = ImageUtils.tintImage(iconImage, gs.asksColor);
		}
		AbsorptionHeatmapPainter painter = painters.get(alias);
		if (painter != null) {
			painter.onMoveEnd();
		}
	}

	@Override
	public void onStrategyCheckboxEnabled(String alias, boolean enabled) {
		// This is the only caller that lets checkVersion show the incompatibility dialog.
		if (!checkVersion(true)) return;
		if (!initialized) return;

		Settings currentSettings = getSettings(alias);
		// The flag is stored before saveSettings, which then activates or deactivates the alias
		// from it.
		currentSettings.isEnabled = enabled;
		saveSettings(alias);

		if (!enabled) {
			cancelSoundAlerts(true, alias);
		}
	}

	@Override
	public boolean isStrategyEnabled(String alias) {
		return getSettings(alias).isEnabled && checkVersion(false);
	}

	/**
	 * Builds a filter that cancels this class's alerts for one alias, or for all when alias is
	 * null. Pending alerts and those with no status yet are always cancelled; alerts already
	 * playing only when playing is true. The cast expects the listener to be a SoundAlertListener,
	 * as on the test alert built here.
	 */
	void cancelSoundAlerts(boolean playing, String alias) {
		final Class source = this.getClass();
		Layer1ApiSoundAlertCancelMessage.Layer1ApiSoundMessagesFilter filter = new Layer1ApiSoundAlertCancelMessage.Layer1ApiSoundMessagesFilter() {
			@Override
			public boolean shouldCancelMessage(Layer1ApiSoundAlertMessage message) {
				if (message.source == source && (alias == null || alias.equals(message.metadata))) {
					SoundAlertListener listener = (SoundAlertListener) message.statusListener;
					return listener.status == Layer1ApiSoundAlertMessage.SoundAlertStatus.PENDING
							|| listener.status == null
							|| (playing && listener.status == Layer1ApiSoundAlertMessage.SoundAlertStatus.PLAYING);
				}
				return false;
			}
		};
		Layer1ApiSoundAlertCancelMessage cancel = new Layer1ApiSoundAlertCancelMessage(this.getClass(), filter);
		provider.sendUserMessage(cancel);
	}

	/**
	 * Subscribing builds a generator from the alias's current settings and replaces the stored
	 * one; unsubscribing removes the stored one and passes it along, which is null if none was
	 * stored. The event info declares TradeEvent as the generated type.
	 */
	private Layer1ApiUserMessageAddStrategyUpdateGenerator createGeneratorMessage(boolean subscribe, String alias) {
		AbsorptionGenerator generator;
		if (subscribe) {
			generator = new AbsorptionGenerator(alias, getSettings(alias));
			generators.put(alias, generator);
		} else {
			generator = generators.remove(alias);
		}
		return new Layer1ApiUserMessageAddStrategyUpdateGenerator(this.getClass(), alias, subscribe, true, true, generator, new GeneratedEventInfo[] { new GeneratedEventInfo(TradeEvent.class) });
	}

	/**
	 * Sets the size limit to mean plus sdMultiplier population standard deviations of cluster
	 * volumes. Clusters of 10, 20 and 30 give mean 20 and SD 8.165; with multiplier 1.5 the raw
	 * limit is 32.25. No clusters give NaN, and then only a warning is logged.
	 */
	void updateSdEstimate(long fromTime, long toTime, String alias) {
		if (dataInterface == null) return;
		Settings settings = getSettings(alias);
		List<Object> rawTrades;
		synchronized (tradeLocks.get(alias)) {
			rawTrades = dataInterface.get(this.getClass(), alias, fromTime, toTime, alias);
		}
		// With priceMatters, clusters are formed separately for each price.
		Map<Double, OrderQueues> groupedTrades = groupByPrice(rawTrades, settings.priceMatters);
		List<Integer> clusterVolumes = new ArrayList<>();
		for (OrderQueues tradeQueues : groupedTrades.values()) {
			collectClusters(tradeQueues.bids, clusterVolumes, settings);
			collectClusters(tradeQueues.asks, clusterVolumes, settings);
		}

		int sum = 0;
		for (Integer vol : clusterVolumes) {
			sum += vol;
		}
		double mean = (double) sum / clusterVolumes.size();
		double sqDiffSum = 0;
		for (Integer vol : clusterVolumes) {
			sqDiffSum += Math.pow(vol - mean, 2);
		}
		double sd = Math.sqrt(sqDiffSum / clusterVolumes.size());
		if (!Double.isNaN(sd)) {
			double sizeMultiplier = sizeMultipliers.get(alias);
			// Converts the raw limit back to display units.
			double size = (mean + sd * settings.sdMultiplier) / sizeMultiplier;
			// The scale keeps the decimals of one display unit. Factor 10 gives scale 1, so 3.225
			// becomes 3.2. Factor 1 gives 0, so 32.25 becomes 32. Factor 0.5 gives log10 −0.301,
			// truncated to 0 and lowered to −1, so 64.5 rounds to 60.
			int scale = (int) Math.log10(sizeMultiplier);
			if (scale <= 0 && scale != Math.log10(sizeMultiplier)) scale--;
			BigDecimal newSizeLimit = BigDecimal.valueOf(size).setScale(scale, RoundingMode.HALF_UP);
			// Spinner, settings and painter are changed on the Swing thread; setting the spinner
			// also fires its own change listener.
			SwingUtilities.invokeLater(() -> {
				InstrumentSettingsPanel instrPanel = instrumentPanels.get(alias);
				if (instrPanel != null) {
					instrPanel.setMinVolume(newSizeLimit.doubleValue());
				}
				saveSettings(alias);
				AbsorptionHeatmapPainter painter = painters.get(alias);
				if (painter != null) {
					painter.refresh();
				}
			});
		} else {
			Log.warn("SD calculation gave result " + sd);
		}
	}

	/**
	 * Splits one side's trades into fixed windows, each starting at the first trade that did not
	 * fit the previous one. With a 1 s window, trades at 0, 0.5 and 1.2 s of sizes 3, 4 and 5 give
	 * clusters 7 and 5. The input is taken to be in time order.
	 */
	private void collectClusters(Deque<TradeEvent> trades, List<Integer> clustersCollection,
			Settings settings) {
		long timeLimitNanos = settings.getTimeLimitNanos();
		Chain<TradeEvent> ch = new Chain<>();
		for (TradeEvent trade : trades) {
			if (ch.volume > 0) {
				if (trade.time <= ch.endTime) {
					ch.volume += trade.size;
				} else {
					clustersCollection.add(ch.volume);
					ch.startTime = trade.time;
					ch.endTime = trade.time + timeLimitNanos;
					ch.volume = trade.size;
				}
			} else if (ch.volume == 0) {
				ch.startTime = trade.time;
				ch.endTime = trade.time + timeLimitNanos;
				ch.volume = trade.size;
			}
		}
		if (ch.volume > 0) {
			clustersCollection.add(ch.volume);
		}
	}

	/**
	 * Builds the alert section around the alias's shared template field; the example line formats
	 * price 50 and volume 100 with passive sellers.
	 */
	private StrategyPanel buildSoundAlertPanel(String alias, JTextField alertTemplateField) {
		Settings settings = getSettings(alias);
		StrategyPanel panel = new StrategyPanel("Sound alert for " + alias);
		panel.setLayout(new GridBagLayout());
		JLabel alertExamplePriceLabel = new JLabel("");

		Runnable calculateAlertExample = () -> {
			// Saves first so formatAlert reads the template now in the field.
			saveSettings(alias);
			String alertText = formatAlert(alias, 50.0, 100.0, pipSizes.get(alias), sizeMultipliers.get(alias), true);
			alertExamplePriceLabel.setText("Example: " + alertText);
			alertExamplePriceLabel.setToolTipText("Example: " + alertText);
		};

		DocumentListener textFieldDocListener = new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				onDocumentChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				onDocumentChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				onDocumentChanged();
			}

			public void onDocumentChanged() {
				calculateAlertExample.run();
			}
		};
		// The field is shared by every panel built for this alias, so the previous panel's listener
		// is dropped first.
		alertTemplateField.getDocument().removeDocumentListener((DocumentListener) alertTemplateField.getClientProperty(DocumentListener.class));
		alertTemplateField.putClientProperty(DocumentListener.class, textFieldDocListener);
		alertTemplateField.getDocument().addDocumentListener(textFieldDocListener);
		calculateAlertExample.run();

		JButton resetButton = new JButton("RESET");
		resetButton.addActionListener(e -> {
			// Setting the text also fires the document listener, which refreshes the example
			// again.
			settings.alertTemplate = getDefaultTemplate();
			alertTemplateField.setText(settings.alertTemplate);
			calculateAlertExample.run();
		});

		String tooltipText = "<html>" + "Voice message template" + "<br>$INSTRUMENT - full instrument name"
				+ "<br>$INSTR - instrument name without @exchange part" + "<br>$SIDE - buyers or sellers aggressors"
				+ "<br>$PASSIVE_SIDE - buyers or sellers passive" + "<br>$PRICE - price"
				+ "<br>$VOLUME - current absorption volume" + "<br>" + "</html>";
		InfoButton infoButton = new InfoButton("?", tooltipText);

		JButton testAlert = new JButton("Test alert");
		testAlert.addActionListener(e -> {
			String exampleText = alertExamplePriceLabel.getText();
			// Speaks the example text and sends it with the alias as metadata and a
			// SoundAlertListener, so cancelSoundAlerts can match and cancel it.
			byte[] sound = SoundSynthHelper.synthesize(exampleText);
			Layer1ApiSoundAlertMessage message = new Layer1ApiSoundAlertMessage(sound, "Test alert(" + exampleText + ")",
					1, null, new SoundAlertListener(), this.getClass(), alias);
			provider.sendUserMessage(message);
		});

		GridBagConstraints pc = new GridBagConstraints();
		pc.gridx = 0;
		pc.gridy = 0;
		pc.fill = GridBagConstraints.HORIZONTAL;
		pc.weightx = 1;
		pc.gridwidth = 1;
		pc.anchor = GridBagConstraints.EAST;
		pc.insets = new Insets(5, 5, 5, 5);
		panel.add(instrumentPanels.get(alias).soundAlertCheckbox, pc);
		pc.gridy++;
		panel.add(alertTemplateField, pc);
		pc.weightx = 0;
		pc.gridy++;
		pc.gridwidth = 2;
		panel.add(alertExamplePriceLabel, pc);
		pc.gridx += 2;
		pc.gridwidth = 1;
		panel.add(testAlert, pc);
		pc.gridy--;
		panel.add(resetButton, pc);
		pc.gridx--;
		panel.add(infoButton, pc);
		return panel;
	}

	/**
	 * Fills the alias's template. The price is rounded half-up to the decimals Utils.countDecimals
	 * gives for pipSize; the volume uses log10 of the size factor, so factor 100 turns 12.345 into
	 * 12.35 and factor 1 turns 100.0 into "100". Trailing zeros are stripped. With sellers true,
	 * the passive side is "sellers" and the aggressor "buyers".
	 */
	String formatAlert(String alias, double price, double volume, double pipSize, double sizeMultiplier, boolean sellers) {
		Settings settings = getSettings(alias);
		String priceStr = BigDecimal.valueOf(price).setScale(Utils.countDecimals(pipSize), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		int volumeDecimals = (int) Math.log10(sizeMultiplier);
		String volumeStr = BigDecimal.valueOf(volume).setScale(volumeDecimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		int indexOfAt = alias.indexOf('@');
		String alertText = settings.alertTemplate.replace("$PRICE", priceStr);
		alertText = alertText.replace("$VOLUME", volumeStr);
		// $INSTRUMENT goes first, since $INSTR is its prefix
		alertText = alertText.replace("$INSTRUMENT", alias);
		// $INSTR takes the text before the first '@', so "ABC@X" gives "ABC"; with no '@', or one
		// at the start, the whole alias is used.
		alertText = alertText.replace("$INSTR", indexOfAt > 0 ? alias.substring(0, indexOfAt) : alias);
		alertText = alertText.replace("$PASSIVE_SIDE", sellers ? "sellers" : "buyers");
		alertText = alertText.replace("$SIDE", sellers ? "buyers" : "sellers");
		return alertText;
	}

	/**
	 * Creates the detector, marks the alias active, then subscribes a generator and registers the
	 * painter whose id createScreenSpacePainter expects. Missing pip size or size factor default
	 * to 0.
	 */
	private void activate(String alias) {
		AbsorptionDetector tracker = new AbsorptionDetector(alias, this, pipSizes.getOrDefault(alias, 0.0D),
				sizeMultipliers.getOrDefault(alias, 0.0D));
		trackers.put(alias, tracker);
		Layer1ApiUserMessageModifyScreenSpacePainter paintMsg = createPainterMessage(alias, getIndicatorName() + ":" + alias, true);
		activeAliases.add(alias);
		provider.sendUserMessage(createGeneratorMessage(true, alias));
		provider.sendUserMessage(paintMsg);
	}

	/**
	 * Does nothing for an alias that is not active. Otherwise it unregisters and disposes the
	 * painter, unsubscribes the generator under the alias lock and stops the detector.
	 */
	private void deactivate(String alias) {
		if (activeAliases.remove(alias)) {
			Layer1ApiUserMessageModifyScreenSpacePainter paintMsg = createPainterMessage(alias, getIndicatorName() + ":" + alias, false);
			provider.sendUserMessage(paintMsg);
			AbsorptionHeatmapPainter painter = painters.get(alias);
			if (painter != null) {
				painter.dispose();
				painters.remove(alias);
			}
			synchronized (tradeLocks.get(alias)) {
				provider.sendUserMessage(createGeneratorMessage(false, alias));
			}
			AbsorptionDetector tracker = trackers.remove(alias);
			if (tracker != null) tracker.stop();
		}
	}

	/**
	 * The alias filter shows the painter only on its own alias's chart.
	 */
	private Layer1ApiUserMessageModifyScreenSpacePainter createPainterMessage(String alias, String id, boolean add) {
		AliasFilter filter = new AliasFilter() {
			@Override
			public boolean isDisplayedForAlias(String alias2) {
				return alias.equals(alias2);
			}
		};
		return Layer1ApiUserMessageModifyScreenSpacePainter.builder(this.getClass(), id).setIsAdd(add).setScreenSpacePainterFactory(this).setAliasFilter(filter).build();
	}

	/**
	 * Swing controls for one alias. The constructor loads stored values and then adds listeners;
	 * the getters convert back to Settings units, seconds to milliseconds and slider steps to
	 * halves.
	 */
	private class InstrumentSettingsPanel {
		private final JSpinner timeLimitSpinner;
		private final JSpinner minVolumeSpinner;
		private final JCheckBox soundAlertCheckbox = new JCheckBox("Sound alert");
		private final JCheckBox autoModeCheckbox = new JCheckBox("Automatic mode");
		private final JSpinner sdIntervalSpinner;
		private final JSpinner recalcSdIntervalSpinner;
		/**
		 * Slider steps are halves of the SD multiplier: 3 means 1.5 and 100 means 50.
		 */
		private final JSlider sdMultiplierSlider = new JSlider(JSlider.HORIZONTAL, 3, 100, 3);
		private final JPanel sdPanel = new JPanel();
		private final JLabel sdValueLabel = new JLabel();
		private final double sizeMultiplier;
		private final JTextField alertTemplateField;
		private final JButton applyButton = new JButton("Apply");

		private final JSpinner minLevelsSpinner = new JSpinner();

		/**
		 * True while the time limit or minimum levels differ from stored settings; these take
		 * effect only through Apply, because the generator fixes its window at construction.
		 */
		public boolean dirty = false;

		@SuppressWarnings("serial")
		private InstrumentSettingsPanel(String alias, boolean trueDataAdapter, boolean dxfeedAdapter) {
			Settings settings = getSettings(alias);

			double step;
			SpinnerNumberModel timeLimitModel;
			// These ranges match the clamps in onInstrumentAdded: isTrueData 1.5–20 s in steps of
			// 1, otherwise 0.01 s up to 5 s with isDxFeed or 1 s without.
			if (trueDataAdapter) {
				step = 1.0;
				timeLimitModel = new SpinnerNumberModel(1.5, 1.5, 20.0, step);
			} else {
				step = 0.01;
				timeLimitModel = new SpinnerNumberModel(step, step, dxfeedAdapter ? 5.0 : 1.0, step);
			}
			timeLimitSpinner = new JSpinner(timeLimitModel);
			timeLimitSpinner.setToolTipText("Values range: " + timeLimitModel.getMinimum() + ".." + timeLimitModel.getMaximum());
			Utils.setDecimalFormat(timeLimitSpinner, step);
			sizeMultiplier = sizeMultipliers.get(alias);
			// One raw unit in display terms; factor 100 gives a step and minimum of 0.01.
			double sizeDefaultStep = 1 / sizeMultiplier;
			SpinnerNumberModel minVolumeModel = new SpinnerNumberModel(sizeDefaultStep, sizeDefaultStep, Double.MAX_VALUE, sizeDefaultStep);
			minVolumeSpinner = new JSpinner(minVolumeModel);
			minVolumeSpinner.setToolTipText("Minimum value: " + minVolumeModel.getMinimum());
			minVolumeSpinner.setPreferredSize(new Dimension(120, 30));
			Utils.setDecimalFormat(minVolumeSpinner, sizeDefaultStep);
			SpinnerNumberModel sdIntervalModel = new SpinnerNumberModel(1, 1, 1440, 1);
			sdIntervalSpinner = new JSpinner(sdIntervalModel);
			sdIntervalSpinner.setToolTipText("Values range: " + sdIntervalModel.getMinimum() + ".." + sdIntervalModel.getMaximum());

			SpinnerNumberModel recalcSdIntervalModel = new SpinnerNumberModel(1, 1, 60, 1);
			recalcSdIntervalSpinner = new JSpinner(recalcSdIntervalModel);

			SpinnerNumberModel minLevelsModel = new SpinnerNumberModel(settings.minLevels, 1, 100, 1);
			minLevelsSpinner.setModel(minLevelsModel);
			minLevelsSpinner.setToolTipText("Values range: " + minLevelsModel.getMinimum() + ".." + minLevelsModel.getMaximum());

			sdPanel.setLayout(new BoxLayout(sdPanel, BoxLayout.Y_AXIS));
			sdPanel.add(sdValueLabel);
			sdPanel.add(sdMultiplierSlider);
			// Values are loaded before any listener is attached, so loading does not trigger saves
			// or recalculations.
			setMinVolume(settings.sizeLimit);
			setTimeLimitMillis(settings.getTimeLimitMillis());
			setSoundAlertEnabled(settings.alertEnabled);
			setAutoMode(settings.autoMode);
			setSdIntervalMinutes(settings.getSdIntervalMinutes());
			setRecalcSdIntervalMinutes(settings.getRecalcSdIntervalMinutes());
			setSdMultiplier(settings.sdMultiplier);
			sdValueLabel.setText(Double.toString(getSdMultiplier()));

			// purgeStale is true, so in automatic mode these changes recompute the SD-based limit.
			ChangeListener restartChange = e -> scheduleRecalc(alias, true);
			// A manual volume change only redraws with the new limit.
			minVolumeSpinner.getModel().addChangeListener(e -> scheduleRecalc(alias, false));
			Utils.enableCommitOnValidEdit(minVolumeSpinner);
			// Time limit and level changes only mark the panel dirty; Apply makes them effective.
			timeLimitSpinner.getModel().addChangeListener(e -> {
				dirty = settings.getTimeLimitMillis() != getTimeLimitMillis() || settings.minLevels != getMinLevels();
				applyButton.setEnabled(dirty);
			});
			Utils.enableCommitOnValidEdit(timeLimitSpinner);

			sdIntervalSpinner.addChangeListener(restartChange);
			Utils.enableCommitOnValidEdit(sdIntervalSpinner);

			recalcSdIntervalSpinner.addChangeListener(restartChange);
			Utils.enableCommitOnValidEdit(recalcSdIntervalSpinner);

			sdMultiplierSlider.addChangeListener(e -> {
				sdValueLabel.setText(Double.toString(getSdMultiplier()));
				scheduleRecalc(alias, true);
			});
			minLevelsSpinner.addChangeListener(e -> {
				dirty = settings.getTimeLimitMillis() != getTimeLimitMillis() || settings.minLevels != getMinLevels();
				applyButton.setEnabled(dirty);
			});
			Utils.enableCommitOnValidEdit(minLevelsSpinner);

			soundAlertCheckbox.addActionListener(e -> {
				saveSettings(alias);
				// Turning alerts off also cancels this alias's queued and playing alerts.
				if (!soundAlertCheckbox.isSelected()) {
					cancelSoundAlerts(true, alias);
				}
			});
			autoModeCheckbox.addActionListener(e -> {
				minVolumeSpinner.setEnabled(!autoModeCheckbox.isSelected());
				sdIntervalSpinner.setEnabled(autoModeCheckbox.isSelected());
				recalcSdIntervalSpinner.setEnabled(autoModeCheckbox.isSelected());
				sdMultiplierSlider.setEnabled(autoModeCheckbox.isSelected());
				sdValueLabel.setEnabled(autoModeCheckbox.isSelected());
				// Runs at once instead of through the debounce timer.
				refreshAbsorption(alias, true);
			});

			alertTemplateField = new JTextField(settings.alertTemplate);
			// Under the alias lock the old generator is unsubscribed, settings saved, and a new
			// generator subscribed with the new time limit and levels, so reads never see a
			// half-swapped state. The painter then drops its chains and redraws.
			applyButton.addActionListener(e -> {
				synchronized (tradeLocks.get(alias)) {
					provider.sendUserMessage(createGeneratorMessage(false, alias));
					saveSettings(alias);
					provider.sendUserMessage(createGeneratorMessage(true, alias));
				}
				AbsorptionHeatmapPainter painter = painters.get(alias);
				if (painter != null) {
					painter.resetChains();
					painter.onMoveEnd();
				}
				applyButton.setEnabled(false);
				dirty = false;
			});
		}

		private int getTimeLimitMillis() {
			// Seconds to whole milliseconds, rounded: 0.015 s gives 15.
			return (int) Math.round((double) timeLimitSpinner.getValue() * 1000);
		}

		private double getMinVolume() {
			return (double) minVolumeSpinner.getValue();
		}

		private int getMinVolumeUnits() {
			return (int) ((double) minVolumeSpinner.getValue() * sizeMultiplier);
		}

		private int getSdIntervalMinutes() {
			return (int) sdIntervalSpinner.getValue();
		}

		private int getRecalcSdIntervalMinutes() {
			return (int) recalcSdIntervalSpinner.getValue();
		}

		private double getSdMultiplier() {
			// Slider value 7 gives a multiplier of 3.5.
			return sdMultiplierSlider.getValue() / 2.0;
		}

		private int getMinLevels() {
			return (int) minLevelsSpinner.getValue();
		}

		private boolean isSoundAlertEnabled() {
			return soundAlertCheckbox.isSelected();
		}

		private boolean isAutoMode() {
			return autoModeCheckbox.isSelected();
		}

		private String getAlertTemplate() {
			return alertTemplateField.getText();
		}

		private void setTimeLimitMillis(int value) {
			timeLimitSpinner.setValue(value / 1000.0);
		}

		private void setMinVolume(double value) {
			// Keeps at least one raw unit: with factor 10 any smaller value becomes 0.1.
			if (value < 1 / sizeMultiplier) {
				value = 1 / sizeMultiplier;
			}
			minVolumeSpinner.setValue(value);
		}

		private void setSdIntervalMinutes(int value) {
			sdIntervalSpinner.setValue(value);
		}

		private void setRecalcSdIntervalMinutes(int value) {
			recalcSdIntervalSpinner.setValue(value);
		}

		private void setSdMultiplier(double value) {
			// Truncates to half steps: 1.75 becomes slider value 3, read back as 1.5.
			sdMultiplierSlider.setValue((int) (value * 2));
		}

		private void setSoundAlertEnabled(boolean alertEnabled) {
			soundAlertCheckbox.setSelected(alertEnabled);
		}

		private void setAutoMode(boolean autoMode) {
			autoModeCheckbox.setSelected(autoMode);
		}
	}

	private BufferedImage loadIcon(String name) {
		try {
			// A missing icon resource fails with a NullPointerException from requireNonNull, not
			// with an IOException. ImageIO.read closes the stream it opens from the URL.
			return ImageIO.read(Objects.requireNonNull(this.getClass().getResource("/resources/icons/" + name + ".png")));
		} catch (IOException e) {
			throw new RuntimeException("Error on icon file load: " + e.getMessage());
		}
	}

	// Sums the volume of same-side trades within the time window before te and
	// raises maxChainSize of every trade in that chain to the chain volume
	public static void markAbsorbed(TradeEvent te, Deque<TradeEvent> trades, long timeLimitNanos, Settings settings) {
		// The chain starts with te itself, and its window reaches timeLimitNanos back from te's
		// time.
		Chain<TradeEvent> ch = new Chain<>();
		ch.add(te);
		ch.startTime = te.time - timeLimitNanos;
		ch.volume = te.size;
		ch.prices.add(te.price);
		Iterator<TradeEvent> iterator = trades.descendingIterator();
		// Skips the newest element, which the caller has just appended as te.
		iterator.next();
		while (iterator.hasNext()) {
			TradeEvent t = iterator.next();
			// Walking newest to oldest, the first trade before the window ends the scan.
			if (t.time < ch.startTime) break;
			// Only same-side trades count, and with priceMatters only those at te's exact price.
			if (te.isBid == t.isBid && (!settings.priceMatters || t.price == te.price)) {
				ch.add(t);
				ch.volume += t.size;
				ch.prices.add(t.price);
			}
		}
		// In sweeps mode the chain must span at least minLevels entries in ch.prices. Members are
		// only raised, never lowered: with a 1 s window, bids of 5 at 0 s and 3 at 0.4 s and a new
		// bid of 2 at 0.9 s give all three a maxChainSize of at least 10.
		if (!settings.isSweeps || ch.prices.size() >= settings.minLevels) {
			for (TradeEvent se : ch) {
				if (se.maxChainSize < ch.volume) {
					se.maxChainSize = ch.volume;
				}
			}
		}
	}

	@Override
	public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
		// Only active aliases have a detector; trades for others are dropped.
		AbsorptionDetector tracker = trackers.get(alias);
		if (tracker != null) {
			tracker.onTrade(alias, price, size, tradeInfo);
		}
	}

	/**
	 * Records the latest status the platform reports for an alert; it stays null until the first
	 * report, which cancelSoundAlerts treats as cancellable.
	 */
	public static class SoundAlertListener implements Layer1ApiSoundAlertMessage.SoundAlertStatusListener {
		public Layer1ApiSoundAlertMessage.SoundAlertStatus status;

		@Override
		public void onSoundAlertStatus(String metadata, Layer1ApiSoundAlertMessage.SoundAlertStatus status) {
			this.status = status;
		}
	}

	/**
	 * Controls for the global visual settings; each listener changes the shared GlobalSettings
	 * object in place and then applies it for the current alias.
	 */
	private class VisualSettingsPanel {
		public final JCheckBox showDotsCheckbox = new JCheckBox("Show trade dots");
		private final JCheckBox showVolumeCheckbox = new JCheckBox("Show volume");
		private final JSlider dotsSizeSlider = new JSlider(JSlider.HORIZONTAL, 1, 30, 20);
		public final JPanel dotsPanel = new JPanel();
		private final MarkerShape[] dotsShapeOptions = new MarkerShape[] { MarkerShape.ROUND, MarkerShape.RECTANGLE };
		private final JComboBox<MarkerShape> dotsShapeCombo = new JComboBox<MarkerShape>(dotsShapeOptions);
		private final ColorsConfigItem asksColorItem;
		private final ColorsConfigItem bidsColorItem;
		private final ColorsConfigItem backgroundColorItem;
		public final JCheckBox showIconsCheckbox = new JCheckBox("Show icons");
		private final JSlider iconSizeSlider = new JSlider(JSlider.HORIZONTAL, 12, 30, 20);
		public final JPanel iconsPanel = new JPanel();
		private final JSlider iconOffsetSlider = new JSlider(JSlider.HORIZONTAL, 0, 200, 30);
		public final JPanel iconOffsetPanel = new JPanel();
		private final JSlider offsetLineWidthSlider = new JSlider(JSlider.HORIZONTAL, 1, 5, 2);
		public final JPanel offsetLinePanel = new JPanel();
		/**
		 * Set by getCustomGuiFor to the alias whose panels were built last.
		 */
		public String alias;

		public VisualSettingsPanel() {
			final GlobalSettings settings = getGlobalSettings();

			showDotsCheckbox.addActionListener(e -> {
				settings.showDots = showDotsCheckbox.isSelected();
				applyGlobalSettings(alias);
			});
			// setSelected fires no action event, so loading the value does not call
			// applyGlobalSettings.
			showDotsCheckbox.setSelected(settings.showDots);
			showDotsCheckbox.setName(getIndicatorName() + ";showDots");

			showIconsCheckbox.addActionListener(e -> {
				settings.showIcons = showIconsCheckbox.isSelected();
				applyGlobalSettings(alias);
			});
			showIconsCheckbox.setSelected(settings.showIcons);
			showIconsCheckbox.setName(getIndicatorName() + ";showIcons");

			showVolumeCheckbox.addActionListener(e -> {
				settings.showVolume = showVolumeCheckbox.isSelected();
				applyGlobalSettings(alias);
			});
			showVolumeCheckbox.setSelected(settings.showVolume);
			showVolumeCheckbox.setName(getIndicatorName() + ";showVolume");

			dotsShapeCombo.setSelectedItem(settings.dotsShape);
			ActionListener dotListener = e -> {
				// Reads through the visualPanel field, which holds this instance by the time a
				// user can pick a shape.
				settings.dotsShape = visualPanel.getDotsShape();
				applyGlobalSettings(alias);
			};
			dotsShapeCombo.addActionListener(dotListener);

			Consumer<Color> askColorConsumer = asksColor -> {
				settings.asksColor = asksColor;
				applyGlobalSettings(alias);
			};
			asksColorItem = new ColorsConfigItem(settings.asksColor, getDefaultAsksColor(), askColorConsumer);
			Consumer<Color> bidsColorConsumer = bidsColor -> {
				settings.bidsColor = bidsColor;
				applyGlobalSettings(alias);
			};
			bidsColorItem = new ColorsConfigItem(settings.bidsColor, getDefaultBidsColor(), bidsColorConsumer);
			Consumer<Color> bgColorConsumer = bgColor -> {
				settings.bgColor = bgColor;
				applyGlobalSettings(alias);
			};
			backgroundColorItem = new ColorsConfigItem(settings.bgColor, DEFAULT_BACKGROUND_COLOR, bgColorConsumer);

			iconsPanel.setLayout(new BoxLayout(iconsPanel, BoxLayout.Y_AXIS));
			JLabel iconSizeValuelabel = new JLabel();
			iconsPanel.add(iconSizeValuelabel);
			iconsPanel.add(iconSizeSlider);
			// The value is set before the change listener is added, so loading does not persist
			// anything.
			iconSizeSlider.setValue(settings.iconHeight);
			iconSizeValuelabel.setText(Integer.toString(iconSizeSlider.getValue()));
			iconSizeValuelabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			iconSizeSlider.addChangeListener(e -> {
				settings.iconHeight = iconSizeSlider.getValue();
				iconSizeValuelabel.setText(Integer.toString(iconSizeSlider.getValue()));
				// Font updates reach every alias's painter, while applyGlobalSettings redraws only
				// the current one.
				for (AbsorptionHeatmapPainter painter : painters.values()) {
					if (painter != null) {
						painter.updateFont();
					}
				}
				applyGlobalSettings(alias);
				iconSizeSlider.repaint();
			});
			iconSizeSlider.setName(getIndicatorName() + ";iconSize");

			offsetLinePanel.setLayout(new BoxLayout(offsetLinePanel, BoxLayout.Y_AXIS));
			JLabel offsetLineWidthLabel = new JLabel();
			offsetLinePanel.add(offsetLineWidthLabel);
			offsetLinePanel.add(offsetLineWidthSlider);
			offsetLineWidthSlider.setValue(settings.offsetLineWidth);
			offsetLineWidthLabel.setText(Integer.toString(offsetLineWidthSlider.getValue()));
			offsetLineWidthLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			offsetLineWidthSlider.addChangeListener(e -> {
				settings.offsetLineWidth = offsetLineWidthSlider.getValue();
				offsetLineWidthLabel.setText(Integer.toString(offsetLineWidthSlider.getValue()));
				applyGlobalSettings(alias);
				offsetLineWidthSlider.repaint();
			});
			offsetLineWidthSlider.setName(getIndicatorName() + ";offsetLineWidth");

			iconOffsetPanel.setLayout(new BoxLayout(iconOffsetPanel, BoxLayout.Y_AXIS));
			JLabel iconOffsetLabel = new JLabel();
			iconOffsetPanel.add(iconOffsetLabel);
			iconOffsetPanel.add(iconOffsetSlider);
			iconOffsetSlider.setValue(settings.iconOffset);
			iconOffsetLabel.setText(Integer.toString(iconOffsetSlider.getValue()));
			iconOffsetLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			iconOffsetSlider.addChangeListener(e -> {
				settings.iconOffset = iconOffsetSlider.getValue();
				iconOffsetLabel.setText(Integer.toString(iconOffsetSlider.getValue()));
				applyGlobalSettings(alias);
			});
			iconOffsetSlider.setName(getIndicatorName() + ";iconsOffset");

			dotsPanel.setLayout(new BoxLayout(dotsPanel, BoxLayout.Y_AXIS));
			JLabel dotsSizeLabel = new JLabel();
			dotsPanel.add(dotsSizeLabel);
			dotsPanel.add(dotsSizeSlider);
			dotsSizeSlider.setValue(settings.dotsSize);
			dotsSizeLabel.setText(Integer.toString(dotsSizeSlider.getValue()));
			dotsSizeLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			dotsSizeSlider.addChangeListener(e -> {
				settings.dotsSize = dotsSizeSlider.getValue();
				dotsSizeLabel.setText(Integer.toString(dotsSizeSlider.getValue()));
				// Dot size changes the dot images too, rebuilt by applyGlobalSettings below.
				for (AbsorptionHeatmapPainter painter : painters.values()) {
					if (painter != null) {
						painter.updateFont();
					}
				}
				applyGlobalSettings(alias);
				dotsSizeSlider.repaint();
			});
			dotsSizeSlider.setName(getIndicatorName() + ";dotsSize");
		}

		public MarkerShape getDotsShape() {
			return (MarkerShape) dotsShapeCombo.getSelectedItem();
		}
	}
}
