/*
 * Plays frame-based sprite animations that are read from one binary resource per sequence, using
 * static tables of parsed frames and reference-counted image caches shared by all instances.
 * create takes an instance from a pool and parses the resource once per sequence into segments and
 * frames. It then fills the image array through loadFrameImages and seeds the part filter, which
 * picks the parts of the current frame that are drawn. update moves the step position by elapsed
 * time and speed and handles blinking, looping and play-once ends, while draw renders the active
 * parts of the current step. release returns the instance to the pool and drops the cache
 * references taken at creation, and playback state sits in one flags word: 4 playing, 8 play-once,
 * 32 notify, 64 mirrored, 128 hidden, 256 drop leftover time.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Node {
	/**
	 * Building the prototype and the starting instances runs the constructor, which allocates the
	 * static tables below on its first call; those fields have no initializers, so adding one
	 * would overwrite the tables after the pool is built, since static initializers run in textual
	 * order.
	 */
	private static NodePool pool = new NodePool(new AnimatedSprite(), 10, 10);
	/**
	 * Per sequence, the parsed frames: a 6-byte header (signed x and y offset, unsigned width and
	 * height, part count, step count), one tag byte per part, then per step a duration byte
	 * followed by image index, x and y for each part.
	 */
	private static byte[][][] frames;
	/**
	 * Per sequence, one byte array per segment: byte 0 is how many of its images belong in the
	 * shared base cache slot, followed by two bytes per image, a set index and a byte passed on to
	 * the loader.
	 */
	private static byte[][][] segments;
	private int sequence;
	private short[] bounds;
	private int frameIndex;
	private int step;
	private int timeAccumulator;
	private int spare;
	private int flags;
	public byte[] data;
	/**
	 * Index in data of the current step's duration byte, moved together with step by setStep.
	 */
	public int dataOffset;
	private int cacheSlot;
	private Image[] images;
	private static short[] screenBounds;
	/**
	 * Six slots per sequence: slot sequence*6 holds the images shared by every instance, and slots
	 * +1 to +5 hold images loaded under a cache key, matched through cacheKeys (-1 marks a free
	 * slot) and counted in cacheRefs.
	 */
	private static Image[][] imageCache;
	private static long[] cacheKeys;
	private static byte[] cacheRefs;
	/**
	 * Total image count of each sequence, summed over its segments and stored as a byte, so
	 * readers add 256 when the value comes out negative.
	 */
	private static byte[] partCounts;

	public boolean ended;

	private int pauseTicks;
	private int pauseElapsed;
	private int pauseDuration;

	private int speed;
	/**
	 * reserved and maxFrame bound the playable step range; stepping outside it either ends or
	 * wraps the animation.
	 */
	private int reserved;
	private int maxFrame;
	private int offsetX;
	private int offsetY;

	private static int[] savedBounds = new int[4];
	private static int spriteX;
	private static int spriteY;
	public static int partX;
	public static int partY;
	private static int originX;
	private static int originY;

	/**
	 * Indexes of the current frame's parts that draw renders, rebuilt whenever the frame or the
	 * filter changes.
	 */
	private byte[] activeParts;
	private byte activeCount;
	private byte[] partFilter;
	private Actor listener;
	/**
	 * Scale in 1/128 units, so 128 is one to one; read by getScaledBounds.
	 */
	private int scaleX;
	private int scaleY;

	protected AnimatedSprite() {
		this.listener = null;
		this.scaleX = 128;
		this.scaleY = 128;
		this.bounds = new short[4];
		if (segments == null) {
			segments = new byte[35][][];
			frames = new byte[35][][];
			imageCache = new Image[35 * 6][];
			cacheKeys = new long[35 * 6];

			for (int i = 0; i < 35 * 6; i++) {
				cacheKeys[i] = -1L;
			}

			cacheRefs = new byte[35 * 6];
			partCounts = new byte[35];
		}
	}

	/**
	 * Creates a new instance of this animated sprite.
	 *
	 * @return A newly created instance.
	 */
	public final Node createNode() {
		return new AnimatedSprite();
	}

	private void rebuildActiveParts() {
		// This is what sets the current frame data, so any path that changes the sequence or frame
		// index must run it before data is read.
		this.data = frames[this.sequence][this.frameIndex];

		int active = 0;
		// Sized for every part, then trimmed to the parts that pass.
		byte[] tmp = new byte[this.data[4]];

		// Parts tagged 0 are always drawn, the others only when their tag is in the filter.
		for (byte currentPart = 0; currentPart < this.data[4]; ++currentPart) {
			if (this.data[currentPart + 6] == 0) {
				tmp[active++] = currentPart;
			} else {
				for (int iFilter = 0; iFilter < this.activeCount; ++iFilter) {
					if (this.data[currentPart + 6] == this.partFilter[iFilter]) {
						tmp[active++] = currentPart;
						// Ends the filter scan, so a part is added at most once.
						iFilter = this.activeCount;
					}
				}
			}
		}

		this.activeParts = new byte[active];
		System.arraycopy(tmp, 0, this.activeParts, 0, active);
	}

	/**
	 * Fills images for the current sequence, reusing images held in the base slot and in the keyed
	 * slot for cacheArg, asking a loader only for those still missing, then writing the results
	 * back into both slots.
	 */
	private void loadFrameImages(byte[] partIds, long cacheArg) {
		byte imageSet = (byte) this.sequence;
		int imageCount;

		if ((imageCount = partCounts[imageSet]) < 0) {
			imageCount += 256;
		}

		this.images = new Image[imageCount];
		long keyToUse = cacheArg;

		int firstEmptyIndex;
		int i;

		// Finds the slot already holding this key among the five keyed slots, or else takes the
		// first free one; with all five held by other keys, cacheSlot stays -1 and keyed images
		// are loaded but not cached.
		if (keyToUse != -1L) {
			firstEmptyIndex = -1;

			for (i = (imageSet * 6) + 1; i < ((imageSet + 1) * 6); ++i) {
				if (cacheKeys[i] == keyToUse) {
					firstEmptyIndex = i;

					break;
				}

				if (firstEmptyIndex == -1 && cacheKeys[i] == -1L) {
					firstEmptyIndex = i;
				}
			}

			if (firstEmptyIndex != -1) {
				cacheKeys[firstEmptyIndex] = keyToUse;
			}
		} else {
			// Without a key the base slot also serves as the keyed slot, so it is counted twice
			// here and released twice by release.
			firstEmptyIndex = imageSet * 6;
		}

		this.cacheSlot = firstEmptyIndex;

		if (this.cacheSlot != -1) {
			i = cacheSlot;
			cacheRefs[i]++;

			if (imageCache[i] == null) {
				imageCache[i] = new Image[imageCount];
			}
		}

		// The base slot is referenced whatever the key.
		cacheRefs[imageSet * 6]++;
		if (imageCache[imageSet * 6] == null) {
			imageCache[imageSet * 6] = new Image[imageCount];
		}

		byte[] defaultIds;
		int k;

		// Example: 4 segments give defaultIds {1, 2, 3}, since each entry is its index plus one.
		if (partIds == null) {
			// All parts if requested.
			defaultIds = new byte[segments[imageSet].length - 1];
			byte ti = 0;

			while (ti < defaultIds.length) {
				defaultIds[ti] = ti;
				defaultIds[ti]++;
				ti = (byte) (ti + 1);
			}

			partIds = defaultIds;
		}

		int currentGlobal;
		byte currentPartId;

		short currentImage = -1;
		// Sequences 30 to 34 load through loadSelectedImages, all others through
		// GameCanvas.loadSprites.
		byte region = ((imageSet == 30) || (imageSet == 32) || (imageSet == 31)
				|| (imageSet == 33) || (imageSet == 34)) ? (byte) 1 : (byte) 0;
		short[] affectedIndices = new short[imageCount];
		short[] imageSlots = new short[imageCount];
		short[][] imageRegions = new short[imageCount][4];

		for (k = 0; k < imageCount; ++k) {
			affectedIndices[k] = -1;
			imageSlots[k] = -1;
		}

		int nParts;

		// The extra pass with k equal to partIds.length handles segment 0, so that segment is
		// loaded for every part list.
		for (k = 0; k <= partIds.length; ++k) {
			currentPartId = 0;

			if (k != partIds.length) {
				currentPartId = partIds[k];
			}

			currentGlobal = 0;

			// currentGlobal starts at the part's first image, the sum of the image counts of
			// earlier segments; segments holding 2 and 3 images put part 2's first image at 5.
			for (int lstate = 0; lstate < currentPartId; ++lstate) {
				currentGlobal += (segments[imageSet][lstate].length - 1) / 2;
			}

			for (nParts = 1; nParts < segments[imageSet][currentPartId].length - 1; nParts += 2) {
				currentImage = (short) currentGlobal;
				// Each needed image is marked with its own index; loadSelectedImages skips entries
				// left at -1.
				affectedIndices[currentGlobal] = currentImage;
				imageSlots[currentGlobal] = currentImage;
				imageRegions[currentGlobal][0] = (short) (segments[imageSet][currentPartId][nParts] & 255);
				imageRegions[currentGlobal][1] = (short) (segments[imageSet][currentPartId][nParts + 1] & 255);
				imageRegions[currentGlobal][2] = 255;
				imageRegions[currentGlobal][3] = 255;

				// The first byte-0 images of a segment belong to the base slot, the rest to the
				// keyed slot; with byte 0 equal to 1, image 0 comes from the base slot and images
				// 1 onward from the keyed slot.
				if ((segments[imageSet][currentPartId][0] & 255) > (nParts - 1) / 2) {
					this.images[currentGlobal] = imageCache[imageSet * 6][currentGlobal];
				} else if (this.cacheSlot != -1) {
					this.images[currentGlobal] = imageCache[this.cacheSlot][currentGlobal];
				}

				++currentGlobal;
			}
		}

		if (region != 0) {
			loadSelectedImages(imageSet, this.images, affectedIndices, imageRegions, keyToUse);
		} else {
			GameCanvas.loadSprites(imageSet, this.images, affectedIndices, imageRegions, keyToUse);
		}

		// Copies the loaded images back with the same base/keyed split, so later instances find
		// them in the cache.
		for (k = 0; k <= partIds.length; ++k) {
			currentPartId = 0;

			if (k != partIds.length) {
				currentPartId = partIds[k];
			}

			currentGlobal = 0;

			for (int lstate = 0; lstate < currentPartId; ++lstate) {
				currentGlobal += (segments[imageSet][lstate].length - 1) / 2;
			}

			for (nParts = 0; nParts < (segments[imageSet][currentPartId][0] & 255); ++nParts) {
				imageCache[imageSet * 6][currentGlobal] = this.images[currentGlobal];
				++currentGlobal;
			}

			if (this.cacheSlot != -1) {
				for (nParts = segments[imageSet][currentPartId][0] & 255; nParts < (segments[imageSet][currentPartId].length
						- 1) / 2; ++nParts) {
					imageCache[this.cacheSlot][currentGlobal] = this.images[currentGlobal];
					++currentGlobal;
				}
			}
		}
	}

	public static AnimatedSprite create(int sequence) {
		return create(sequence, null, -1L);
	}

	/**
	 * Takes a pooled instance, resets its playback state, parses the sequence resource on first
	 * use and loads images; partIds picks both the image segments and the initial part filter, and
	 * cacheKey picks a keyed image slot, with -1 for none.
	 */
	public static AnimatedSprite create(int sequence, byte[] partIds, long cacheKey) {
		if (screenBounds == null) {
			screenBounds = new short[] { 0, 0, (short) GameCanvas.screenWidth, (short) GameCanvas.screenHeight };
		}

		// Sequence -1 yields null without touching the pool.
		if (sequence == -1) {
			return null;
		}

		AnimatedSprite self = (AnimatedSprite) pool.acquire();
		self.sequence = (short) sequence;
		self.frameIndex = 0;
		self.step = 0;
		self.dataOffset = 0;
		self.timeAccumulator = 0;
		self.spare = 0;
		self.flags = 0;
		self.speed = 100;
		self.pauseTicks = 0;
		self.pauseElapsed = 0;
		self.pauseDuration = 0;
		self.reserved = 0;
		self.maxFrame = 0;
		self.ended = false;

		int iSequence;
		int numSegments;
		int numParts;
		int i1;
		int j1;

		// The resource is parsed once per sequence; later calls reuse frames and segments.
		if (frames[sequence] == null) {
			iSequence = sequence;

			try {
				DataInputStream dis;

				try {
					dis = GameCanvas.openResource("c" + iSequence);
				} catch (Exception ignored) {
					dis = null;
				}

				int i;

				// Bit 0 of the header byte marks the wide format, whose image indexes are
				// stored as shorts.
				i = dis.readUnsignedByte();
				numSegments = dis.readUnsignedByte();
				segments[iSequence] = new byte[numSegments][];
				numParts = 0;

				for (i1 = 0; i1 < numSegments; ++i1) {
					j1 = dis.readUnsignedByte();
					numParts += j1;
					// A segment of j1 images takes 2*j1+1 bytes: the base-slot count and two bytes
					// per image.
					int k1 = (j1 * 2) + 1;
					segments[iSequence][i1] = new byte[k1];

					for (int l1 = 0; l1 < k1; ++l1) {
						segments[iSequence][i1][l1] = dis.readByte();
					}
				}

				partCounts[iSequence] = (byte) numParts;
				numParts = dis.readUnsignedByte();
				frames[iSequence] = new byte[numParts][];

				for (i1 = 0; i1 < numParts; ++i1) {
					// Frame header: 4 bytes of bounds, then part count and step count.
					byte[] ai1 = new byte[6];

					int j4;

					for (j4 = 0; j4 < 4; ++j4) {
						ai1[j4] = dis.readByte();
					}

					j4 = dis.readUnsignedByte();

					byte[] ai2 = new byte[j4];

					int k4;

					for (k4 = 0; k4 < j4; ++k4) {
						ai2[k4] = dis.readByte();
					}

					k4 = dis.readUnsignedByte();
					ai1[4] = (byte) j4;
					ai1[5] = (byte) k4;
					// Frame size is header, tags, and one record of 3*parts+1 bytes per step; 2
					// parts and 3 steps give 6+2+3*7 = 29 bytes.
					frames[iSequence][i1] = new byte[6 + j4 + (k4 * (j4 * 3 + 1))];
					System.arraycopy(ai1, 0, frames[iSequence][i1], 0, 6);
					System.arraycopy(ai2, 0, frames[iSequence][i1], 6, j4);
					int difference = 6 + j4;
					int k5 = (j4 * 3) + 1;

					for (int l2 = 0; l2 < k4; ++l2) {
						// Step durations are stored divided by 10 so they fit a byte; 250 becomes
						// 25.
						frames[iSequence][i1][difference++] = (byte) (dis.readShort() / 10);

						if ((i & 1) != 1) {
							for (int ll = 1; ll < k5; ++ll) {
								frames[iSequence][i1][difference++] = dis.readByte();
							}
						} else {
							for (int ll = 1; ll < k5; ++ll) {
								if (ll % 3 == 1) {
									// In the wide format the image index is read as a short and
									// only its low byte is kept.
									frames[iSequence][i1][difference++] = (byte) dis.readShort();
								} else {
									frames[iSequence][i1][difference++] = dis.readByte();
								}
							}
						}
					}
				}

				dis.close();
			} catch (Exception ignored) {}
		}

		self.loadFrameImages(partIds, cacheKey);

		// The filter holds one entry fewer than the segment count.
		if (segments[sequence].length == 0) {
			iSequence = 0;
		} else {
			iSequence = segments[sequence].length - 1;
		}

		self.partFilter = new byte[iSequence];

		// Must come before the bounds lines, since rebuildActiveParts is what points data at frame
		// 0.
		self.setPartFilter(partIds);

		self.bounds[2] = (short) (self.data[2] & 255);
		self.bounds[3] = (short) (self.data[3] & 255);

		return self;
	}

	/**
	 * Returns the instance to the pool and drops one reference from its keyed slot and one from
	 * the base slot; a slot that reaches zero has its images cleared, and a keyed slot also frees
	 * its key.
	 */
	public final void release() {
		this.partFilter = null;
		this.activeParts = null;
		this.data = null;
		pool.release(this);
		int i;

		if (this.cacheSlot != -1) {
			i = this.cacheSlot;
			cacheRefs[i]--;

			if (cacheRefs[i] == 0) {
				if (imageCache[i] != null) {
					for (int j = 0; j < imageCache[i].length; ++j) {
						imageCache[i][j] = null;
					}

					imageCache[i] = null;
				}

				cacheKeys[i] = -1L;
			}
		}

		i = this.sequence * 6;

		// The check keeps the count from going below zero.
		if (cacheRefs[i] > 0) {
			cacheRefs[i]--;

			if (cacheRefs[i] == 0 && imageCache[i] != null) {
				for (int j = 0; j < imageCache[i].length; ++j) {
					imageCache[i][j] = null;
				}

				imageCache[i] = null;
			}
		}

		// Scale and listener go back to defaults, so the next user of this pooled instance starts
		// from them.
		this.images = null;
		this.scaleX = 128;
		this.scaleY = 128;
		this.listener = null;
	}

	/**
	 * Advances blinking and playback by timeDelta, returning true when something visible changed:
	 * a blink toggle, the end of a blink, or a step move.
	 */
	public final boolean update(long timeDelta) {
		boolean didSomething = false;

		// While pauseTicks is nonzero the hidden bit flips every pauseDuration; a positive
		// pauseTicks counts down and ends with the sprite shown, a negative one never counts down
		// and blinks until pauseFor resets it.
		if (this.pauseTicks != 0) {
			this.pauseElapsed = (int) (this.pauseElapsed + timeDelta);

			if (this.pauseElapsed >= this.pauseDuration) {
				this.flags ^= 128;
				this.pauseElapsed = 0;
				didSomething = true;
			}

			if (this.pauseTicks > 0) {
				this.pauseTicks = (int) (this.pauseTicks - timeDelta);

				if (this.pauseTicks <= 0) {
					this.pauseTicks = 0;
					this.pauseElapsed = 0;
					this.pauseDuration = 0;
					this.setHidden(false);
					didSomething = true;
				}
			}
		}

		if ((this.flags & 4) == 0) {
			return didSomething;
		}

		int eff_speed = this.speed > 0 ? this.speed : -this.speed;
		// Time is weighted by the absolute speed and a step's duration byte is scaled by 1000; at
		// speed 100 a byte of 25 gives 25000, so the step moves once more than 250 time units have
		// passed.
		this.timeAccumulator = (int) (this.timeAccumulator + timeDelta * eff_speed);
		int duration = (this.data[this.dataOffset] & 255) * 1000;
		// ended ends up true only when the last step move of this call left the range.
		this.ended = false;

		// Several steps can pass in one call when timeDelta is large; each pass subtracts the
		// duration of the step just left.
		for (; this.timeAccumulator > duration; duration = (this.data[this.dataOffset] & 255) * 1000) {
			this.ended = false;
			didSomething = true;

			if (this.speed > 0) {
				++this.step;
				this.dataOffset += 3 * this.data[4] + 1;
			} else {
				--this.step;
				this.dataOffset -= 3 * this.data[4] + 1;
			}

			this.timeAccumulator -= duration;

			// With the remainder dropped, the next test compares 0 against a duration that is at
			// least 0, so at most one step moves per call.
			if ((this.flags & 256) != 0) {
				this.timeAccumulator = 0;
			}

			if (this.step > this.maxFrame || this.step < this.reserved) {
				this.ended = true;

				// Flag 8 is play-once. It clears itself and the playing flag 4 (-13 is ~12), then
				// parks on maxFrame when exactly one of mirrored (64) and reverse speed holds,
				// else on the first step of the range. Flag 32 requests the listener call.
				if ((this.flags & 8) != 0) {
					this.flags &= -13;
					this.timeAccumulator = 0;

					if (((this.flags & 64) != 0) ^ this.speed < 0) {
						this.setStep(this.maxFrame);
					} else {
						this.setStep(this.reserved);
					}

					if ((this.flags & 32) != 0) {
						this.notifyListener();
					}

					return true;
				}

				// Looping playback wraps to the opposite end of the range.
				if (this.speed < 0) {
					this.setStep(this.maxFrame);
				} else {
					this.setStep(this.reserved);
				}
			}
		}

		return didSomething;
	}

	/**
	 * Draws the active parts of the current step at dx, dy plus the offset, unless hidden; the
	 * frame box is tested against the screen rectangle, and nothing is drawn when it lies fully
	 * outside.
	 */
	public final void draw(Graphics graphics, int dx, int dy) {
		short offsetX = screenBounds[0];
		short offsetY = screenBounds[1];
		short screenWidth = screenBounds[2];
		short screenHeight = screenBounds[3];
		byte[] frameData = this.data;
		dx += this.offsetX;
		dy += this.offsetY;

		if ((this.flags & 128) == 0) {
			this.bounds[2] = (short) (frameData[2] & 255);
			this.bounds[3] = (short) (frameData[3] & 255);
			// The frame box starts at the frame's signed x, y offset, while parts are placed from
			// dx, dy directly.
			originX = dx + frameData[0];
			originY = dy + frameData[1];
			spriteX = originX;
			spriteY = originY;
			savedBounds[0] = this.bounds[0];
			savedBounds[1] = this.bounds[1];
			savedBounds[2] = this.bounds[2];
			savedBounds[3] = this.bounds[3];
			this.flags &= -3;

			// With the screen at 0, a 40-wide box at x = -40 fails the first test, since -40 + 40
			// is not greater than 0.
			if (spriteX + savedBounds[2] > offsetX && spriteY + savedBounds[3] > offsetY
					&& spriteX < offsetX + screenWidth && spriteY < offsetY + screenHeight) {
				// bounds keeps the last on-screen position; it is not moved while the box is off
				// screen.
				this.bounds[0] = (short) originX;
				this.bounds[1] = (short) originY;

				for (int i = 0; i < this.activeParts.length; i++) {
					int ipart = this.activeParts[i];
					int partOffset = this.dataOffset + 3 * ipart + 1;
					int imgIdx = frameData[partOffset] & 255;

					// Image index 255 marks a part that is empty in this step.
					if (imgIdx != 255) {
						partX = frameData[partOffset + 1];
						partY = frameData[partOffset + 2];
						int x = dx + partX;
						int y = dy + partY;
						graphics.drawImage(this.images[imgIdx], x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

	}

	public final void setHidden(boolean hidden) {
		if (hidden) {
			this.flags |= 0x80;
		} else {
			this.flags &= 0xffffff7f;
		}
	}

	public final int getStep() {
		return this.step;
	}

	/**
	 * Switches to frame fi of the sequence, resets the range to all its steps, and starts at the
	 * last step only when playing in reverse.
	 */
	public final void setFrameIndex(int fi) {
		this.frameIndex = (byte) fi;
		rebuildActiveParts();
		this.reserved = 0;
		this.maxFrame = this.data[5] - 1;
		if (this.speed < 0 && (this.flags & 4) != 0) {
			this.setStep(this.maxFrame);
		} else {
			this.setStep(0);
		}
		this.timeAccumulator = 0;
	}

	public final void setMirrored(boolean mirror) {
		if (mirror) {
			this.flags |= 0x40;
		} else {
			this.flags &= 0xffffffbf;
		}
	}

	/**
	 * Sets playing and play-once (0xc), plus notify (0x20) when asked, then restarts at step 0, or
	 * at maxFrame in reverse.
	 */
	public final void playOnce(boolean notifyAfter) {
		this.flags |= 0xc;

		if (notifyAfter) {
			this.flags |= 0x20;
		}

		if (this.speed < 0) {
			this.setStep(this.maxFrame);
		} else {
			this.setStep(0);
		}
		this.timeAccumulator = 0;
	}

	/**
	 * Loops from step 0, or from maxFrame in reverse, and clears play-once.
	 */
	public final void play() {
		this.flags |= 4;
		this.flags &= ~8;
		this.timeAccumulator = 0;
		if (this.speed < 0) {
			this.setStep(this.maxFrame);
		} else {
			this.setStep(0);
		}
	}

	public final void pause() {
		this.flags &= ~4;
	}

	/**
	 * Unlike play, keeps the current step and the accumulated time.
	 */
	public final void resume() {
		this.flags |= 4;
	}

	public final int getFrameIndex() {
		return this.frameIndex;
	}

	/**
	 * ticks is the blink length counted down by update (a negative value blinks without end), and
	 * visibleTicks is the time between hidden toggles.
	 */
	public final void pauseFor(int ticks, int visibleTicks) {
		this.setHidden(false);
		this.pauseTicks = ticks;
		this.pauseElapsed = 0;
		this.pauseDuration = visibleTicks;
	}

	/**
	 * The magnitude scales the playback rate, with 100 as the default set by create; the sign sets
	 * direction, and turning to reverse at step 0 jumps to maxFrame so playback starts from the
	 * end.
	 */
	public final void setSpeed(int speed) {
		this.speed = speed;

		if (speed < 0 && this.step == 0) {
			this.setStep(this.maxFrame);
		}
	}

	/**
	 * Moves dataOffset to the step's record, past the 6-byte header and the tags; 2 parts and step
	 * 1 give 6+2+7 = 15.
	 */
	public final void setStep(int step) {
		this.step = step;
		this.dataOffset = 6 + this.data[4]
				+ (3 * this.data[4] + 1) * this.step;
	}

	/**
	 * Copies the tags into the filter array whose size was fixed in create, then rebuilds the
	 * active parts.
	 */
	private void setPartFilter(byte[] partFilter) {
		if (partFilter == null) {
			this.activeCount = 0;
		} else {
			this.activeCount = (byte) partFilter.length;
			for (byte i = 0; i < this.activeCount; i++) {
				this.partFilter[i] = partFilter[i];
			}
		}

		rebuildActiveParts();
	}

	/**
	 * Adds a tag once; a tag already present is ignored.
	 */
	public final void addFilter(int filter) {
		filter &= 255;

		int i = activeCount;

		for (int j = 0; j < i; ++j) {
			if (partFilter[j] == filter) {
				return;
			}
		}

		partFilter[activeCount] = (byte) filter;
		activeCount++;
		rebuildActiveParts();
	}

	/**
	 * Removes a tag by moving the last tag into its place, so filter order is not kept.
	 */
	public final void removeFilter(int filter) {
		for (int i = 0; i < activeCount; ++i) {
			if (partFilter[i] == (byte) (filter & 255)) {
				--activeCount;
				partFilter[i] = partFilter[activeCount];
				rebuildActiveParts();
				break;
			}
		}
	}

	/**
	 * Whether parts with the tag of this filter are drawn.
	 */
	public final boolean hasFilter(int filter) {
		for (int i = 0; i < activeCount; ++i) {
			if (partFilter[i] == (byte) (filter & 255)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Associate a listener to be notified when something happens to this sprite.
	 *
	 * @param listener The listener that will be notified.
	 */
	public final void setListener(Actor listener) {
		this.listener = listener;
	}

	/**
	 * Called by update when a play-once animation with flag 32 reaches the end of its range.
	 */
	private void notifyListener() {
		if (this.listener != null) {
			this.listener.onResume();
		}
	}

	/**
	 * The number of steps of the current frame.
	 */
	public final int getFrameCount() {
		return this.data[5];
	}

	/**
	 * Plays only the steps first to last of the current frame, until the frame is set again.
	 */
	public final void setFrameRange(int first, int last) {
		this.reserved = first;
		this.maxFrame = last;
		this.setStep(this.speed < 0 ? last : first);
		this.timeAccumulator = 0;
	}

	/**
	 * Moves the drawing by x, y.
	 */
	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * Scales the frame box by scaleX and scaleY in 1/128 units; an x offset of -10 at scale 64
	 * gives -10*64 >> 7 = -5.
	 */
	public final void getScaledBounds(short[] out) {
		out[0] = (short) (this.data[0] * this.scaleX >> 7);
		out[1] = (short) (this.data[1] * this.scaleY >> 7);
		out[2] = (short) ((this.data[2] & 255) * this.scaleX >> 7);
		out[3] = (short) ((this.data[3] & 255) * this.scaleY >> 7);
	}

	/**
	 * Returns the given array unchanged when every needed entry is already present; otherwise each
	 * set index is mapped through a per-sequence table of resource ids.
	 */
	private static Image[] loadSelectedImages(byte imageSet, Image[] sprite, short[] imageIndices, short[][] imageData,
			long cacheKey) {
		if (sprite != null) {
			boolean flag = true;

			for (int i = 0; i < sprite.length; ++i) {
				if (imageIndices[i] != -1 && sprite[i] == null) {
					flag = false;

					break;
				}
			}

			if (flag) {
				return sprite;
			}
		}

		int[] imagesets = null;

		switch (imageSet) {
			case 26 :
				imagesets = new int[] { 29192, 29191, 29188, 29187, 29196, 29193, 29197, 29194, 29195 };

				break;

			case 27 :
				imagesets = new int[] { 29189, 29185, 29190, 29184, 29186, 29187 };

				break;

			case 28 :
				imagesets = new int[] { 29184, 29186, 29187, 29196 };

				break;

			case 30 :
				imagesets = new int[] { 27149, 27151, 27148, 27150, 27152 };
				break;

			case 31 :
				imagesets = new int[] { 27156, 27153, 27152, 27155, 27154 };
				break;

			case 32 :
				imagesets = new int[] { 27145, 27146, 27142, 27152, 27143, 27144, 27141 };
				break;

			case 33 :
				imagesets = new int[] { 27139, 27140, 27147 };
				break;

			case 34 :
				imagesets = new int[] { 27136, 27137, 27138 };
				break;
		}

		try {
			if (sprite == null) {
				sprite = new Image[imageData.length];
			}

			// Each missing image is loaded by passing its mapped resource id, cacheKey and second
			// region byte, and the garbage collector runs after each load; an exception stops the
			// loop and leaves the remaining entries as they were.
			for (int k = 0; k < imageIndices.length; ++k) {
				short word = imageIndices[k];

				if (word != -1) {
					if (sprite[word] == null) {
						short setIndex = imageData[word][0];
						byte b0 = (byte) imageData[word][1];
						sprite[word] = GameCanvas.loadSpriteWithKey((short) imagesets[setIndex], cacheKey, b0);
						System.gc();
					}
				}
			}
		} catch (Exception ignored) {}

		return sprite;
	}
}
