/*
 * Callback that takes a component type with its packet and fills a list of handled ids.
 */
package unnamed;

public interface Listener {

	void onComponent(int type, Packet packet);

	void addHandledComponents(IntList ids);

}
