/*
 * Caches screens (kind 0) and byte data such as images (kind 1) received from the server, along
 * with font tables, and requests missing items over the midlet's transport. Each entry sits in a
 * per-kind IntHashMap and also in a doubly linked list between the listHead and listTail
 * sentinels. Adding or using an entry moves it next to listTail, so the entries nearest listHead
 * are the least recently used. cachedBytes tracks the sum of entry sizes. onComponent applies
 * incoming server messages to the caches, and ensureFreeMemory, called first for each message,
 * evicts from the listHead end and reports dropped screens to the server.
 */
package unnamed;

import com.brileza.client.ClientMain;

import java.io.IOException;
import java.io.InputStream;

public final class ScreenCache
    implements Listener {

  /**
   * -1 means no default font; loadDefaults sets it from the first byte of the font resource.
   */
  private byte defaultFontId = -1;
  private final IntHashMap fonts = new IntHashMap();

  private ScreenManager listener;
  private final ErrorListener logger;
  private final ClientMain midlet;
  private final ClientMain client;
  /**
   * Sentinel that closes the list: entries are linked in just before it when added or used.
   */
  private final CacheEntry listTail = CacheEntry.createDefault();
  private final CacheEntry listHead = CacheEntry.createDefault();
  /**
   * Index 0 holds screens and index 1 holds byte data; findEntry, addEntry and removeEntry use the
   * kind byte as the index.
   */
  private final IntHashMap[] cachesByType = new IntHashMap[2];
  /**
   * Raised by addEntry and by the first chunk in message 21, lowered by removeEntry.
   */
  private int cachedBytes = 0;

  public ScreenCache(ErrorListener logger, ClientMain midlet, ClientMain client) {
    this.logger = logger;
    this.midlet = midlet;
    this.client = client;
    init();
  }

  /**
   * Compares two byte arrays; the second one may be null.
   */
  private static boolean arraysEqual(byte[] a1, byte[] a2) {
    if (a2 == null || a1.length != a2.length) {
      return false;
    }
    for (int i = 0; i < a1.length; i++) {
      if (a1[i] != a2[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Writes a count byte, then for each font its key byte, its int id, and the length byte and
   * bytes of extraData, or a single 0 when extraData is null.
   */
  public final void writeCache(Packet packet) {
    int[] keys = fonts.keys();
    int length = keys.length;
    packet.writeByte((byte) length);
    FontTable font;

    for (int i = 0; i < length; i++) {
      font = (FontTable) fonts.get(keys[i]);
      packet.writeByte((byte) keys[i]);
      packet.writeInt(font.id);
      if (font.extraData == null) {
        packet.writeByte((byte) 0);
      } else {
        packet.writeByte((byte) font.extraData.length);
        packet.writeBytes(font.extraData);
      }
    }
  }

  /**
   * First tries System.gc with a 50 ms pause. If memory is still short, it walks from the oldest
   * entry, removing unpinned entries until their sizes cover the shortfall. For example, with
   * 80000 needed and 50000 available, it stops once the freed sizes reach 30000. The ids of
   * evicted screens are sent to the server in one message.
   */
  public final void ensureFreeMemory(int neededAmount) {
    long availableAmount = client.availableMemory();
    logger.notifyTimed((short) 5, (short) 25, Long.toString(availableAmount), cachedBytes);
    if (availableAmount < neededAmount) { // need to clean up unlocked objects
      System.gc();
      try {
        Thread.sleep(50);
      } catch (InterruptedException e1) {
      }
      availableAmount = client.availableMemory();
      logger.notifyTimed((short) 5, (short) 25, Long.toString(availableAmount), cachedBytes);
      if (availableAmount < neededAmount) { // find unlocked objects
        availableAmount = neededAmount - availableAmount;
        int deleted = 0;
        int freed = 0;
        IntList removedKeys = new IntList();
        CacheEntry entry = listHead.next;

        while (freed < availableAmount && !listTail.equals(entry)) {
          int released = 0;
          if (!entry.pinned) {
            // A data entry still waiting for its bytes is only marked on the first pass that
            // reaches it, and is evicted on a later pass if it is still empty.
            if (!(entry.kind == 1 && entry.data == null) || entry.marked) {
              if (entry.kind == 1 && entry.data == null) {
                logger.notifyTimed((short) 3, (short) 86, null, entry.id);
              }
              removeEntry(entry.kind, entry.id);
              if (entry.kind == 0) {
                removedKeys.add(entry.id);
              }
              released = entry.size;
            } else { // empty data entry: marked now, freed on a later pass
              entry.marked = true;
            }
          }
          if (released > 0) {
            freed += released;
            deleted++;
          }
          // Still valid after removeEntry, which relinks the neighbours but leaves the removed
          // entry's own links unchanged.
          entry = entry.next;
        }

        // let deleted entries be deleted from memory
        System.gc();
        try {
          Thread.sleep(20);
        } catch (InterruptedException e1) {
        }

        // deleted counts only entries with a positive size, so removing zero-size entries alone
        // sends nothing.
        if (deleted > 0) {
          sendDroppedScreens(removedKeys);
          logger.notifyTimed((short) 5, (short) 26, deleted + "," + freed + ",", cachedBytes);
        }
      }
    }
  }

  public final byte getDefaultFontId() {
    return defaultFontId;
  }

  /**
   * Falls back to the default font with a warning; returns null and logs an error if neither font
   * exists.
   */
  public final FontTable getFont(int id) {
    FontTable font = (FontTable) fonts.get(id);
    if (font == null && defaultFontId != -1) {
      font = (FontTable) fonts.get(defaultFontId);
      logger.notifyTimed((short) 3, (short) 23, null, id);
    }
    if (font == null) {
      logger.notifyTimed((short) 2, (short) 23, null, id);
    }
    return font;
  }

  /**
   * On a miss, stores a 30-byte placeholder with null data, requests part 0, and returns null.
   * Until message 21 fills the placeholder, later calls return its null data. A filled array ends
   * with one extra byte, which is 1 once all parts have arrived.
   */
  public final byte[] getBytes(int id) {
    CacheEntry entry = findEntry(1, id);
    if (entry == null) { // request data
      addEntry(new CacheEntry((byte) 1, id, null, 30, null, 0));
      requestImage(id, 0);
      return null;
    } else {
      moveToFront(entry);
      return entry.data;
    }
  }

  /**
   * Without canFetch, returns the cached screen or null and sends nothing. With canFetch, a
   * missing entry or one with confirm set is requested, sending the cached uid if there is one,
   * and null is returned.
   */
  public final NativeMenu getScreen(int id, boolean canFetch) {
    CacheEntry entry = findEntry(0, id);
    if (entry != null) {
      moveToFront(entry);
    }
    if (!canFetch) {
      return entry != null ? entry.screen : null;
    }

    if (entry == null || entry.confirm) {
      requestScreen(id, entry == null ? null : entry.data);
    } else {
      return entry.screen;
    }

    return null;
  }

  public final void loadDefaults() {

    // default font

    try {
      Packet fontData = readResource("/defaultfont.mfont");
      defaultFontId = fontData.readByte();
      FontTable font = FontTable.load(fontData, logger);
      putFont(defaultFontId, font);

    } catch (IOException exception) {
      logger.notifyMessage((short) 2, (short) 66, "/defaultfont.mfont");
    }

    // default image, id 101

    try {
      // readResource appends the byte 1 after the file contents, the same value message 21 puts at
      // the end of a completed data array.
      byte[] image = readResource("/l.png").copyRemaining();
      addEntry(new CacheEntry((byte) 1, 101, null,
                              30 + image.length, image, 4
      ));
    } catch (IOException exception) {
      logger.notifyMessage((short) 2, (short) 66, "/l.png");
    }
  }

  public final void onComponent(int code, Packet packet) {
    // Every message first tries to secure 80000 free bytes, which may evict cached entries and
    // notify the server.
    ensureFreeMemory(80000);
    switch (code) {
      case 11: {
        // Message layout: int id, byte type, byte uid length, the uid, a boolean visible flag, int
        // flags, and then the screen body. Each stage is checked against the bytes remaining
        // before it is read.
        if (packet.remaining() < 8) {
          logger.notifyStatus((short) 2, (short) 68);
          break;
        }
        int id = packet.readInt();
        byte type = packet.readByte();
        try {
          byte uidLength = packet.readByte();
          if (packet.remaining() < uidLength + 2) {
            logger.notifyStatus((short) 2, (short) 68);
            break;
          }
          byte[] uid = new byte[uidLength];

          packet.readBytes(uid);
          boolean visible = packet.readBoolean();
          if (packet.remaining() < 4) {
            logger.notifyStatus((short) 2, (short) 68);
            break;
          }
          int flags = packet.readInt();
          int length = packet.remaining();
          if (type == 0) { // full screen
            NativeMenu screen = new NativeMenu(packet);
            if ((flags & 8) > 0) { // cache data
              // Size is recorded as four times the body length; a 1000-byte body counts as 4000.
              addEntry(new CacheEntry((byte) 0, id, screen, length << 2, uid, flags));
            }
            notifyListener(id, screen, visible);

          } else { // screen part
            // A screen part updates only the uid stored on a cached screen, and is forwarded to
            // the topmost screen only when visible is set.
            if ((flags & 8) > 0) { // cache data
              CacheEntry entry = findEntry(0, id);
              if (entry != null) {
                entry.data = uid;
              }
            }
            if (visible) {
              if (listener == null) {
                break;
              }
              listener.dispatchToTop(id, packet);
            } else {
              logger.notifyMessage((short) 3, (short) 64,
                                   "Got screen part to screen that is not displayed, screen part lost"
              );
            }
          }

        } catch (IllegalArgumentException exception) {
          logger.reportError((short) 34, id + "," + type, exception);
        }
        break;
      }
      case 15: {
        try {
          // The font id byte comes first, then the table; the listener refreshes so text is
          // redrawn with the new font.
          putFont(packet.readByte(), FontTable.load(packet, logger));
          if (listener != null) {
            listener.refresh();
          }

        } catch (OutOfMemoryError exception) {
          logger.reportError((short) 27, null, exception);
        }
        break;
      }
      case 19: {
        int id = packet.readInt();

        // Removes the screen and reports its id back in a one-element dropped list.
        removeEntry(0, id);

        IntList ids = new IntList();
        ids.add(id);
        sendDroppedScreens(ids);
        break;
      }
      case 21: {
        // Fields: id, part number, total length and size of this chunk; a chunk is written at
        // offset part × 14000.
        try {
          int id = packet.readInt();
          int part = packet.readInt();
          int length = packet.readInt();
          int size = packet.readInt();

          CacheEntry entry = findEntry(1, id);

          if (entry == null) {
            logger.notifyTimed((short) 2, (short) 28, null, part);
            break;
          }

          byte[] data;
          // Part 0 allocates length + 1 bytes, with the trailing marker set to 0, and resizes the
          // entry to 22 + length + 1. Later parts reuse that array and are ignored if it is
          // missing.
          if (part == 0) {
            data = new byte[length + 1];
            data[length] = 0;
            int oldSize = entry.size;
            entry.size = 22 + data.length;
            entry.data = data;
            cachedBytes += entry.size - oldSize;
          } else {
            data = entry.data;
            if (data == null) {
              break;
            }
          }

          packet.readBytesInto(data, part * 14000, size);

          // Requesting part + 2 keeps parts arriving ahead. For a length of 50000, part 0 (14000
          // bytes) requests part 2 because 50000 > 28000, and part 1 requests part 3 because 50000
          // > 42000. Part 3 (8000 bytes) then ends at 50000 and completes the array.
          if (length != part * 14000 + size) { // part received, send next part
            if (length > (part + 2) * 14000) { // only send req if there are further parts to receive
              requestImage(id, part + 2);
            }
          } else {
            data[length] = 1; // marks the data as complete
            if (listener == null) {
              return;
            }

            listener.onImageLoaded(id);
          }
        } catch (OutOfMemoryError exception) {
          logger.notifyTimed((short) 1, (short) 29, exception.getMessage(), client.availableMemory());
        }
        break;
      }
      case 22: {
        int id = packet.readInt();
        byte[] uid = new byte[packet.readByte()];
        packet.readBytes(uid);

        CacheEntry entry = findEntry(0, id);

        // A uid that matches the cached screen shows it; anything else drops the entry and fetches
        // a new screen.
        if (entry != null && arraysEqual(uid, entry.data)) {
          notifyListener(id, entry.screen, true);
        } else {
          logger.notifyTimed((short) 5, (short) 33, null, id);
          removeEntry(0, id);
          requestScreen(id, null);
        }
        break;
      }
      case 23: {
        // Replaces both maps and relinks the sentinels, discarding every cached entry; fonts are
        // kept.
        init();
        logger.notifyMessage((short) 4, (short) 72, Long.toString(client.availableMemory()));
        break;
      }
      default: {
        logger.notifyStatus((short) 2, (short) 24);
      }
    }
  }

  public final void addHandledComponents(IntList componentsSubscribed) {
    // These are the same codes that onComponent handles; any other code reaching it is logged as
    // unknown.
    componentsSubscribed.add(15);
    componentsSubscribed.add(21);
    componentsSubscribed.add(11);
    componentsSubscribed.add(19);
    componentsSubscribed.add(22);
    componentsSubscribed.add(23);
  }

  public final void setListener(ScreenManager listener) {
    this.listener = listener;
  }

  /**
   * Reads the resource in 512-byte steps into a packet that starts at 6000 bytes, growing it as
   * needed. It appends the byte 1 and flips the packet for reading. A missing resource raises
   * IOException.
   */
  private static Packet readResource(String resource)
      throws IOException {
    InputStream input = Runtime.getRuntime().getClass().getResourceAsStream(resource);

    if (input == null) {
      throw new IOException();
    }

    Packet data = new Packet(6000);
    int read;
    while ((read = input.read(data.getData(), data.getPosition(), 512)) > 0) {
      data.skip(read);
      data.ensureCapacity(512);
    }
    input.close();

    data.writeByte((byte) 1);
    data.flip();

    return data;
  }

  private void notifyListener(int id, NativeMenu data, boolean visible) {
    if (listener != null) {
      listener.showScreenIf(id, data, visible);
    }
  }

  private CacheEntry findEntry(int type, int key) {
    // type must be 0 or 1, the only indexes of cachesByType.
    return (CacheEntry) cachesByType[type].get(key);
  }

  private void init() {
    for (int i = 0; i < cachesByType.length; i++) {
      cachesByType[i] = new IntHashMap();
    }
    listHead.next = listTail;
    listTail.previous = listHead;
  }

  /**
   * Moves the entry to the most recent end, just before listTail, so ensureFreeMemory reaches it
   * last.
   */
  private void moveToFront(CacheEntry entry) {
    entry.previous.next = entry.next;
    entry.next.previous = entry.previous;
    entry.next = listTail;
    entry.previous = listTail.previous;
    entry.previous.next = entry;
    listTail.previous = entry;
  }

  private void putFont(byte id, FontTable font) {
    fonts.put(id, font);
  }

  private void addEntry(CacheEntry entry) {
    // Removing first replaces any entry with the same kind and id, so its size is not counted
    // twice.
    removeEntry(entry.kind, entry.id);
    cachesByType[entry.kind].put(entry.id, entry);
    cachedBytes += entry.size;
    entry.next = listTail;
    entry.previous = listTail.previous;
    entry.previous.next = entry;
    listTail.previous = entry;
  }

  private void removeEntry(int type, int key) {
    // Does nothing when no entry has this key.
    CacheEntry entry = (CacheEntry) cachesByType[type].remove(key);
    if (entry != null) {
      cachedBytes -= entry.size;
      entry.previous.next = entry.next;
      entry.next.previous = entry.previous;
    }
  }

  /**
   * Requests the data with the given id, starting at the given part.
   */
  private void requestImage(int id, int part) {
    try {
      Packet packet = midlet.newPacket((byte) 9);
      packet.writeInt(id);
      packet.writeInt(part);
      midlet.getTransport().sendMessage(packet);
    } catch (IOException e) {
      logger.reportError((short) 31, null, e);
    }
  }

  /**
   * Requests the screen with the given id, sending the cached uid if there is one.
   */
  private void requestScreen(int id, byte[] uid) {
    logger.notifyTimed((short) 5, (short) 32, null, id);
    try {
      Packet packet = midlet.newPacket((byte) 3);
      packet.writeInt(id);
      if (uid == null) {
        packet.writeByte((byte) 0);
      } else {
        packet.writeByte((byte) uid.length);
        packet.writeBytes(uid);
      }
      midlet.getTransport().sendMessage(packet);
    } catch (IOException e) {
      logger.reportError((short) 32, null, e);
    }
  }

  /**
   * Sends the ids of screens dropped from the cache.
   */
  private void sendDroppedScreens(IntList ids) {
    int count = ids.size();
    try {
      // Message type 8: a short count followed by each id as an int.
      Packet packet = midlet.newPacket((byte) 8);
      packet.writeShort((short) count);
      for (int i = 0; i < count; i++) {
        packet.writeInt(ids.get(i));
      }
      midlet.getTransport().sendMessage(packet);
    } catch (IOException e) {
      logger.reportError((short) 35, null, e);
    }
  }

}
