/**
 * On event 500, sets a global flag when GameRules is unlocked. When GameRules is locked but not
 * ready, it lets the player handle event 46; if that made GameRules ready, the actor binds to the
 * player in state 2. Event 1400, two seconds later, sets flag 1024 and returns it to state 0, and
 * resuming in state 2 also resets it to 0. Its animation follows state and facing, and in state 0
 * it turns around on every tick.
 */
public final class Sentry extends Actor {
    public final void onEvent(short type) {
        switch (type) {
        case 500:
            if (!GameRules.isLocked()) {
                Engine.setGlobalFlag(67108864);
                return;
            }
            // ready is read again after event 46 because the player's handling of that event is
            // what can set it.
            if (!GameRules.ready) {
                Engine.getPlayer().onEvent((short) 46);
                if (GameRules.ready) {
                    setState((byte) 2);
                    Engine.getPlayer().attach(this);
                    Engine.sendEvent((short) 1400, 2000L, this);
                }
            }
            break;
        case 1400:
            setFlag(1024);
            setState((byte) 0);
            break;
        }
    }

    public final long getEventMask(short type) {
        switch (type) {
        case 500: return 4L;
        case 1400: return 1L;
        default: return -1L;
        }
    }

    /**
     * Indexed by state: 4 for state 0, 5 for state 1 (the bits of 500 and 1400 together), and 1
     * for state 2.
     */
    private static long[] eventMasks = new long[3];

    static {
        eventMasks[0] = 4L;
        eventMasks[1] = 5L;
        eventMasks[2] = 1L;
    }

    public Sentry() {
        setState((byte) 0);
        setStateMasks(eventMasks);
    }

    public final void hit(short[] params, int direction, int velocity, int energy, int param) {
        Engine.applyHit(this, direction, velocity, energy, param);
    }

    public final void updateFrame(boolean advance) {
        int newMode = -1;
        switch (state) {
        case 0:
            stopMoving();
            newMode = facingRight() ? 1 : 0;
            break;
        case 1:
            newMode = facingRight() ? 1 : 0;
            break;
        case 2:
            stopMoving();
            // In state 2 the player is attached to this sentry, the reverse of the attach made in
            // event 500.
            attach(Engine.getPlayer());
            clearFlags(1024);
            newMode = facingRight() ? 3 : 2;
            break;
        }
        if (newMode != -1 && animation != null) {
            setAnimation(newMode);
            setMoving(true, false, false);
        }
    }

    public final int setup(int face, int animCols, int tileD, int tileE, short[] params) {
        setPosition(Engine.tileToX(tileD), Engine.tileToY(tileE));
        setMask(1049349);
        setMode((byte) 1);
        setSpawnId(params[0]);
        setAnimation(0);
        initFrame();
        setSlot((byte) 0);
        setLayer(2);
        setState((byte) 0);
        return 2;
    }

    public final void startAt(int x, int y) {
        targetX = (short) x;
        targetY = (short) y;
        setState((byte) 1);
        setFlag(1024);
    }

    public final void tick(long delta) {
        super.tick(delta);
        if (state == 0) {
            turnAround();
        }
        if (isMovingLeft()) {
            setFacing((byte) 1);
        } else if (isMovingRight()) {
            setFacing((byte) 0);
        }
    }

    public final void onResume() {
        super.onResume();
        switch (state) {
        case 2:
            setState((byte) 0);
            break;
        }
    }
}
