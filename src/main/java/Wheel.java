/*
 * Prop that swings back and forth and draws a row of sprite copies spread across the swing. update
 * moves elapsed through a cycle of maxAngle and turns it into an angle for Engine.sin, scaled by
 * radius, to get swing. It flips direction halfway through the cycle and derives two velocity
 * entries from the swing, with its size held at least halfWidth. paintFrames then spaces
 * frameCount copies of the sprite in quarter-pixel steps, centred on the given x. initFromData
 * reads frameCount and the cycle length from spawn data and sizes radius from the sprite width.
 */
import javax.microedition.lcdui.Graphics;

public final class Wheel extends Prop
{
    private int maxAngle;
    private int halfAngle;
    private int elapsed;
    private short frameWidth;
    private short halfWidth;
    private short radius;
    private short swing;
    private short frameCount;
    private byte direction;

    public final void paintFrames(Graphics g, int i, int j)
    {
        // Step between copies in quarter pixels: swing 10 and 4 frames give (40 / 4) << 1 = 20,
        // which is 5 pixels, with direction setting the sign.
        int k = ((swing << 2) / frameCount << 1) * direction;
        // Centres the row on i: with step 20 and 4 frames, drawing starts at 4i - 30 quarter
        // pixels.
        int l = (i << 2) - (k * (frameCount - 1) >> 1);
        short word0 = 0;
        while(word0 < frameCount) 
        {
            g.drawImage(Actor.sprites[frameIndex], l >> 2, j, 3);
            l += k;
            word0++;
        }
    }

    public final void update(long l)
    {
        super.update(l);
        elapsed += l;
        // Direction is -1 during the first half of the cycle and 1 after it.
        direction = (byte)(elapsed <= halfAngle ? -1 : 1);
        // Wraps elapsed by subtracting maxAngle once.
        elapsed = elapsed <= maxAngle ? elapsed : elapsed - maxAngle;
        int i = (elapsed * Engine.toFixed(360)) / maxAngle;
        swing = (short)Engine.fromFixed(radius * Engine.sin(i));
        short word0;
        // Keeps the swing's size at least halfWidth: with halfWidth 8, swing 3 becomes 8 and -3
        // becomes -8.
        if(swing > 0)
            word0 = swing > halfWidth ? swing : halfWidth;
        else
            word0 = swing < -halfWidth ? swing : (short)-halfWidth;
        velocity[0] = (short)-Engine.swingOffset(word0);
        velocity[2] = (short)(Engine.swingOffset(word0) << 1);
    }

    public final void setOffsets(int i, int j, int k, boolean flag)
    {
        ((Entity) this).originX = (byte)j;
        ((Entity) this).originY = (byte)i;
        ((Entity) this).depth = (byte)k;
        switchAction((byte)3, true);
    }

    public final int initFromData(int i, int j, int k, int l, short[] aword0)
    {
        setPosition(Engine.tileToX(k), Engine.tileToY(l));
        setTileMask(16);
        addFlag(925);
        short[] data = Engine.getObjectData(i, j);
        setHeight(aword0[0]);
        super.kind = (byte)Engine.lookupKind(data[0]);
        frameCount = aword0[1];
        maxAngle = aword0[2];
        halfAngle = maxAngle / 2;
        setFacing((byte)0);
        setType(4096);
        frameWidth = (short)Actor.sprites[frameIndex].getWidth();
        halfWidth = (short)(frameWidth / 2);
        // Radius is half the width of all copies side by side: 4 frames 16 pixels wide give 32.
        radius = (short)((frameCount * frameWidth) / 2);
        elapsed = 0;
        direction = 1;
        return 1;
    }

    public Wheel()
    {
        direction = 1;
    }
}
