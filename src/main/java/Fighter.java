/**
 * Places an actor 12 below its tile's y and gives it a direction and target offset, taken from one
 * of five fixed variants or aimed at a given tile. On event 1500 it takes the GameRules lock and
 * sends event 34 to the player. setup computes dirX and dirY, the target offset, the speeds and a
 * ten-entry box whose last entry is 1500. Each 1500 also schedules 1501, which returns the actor
 * to state 0.
 */
public final class Fighter extends Actor {
    protected byte variant;
    protected short speedX, speedY;
    protected short dirX, dirY;
    protected short targetX;
    protected short targetY;

    /**
     * Event 1500 acts only in state 0, while GameRules is unlocked and the player's state is not
     * 19. It takes the lock for this fighter, sends 34 to the player and enters state 1.
     */
    public final void onEvent(short type) {
        switch (type) {
        case 1500:
            if (getState() == 0) {
                if (!GameRules.isLocked() && Engine.getPlayer().getState() != 19) {
                    setMoving(false, false, false);
                    GameRules.lock(this);
                    Engine.sendEventTo((short) 34, Engine.getPlayer());
                    setState((byte) 1);
                }
            }
            // This is scheduled on every 1500, even when the checks above fail, so state 1 ends
            // 500 after it starts.
            Engine.scheduleEvent((short) 1501, 500L, this);
            break;
        case 1501:
            setState((byte) 0);
            break;
        }
    }

    public final long getEventMask(short type) {
        // Event 1500 reports bit 1 and every other event reports bit 2. The per-state table below
        // uses the same bits, and state 1's entry of 3 covers both.
        return (type == 1500) ? 1L : 2L;
    }

    private static long[] categoryMasks = new long[2];

    static {
        categoryMasks[0] = 1L;
        categoryMasks[1] = 3L;
    }

    public final int setup(int typeDefIndex, int param1, int tileX, int tileY, short[] params) {
        setPosition(Engine.tileToX(tileX), Engine.tileToY(tileY) + 12);
        setLayer(0);
        setMask(524935);
        setMode((byte) 1);
        // The level cell gives the variant and two scaled speeds. Variants 0 to 4 overwrite both
        // speeds below, so only another variant keeps the cell's values.
        short[] cell = Engine.getLevelParams(typeDefIndex, param1);
        variant = (byte) cell[0];
        speedX = Engine.scaleValue(cell[1]);
        speedY = Engine.scaleValue(cell[2]);
        // params carry a distance tx, a scaled distance ty and an aim tile; -1 in either aim
        // coordinate means no aim.
        short tx = params[0];
        short ty = Engine.scaleValue(params[1]);
        short aimCol = params[2];
        short aimRow = params[3];
        setSlot((byte) -1);
        bounds = new short[10];
        setStateMasks(categoryMasks);
        switch (variant) {
            case 0:
                dirX = 0;
                // Variants 0 to 2 use one axis. Variants 3 and 4 use tx on both axes for a
                // diagonal, and dirY is -tx whenever it is nonzero.
                dirY = (short) (-tx);
                targetX = 0;
                targetY = ty;
                bounds[5] = -10;
                bounds[6] = -29;
                bounds[7] = 20;
                bounds[8] = 23;
                bounds[9] = 1500;
                speedX = -3;
                speedY = -22;
                break;
            case 1:
                dirX = tx;
                dirY = 0;
                targetX = ty;
                targetY = 0;
                bounds[5] = 15;
                bounds[6] = -11;
                bounds[7] = 20;
                bounds[8] = 23;
                bounds[9] = 1500;
                speedX = 22;
                speedY = -4;
                break;
            case 2:
                dirX = (short) (-tx);
                dirY = 0;
                targetX = ty;
                targetY = 0;
                bounds[5] = -29;
                bounds[6] = -11;
                bounds[7] = 20;
                bounds[8] = 23;
                bounds[9] = 1500;
                speedX = -22;
                speedY = -4;
                break;
            case 3:
                dirX = tx;
                dirY = (short) (-tx);
                targetX = ty;
                targetY = ty;
                bounds[5] = 11;
                bounds[6] = -25;
                bounds[7] = 20;
                bounds[8] = 23;
                bounds[9] = 1500;
                speedX = 18;
                speedY = -18;
                break;
            case 4:
                dirX = (short) (-tx);
                dirY = (short) (-tx);
                targetX = ty;
                targetY = ty;
                bounds[5] = -25;
                bounds[6] = -25;
                bounds[7] = 20;
                bounds[8] = 23;
                bounds[9] = 1500;
                speedX = -18;
                speedY = -18;
                break;
        }
        if (aimCol != -1 && aimRow != -1) {
            short px = (short) Engine.tileToX(aimCol);
            short py = (short) (Engine.tileToY(aimRow) + 12);
            // This must come after setPosition, as the target delta is measured from the placed
            // position.
            targetX = (short) (px - posX);
            targetY = (short) (py - posY);
            // dirX is sin(angle)·tx and dirY is sin(90° − angle)·tx, the cosine part, so the
            // direction's length stays about tx. Variant 5 marks the aimed case, and the offset is
            // then kept in fixed point.
            int angle = Engine.angleTo(targetX, targetY);
            dirX = (short) Engine.fromFixed(Engine.sin(angle) * tx);
            dirY = (short) Engine.fromFixed(Engine.sin(Engine.toAngle(90) - angle) * tx);
            variant = 5;
            targetX = (short) Engine.toFixed(targetX);
            targetY = (short) Engine.toFixed(targetY);
        }
        setMoving(false, false, false);
        animation.play();
        setTypeFlags(512);
        setState((byte) 0);
        return 1;
    }
}
