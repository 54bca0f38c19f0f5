/*
 * Holds the data for one queued event, its kind set by the constructor that built it: a bare kind
 * with an optional extra int, edited text from an EditField, a typed packet, a delayed Task, an
 * error with its cause, or a coded status with level, text and value. Static accessors read the
 * fields, and isReady separates a delayed message from one that is due now.
 */
package unnamed;

final class Message {



  static int getKind(Message m) {
    return m.kind;
  }

  static EditField getSource(Message m) {
    return m.source;
  }

  static int getType(Message m) {
    return m.type;
  }

  private Throwable cause;
  private long deadline = 0;
  private int extra;

  private final int kind;
  Packet packet;
  private Task task;
  private short code;
  private short level;
  private int type;
  private String text;

  private long value;
  private EditField source;

  public Message(int kind) {
    this.kind = kind;
  }

  public Message(int kind, int extra) {
    this.kind = kind;
    this.extra = extra;
  }

  public Message(EditField source, String text) {
    this.kind = 30;
    this.source = source;
    this.text = text;
  }
  public Message(int type, Packet packet) {
    this.kind = 4;
    this.type = type;
    this.packet = packet;
  }

  /**
   * Kind is fixed at 31, and the deadline lies time milliseconds after construction.
   */
  public Message(int kind, Task task, long time) {
    this.kind = 31;
    this.task = task;
    this.deadline = System.currentTimeMillis() + time;
  }

  public Message(int kind, short code, String text, Throwable cause) {
    this.kind = 20;
    this.code = code;
    this.text = text;
    this.cause = cause;
  }

  public Message(int kind, short level, short code, String text, long value) {
    this.kind = kind;
    this.code = code;
    this.level = level;
    this.text = text;
    this.value = value;
  }


  /**
   * A deadline of 0 means no delay, so messages from the other constructors are always ready.
   */
  public final boolean isReady() {
    if (deadline == 0 || System.currentTimeMillis() >= deadline) return true;
    return false;
  }

  static long getDeadline(Message m) {
    return m.deadline;
  }



  static int getExtra(Message m) {
    return m.extra;
  }

  static short getLevel(Message m) {
    return m.level;
  }

  static short getCode(Message m) {
    return m.code;
  }

  static String getText(Message m) {
    return m.text;
  }

  static long getValue(Message m) {
    return m.value;
  }


  static Throwable getCause(Message m) {
    return m.cause;
  }

  static Task getTask(Message m) {
    return m.task;
  }
}
