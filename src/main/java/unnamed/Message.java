package unnamed;

final class Message {



  static int getKind(Message m) {
    return m.kind;
  }

  static EditField getSource(Message m) {
    return m.source;
  }

  static int getIndex(Message m) {
    return m.index;
  }

  private Throwable cause;
  private long deadline = 0;
  private int extra;

  private final int kind;
  Packet target;
  private Task task;
  private short code;
  private short subcode;
  private int index;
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
    this.index = type;
    this.target = packet;
  }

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

  public Message(int kind, short subcode, short code, String text, long num) {
    this.kind = kind;
    this.code = code;
    this.subcode = subcode;
    this.text = text;
    this.value = num;
  }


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

  static short getSubcode(Message m) {
    return m.subcode;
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
