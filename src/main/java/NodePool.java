/**
 * Keeps free nodes in a circular list whose sentinel head is the prototype itself. acquire unlinks
 * the node after the head, first adding growSize nodes from createNode when the list is empty.
 * release puts a node back after the head, so the last node released is the next acquired.
 */
public final class NodePool {
  private Node head;
  private int growSize;

  public NodePool(Node prototype, int startingSize, int growSize) {
    this.head = prototype;
    this.head.prev = this.head;
    this.head.next = this.head;
    for (int i = 0; i < startingSize; ++i) {
      Node node = prototype.createNode();
      node.insertAfter(this.head);
    }

    this.growSize = growSize;
  }

  public final Node acquire() {
    if (this.head.equals(this.head.next)) {
      for (int i = 0; i < growSize; ++i) {
        Node node = this.head.createNode();
        node.insertAfter(this.head);
      }
    }

    Node node = this.head.next;
    node.remove();
    return node;
  }

  public final void release(Node object) {
    object.insertAfter(this.head);
  }
}
