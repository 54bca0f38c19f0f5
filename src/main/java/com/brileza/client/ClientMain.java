package com.brileza.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.Listener;
import unnamed.Task;
import unnamed.EventDispatcher;
import unnamed.Packet;
import unnamed.PropertyStore;
import unnamed.IntHashMap;
import unnamed.HttpConnection2;
import unnamed.SocketConnection;
import unnamed.ConnectionListener;
import unnamed.ScreenCache;
import unnamed.Transport;
import unnamed.ErrorListener;
import unnamed.IntList;

/**
 * <p>
 * Main MIDlet: sets up the connection to the server, dispatches received
 * components to their handlers and sends software/hardware data to the
 * server, including screen dimensions and java system properties.
 * </p>
 */
public class ClientMain extends MIDlet implements Listener, Task,
		Runnable, ConnectionListener, ErrorListener {

	/**
	 * Counter for the message IDs used in the client protocol
	 */
	private static int requestCounter = 1;

	/**
	 * If true, a pending exit status from the server is shown on exit
	 */
	public boolean showExitStatus = false;

	/**
	 * Channel ID read from the application properties
	 */
	private int channelId = -1;

	/**
	 * The device ID used to identify this device on the server
	 */
	private long clientId = -1;

	/**
	 * Executes and times delayed actions
	 */
	private final EventDispatcher dispatcher = new EventDispatcher(this, this);

	/**
	 * If the midlet has not yet been started.
	 */
	private boolean firstStart = true;

	/**
	 * The handler that receives reported errors
	 */
	private final ErrorListener errorHandler = dispatcher;

	/**
	 * Provides access to memory information
	 */
	private final Runtime runtime = Runtime.getRuntime();

	/**
	 * Receives timed events
	 */
	private final EventDispatcher eventSink = dispatcher;

	/**
	 * Connection used to exchange packets with the server
	 */
	private Transport transport = new SocketConnection(dispatcher, errorHandler,
			eventSink);

	/**
	 * Group ID read from the application properties
	 */
	private short groupId = 1;

	/**
	 * Address of the HTTP server
	 */
	private String httpServerAddress;

	/**
	 * Port of the HTTP server
	 */
	private int httpServerPort;

	/**
	 * The ID of this specific application installation
	 */
	private long installId = -1;

	/**
	 * True once the connection has been closed
	 */
	private boolean offline = false;

	/**
	 * The number of consecutive identical messages not yet reported
	 */
	private int repeatCount = 0;

	/**
	 * Category of the last reported log entry
	 */
	private short lastCategory = 0;

	/**
	 * Level of the last reported log entry
	 */
	private short lastLevel = 7;

	/**
	 * Message of the last reported log entry
	 */
	private String lastMessage = "";

	/**
	 * True once logged in: log entries are then sent directly instead of
	 * being buffered
	 */
	private boolean loggedIn = false;

	/**
	 * Exit status received from the server, shown when exiting
	 */
	private short pendingStatus = 0;

	/**
	 * Highest log level that is reported to the server
	 */
	private int logLevel = 3;

	/**
	 * Cache of screens
	 */
	private final ScreenCache screenCache = new ScreenCache(
			errorHandler, this, this);

	/**
	 * True if UTF-8 encoding is supported.
	 */
	private boolean utfSupported = false;

	/**
	 * The interface the user sees when the midlet is active.
	 */
	private final MainCanvas canvas = new MainCanvas(screenCache,
			this, dispatcher, errorHandler, this, Display
					.getDisplay(this));

	/**
	 * Map of component IDs against the object responsible for handling them
	 */
	private final IntHashMap handlerMap = buildHandlerMap();

	/**
	 * Number of messages not yet sent to the server
	 * 
	 * @see #bufferedLevels
	 * @see #bufferedMessages
	 */
	private int bufferedCount = 0;

	/**
	 * Levels of messages saved while they cannot be sent
	 */
	private final short[] bufferedLevels = new short[10];

	/**
	 * Categories of messages saved while they cannot be sent
	 */
	private final short[] bufferedCategories = new short[10];

	/**
	 * Content of messages saved while they cannot be sent
	 */
	private final String[] bufferedMessages = new String[10];

	/**
	 * Address of the socket server
	 */
	private String serverAddress;

	/**
	 * Port of the socket server
	 */
	private int serverPort;

	/**
	 * Session ID assigned by the server
	 */
	private long sessionId = 0;

	/**
	 * Result of the loop used for timing the CPU
	 */
	private long cpuProbe;

	/**
	 * Highest total memory seen
	 */
	private long peakMemory;

	/**
	 * True if the HTTP connection must not be used as a fallback
	 */
	private boolean redirected = false;

	/**
	 * Screen events from the dispatcher and cache go to the canvas's screen manager, which exists
	 * only after the field initializers have run.
	 */
	public ClientMain() {
		dispatcher.setTarget(canvas.getScreenManager());
		screenCache.setListener(canvas.getScreenManager());
	}

	/**
	 * Notifies the server of the closing. If requested, destroys the
	 * application, or first shows the pending exit status.
	 * 
	 * @param finish
	 *            whether to finish the application
	 */
	public final void exit(boolean finish) {
		// The closing packet is sent before the transport is reset.
		transport.sendBytes(newPacket((byte) 10).toByteArray());
		transport.reset();
		if (finish && showExitStatus
				&& 0 != pendingStatus) {
			canvas.getScreenManager().showScreenById(65547);
			// Destruction is deferred: the timed event calls onTimeout, which destroys the
			// application.
			eventSink.postTimedEvent(this, pendingStatus);
		} else if (finish) {
			destroy();
		}
	}

	public final void onConnecting() {
		loggedIn = false;
		canvas.getScreenManager().closeDialogIfTop(65544);
		// The screen shown here is closed again by component 24.
		if (offline) {
			canvas.getScreenManager().showScreenById(65545);
		}
	}

	public final void onDisconnected() {
		loggedIn = false;
		canvas.getScreenManager().showScreenById(65544);
	}

	public final void onConnected() {
		sendHello();
	}

	public final void onFailure() {
		canvas.getScreenManager().showError(
				"Network required.\nPlease restart and\nallow connection.");
	}

	/**
	 * Switches to HTTP at most once, since the new transport is no longer a SocketConnection;
	 * redirected, set after login, blocks the switch entirely.
	 */
	public final void onRetryLimit() {
		if (transport instanceof SocketConnection && !redirected) {
			// fall back to the HTTP connection
			transport = new HttpConnection2(dispatcher, errorHandler,
					eventSink, this, false);
			transport.setGateway(httpServerAddress, httpServerPort);
			transport.connect();
		} else {
			loggedIn = false;
			if (transport.isConnected()
					&& null != screenCache.getScreen(65544, false)) {
				canvas.getScreenManager().showScreenById(65544);
			} else {
				canvas.getScreenManager().showError(
						"Connection failed.\nCheck your Internet\nsettings.");
			}
		}
	}

	/**
	 * Reports any pending repeated log entries and exits.
	 */
	public void destroyApp(boolean unconditional) {
		// Flushes the pending repeat summary before exit, which may destroy the application.
		if (0 != repeatCount) {
			logOrBuffer(lastLevel, lastCategory, "(" + repeatCount
					+ " times)" + lastMessage);
			repeatCount = 0;
		}
		exit(true);
	}

	/**
	 * Counts memory the heap already reached once as available. Example: total 2000 KB, peak 3000
	 * KB, free 500 KB gives 500 + 3000 - 2000 = 1500 KB.
	 */
	public final long availableMemory() {
		long current = runtime.totalMemory();
		if (current > peakMemory) {
			peakMemory = current;
		}
		return runtime.freeMemory() + peakMemory - current;
	}

	public final Transport getTransport() {
		return transport;
	}

	/**
	 * Passes a received component to the handler registered for it.
	 */
	public final void onPacket(int componentId, Packet serverResponse) {
		// Handlers are looked up by component ID; an unregistered ID is logged at level 2,
		// category 47 as "id,position+1", and the packet is not read further.
		Listener listener = (Listener) handlerMap.get(componentId);
		if (null == listener) {
			notifyTimed((short) 2, (short) 47,
					Integer.toString(componentId) + ",",
					serverResponse.getPosition() + 1);
		} else {
			// Consumes an int before the handler runs, so every handler starts reading right after
			// it.
			serverResponse.readInt();
			listener.onComponent(componentId, serverResponse);
		}
	}

	/**
	 * 
	 * @param componentId
	 * @return empty base request for component. An ID is automatically
	 *         included.
	 */
	public final Packet newPacket(byte componentId) {
		// Header layout: component byte, session ID, message ID. The session ID stays 0 until
		// component 35 assigns one.
		Packet request = new Packet(40);
		request.writeByte(componentId);
		request.writeLong(sessionId);
		request.writeInt(nextMessageId());
		return request;
	}

	/**
	 * Shared by all instances, starting at 1; sendHello takes its ID from the same counter.
	 */
	private static int nextMessageId() {
		return requestCounter++;
	}

	/**
	 * @param serverRequest
	 * @see Listener#onComponent(int, Packet)
	 */
	public final void onComponent(int componentId, Packet serverRequest) {
		short i, count;
		switch (componentId) {
		case 12:// reports which of the requested classes exist
			count = serverRequest.readShort();
			String[] lookupClasses = new String[count];
			boolean[] foundClasses = new boolean[count];
			for (i = 0; i < count; ++i) {
				lookupClasses[i] = serverRequest.readString();
				foundClasses[i] = classExists(lookupClasses[i]);
			}
			sendFlaggedStrings(lookupClasses, foundClasses);
			break;
		case 13:
			count = serverRequest.readShort();
			String[] properties = new String[count];
			for (i = 0; i < properties.length; ++i) {
				properties[i] = serverRequest.readString();
			}
			sendProperties(properties);
			break;
		case 17:
			logLevel = serverRequest.readByte();
			notifyTimed((short) 4, (short) 1, null, logLevel);
			break;
		case 24:
			canvas.getScreenManager().closeDialogIfTop(65545);
			byte mask = serverRequest.readByte();
			if ((mask & 4) > 0) {
				clientId = serverRequest.readLong();
				PropertyStore platformStore = PropertyStore.getInstance();
				try {
					platformStore.putLong("cid", clientId);
				} catch (final Exception e) {
					reportError((short) 75, null, e);
				}
			}
			// The status is always read, after the optional client ID, so the field order must
			// match the mask bits.
			pendingStatus = serverRequest.readShort();
			// Bit 2 marks the login as done: later log entries are sent directly and the HTTP
			// fallback is disabled.
			if ((mask & 2) > 0) {
				this.loggedIn = true;
				redirected = true;
				break;
			}
			break;
		case 25:
			short mask2 = serverRequest.readShort();
			byte[] image = null;
			Integer cpuLoops = null;
			Integer drawCount = null;
			// Bit 4 carries image bytes with a short length prefix; bit 8 carries two ints, the
			// loop count and the draw count.
			if (0x4 == (mask2 & 0x4)) {
				image = new byte[serverRequest.readShort()];
				serverRequest.readBytes(image);
			}
			if (0x8 == (mask2 & 0x8)) {
				cpuLoops = new Integer(serverRequest.readInt());
				drawCount = new Integer(serverRequest.readInt());
			}
			reportStatus(mask2, image, cpuLoops, drawCount);
			break;
		case 29:
			mask = serverRequest.readByte();
			if ((mask & 1) != 0) {
				if (!sendHello()) {
					break;
				}
			}
			break;
		case 31:
			try {
				transport.sendMessage(newPacket((byte) 31));
			} catch (IOException e) {
				errorHandler.reportError((short) 45, null, e);
			}
			break;
		case 35:
			final long newSessionId = serverRequest.readLong();
			// The first assignment is not logged; only a change from an existing ID is.
			if (0 != sessionId) {
				notifyMessage(
						(short) 4,
						(short) 78,
						new StringBuffer()
								.append("Session ID updated from: ")
								.append(sessionId).append(" to: ")
								.append(newSessionId).toString());
			}
			sessionId = newSessionId;
			transport.flush();
			if (!offline) {
				canvas.getScreenManager().showLoading(
						"Logging in");
			}
			dispatcher.onClose();
			break;
		default:
			notifyMessage((short) 2, (short) 2, null);
		}
	}

	/**
	 * Must list exactly the cases of onComponent; any other ID reaching it only logs level 2,
	 * category 2.
	 */
	public final void addHandledComponents(IntList handledComponentIds) {
		handledComponentIds.add(12);
		handledComponentIds.add(13);
		handledComponentIds.add(17);
		handledComponentIds.add(24);
		handledComponentIds.add(31);
		handledComponentIds.add(25);
		handledComponentIds.add(29);
		handledComponentIds.add(35);
	}

	public void pauseApp() {
	}

	/**
	 * <p>
	 * Reports an error as a log entry with the exception message.
	 * </p>
	 * 
	 * @see ErrorListener#reportError(short, String, Throwable)
	 */
	public final void reportError(short code, String message, Throwable error) {
		notifyMessage((short) 1,
				code, (null == message ? "" : message) + error.getMessage());
	}

	/**
	 * <p>
	 * Reports a log entry without a message.
	 * </p>
	 */
	public final void notifyStatus(short level, short category) {
		notifyMessage(level, category, null);
	}

	/**
	 * <p>
	 * Reports a log entry if its level is allowed. Identical consecutive
	 * entries are counted (up to 100) and reported once as a summary.
	 * </p>
	 */
	public final void notifyMessage(short level, short category,
			String message) {
		// Levels of 0 or below always pass, even if the server set a negative log level.
		if (level <= Math.max(0, logLevel)) {
			// Only non-null messages are merged. After 100 repeats the summary is sent and the
			// entry is logged again, starting a new count.
			if (null != message && message.equals(lastMessage)
					&& level == lastLevel && category == lastCategory
					&& repeatCount < 100) {
				repeatCount++;
				return;
			}
			if (0 != repeatCount) {
				logOrBuffer(lastLevel, lastCategory, "(" + repeatCount
						+ " times)" + lastMessage);
			}
			logOrBuffer(level, category, message);
			lastLevel = level;
			lastCategory = category;
			lastMessage = message;
			repeatCount = 0;
		}
	}

	/**
	 * <p>
	 * Reports a log entry with a number appended to the message.
	 * </p>
	 * 
	 * @param purpose
	 *            separated from the number by a comma. If omitted, only the
	 *            number is reported.
	 */
	public final void notifyTimed(short level, short category,
			String purpose, long value) {
		if (logLevel >= level
				|| 0 >= level) {
			if (null == purpose) {
				notifyMessage(level, category, Long.toString(value));
			} else {
				notifyMessage(level, category, purpose + ","
						+ Long.toString(value));
			}
		}
	}

	/**
	 * @see Runnable#run()
	 */
	public void run() {
		// Registered first, so errors from the property store during loading are reported.
		PropertyStore.getInstance().setErrorLog(this);
		try {
			loadAppProperties();
		} catch (final Exception e) {
			reportError((short) 8, null, e);
		}
		checkEncodingSupport();
		screenCache.loadDefaults();
		canvas.getScreenManager().showLoading(
				"Please wait,\ntesting connection");
		// The socket gateway is set only after the properties are loaded; a failed load leaves the
		// address null and the port 0.
		transport.setGateway(serverAddress, serverPort);
		transport.connect();
	}

	public final void onClose() {
		offline = true;
		notifyStatus((short) 5, (short) 67);
		if (transport.isOnline()) {
			// Entries buffered before login are sent with an " (OFFLINE)" suffix, and the buffer
			// is emptied.
			for (int i = 0; i < bufferedCount; ++i) {
				sendLogEntry(bufferedLevels[i], bufferedCategories[i],
						bufferedMessages[i] + " (OFFLINE)");
			}
			bufferedCount = 0;
		}
	}

	/**
	 * On the first start, allocates memory blocks to probe the available
	 * memory, then initialises the canvas and starts the dispatcher and
	 * connection threads.
	 * 
	 * @see MIDlet#startApp()
	 */
	public void startApp() {
		if (firstStart) {
			firstStart = false;
			final int displayResolution = canvas.getHeight()
					* canvas.getWidth();

			final int KB = 1000;
			int canvasSize = displayResolution << 2;
			int screenSizeColorDepth = 4;
			int usableMemoryEstimate = canvasSize
					* screenSizeColorDepth + 150 * KB + 800 * KB;

			// Raises the heap towards an estimate from the screen size. For 240x320: 76800 << 2 =
			// 307200, times 4 = 1228800, plus 950000 = 2178800 bytes. The blocks become garbage
			// after the loop; only the highest totalMemory is kept in peakMemory.
			peakMemory = runtime.totalMemory();
			int amountNeeded = (int) (usableMemoryEstimate - peakMemory);
			if (0 < amountNeeded) {
				final int BLOCK_INTERVAL_SIZE = 4096;
				final int BLOCK_SIZE = 128 * KB;
				final int MIN_BLOCK_SIZE = 16 * KB;
				System.gc();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
				int blockSize = BLOCK_SIZE;
				int spaceMarker = 0;
				int freeMemoryAtStart = (int) runtime.freeMemory();
				int targetUsed = amountNeeded + freeMemoryAtStart;
				byte[][] garbageSpace = new byte[200][];
				// Stops after 200 blocks, once the target is reached, or when halving takes the
				// block size below 16 KB (128000, 64000, 32000, 16000, then 8000 ends the loop).
				for (int i = 0; i < garbageSpace.length
						&& spaceMarker < targetUsed
						&& blockSize >= MIN_BLOCK_SIZE; i++) {
					try {
						garbageSpace[i] = new byte[blockSize];
						// touch the block so that it is really allocated
						for (int j = 0; j < blockSize; j += BLOCK_INTERVAL_SIZE) {
							garbageSpace[i][j] = (byte) j;
						}
						spaceMarker += blockSize;
					} catch (Throwable t) {// retry with smaller blocks
						blockSize >>= 1;
					}
				}
				peakMemory = Math
						.max(peakMemory, runtime.totalMemory());
				System.gc();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
			}

			canvas.initCanvas();
			new Thread(dispatcher).start();
			new Thread(this).start();
		}
	}

	/**
	 * Stops the dispatcher and destroys the application.
	 */
	public final void onTimeout() {
		destroy();
	}

	public final void savePlatformInfo(boolean url, boolean started) {
		byte info = loadPlatformInfo();
		if (url) {
			// Bits 2-3 hold the state for url and bits 0-1 the other state: 01 when started, 10
			// otherwise. Example: info 0x09 with (false, false) gives (0x09 & ~3) | 2 = 0x0A.
			info = started ? (byte) ((info & ~0xc) | 4)
					: (byte) ((info & ~0xc) | 8);
		} else {
			info = started ? (byte) ((info & ~3) | 1)
					: (byte) ((info & ~3) | 2);
		}
		PropertyStore platformStore = PropertyStore.getInstance();
		try {
			platformStore.putLong("platinf",
					info);
		} catch (final Exception e) {
			reportError((short) 75, null,
					e);
		}
	}

	public final void writeString(String value, Packet target) {
		// Null is written as a zero length.
		if (null == value) {
			target.writeShort((short) 0);
			return;
		}
		if (utfSupported) {
			try {
				byte[] data = value.getBytes("UTF-8");
				// Lengths up to 65535 are written as a short; longer strings throw
				// IllegalArgumentException, which is not caught here. Without UTF-8 support,
				// Packet.writeString is used.
				if (data.length <= 65535) {
					target.writeShort((short) data.length);
					target.writeBytes(data);
					return;
				}
				throw new IllegalArgumentException("string too long");
			} catch (final UnsupportedEncodingException e) {
				errorHandler.reportError((short) 60, null, e);
			}
		}
		target.writeString(value);
	}

	/**
	 * Only ClassNotFoundException is caught; other errors from loading the class propagate.
	 */
	private static boolean classExists(String className) {
		boolean found = false;
		try {
			Class.forName(className);
			found = true;
		} catch (ClassNotFoundException e) {
		}
		return found;
	}

	private void checkEncodingSupport() {
		try {
			"microedition.encoding"
					.getBytes("UTF-8");
			utfSupported = true;
		} catch (final UnsupportedEncodingException e) {
			utfSupported = false;
		}
	}

	/**
	 * Called from a field initializer, so handlerMap must stay declared after screenCache and
	 * canvas, which would otherwise still be null here. The array order sets the order in which
	 * IDs are put into the map.
	 */
	private IntHashMap buildHandlerMap() {
		Listener[] handlers = new Listener[] {
				this,// base listener
				screenCache, canvas };
		IntHashMap hashMap = new IntHashMap();
		for (int i = 0; i < handlers.length; ++i) {
			Listener currentHandler = handlers[i];
			IntList handledComponentIds = new IntList();
			currentHandler.addHandledComponents(handledComponentIds);
			for (int k = handledComponentIds.size(), j = 0; j < k; ++j) {
				hashMap.put(handledComponentIds.get(j),
						currentHandler);
			}
		}
		return hashMap;
	}

	private void reportStatus(short mask, byte[] image, Integer cpuLoops,
			Integer drawCount) {
		String systemValue = "";
		if ((mask & 2) == 2) {
			if ((systemValue = System
					.getProperty("microedition.encoding")) == null) {
				systemValue = "N/A";
			}
		}
		boolean imageDecoded = false;
		if ((mask & 4) == 4) {
			int[] pixels = new int[1];
			try {
				imageDecoded = canvas.decodeImageUnchecked(image,
						image.length, 1, 0, 1, pixels);
			} catch (Exception e) {
			}
		}
		long cpuTime = 0;
		long drawTime = 0;
		// cpuProbe triples on each pass, and the result is kept in a field. drawTime is -1 if
		// drawing fails.
		if ((mask & 8) == 8
				&& null != cpuLoops && null != drawCount) {
			cpuProbe = 1;
			long start = System.currentTimeMillis();
			for (int i = cpuLoops.intValue() - 1; i >= 0; --i) {
				cpuProbe += 2 * cpuProbe;
			}
			cpuTime = System.currentTimeMillis() - start;
			try {
				for (int i = drawCount.intValue(); i > 0; --i) {
					drawTime += canvas.getScreenManager()
							.drawTimed();
				}
			} catch (Exception e) {
				drawTime = -1;
				errorHandler.reportError((short) 87,
						null, e);
			}
		}
		// Fields are written only for set bits, in the order 2, 4, 8, so the server can read them
		// by the same mask.
		try {
			Packet report = newPacket((byte) 26);
			report.writeShort(mask);
			if ((mask & 2) == 2) {
				report.writeBoolean(utfSupported);
				writeString(systemValue, report);
			}
			if ((mask & 4) == 4) {
				report.writeBoolean(imageDecoded);
			}
			if ((mask & 8) == 8) {
				report.writeLong(cpuTime);
				report.writeLong(drawTime);
			}
			transport.sendMessage(report);
		} catch (IOException e) {
			errorHandler.reportError((short) 45,
					null, e);
		}
	}

	private void logOrBuffer(short level, short category,
			String message) {
		// While not logged in, at most 10 entries are kept; later ones are dropped. The buffer is
		// sent only by onClose, if the transport is online.
		if (logLevel >= level) {
			if (loggedIn) {
				sendLogEntry(level, category, message);
			} else if (bufferedCount < bufferedLevels.length) { // append to in
				// memory
				bufferedMessages[bufferedCount] = message;
				bufferedLevels[bufferedCount] = level;
				bufferedCategories[bufferedCount++] = category;
			}
		}
		// Entries at level 0 or below are also printed to standard output.
		if (0 >= level) {
			System.out.println(level + "," + category + ","
					+ message);
		}
	}

	/**
	 * Stops the dispatcher and notifies the platform that the application is
	 * destroyed.
	 */
	private void destroy() {
		dispatcher.stop();
		notifyDestroyed();
	}

	/**
	 * 
	 * @return the platform info byte stored in the property store, or 0
	 */
	private byte loadPlatformInfo() {
		PropertyStore platformStore = PropertyStore.getInstance();
		byte info = 0;
		try {
			Long stored = platformStore
					.getLong("platinf");
			if (null != stored) {
				info = (byte) (stored.longValue() & 0xFF);
			}
		} catch (final Exception e) {
			reportError((short) 6,
					null, e);
		}
		return info;

	}

	/**
	 * <p>
	 * Loads the stored client ID and the IDs and server addresses from the
	 * application properties.
	 * </p>
	 */
	private void loadAppProperties() {
		PropertyStore platformStore = PropertyStore.getInstance();
		try {
			Long stored = platformStore
					.getLong("cid");
			if (null != stored) {
				clientId = stored.longValue();
			}
		} catch (final Exception e) {
			reportError((short) 6, null,
					e);
		}
		// Separate try blocks, so a failure in one group does not skip the next. Within a group,
		// fields after the failing one keep their defaults: -1, 1, null or 0. A missing property
		// makes the parse throw.
		try {
			installId = Long
					.parseLong(
							getAppProperty(
									"installId"));
			channelId = Integer.parseInt(getAppProperty(
							"channelId"));
			groupId = Short.parseShort(getAppProperty(
							"groupId"));
		} catch (final Exception e) {
			reportError((short) 7, null, e);
		}
		try {
			serverAddress = getAppProperty("serverAddress");
			serverPort = Integer.parseInt(getAppProperty("serverPort"));
			httpServerAddress = getAppProperty("httpServerAddress");
			httpServerPort = Integer.parseInt(getAppProperty("httpServerPort"));
		} catch (final RuntimeException e) {
			reportError((short) 9,
					null, e);
		}
	}

	private void sendFlaggedStrings(String[] lookupClasses,
			boolean[] foundClasses) {
		try {
			Packet foundClassesResponse = newPacket((byte) 5);
			foundClassesResponse.writeShort((short) lookupClasses.length);
			for (int i = 0; i < lookupClasses.length; ++i) {
				writeString(lookupClasses[i], foundClassesResponse);
				foundClassesResponse.writeBoolean(foundClasses[i]);
			}
			transport.sendMessage(foundClassesResponse);
		} catch (IOException e) {
			reportError((short) 85, null,
					e);
		}
	}

	private void sendLogEntry(short level, short category, String message) {
		try {
			Packet newRequest = newPacket((byte) 4);
			newRequest.writeShort(level);
			newRequest.writeShort(category);
			if (null == message) {
				newRequest.writeShort((short) 0);
			} else {
				newRequest.writeString(message);
			}
			transport.sendMessage(newRequest);
		} catch (IOException e) {
		}
	}

	private boolean sendHello() {
		try {
			// Built without newPacket because the login header differs: type byte 1, int 53, then
			// the client, install, channel and group IDs before the session ID.
			Packet loginRequest = new Packet(108);
			loginRequest.writeByte((byte) 1);
			loginRequest.writeInt(53);
			loginRequest.writeLong(clientId);
			loginRequest.writeLong(installId);
			loginRequest.writeInt(channelId);
			loginRequest.writeShort(groupId);
			loginRequest.writeLong(sessionId);
			loginRequest.writeInt(nextMessageId());
			loginRequest.writeShort((short) (canvas.getWidth()));
			loginRequest.writeShort((short) (canvas.getHeight()));
			loginRequest.writeLong(availableMemory());
			loginRequest.writeLong(peakMemory);
			writeString(null, loginRequest);
			// Tells the server whether the connection was closed before; onClose sets this flag.
			loginRequest.writeBoolean(offline);
			loginRequest.writeByte(loadPlatformInfo());
			screenCache.writeCache(loginRequest);
			transport.sendMessage(loginRequest);
			return true;
		} catch (IOException e) {
			reportError((short) 4,
					null, e);
		}
		return false;
	}

	/**
	 * Sends the requested application properties, falling back to system
	 * properties.
	 * 
	 * @param propertyNameList
	 */
	private void sendProperties(String[] propertyNameList) {
		Packet response = newPacket((byte) 6);
		response.writeShort((short) propertyNameList.length);
		for (int i = 0; i < propertyNameList.length; ++i) {
			String propertyName = propertyNameList[i];
			// Application properties take precedence over system properties; a boolean before the
			// value tells whether one was found.
			String property = getAppProperty(propertyName);
			if (null == property) {
				property = System.getProperty(propertyName);
			}
			writeString(propertyName, response);
			boolean isString = property != null;
			response.writeBoolean(isString);
			if (isString) {
				writeString(property, response);
			}
		}

		try {
			transport.sendMessage(response);
		} catch (IOException e) {
			reportError((short) 82,
					null, e);
		}
	}

}
