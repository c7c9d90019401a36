/**
 * The draw layers that objects share.
 */
final class Layers {
	/** The layer of the creatures. */
	static final int standard = 2;
}
