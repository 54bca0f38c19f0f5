package unnamed;

public interface Listener {

	void onComponent(int type, Packet source);

	void onUpdate(IntList queue);

}
