/*
 * Declares a message transport's operations: connection control, status checks, gateway selection,
 * and sending packets or raw bytes.
 */
package unnamed;

import java.io.IOException;

public interface Transport {

  boolean isConnected();

  void connect();

  void disconnect();

  void reset();

  void sendMessage(Packet message) throws IOException;

  boolean isOnline();

  void flush();

  void setGateway(String host, int port);
  
  void sendBytes(byte[] data);

}
