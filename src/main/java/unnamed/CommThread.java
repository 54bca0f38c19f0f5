/*
 * Runs a worker thread that takes packets from the manager's shared queue, bundles up to 65000
 * bytes of them into one HTTP POST to the gateway, and passes each packet of the reply to the
 * manager's listener. Threads coordinate through three monitors. The queue's own monitor guards
 * the queue and is used for wait and notify. The poll lock serializes packet collection, the
 * pending-request counter and retry bookkeeping. The write lock guards the sendStart checks that
 * compare workers. When a send fails in a way marked for retry, the batch is put back at the head
 * of the queue in its original order, so the next pass resends it before any newer packets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class CommThread extends Thread {

  /**
   * Cleared only by shutdown, and read only at the top of each loop pass, so a pass that is
   * waiting or sending finishes before the thread exits.
   */
  private boolean running;
  /**
   * Time at which Connector.open began, or zero when no open is in progress; guarded by this
   * object's monitor so that isStalled can read it from another thread.
   */
  private long requestStart;
  /**
   * Start time of the current send, set only when neither isClosing nor isSecondaryClosed reports
   * true. Other workers read it under the write lock to detect a send that has run longer than
   * 15000 ms.
   */
  private long sendStart;
  
  private final HttpConnection2 manager;
  
  CommThread(HttpConnection2 manager) {
    this.manager = manager; 
    this.running = true;
    this.requestStart = 0;
    this.sendStart = 0;
  }

  /**
   * Reports true only while this thread is inside Connector.open and has been there longer than
   * timeout ms. For example, requestStart 1000 and timeout 500 at time 1600 gives 1500 < 1600, so
   * the thread is stalled.
   */
  public final boolean isStalled(long timeout) {
    synchronized (this) {
      return requestStart != 0 && requestStart + timeout < System.currentTimeMillis();
    }
  }

  public final void run() {
    while (HttpConnection2.isLive(manager) && running) {
      ByteQueue requestData = new ByteQueue();
      int msgLen = 0;
      boolean drained = false;
      boolean retry = false;
      int sequence = 0;
      // An empty queue is handled in one of three ways: wait with a timeout and then enqueue a
      // type-32 packet, wait indefinitely, or enqueue a type-32 packet at once. In every case the
      // queue has something to send or the pass is repeated.
      synchronized (manager.queue) {
        if (manager.queue.isEmpty()) {
          if (HttpConnection2.isSecondaryClosed(manager)) {
            try {
              manager.queue.wait(HttpConnection2.getRetryDelay(manager));
            } catch (InterruptedException e) {
              // Interruption restarts the pass, so the loop condition is checked again before
              // anything is sent.
              continue;
            }
            if (manager.queue.isEmpty()) {
              try {
                manager.sendMessage(HttpConnection2.getClient(manager).newPacket((byte) 32));
              } catch (IOException e1) {
                manager.errorListener.reportError((short) 84, "run() - creating an empty message for polling", e1);
                continue;
              }
            }
          } else
          if (HttpConnection2.getPendingRequests(manager) != 0 || !manager.ready) {
            try {
              manager.queue.wait();
            } catch (InterruptedException e) {
              continue;
            }
          } else {
            try {
              manager.sendMessage(HttpConnection2.getClient(manager).newPacket((byte) 32));
            } catch (IOException e) {
              manager.errorListener.reportError((short) 84, "run() - creating an empty message", e);
              continue;
            }
          }
        }
      }
      synchronized (HttpConnection2.getPollLock(manager)) { // begin poll
        // Thread.sleep rejects negative values, so Math.max turns a deadline that has already
        // passed into an immediate return.
        if (HttpConnection2.isTimeoutPending(manager)) {
          try {
            Thread.sleep(Math.max(0L, HttpConnection2.getTimeoutDeadline(manager) - System.currentTimeMillis()));
            HttpConnection2.clearTimeoutPending(manager);
          } catch (InterruptedException e) {
            continue;
          }
        }
        // Counted before collection and matched by the decrement after the request, under the same
        // poll lock; while the count is nonzero, other idle workers wait in the branch above
        // instead of creating packets.
        HttpConnection2.incrementPendingRequests(manager);
        
        // collect queued packets, at most 65000 bytes per request
        for (byte[] packet = HttpConnection2.readPacket(manager, 65000); packet != null;
             packet = HttpConnection2.readPacket(manager, 65000 - msgLen)) {
          msgLen += packet.length;
          requestData.add(packet);
        }
        synchronized (manager.queue) {
          if (manager.queue.isEmpty()) {
            drained = true;
          }
        }
      } // end poll
      if (msgLen > 0) {
        try {
          boolean hasPayload = false;
          // Becomes true unless the batch is a single packet whose byte at offset 2 equals the 32
          // passed to newPacket, so a lone poll packet counts as no payload.
          if (HttpConnection2.isSecondaryClosed(manager) && (requestData.size() != 1 || ((byte[]) requestData.get(0))[2] != 32)) {
            hasPayload = true;
          }
          // Set before the send so that a failure while opening or writing puts the batch back; it
          // is cleared once the request has been written.
          retry = true;
          if (!HttpConnection2.isClosing(manager) && !HttpConnection2.isSecondaryClosed(manager)) {
            synchronized (HttpConnection2.getWriteLock(manager)) {
              sendStart = System.currentTimeMillis();
            }
          }
          sequence = HttpConnection2.nextSequenceNumber(manager);
          HttpConnection connection = openConnection(requestData, msgLen, HttpConnection2.getGatewayUrl(manager), sequence);

          if (!HttpConnection2.isClosing(manager) && !HttpConnection2.isSecondaryClosed(manager)) {
            synchronized (HttpConnection2.getWriteLock(manager)) {
              sendStart = 0;
              // After this send completes, a send by either the primary or the secondary worker
              // that has run more than 15000 ms closes the secondary worker and raises a status
              // notice.
              if (HttpConnection2.getPrimaryWorker(manager) != null && HttpConnection2.getPrimaryWorker(manager)
                  .sendStart != 0 && System.currentTimeMillis() - HttpConnection2.getPrimaryWorker(manager).sendStart > 15000
                  || HttpConnection2.getSecondaryWorker(manager) != null && HttpConnection2.getSecondaryWorker(manager)
                  .sendStart != 0 && System.currentTimeMillis() - HttpConnection2.getSecondaryWorker(manager).sendStart > 15000) {
                HttpConnection2.closeSecondaryWorker(manager);
                manager.errorListener.notifyStatus((short) 4, (short) 88);
              }
            }
          }
          retry = false;
          boolean responseHadData = processResponse(connection);
          if (HttpConnection2.isSecondaryClosed(manager)) {
            // The value passed to setRetryDelay is whether the reply had a body or the batch
            // carried a payload.
            HttpConnection2.setRetryDelay(manager, responseHadData || hasPayload);
          }
          synchronized (HttpConnection2.getPollLock(manager)) {
            HttpConnection2.markReady(manager);
            HttpConnection2.resetRetryCount(manager);
          }
        } catch (IOException e) {
          synchronized (HttpConnection2.getPollLock(manager)) {
            // Only the unexpected-status error built by processResponse starts with this prefix.
            // It makes the batch resend even though retry was already cleared, and reports the
            // sequence number.
            if (e.getMessage() != null && e.getMessage().startsWith("MRM:")) {
              retry = true;
              HttpConnection2.reportReceiveError(manager, sequence);
            }
            manager.errorListener.reportError((short) 84, "CommThread.run() [" + sequence + " | " +
                HttpConnection2.getRetryCount(manager) + "]", e);
            HttpConnection2.handleRetry(manager);
          }
        } catch (SecurityException e) {
          HttpConnection2.resetToIdle(manager);
          HttpConnection2.getListener(manager).onFailure();
        }
      }

      synchronized (HttpConnection2.getPollLock(manager)) {
        if (retry) {
          // Removing from the end and inserting at 0 keeps the order. For a batch [A, B], B is
          // inserted first and then A, giving A, B ahead of any newer packets. Setting drained to
          // false suppresses the notifyAll below.
          synchronized (manager.queue) { // restore messages to queue
            while (!requestData.isEmpty()) {
              manager.queue.insertAt(0, requestData.removeAt(requestData.size() - 1));
            }
            drained = false;
            manager.queue.notify();
          }
        }
        HttpConnection2.decrementPendingRequests(manager);
      }
      if (drained) {
        // Wakes every thread waiting on manager.lock once the queue was found empty after
        // collection and nothing was put back.
        synchronized (manager.lock) {
          manager.lock.notifyAll();
        }
      }
    }
  }

  public final void shutdown() {
    running = false;
  }

  /**
   * For status 200, the body is read as a series of records, each a short length followed by that
   * many bytes. remaining starts at getLength and drops by length + 2 per record. A body of 10
   * bytes holding one 8-byte record ends at 0 and returns true. A declared length larger than what
   * is left raises E202. Leftover bytes, or a length of -1 when the size is unknown, raise E201.
   */
  private boolean processResponse(HttpConnection connection)
      throws IOException {
    DataInputStream dataIn = null;
    try {
      int responseCode = connection.getResponseCode();
      switch (responseCode) {
        case 200: {
          dataIn = connection.openDataInputStream();
          long remaining = connection.getLength();
          long size = remaining;
          while (remaining >= 2) {
            short length = dataIn.readShort();
            byte[] data = HttpConnection2.allocateBuffer(length);
            if (length > remaining) {
              throw new IOException("E202");
            }
            dataIn.readFully(data);
            remaining -= length + 2;
            Packet packet = new Packet(data);
            byte messageId = packet.readByte();

            // Message 28 is consumed here and not passed on: an int is skipped, then flag bit 8
            // closes the secondary worker, bit 4 calls markClosing, and bit 2 resets to idle and
            // calls onRetryLimit.
            if (messageId == 28) {

              packet.readInt();

              // flags byte
              byte flags = packet.readByte();
              if ((flags & 8) != 0 && !HttpConnection2.isSecondaryClosed(manager)) {
                HttpConnection2.closeSecondaryWorker(manager);
              }
              if ((flags & 4) != 0) {
                HttpConnection2.markClosing(manager);
              }
              if ((flags & 2) != 0) {
                HttpConnection2.resetToIdle(manager);
                HttpConnection2.getListener(manager).onRetryLimit();
              }

            } else {
              HttpConnection2.getListener(manager).onPacket(messageId, packet);
            }
          }
          dataIn.close();
          if (remaining != 0) {
            throw new IOException("E201");
          } else {
            return size != 0;
          }
        }
        case 404: {
          // A 404 clears ready and runs onConnecting and then onConnected; the method falls
          // through to return false, and the finally block closes the connection.
          manager.ready = false;
          HttpConnection2.getListener(manager).onConnecting();
          HttpConnection2.getListener(manager).onConnected();
          break;
        }
        default: {
          throw new IOException("MRM:ECODE: " + responseCode);
        }
      }
    } catch (IOException e) {
      if (dataIn != null) {
        dataIn.close();
      }
      throw e;
    } finally {
      connection.close();
    }
    return false;
  }

  /**
   * Builds the URL from the gateway, then "p/" when isSecondaryClosed reports true, then the
   * decimal sequence number. It posts every queued packet in order, with Content-Length set to
   * totalLength, and returns the connection with its output stream closed so the caller can read
   * the reply. On an IOException it closes whatever it opened and rethrows.
   */
  private HttpConnection openConnection(ByteQueue data, int totalLength, String gateway, int seqNum)
      throws IOException {
    HttpConnection connection = null;
    OutputStream dataOut = null;
    try {
      // The timestamp covers only Connector.open, so isStalled measures opening time and not the
      // upload.
      synchronized (this) {
        requestStart = System.currentTimeMillis();
      }
      connection = (HttpConnection) Connector.open(gateway + (HttpConnection2.isSecondaryClosed(manager) ? "p/" : "") + seqNum,
                                                   Connector.READ_WRITE);
      synchronized (this) {
        requestStart = 0;
      }
      connection.setRequestMethod(HttpConnection.POST);
      connection.setRequestProperty("Content-Type", "image/gif");
      connection.setRequestProperty("Connection", "Keep-Alive");
      connection.setRequestProperty("Keep-Alive", "1000");
      connection.setRequestProperty("Content-Length", String.valueOf(totalLength));

      dataOut = connection.openOutputStream();

      for (int i = 0; i < data.size(); i++) {
        dataOut.write((byte[]) data.get(i));
      }
      dataOut.close();

      return connection;
    } catch (IOException e) {
      if (dataOut != null) {
        dataOut.close();
      }
      if (connection != null) {
        connection.close();
      }
      throw e;
    }
  }

}
