/*
 * Places an item at a tile and draws its current image centred on the given point. setFrame stores
 * the frame row, column and index and forces state 0. setup keeps params as offsets, negating y,
 * so a params[1] of 8 becomes -8.
 */
import javax.microedition.lcdui.Graphics;

public final class Pickup extends Actor {
    public short offsetX;
    public short offsetY;

    public final void draw(Graphics g, int x, int y) {
        g.drawImage(images[frame], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void setFrame(int idx, int frameId, int frameStart, boolean immediate) {
        this.frameRow = (byte) frameId;
        this.frameCol = (byte) idx;
        this.frameIndex = (byte) frameStart;
        setState((byte) 0, true);
    }

    public final int setup(int typeDefIndex, int param1, int tileX, int tileY, short[] params) {
        setPosition(Engine.tileToX(tileX), Engine.tileToY(tileY));
        setMask(644);
        offsetX = params[0];
        offsetY = (short) (-params[1]);
        setSlot((byte) 0);
        setTypeFlags(1024);
        return 1;
    }
}
