package unnamed;

public final class EventDispatcher implements Runnable, ConnectionListener, ErrorListener {
	
	private final ByteQueue eventQueue;
	private final ErrorListener listener;
	private final ConnectionListener handler;
	private boolean running;
	private final ByteQueue timedQueue;
	private ScreenManager target;

	public EventDispatcher(ErrorListener listener, ConnectionListener handler) {
		this.eventQueue = new ByteQueue();
		this.running = false;
		this.timedQueue = new ByteQueue();
		this.listener = listener;
		this.handler = handler;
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

	public final void postEventTen(int num) {
		this.enqueue(new Message(10, num));
	}

	public final void onPacket(int i, Packet packet) {
		this.enqueue(new Message(i, packet));
	}

	public final void postEventNine(int lifeOrB) {
		this.enqueue(new Message(9, lifeOrB));
	}

	public final void reportError(short a, String b, Throwable message) {
		this.enqueue(new Message(20, a, b, message));
	}

	public final void notifyStatus(short a, short b) {
		this.enqueue(new Message(21, a, b, null, 0L));
	}

	public final void notifyMessage(short a, short b, String message) {
		this.enqueue(new Message(22, a, b, message, 0L));
	}

	public final void notifyTimed(short a, short b, String message, long value) {
		this.enqueue(new Message(23, a, b, message, value));
	}

	public final void run() {
		this.running = true;

		while (this.running) {
			try {
				if (this.eventQueue.isEmpty() && this.timedQueue.isEmpty() && Runtime.getRuntime().freeMemory() < 200000L) {
					System.gc();
				}

				synchronized (this.eventQueue) {
					if (this.eventQueue.isEmpty()) {
						this.eventQueue.wait(150L);
					}
				}

				Message message = this.dequeue();
				if (message == null) {
					this.target.refreshTop();
				} else {
					try {
						switch (Message.getKind(message)) {
							case 1:
								this.handler.onConnecting();
								break;
							case 2:
								this.handler.onDisconnected();
								break;
							case 3:
								this.handler.onConnected();
								break;
							case 4:
								this.handler.onPacket(Message.getIndex(message), message.target);
								break;
							case 5:
								this.handler.onClose();
								break;
							case 7:
								this.handler.onFailure();
								break;
							case 8:
								this.handler.onRetryLimit();
								break;
							case 9:
								if (this.target != null) {
									ScreenManager manager = this.target;
									int index = Message.getExtra(message);
									NativeMenu menu;
									if ((menu = manager.topScreen()) != null) {
										menu.scrollByNegative(index);
									}
								}
								break;
							case 10:
								if (this.target != null) {
									this.target.setCurrentKey(Message.getExtra(message));
								}
								break;
							case 20:
								this.listener.reportError(Message.getCode(message), Message.getText(message), Message.getCause(message));
								break;
							case 21:
								this.listener.notifyStatus(Message.getSubcode(message), Message.getCode(message));
								break;
							case 22:
								this.listener.notifyMessage(Message.getSubcode(message), Message.getCode(message), Message.getText(message));
								break;
							case 23:
								this.listener.notifyTimed(Message.getSubcode(message), Message.getCode(message), Message.getText(message), Message.getValue(message));
								break;
							case 30:
								Message.getSource(message).setText2(Message.getText(message));
								break;
							case 31:
								Message.getTask(message).onTimeout();
								break;
							default:
								this.listener.notifyMessage((short) 2, (short) 70, Integer.toString(Message.getKind(message)));
						}
					} catch (Exception e) {
						this.listener.reportError((short) 64, (new StringBuffer("exception in EventManager.processEvent - processing event: ")).append(Message.getKind(message)).toString(), e);
					}
				}

				this.target.render();
			} catch (Exception e) {
				this.listener.reportError((short) 71, null, e);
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

	public final void setTarget(ScreenManager display) {
		this.target = display;
	}

	public final void stop() {
		this.running = false;
	}

	public final void postNamedEvent(EditField field, String data) {
		this.enqueue(new Message(field, data));
	}

	private void enqueue(Message message) {
		synchronized (this.eventQueue) {
			this.eventQueue.add(message);
			this.eventQueue.notifyAll();
		}
	}

	private Message dequeue() {
		Message message;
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
			return null;
		}
	}
}
