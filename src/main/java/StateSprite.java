/**
A sprite state machine that reacts to a few timed events.
*/
public class StateSprite extends Actor
 {
 	/**
 	 * Selects the behaviour: 0 sets a timer from resetTime, and 1 applies a rule through
 	 * GameRules, both in processState, setup and getEventMask.
 	 */
 	private int state;
 	private final static long[] stateMasks = {1,3};

 	private short resetTime = -1;
 	private boolean resetState = false;

 	private short rule = -1;
 	private byte amount;
 	private short variant = -1;
 	private byte countdown = 0;

 	private boolean active;

 	public StateSprite()
 	{
 	}

 	public StateSprite(int state)
 	{
 		this.state = state;
 	}



 	public void onEvent(short event)
	{
		
		switch (event)
		{
		case 112:
			setState((byte)0);
			if (resetState)
			{
				deactivate();
			}
			break;

		case 600:
			switch(getState())
			{
			case 0:
				processState();
				break;
			}
			// Event 601 is scheduled after every 600, whatever the state.
			Engine.scheduleEvent((short)601, 600L, this);
			return;

			case 601:

				// While the engine is paused, 601 does nothing and is not rescheduled here.
				if (Engine.isPaused()) break;

				GameRules.expire(this);
					
				setState((byte)0); 

				// removes itself once the countdown runs out
				if (countdown > 0)
				{
					// A countdown of 0 from setup never deactivates here; with 3, the third 601
					// deactivates.
					countdown--;
					if (countdown == 0) deactivate();
				}

			return;
		}
	}


 	protected void processState()
 	{
		switch (state)
		{
		case 0:
			setState((byte)1);
			Engine.setTimer(resetTime);
			break;

		case 1:
			setState((byte)1);
			GameRules.apply(rule, variant, amount, this);
			break;

		default:
			break;
		}
 	}


 	public final int aimAt(int x, int y, short[] r)
 	{
    	setMask(133);
    	setMode((byte)0);
    	setLayer(-5);
    	setSlot((byte)-1);
    	setRange(64);
    	
    	// Increments the larger x and decrements the smaller-or-equal y in the caller's array, so
    	// x 5 with r[0] 3 becomes 6.
    	if (x > r[0]) x++; else r[0]++;
    	if (y < r[1]) y--; else r[1]--;
    	
    	
    	// r now points to a new array; the caller's r[2] and r[3] stay as they were.
    	r = new short[]
		{
			(short) Engine.tileToX(x), (short) Engine.tileToY(y),
			(short) Engine.tileToX(r[0]), (short) Engine.tileToY(r[1]),
		};
    	
    	// centre of the converted rectangle
    	((Entity) this).posX = (short) (r[0]+r[2] >>1);
    	posY = (short) (r[1]+r[3] >>1);
    	
    	
		setAreaAction(r,(short)600);
		setStateMasks(stateMasks);
		// active comes from the last refreshActive call.
		if (!active)
		{
			setState((byte)0);
		}

	
		return -1;
 	}



 	public int setup(int typeDefIndex, int subtype, int x, int y, short[] r)
	{
    	aimAt(x, y, r);
    	

		switch (state)
		{
		case 0:
			// setup reads r[2] and r[3] from the caller's array, which aimAt left unchanged.
			resetTime = r[2];
			resetState = (r[3] == 1);
			break;
			
		case 1:
			short[] values = Engine.getLevelParams(typeDefIndex, subtype);
			rule = values[0];				
			
			variant = 0;
			
			// values above 100 and 200 encode the variant
			int value = values[1];
			// Over 200 is tested first: 205 gives variant 2 and amount 5, 150 gives variant 1 and
			// amount 50, and 100 stays variant 0 and amount 100.
			if (value > 200)
			{
				value -= 200;
				variant = 2;
			}
			else if (value > 100) 
			{
				value -= 100;
				variant = 1;
			}
			amount = (byte) value;
			
			countdown = (byte) r[2];
			break;
		}



		return -1;
	}
    
 	
	public long getEventMask(short event)
	{
		switch (event)
		{
		case 600:
			return 1;

		case 112:
			// Event 112 is accepted only in state 0 and event 601 only in state 1; other events
			// get -1.
			if (state == 0) return 2;
			else break;

		case 601: return 
				(state == 1) ?
				2
				: -1;
		}
			
		return -1;
	}
	
	
	public final void refreshActive()
	{
		active = (mode == 1);
	}

}
