/*
 * A rope hanging from a pivot that the player can grab and swing on. While hanging free
 * (pivotOffset 0), it is drawn straight, with its tip wobbling by angle between -6 and 6. Once
 * hookTo sets pivotOffset from the holder's grip, tick runs phase through a cycle of 1800, derives
 * a swing angle from it and places the bend point tipX, tipY. paint then draws pivot to tip, plus
 * a vertical segment for the remaining length. attach returns the rope to hanging and sets status
 * bit 1, which event 2100 clears hookDelay later. setup derives the length from an anchor tile and
 * loads static tuning values.
 */
import javax.microedition.lcdui.Graphics;

public final class SwingingRope extends Actor {
    private short ropeLength;
    private short pivotOffset;
    protected short swingAngle;
    protected short swingSpeed;

    protected short tipX;
    protected short tipY;

    private byte swingDir;
    private byte angle;

    /**
     * These statics are shared by every rope and overwritten by each setup call, so the rope set
     * up last sets the values for all of them.
     */
    private static short maxSwing = 0x3c;
    static short tuneA = 5;

    private static short hookDelay = 1000;
    static short tuneB = 5;
    static short tuneC = 100;

    private short phase;

    public SwingingRope() {
        setBits(1L);
        // The wobble starts at a random offset and moves toward zero first. A start of 0 moves
        // toward -1.
        angle = (byte) Engine.random(-6, 6);
        swingDir = (byte) (angle < 0 ? 1 : -1);
    }

    public final void onEvent(short event) {
        switch (event) {
            case 2100:
                {
                    clearStatusBit(1);
                    return;
                }
            }
    }

    public final long getEventMask(short event) {
        switch (event) {
            case 2100:
                return 1L;
        }
        return 0;
    }

    public final void paint(Graphics g) {
        // Screen position is world position plus the camera and the global draw offset.
        int x1 = posX + Engine.cameraX + Engine.offsetX;
        int y1 = posY + Engine.cameraY + Engine.offsetY;
        g.setColor(Engine.altPalette ? 0x20C020 : 0x456D48);
        // Each part is drawn as three lines: a coloured centre with a black line on each side.
        if (pivotOffset == 0) {
            g.drawLine(x1, y1, x1 + angle, y1 + ropeLength);
            g.setColor(0x0);
            g.drawLine(x1 - 1, y1, x1 + angle - 1, y1 + ropeLength);
            g.drawLine(x1 + 1, y1, x1 + angle + 1, y1 + ropeLength);
        } else {
            int x2 = tipX + Engine.cameraX + Engine.offsetX;
            int y2 = tipY + Engine.cameraY + Engine.offsetY;
            g.drawLine(x1, y1, x2, y2);
            // The remaining length, ropeLength minus pivotOffset, hangs straight down from the
            // bend point.
            g.drawLine(x2, y2, x2, y2 + ropeLength - pivotOffset);
            g.setColor(0x0);
            g.drawLine(x1 + 1, y1, x2 + 1, y2);
            g.drawLine(x1 - 1, y1, x2 - 1, y2);
            g.drawLine(x2 - 1, y2, x2 - 1, y2 + ropeLength - pivotOffset);
            g.drawLine(x2 + 1, y2, x2 + 1, y2 + ropeLength - pivotOffset);
        }
    }

    public final void tick(long dt) {
        super.tick(dt);
        if (pivotOffset != 0) {
            phase = (short) (phase + dt);
            // phase wraps into 0 to 1799. The loop still works when dt spans more than one cycle.
            while (phase >= 0x708) {
                phase = (short) (phase - 0x708);
            }
            if (swingAngle > maxSwing) {
                swingAngle = maxSwing;
            }
            if (swingAngle <= 0) {
                swingAngle = 0;
                swingSpeed = 0;
            } else {
                // phase / 5 runs from 0 to 359 over one cycle. The result, swingAngle times its
                // sine converted back from fixed point, is used as the angle of the upper segment.
                swingSpeed = (short) Engine.fromFixed(swingAngle * Engine.sin(Engine.toFixed(phase) / 5));
                // facingSide is 1 for phase 450 to 1350, the middle half of the cycle, and 0
                // otherwise.
                facingSide = (byte) ((phase >= 0x1c2 && phase <= 0x546) ? 1 : 0);
            }
            // The bend point lies pivotOffset away from the pivot, rotated by swingSpeed: sine for
            // x, cosine for y.
            tipX = (short) (posX + Engine.fromFixed(pivotOffset * Engine.sin(Engine.toFixed(swingSpeed))));
            tipY = (short) (posY + Engine.fromFixed(pivotOffset * Engine.cos(Engine.toFixed(swingSpeed))));
        } else {
            angle = (byte) (angle + swingDir);
            if (Engine.abs(angle) >= 6) {
                swingDir = (byte) (-swingDir);
            }
        }
    }

    public final void attach() {
        clearFlags(32768);
        pivotOffset = 0;
        swingAngle = 0;
        setStatusBit(1);
        Engine.scheduleEvent((short) 2100, hookDelay, this);
    }

    public final void hookTo(Actor other) {
        if (other.isFacingLeft()) {
            // A holder facing left starts halfway through the cycle, at phase 900, so the swing
            // begins toward the other side.
            phase = 0x384;
            facingSide = 1;
        } else {
            phase = 0;
            facingSide = 0;
        }
        swingSpeed = 0;
        // The swing starts at half the maximum. Example: a maxSwing of 60 gives 30.
        swingAngle = (short) (maxSwing >> 1);
        // pivotOffset is the vertical distance from the pivot down to the holder's grip point.
        pivotOffset = (short)(other.getGripY() - posY);
        setFlag(32768);
        tipX = posX;
        tipY = (short)(posY + pivotOffset);
    }

    public final void onCollide(Actor other, int hitX, int hitY) {
        Actor player = Engine.getPlayer();
        // A grab needs a freely hanging rope, no rules lock, a player that can handle action 63,
        // and a grip more than 24 below the pivot. That matches the collision box ending 24 short
        // of the rope length.
        if (pivotOffset == 0 && !GameRules.isLocked() && player.canHandle((short) 63) && player.getGripY() > posY + 24) {
            Engine.toggleGlobalFlag(33554432);
            Engine.playSound((short) 63);
            GameRules.grabbedRope = this;
        }
    }

    public final int setup(int dx, int dy, int col, int row, short[] data) {
        // Both the pivot and the anchor sit 12 below their tile's y, so the offset cancels in the
        // length.
        setPosition(Engine.tileToX(col), Engine.tileToY(row) + 12);
        setLayer(1);
        setMask(903);

        int ax = (short) Engine.tileToX(data[0]) - posX;
        int ay = (short) (Engine.tileToY(data[1]) + 12) - posY;
        // The length is the straight distance to the anchor tile. Example: ax 0 and ay 96 give 96,
        // and a one-pixel-wide box 72 tall.
        ropeLength = (short) Engine.sqrt(ax * ax + ay * ay);

        setMode((byte) 2);
        setCollisionBox(new short[] {0, 0, 1, (short) (ropeLength - 24), -1});
        initFrame();

        short[] extra = Engine.getLevelParams(dx, dy);
        maxSwing = extra[0];
        tuneA = extra[1];
        hookDelay = extra[2];
        tuneB = extra[3];
        tuneC = extra[4];
        pivotOffset = 0;
        swingAngle = 0;
        setTypeFlags(524288);

        return 1;
    }
}
