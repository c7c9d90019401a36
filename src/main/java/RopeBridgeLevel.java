/**
 * A creature that carries the player and can be shaken apart. A collision from a type-1 actor
 * marks it released, and event 500 then attaches the player and moves it until event 505,
 * scheduled anchorX later, stops it in state 8. When state 4 appears, tick turns it into state 10
 * with health 5, and event 701 returns it to 0 after 3000. Contact in state 10 posts 700 and
 * starts the sway state 11: each 702 raises swayTicks and shows the next frame pair, flipping to
 * state 12 when frames run out. Each 703 lowers swayTicks by two and schedules the next 703
 * sooner. onResume ends state 12 with an effect and deactivation.
 */
public final class RopeBridgeLevel extends Creature {
    private short anchorX;
    private short swayTicks;
    private byte facing;

    private static long[] stateFlags = {56, 2048, 33, 4144, 1024, 16, 56, 52, 48, 48, 192, 768, 0};

    private boolean released;

    public RopeBridgeLevel() {
        setTypeFlags(16);
        setStateMasks(stateFlags);
        setState((byte) 0);
    }

    protected final void resetState() {
        setLayer(2);
    }

    public final void onEvent(short event) {
        super.onEvent(event);
        switch (event) {
            case 500:
                {
                    // Event 500 does something only after a type-1 actor has touched this
                    // creature. The flag is consumed, so one touch allows one ride.
                    if (released) {
                        released = false;
                        startMotion();
                        setState((byte) 7);
                        clearFlags(1024);
                        attach(Engine.getPlayer());
                        // anchorX is used as the delay before event 505 stops the motion.
                        Engine.scheduleEvent((short) 505, anchorX, this);
                    }
                    return;
                }
            case 505:
                {
                    stopMoving();
                    setState((byte) 8);
                    return;
                }
            case 700:
                {
                    if (!GameRules.isLocked()) {
                        setState((byte) 11);
                        // Sway starts at 2 so that the first 702 makes it 3. (3/2)<<1 is 2, which
                        // shows frames 2 and 3.
                        swayTicks = 2;
                        postEvent((short) 702);
                        Engine.scheduleEvent((short) 703, 1500, this);
                        Engine.getPlayer().setPlatform(this);
                    }
                    return;
                }
            case 701:
                {
                    clearStatusBit(1);
                    setState((byte) 0);
                    return;
                }
            case 702:
                {
                    swayTicks++;
                    // frames are shown in pairs
                    int index = (swayTicks / 2) << 1;
                    if (index + 1 >= animation.getFrameCount()) {
                        setTypeFlags(0x0);
                        setFacing((byte) (1 - facingSide));
                        setState((byte) 12);
                        Engine.playSound((short) 22);
                        return;
                    }
                    Engine.shakeCamera(20, 20);
                    animation.setFrameRange(index, index + 1);
                    return;
                }
            case 703:
                {
                    // Example: swayTicks 6 drops to 4, which shows frames 4 and 5 and schedules
                    // the next 703 after 1500 - 80 = 1420.
                    swayTicks -= 2;
                    if (swayTicks <= 0) {
                        clearStatusBit(1);
                        setState((byte) 0);
                        Engine.playSound((short) 22);
                        return;
                    }
                    int index = (swayTicks / 2) << 1;
                    animation.setFrameRange(index, index + 1);
                    Engine.scheduleEvent((short) 703, 1500 - swayTicks * 20, this);
                    return;
                }
        }
    }

    public final long getEventMask(short event) {
        switch (event) {
            case 500:
                return 8L;
            default:
                return -1;
            case 504:
                return 16L;
            case 505:
                return 4L;
            case 510:
            case 511:
                return 32L;
            case 512:
            case 514:
                return 1L;
            case 513:
                return 16L;
            case 700:
                return 64L;
            case 701:
                return 128L;
            case 702:
                return 256L;
            case 703:
                return 512L;
        }
    }

    public final void onCollide(Actor actor, int dx, int dy) {
        // Only actors whose getType is 1 count. Any such contact also sets released, whatever the
        // state.
        if (actor.getType() != 1) {
            return;
        }
        released = true;
        if (state == 10) {
            // In state 10, contact starts the sway unless the actor is in state 40 or 42.
            if (actor.getState() != 40 && actor.getState() != 42) {
                postEvent((short) 700);
                return;
            }
        } else if (state == 8) {
            // In state 8, signal 29 goes to the facing channel only when dx is below zero while
            // facingSide is 0, or above zero while facingSide is 1. Any contact in state 8 then
            // moves to state 9.
            if ((dx < 0 && facingSide == 0) || (dx > 0 && facingSide == 1)) {
                Actor.sendSignal(facing, (short) 29, this);
            }
            setState((byte) 9);
        }
    }

    public final void hit(short[] tileData, int index, int count, int index2, int count2) {
        Engine.applyHit(this, index, count, index2, count2);
    }

    public final void updateFrame(boolean sub) {
        Actor.configureAnimation(-1, true, false, true, false);
        switch (state) {
            case 0:
            case 5:
            case 7:
                playIdle(1, 0);
                break;

            case 1:
            case 4:
                playAnimation(5, 4, false, true);
                break;

            case 6:
                playIdle(1, 0);
                break;

            case 8:
                playAnimation(3, 2, false, true);
                break;

            case 10:
                playAnimation(11, 10, true, true);
                break;

            case 11:
                playAnimation(7, 6, true, true);
                break;

            case 12:
                playAnimation(9, 8, false, true);
                break;
        }
        commitAnimation();
    }

    public final int setup(int x, int y, int tx, int ty, short[] data) {
        super.setup(x, y, tx, ty, data);
        short[] extra = Engine.getLevelParams(x, y);
        // customValue comes from the level parameters for the spawn point. Data layout: [0] spawn
        // id, [1] facing, [2] health, [3] signal channel, [5] flag 128 switch, [6] score, [7]
        // delay before 505.
        customValue = extra[0];
        anchorX = (short) data[7];
        health = (byte) data[2];
        facing = (byte) data[3];
        scoreValue = data[6];
        setFacing((byte) data[1]);
        if (data[5] == 1) {
            setFlag(128);
        }
        setFlag(256);
        setSpawnId(data[0]);
        setLayer(3);
        setMode((byte) 3);
        setCollisionBox(Engine.bridgeBox);
        released = false;
        setState((byte) 0);

        return 2;
    }

    public final void tick() {
        baseTick();
    }

    public final void startAt(int dx, int dy) {
        targetX = (short) dx;
        targetY = (short) dy;
        setState((byte) 6);
        setFlag(1024);
    }

    public final void tick(long dt) {
        // State 4 is converted before the base tick runs. This resets health to 5 and schedules
        // the return to state 0.
        if (state == 4) {
            setState((byte) 10);
            stopMoving();
            animation.setOffset(0, 0);
            health = 5;
            Engine.scheduleEvent((short) 701, 3000, this);
        }
        super.tick(dt);
        if (state == 0) {
            // In state 0, released is cleared on every tick, so event 500 acts only on a touch
            // that comes after the most recent idle tick.
            released = false;
            turnAround();
        }
        if (state != 1) {
            // Facing follows the direction of motion in every state except 1.
            if (isMovingLeft()) {
                setFacing((byte) 1);
            } else if (isMovingRight()) {
                setFacing((byte) 0);
            }
        }
        if (Engine.hasGlobalFlag(0x1000000) && isVisible()) {
            // The global flag 0x1000000 is toggled only while it is set, so this clears it once
            // the creature is visible.
            Engine.toggleGlobalFlag(0x1000000);
        }
    }

    public final void onResume() {
        super.onResume();
        // When the animation for state 8 or 9 ends, the creature goes back to idle. When the end
        // animation for state 12 finishes, it spawns an effect and is removed.
        if ((state == 8) || (state == 9)) {
            setState((byte) 0);
        } else if (state == 12) {
            Engine.spawnEffect(posX, posY);
            deactivate();
        }
    }

    public final void takeHit(int amount) {
        // A hit while swaying ends the sway at once.
        if (getState() == 11) {
            setState((byte) 0);
            Engine.playSound((short) 22);
        }
        super.takeHit(amount);
    }
}
