/*
 * Draws a filled bar whose height, bounds[3], changes over time and which can carry the player.
 * setup places the bar, derives a speed from the distance to targetY and the time tn, and adds a
 * trigger that raises event 501. On 501 handleEvent attaches the player at the bar's centre and
 * enters state 2. While state 2 holds, updateMovement makes the bar's bottom follow the player or
 * lets the player go. When bit 1 or 4 is set it grows or shrinks the height, stopping at targetY
 * or removing the bar at zero height. Event 1800 and reset both start a shrink through
 * computeSpeed.
 */
import javax.microedition.lcdui.Graphics;

/** A bar whose height changes over time and which can carry the player.
*/

public final class BarSprite extends Actor implements Drawable	
{
	private short f = 1000;
	
	private short t = 9;
	
	private final static long[] T = {41,4,0};
	
	public final void handleEvent(short E)
	{
		switch(E)
		{
		case 501:
			BarSprite th = this;

			if (Engine.getPlayer().canAttach())
			{
				Engine.getPlayer().attachTo(th, th.t);
				Engine.getPlayer().moveTo(((Entity) th).posX + (th.bounds[2] >> 1), Engine.getPlayer().posY);

				// The bar's bottom, posY plus height, ends up 30 units above the player's posY.
				th.bounds[3] = (short) (Engine.getPlayer().posY - 30 - th.posY);

				th.setState((byte)2); 
			}


			break;
		case 1800:
			computeSpeed();  
			break;
		}
	}

	public final void update(long t)
	{
		// Flag 512 is set only while the base update runs.
		raiseFlag(512);
        super.update(t);
        lowerFlag(512);
	}


	public final void paint(final Graphics gr)
	{
		if (hasFlag(4))
		{
			gr.setColor(0X0B8205);
			Engine.fillRect(gr, ((Entity) this).posX + Engine.offsetX, posY + Engine.offsetY, getWidth(), getHeight());

			gr.setColor(0X000000); 
			gr.drawRect(((Entity) this).posX - 1 + Engine.offsetX, posY - 1 + Engine.offsetY, getWidth() + 1, getHeight() + 1);			
		}
	}

	public final void updateMovement(long t)
	{
		if (!hasBits(1L) && !hasBits(4L))
		{
			// while carrying the player, follow it or let it go once it moved off centre
			if (getState() == 2)
			{
				// Any difference from the exact centre, even one unit, detaches the player and
				// sets control mode 0.
				if (((Entity) Engine.getPlayer()).posX != ((Entity) this).posX + (bounds[2] >> 1))
				{
					Engine.getPlayer().detach();
					Engine.getPlayer().setState((byte)4);
					Engine.setControlMode((byte)0);
					return;
				}
				bounds[3] = (short) (Engine.getPlayer().posY - 30 - posY);
			}
		}
		else
		{
			final short z = ((Entity) this).speed;

			// keep the part of the elapsed time that did not yet add a full step
			elapsed = (int) (elapsed + t);
			int h = z * elapsed / 1000;
			// The remainder carries over, so with speed 50 and elapsed 30: h = 1, and elapsed
			// becomes 30 - 20 = 10.
			elapsed = (z != 0) ? elapsed - (short) (h * 1000 / z) : 0;

			bounds[3] += h;

			// The bar stops once its bottom passes targetY, and the height is clamped to reach it
			// exactly.
			if (hasBits(1L) && targetY < getBottom())
			{
				bounds[3] = (short) (targetY - posY);

				halt();

				setState((byte)0);
				clearBits(1L);
				return;
			}
			else if (hasBits(4L))
			{
				if (bounds[3] <= 0)
				{
					remove();
					return;
				}
			}
		}
	}


	public final void setup(int x, int y, int rl, int tn, int ds, int tt, int xe)
	{
		setPosition(x, y);

		setFlags(2629765);
		setKind((byte)2);

		targetY = (short) rl;

		setEvents(T);

		setState((byte)0);

		if (tn != 0)
		((Entity) this).speed = (short) (((rl - y) * 1000) / tn);
		setFrame(0);

		f = (short) ds;


		// The trigger is two units wide and has zero height when tn is nonzero; otherwise it spans
		// down to targetY.
		addTrigger(new short[] {((Entity) this).posX, posY, (short) (((Entity) this).posX + 2), (short) (posY + ((tn != 0) ? 0 : (targetY - posY)))}, (short) 501);

		activate();

		t = (short) tt;

		if (xe != 0)
		{
			Engine.postEvent((short)1800, xe, this);
		}
	}

	private void computeSpeed()
	{        		
		((Entity) this).speed = (short) ((-bounds[3]) * 1000 / f);

		setState((byte)1);
	}

	public final long getEventMask(short E)
	{
		switch (E)
		{
		case 1800: return (long) 0x20;
		case 501: return (long) 0x8;
		}

		// Events other than 1800 and 501 get mask -1.
		return -1;
	}


	public final void reset()
	{
		computeSpeed(); 
	}

	public final void paintOverlay(Graphics gr, int rc, int xe)
	{

	}

	public final int getCode(boolean sel)
	{
		return (sel ? 0x43 : 0x42);
	}


	public final boolean isActive()
	{
		return true;
	}

}
