/*
 * Decouples callers from the listeners that do the work. Connection and error callbacks, key
 * presses, native commands and text entry are wrapped as Message objects on eventQueue. run then
 * delivers them one at a time, on the thread running it, to connectionListener, errorListener or
 * the ScreenManager target. Timed tasks wait in a separate timedQueue kept in deadline order and
 * are served before ordinary events. setTarget must be called before run starts, and stop ends the
 * loop after the current pass.
 */
package unnamed;

public final class EventDispatcher implements Runnable, ConnectionListener, ErrorListener {
	
	private final ByteQueue eventQueue;
	private final ErrorListener errorListener;
	private final ConnectionListener connectionListener;
	/**
	 * Volatile so that a stop from another thread is seen by the loop; run sets it true itself, so
	 * a stop made before run starts has no lasting effect.
	 */
	private volatile boolean running;
	/**
	 * Holds the messages built by postTimedEvent and is locked separately from eventQueue; adding
	 * to it does not wake run, which picks entries up within its 150 ms wait.
	 */
	private final ByteQueue timedQueue;
	private ScreenManager target;

	public EventDispatcher(ErrorListener errorListener, ConnectionListener connectionListener) {
		this.eventQueue = new ByteQueue();
		this.running = false;
		this.timedQueue = new ByteQueue();
		this.errorListener = errorListener;
		this.connectionListener = connectionListener;
	}

	public final void onConnecting() {
		this.enqueue(new Message(1));
	}

	public final void onDisconnected() {
		this.enqueue(new Message(2));
	}

	public final void onConnected() {
		this.enqueue(new Message(3));
	}

	public final void onFailure() {
		this.enqueue(new Message(7));
	}

	public final void onRetryLimit() {
		this.enqueue(new Message(8));
	}

	public final void postKey(int key) {
		this.enqueue(new Message(10, key));
	}

	public final void onPacket(int type, Packet packet) {
		this.enqueue(new Message(type, packet));
	}

	public final void postNativeCommand(int index) {
		this.enqueue(new Message(9, index));
	}

	public final void reportError(short code, String message, Throwable error) {
		this.enqueue(new Message(20, code, message, error));
	}

	public final void notifyStatus(short level, short code) {
		this.enqueue(new Message(21, level, code, null, 0L));
	}

	public final void notifyMessage(short level, short code, String message) {
		this.enqueue(new Message(22, level, code, message, 0L));
	}

	public final void notifyTimed(short level, short code, String message, long value) {
		this.enqueue(new Message(23, level, code, message, value));
	}

	public final void run() {
		this.running = true;

		while (this.running) {
			try {
				// Garbage collection is requested only while both queues are idle and free heap is
				// under 200000 bytes, so pending events are not delayed by it.
				if (this.eventQueue.isEmpty() && this.timedQueue.isEmpty() && Runtime.getRuntime().freeMemory() < 200000L) {
					System.gc();
				}

				synchronized (this.eventQueue) {
					if (this.eventQueue.isEmpty()) {
						// The timeout ends each pass within 150 ms even without events, so tickTop
						// and render keep running; the notifyAll in enqueue ends the wait early.
						this.eventQueue.wait(150L);
					}
				}

				Message message = this.dequeue();
				if (message == null) {
					// When no message is ready the target is ticked instead, so it must already be
					// set.
					this.target.tickTop();
				} else {
					try {
						// Kinds 1 to 5, 7 and 8 go to connectionListener, 20 to 23 go to
						// errorListener, 9 and 10 go to the target (skipped while it is unset),
						// and 30 and 31 go to objects carried by the message.
						switch (Message.getKind(message)) {
							case 1:
								this.connectionListener.onConnecting();
								break;
							case 2:
								this.connectionListener.onDisconnected();
								break;
							case 3:
								this.connectionListener.onConnected();
								break;
							case 4:
								this.connectionListener.onPacket(Message.getType(message), message.packet);
								break;
							case 5:
								this.connectionListener.onClose();
								break;
							case 7:
								this.connectionListener.onFailure();
								break;
							case 8:
								this.connectionListener.onRetryLimit();
								break;
							case 9:
								if (this.target != null) {
									ScreenManager manager = this.target;
									int index = Message.getExtra(message);
									NativeMenu menu;
									if ((menu = manager.topScreen()) != null) {
										menu.runNativeCommand(index);
									}
								}
								break;
							case 10:
								if (this.target != null) {
									this.target.setCurrentKey(Message.getExtra(message));
								}
								break;
							case 20:
								this.errorListener.reportError(Message.getCode(message), Message.getText(message), Message.getCause(message));
								break;
							case 21:
								this.errorListener.notifyStatus(Message.getLevel(message), Message.getCode(message));
								break;
							case 22:
								this.errorListener.notifyMessage(Message.getLevel(message), Message.getCode(message), Message.getText(message));
								break;
							case 23:
								this.errorListener.notifyTimed(Message.getLevel(message), Message.getCode(message), Message.getText(message), Message.getValue(message));
								break;
							case 30:
								Message.getSource(message).setEnteredText(Message.getText(message));
								break;
							case 31:
								Message.getTask(message).onTimeout();
								break;
							default:
								this.errorListener.notifyMessage((short) 2, (short) 70, Integer.toString(Message.getKind(message)));
						}
					} catch (Exception e) {
						// A handler failure is reported with code 64 and the message kind, then
						// the pass still goes on to render.
						this.errorListener.reportError((short) 64, (new StringBuffer("exception in EventManager.processEvent - processing event: ")).append(Message.getKind(message)).toString(), e);
					}
				}

				this.target.render();
			} catch (Exception e) {
				// Failures outside the handlers, such as in tickTop or render, are reported with
				// code 71 and the loop keeps running.
				this.errorListener.reportError((short) 71, null, e);
			}
		}

	}

	// Keeps the timed queue sorted by deadline.
	public final void postTimedEvent(Task task, long timeout) {
		Message message = new Message(31, task, timeout);

		synchronized (this.timedQueue) {
			if (this.timedQueue.isEmpty()) {
				this.timedQueue.add(message);
			} else {
				int index = 0;
				int count = this.timedQueue.size();

				for (Message existing = null; index < count; ++index) {
					existing = (Message) this.timedQueue.get(index);
					// Example: deadlines 100, 200, 300 and a new 200 stop the loop at index 1, so
					// the new entry goes before the equal one; a deadline larger than all leaves
					// index at count and appends.
					if (Message.getDeadline(message) <= Message.getDeadline(existing)) {
						break;
					}
				}

				this.timedQueue.insertAt(index, message);
			}

		}
	}

	public final void onClose() {
		this.enqueue(new Message(5));
	}

	public final void setTarget(ScreenManager target) {
		this.target = target;
	}

	public final void stop() {
		this.running = false;
	}

	public final void postText(EditField field, String text) {
		this.enqueue(new Message(field, text));
	}

	private void enqueue(Message message) {
		synchronized (this.eventQueue) {
			this.eventQueue.add(message);
			// Wakes run from its timed wait so the new message is handled at once.
			this.eventQueue.notifyAll();
		}
	}

	private Message dequeue() {
		Message message;
		// Timed messages come first, and only the head is tested, since postTimedEvent keeps the
		// earliest deadline there.
		if (!this.timedQueue.isEmpty()) {
			synchronized (this.timedQueue) {
				if (((Message) this.timedQueue.get(0)).isReady()) {
					message = (Message) this.timedQueue.removeAt(0);
					return message;
				}
			}
		}

		if (!this.eventQueue.isEmpty()) {
			synchronized (this.eventQueue) {
				message = (Message) this.eventQueue.removeAt(0);
				return message;
			}
		} else {
			// null tells run to tick the target instead.
			return null;
		}
	}
}
