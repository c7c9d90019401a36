/**
 * Element of a circular doubly linked list; createNode is the factory a pool uses to make more,
 * and each construction bumps a shared counter.
 */
public abstract class Node {
	protected Node prev;
	protected Node next;

	private static int instanceCount = 0;

	protected Node() {
		instanceCount += 1;
	}

	protected abstract Node createNode();

	public final void insertAfter(Node element) {
		this.prev = element;
		this.next = element.next;
		((Node) element.next).prev = this;
		element.next = this;
	}

	public final void remove() {
		((Node) this.prev).next = this.next;
		((Node) this.next).prev = this.prev;
	}
}
