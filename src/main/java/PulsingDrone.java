/*
 * A trap that opens at timed intervals and holds the player when touched while open. From state 5,
 * tick picks a direction and pause, enters the closed state 0 and schedules 2500 after nextDelay.
 * Event 2500 opens the trap as state 1 or 2 for pauseTicks, and 2501 returns it to 5. A collision
 * while open posts 2502, which captures a grabbable player and draws a hold count. After the grab
 * animation, onResume enters state 4, and event 2503 repeats every tickEvent, signalling the
 * startState channel each time until the count reaches zero and the player is let go.
 */
import javax.microedition.lcdui.Graphics;

public final class PulsingDrone extends Actor implements Drawable {

    private byte mode;
    private byte minCount;
    private byte maxCount;
    private byte remaining;
    private short tickEvent;
    private byte direction;
    private byte startState;
    private short minDelay;
    private short maxDelay;
    private short minPause;
    private short maxPause;
    private short waitA;
    private short waitB;
    private short nextDelay;
    private short pauseTicks;

    private static long stateMasks[] = {2L, 12L, 12L, 0L, 1L, 16L};

    public PulsingDrone() {
        setTypeFlags(1 << 20);
        setStateMasks(stateMasks);
    }

    public final void onEvent(short event) {
        switch (event) {
        default:
            return;

        case 2500:
            // With a pause of zero or less, the open state is skipped and the case falls through
            // to 2501, going straight back to state 5.
            if (pauseTicks > 0) {
                // Direction 0 opens as state 1 (box kept at the top), and any other direction as
                // state 2 (box kept at the bottom).
                setState((byte) (direction == 0 ? 1 : 2));
                Engine.scheduleEvent((short) 2501, pauseTicks, this);
                return;
            }
            // deliberate fallthrough

        case 2501:
            setState((byte) 5);
            return;

        case 2502:
            if (Engine.getPlayer().isGrabbable()) {
                setState((byte) 3);
                // The hold count is drawn by Engine.random between minCount and maxCount. The
                // player is passed two less than that count.
                remaining = (byte) Engine.random(minCount, maxCount);
                Engine.getPlayer().setCaptured(true);
                animation.setHidden(true);
                Engine.getPlayer().grabbedBy(this, remaining - 2);
            }
            return;

        case 2503:
            // Example: a count of 3 gives 2503 events that leave 2, 1 and then 0. That is two
            // signal-66 repeats before the release on the third event.
            if (--remaining <= 0) {
                Engine.getPlayer().setCaptured(false);
                GameRules.captor = null;
                animation.setHidden(false);
                Actor.sendSignal(startState, (short) 40, this);
                setState((byte) 5);
                return;
            }
            Engine.scheduleEvent((short) 2503, tickEvent, this);
            Actor.sendSignal(startState, (short) 66, this);
            // The player's facing is forced to 1 on every repeat of the hold.
            Engine.getPlayer().setFacing((byte) 1);
            return;
        }
    }

    public final long getEventMask(short event) {
        switch (event) {
        default:
            return -1;

        case 2500:
            return 2L;

        case 2501:
            return 4L;

        case 2502:
            return 8L;

        case 2503:
            return 1L;
        }
    }

    public final void onCollide(Actor other, int dir, int direction) {
        // Only the two open states react to contact. Closed, grabbing and holding states ignore
        // it.
        if (state == 1 || state == 2) {
            postEvent((short) 2502);
        }
    }

    public final void updateFrame(boolean updateOffset) {
        int frame = -1;
        boolean loop = true;
        boolean notify = false;
        switch (state) {
        default:
            break;

        case 0:
        case 5:
            frame = 4;
            break;

        case 1:
            frame = 1;
            break;

        case 2:
            frame = 0;
            break;

        case 3:
            frame = 2;
            loop = false;
            notify = true;
            break;

        case 4:
            frame = 3;
            break;
        }
        // States without a frame, or a drone with no animation, leave the current frame and box
        // untouched.
        if (frame == -1 || animation == null) {
            return;
        }
        setAnimation(frame);
        setMoving(loop, notify, true);
        // The box is restored to its initial bounds first, so the cuts below never add up over
        // repeated calls.
        setCollisionBox(initialBounds);
        if (state == 1) {
            super.bounds[3] = 24;
        }
        if (state == 2) {
            // State 2 moves the box top down by the part that is cut. Example: y 0 with height 46
            // becomes y 22 with height 24, keeping the bottom edge.
            super.bounds[1] += super.bounds[3] - 24;
            super.bounds[3] = 24;
        }
    }

    public final int setup(int dx, int dy, int col, int row, short[] dz) {
        // The drone is placed from its tile column and row, not from dx and dy. Data layout: [0]
        // mode, [1] signal channel, [2] and [3] count range, [4] hold interval, [5] to [8] random
        // delay and pause ranges, [9] and [10] fixed pauses, [11] fixed delay.
        setPosition(Engine.tileToX(col), Engine.tileToY(row));
        setMask(645);
        setSlot((byte) 0);
        mode = (byte) dz[0];
        minCount = (byte) dz[2];
        maxCount = (byte) dz[3];
        startState = (byte) dz[1];
        tickEvent = dz[4];
        minDelay = dz[5];
        maxDelay = dz[6];
        minPause = dz[7];
        maxPause = dz[8];
        waitA = dz[9];
        waitB = dz[10];
        nextDelay = dz[11];
        setLayer(0);
        setMode((byte) 3);
        setState((byte) 5);
        initFrame();
        setCollisionBox(initialBounds);
        return 1;
    }

    public final void tick(long dt) {
        super.tick(dt);
        // Once the grab animation passes step 4, the player is released from capture. onResume
        // sets capture again when that animation ends.
        if (state == 3 && animation.getStep() >= 4) {
            Engine.getPlayer().setCaptured(false);
        }
        if (state == 5) {
            // Mode 0 alternates direction and uses waitA or waitB with the fixed nextDelay. Any
            // other mode draws direction, delay and pause at random each cycle.
            if (mode == 0) {
                direction = (byte)(1 - direction);
                pauseTicks = (direction == 0 ? waitA : waitB);
            } else {
                direction = (byte) Engine.random(0, 1);
                nextDelay = (short) Engine.random(minDelay, maxDelay);
                pauseTicks = (short) Engine.random(minPause, maxPause);
            }
            setState((byte) 0);
            Engine.scheduleEvent((short) 2500, nextDelay, this);
        }
    }

    public final void onResume() {
        super.onResume();
        switch (state) {
        case 3:
            setState((byte) 4);
            Engine.getPlayer().setCaptured(true);
            Engine.scheduleEvent((short) 2503, tickEvent, this);
            break;
        }
    }

    public final void stopWaiting() {
        Engine.getPlayer().setCaptured(false);
        animation.setHidden(false);
        setState((byte) 5);
    }

    public final void paint(Graphics g, int dx, int dy) {
        // The animation is shown only for this draw and is left hidden afterwards, whatever its
        // state was before.
        animation.setHidden(false);
        animation.draw(g, dx, dy);
        animation.setHidden(true);
    }

    public final int getFrameHeight(boolean flag) {
        return 46;
    }

    public final boolean isSolid() {
        return false;
    }
}
