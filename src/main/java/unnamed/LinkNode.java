/*
 * Singly linked entry pairing a fixed int key with a replaceable value and the next entry.
 */
package unnamed;

final class LinkNode {
	public final int key;
	public Object value;
	public LinkNode next;

	public LinkNode(int key, Object value) {
		this.key = key;
		this.value = value;
	}
}
