/*
 * Callbacks a connection raises as its state changes and for each received packet.
 */
package unnamed;

public interface ConnectionListener {
    void onConnecting();

    void onDisconnected();

    void onConnected();

    void onFailure();

    void onRetryLimit();

    void onPacket(int type, Packet packet);

    void onClose();
}
