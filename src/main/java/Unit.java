/*
 * Multi-purpose level object whose role comes from the state read from its spawn data. States 0,
 * 5, 6, 7, 8 and 10 are pickups collected through command 1202 when the player touches them.
 * States 1, 2, 4 and 9 run timed animated actions through stepState. State 3 links to another
 * actor, looked up by the id held in timer, then moves the camera to it (1204) and acts on it
 * (1205). Commands 1200 to 1206 arrive through Engine.sendEvent or triggerCommand, and several
 * handlers schedule the next one. saveState and initFromData keep the animState of states 3 and 10
 * across a reload.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Actor
{
    /**
     * State 4 turns into a new state picked by its current animation frame: frames 0 to 3 give
     * states 5, 6, 7 and 1.
     */
    private static byte[] stateMap = {5, 6, 7, 1};
    /**
     * Timing table handed to setTimings in initFromData.
     */
    private static long[] timings = {7L, 3L, 2L, 0L, 0L, 8L, 0L, 40L, 20L};
    /**
     * Role of this unit as read from spawn data; finishAction sets it to -1 so no case in any
     * switch matches it again.
     */
    protected byte state;
    /**
     * Meaning depends on state: countdown while animState is 5, upgrade choice for state 0 (0
     * means hearts), coin amount for state 7, linked actor id for state 3, move value for state 9,
     * drop value for state 10.
     */
    private short timer;
    /**
     * -1 means nothing saved; otherwise it holds an animState restored by initFromData.
     */
    private byte savedState;
    private Actor target;
    private boolean reached;

    /**
     * Starts a 3500 countdown with action 5. update then subtracts elapsed time, and paint shows
     * timer / 1000, so "3", then "2", then "1", with nothing drawn below 1000.
     */
    private void resetState()
    {
        timer = 3500;
        setFlags(8192);
        setFlags(262144);
        setAction((byte)5);

    }

    /**
     * flag is true for command 1200 and false for 1201. States 3 and 4 only advance on 1201, and
     * state 3 also does nothing while the player's kind is 36.
     */
    private void stepState(boolean flag)
    {
        switch(state)
        {
        default:
            break;

        case 1: // '\001'
            resetState();
            break;

        case 2: // '\002'
            setAction((byte)6);
            computeBounds();
            break;

        case 3: // '\003'
            if(flag || Engine.getPlayer().getKind() == 36)
                break;
            setAction((byte)7);
            seekTarget();
            break;

        case 4: // '\004'
            if(flag)
                break;
            // A frame-2 roll turns this into a state-7 coin worth 5. Command 1203 is sent after a
            // delay of 1000. On 1203, a state-1 result restarts the countdown and any other result
            // sends 1202 to be collected.
            state = stateMap[animation.getFrame()];
            if(state == 7)
                timer = 5;
            setAction((byte)8);
            animation.reset();
            Engine.sendEvent((short)1203, 1000L, this);
            animation.play(-1, 100);
            break;

        case 9: // '\t'
            setAction((byte)3);
            // Uses the same screen position that paint computes: world position plus view and
            // offset.
            Engine.sendMove((byte)timer, (short)(((Entity)this).posX + Engine.viewX + Engine.offsetX), (short)(posY + Engine.viewY + Engine.offsetY));
            break;
        }
    }

    /**
     * Called after every completed pickup, after which no switch case matches this unit any more.
     */
    private void finishAction()
    {
        state = -1;
        deactivate();
    }

    public final void onCommand(short s)
    {
        switch(s)
        {
        default:
            return;

        // For state 1 this restarts the countdown. In all other states it forwards straight to
        // collection (1202).
        case 1203: 
            if(state == 1)
            {
                resetState();
                animation.play(0, 0);
            } else
            {
                Engine.sendEvent((short)1202, 0L, this);
            }
            return;

        case 1202: 
            {
                switch(state)
                {
                case 0: // '\0'
                    {
                        Actor player = Engine.getPlayer();
                        // Upgrade pickups are only collected when not recording; while recording,
                        // touching one has no effect.
                        if(!GameRules.isRecording())
                        {
                            Engine.addFlags(16);
                            // timer 0 gives hearts: containers grow by 2 while below 10, so 8
                            // becomes 10 and stops there. Any other timer raises attack level, up
                            // to 4.
                            if(timer == 0)
                            {
                                if(Engine.levelIndex >= 0)
                                    Engine.levelPickups &= ~1;
                                if(Engine.heartContainers < 10)
                                {
                                    Engine.heartContainers += 2;
                                    GameRules.maxHealth += 2;
                                    GameRules.baseMaxHealth += 2;
                                    GameRules.health += 2;
                                }
                                if(!Engine.hintsDisabled)
                                    Engine.showHint(64);
                            } else
                            {
                                if(Engine.levelIndex >= 0)
                                    Engine.levelPickups &= ~2;
                                if(GameRules.attackLevel < 4)
                                    GameRules.attackLevel++;
                                if(!Engine.hintsDisabled)
                                    Engine.showHint(32);
                            }
                            GameRules.bonusCollected = true;
                            player.applyEffect(128L);
                            Engine.registerPickup(this);
                            finishAction();
                        }
                        return;
                    }

                case 5: // '\005'
                    // Energy is clamped to maxEnergy: 90 plus a gain of 20 with a maximum of 100
                    // gives 100.
                    if((GameRules.energy += GameRules.energyGain) > GameRules.maxEnergy)
                        GameRules.energy = GameRules.maxEnergy;
                    if((GameRules.abilityFlags & 2) != 0)
                        Engine.addFlags(16384);
                    // Effect direction is 2 when the player's orientation is 1, otherwise 1.
                    Engine.spawnPickupEffect(((Entity) this).posX, posY, Engine.getPlayer().orientation == 1 ? 2 : 1);
                    finishAction();
                    break;

                case 6: // '\006'
                    {
                        Actor player = Engine.getPlayer();
                        if((GameRules.health += 2) > GameRules.maxHealth)
                            GameRules.health = GameRules.maxHealth;
                        Engine.spawnPickupEffect(((Entity) this).posX, posY, player.orientation == 1 ? 2 : 1);
                        finishAction();
                        return;
                    }

                case 7: // '\007'
                    Engine.refreshHud();
                    // Coins are capped at 999: 995 plus 5 gives 999.
                    if((GameRules.coins += timer) > 999)
                        GameRules.coins = 999;
                    Engine.playSound((short)114);
                    finishAction();
                    return;

                case 8: // '\b'
                    {
                        Actor player = Engine.getPlayer();
                        if(!GameRules.isRecording())
                        {
                            if(Engine.levelIndex >= 0)
                                Engine.levelPickups &= ~4;
                            if(GameRules.defenseLevel < 3)
                                GameRules.defenseLevel++;
                            GameRules.levelBonusCollected = true;
                            player.applyEffect(128L);
                            Engine.registerPickup(this);
                            Engine.addFlags(128);
                            if(!Engine.hintsDisabled)
                                Engine.showHint(256);
                            finishAction();
                        }
                        return;
                    }

                // A state-10 drop is not finished. It becomes a type-4 actor on layer 1, its drop
                // is recorded, and it stays in the world.
                case 10: // '\n'
                    setAction((byte)3);
                    Engine.spawnBurst(((Entity) this).posX, posY);
                    setType(4);
                    setLayer(1);
                    GameRules.recordDrop(((Entity) this).posX, posY, timer);
                    if(GameRules.isRecording())
                        GameRules.recordActor(this);
                    return;

                default:
                    break;
                }
                return;
            }

        case 1204: 
            {
                // Aims the camera 50 scaled units above the target. 921600 is 960 squared, so a
                // farther target scales the third argument up in proportion: a squared distance of
                // 3686400 gives 4000. Anything closer uses 1000.
                short word0 = ((Entity) this.target).posX;
                int i = this.target.posY - Engine.scale(50);
                int j = (word0 - Engine.focusX) * (word0 - Engine.focusX) + (i - Engine.focusY) * (i - Engine.focusY);
                if(j > 921600)
                {
                    j = (int) (j * 1000L / 921600);
                    Engine.moveCamera(word0, i, j, true);
                }
                else
                {
                    Engine.moveCamera(word0, i, 1000, true);
                }
                return;
            }
        case 1205: 
            // For a non-player target: a linked state-1 or state-2 unit runs its action 6 and area
            // trigger, and a kind-3 turret fires. Anything else is deactivated. When the target
            // has fallen back to the player, it only changes the player's action.
            if(target != Engine.getPlayer())
            {
                Engine.spawnBurst(((Entity) target).posX, target.posY);
                if(target.getType() == 128)
                {
                    Unit t = (Unit)target;
                    if(t.state == 2 || t.state == 1)
                    {
                        t.setAction((byte)6);
                        t.computeBounds();
                    } else
                    {
                        target.deactivate();
                    }
                } else
                if(target.getType() == 32768)
                {
                    Turret turret = (Turret)target;
                    if(turret.kind == 3)
                        turret.fire();
                    else
                        target.deactivate();
                } else
                {
                    target.deactivate();
                }
            } else
            if(!GameRules.isRecording())
            {
                Engine.getPlayer().requestAction(32, 1000, (byte)0);
            } else
            {
                Engine.getPlayer().setAction((byte)0);
            }
            return;

        case 1200: 
        {
    		stepState(true);
            return;
        }

        case 1201: 
        {   
        	stepState(false);
            return;
        }

        case 1206: 
            seekTarget();
            return;
        }
    }

    /**
     * Once the target has fallen back to the player, this restores the player's type, tile mask
     * and control state, ending the link.
     */
    private void seekTarget()
    {
        if(target == Engine.getPlayer())
        {
            Engine.stopTracking();
            Engine.resetView();
            Engine.getPlayer().setType(1);
            Engine.getPlayer().setTileMask(GameRules.playerMask);
            Engine.setControlState((byte)0);
            return;
        }
        if(timer != 0)
        {
            // Scans every active actor for one whose id equals timer; if none is found, the loop
            // leaves actor null.
            Actor actor = Actor.firstActor(true);
            boolean flag = false;
            for(; actor != null; actor = actor.nextActor())
            {
                if(actor.id != timer)
                    continue;
                flag = true;
                break;
            }

            // On the first link, the player loses its type, gets tile mask 128 (or 10 if reached
            // is still false) and listener 7 is registered. Later changes only update that
            // listener.
            if(flag && target != actor)
            {
                if(target == null)
                {
                    Engine.getPlayer().setType(0);
                    Engine.getPlayer().setTileMask(128);
                    if(!reached)
                        Engine.getPlayer().setTileMask(10);
                    Engine.addListener(7, this);
                } else
                {
                    Engine.updateListener(7, this);
                }
                target = actor;
                return;
            }
            // If the id is not found, or is found but is already the target, an existing target is
            // replaced by the player.
            if(target == null)
                return;
            target = Engine.getPlayer();
            Engine.updateListener(7, this);
        }
    }

    /**
     * 1200 gives 1, 1201 gives 2, 1202 gives 4 and 1203 gives 16. 1204, 1205 and 1206 all give 32,
     * and any other command gives -1.
     */
    public final long getCommandMask(short word0)
    {
        switch(word0)
        {
        default:
            return -1L;

        case 1200: 
            return 1L;

        case 1201: 
            return 2L;

        case 1202: 
            return 4L;

        case 1203: 
            return 16L;

        case 1204: 
        case 1205: 
            return 32L;

        case 1206: 
            break;
        }
        return 32L;
    }


    /**
     * Pushes the actor back horizontally. With a positive vertical overlap j and a collision, it
     * returns to its previous position, then is lifted off (without mask 8) or treated as having
     * reached this unit.
     */
    private void dispatchMove(Actor actor, int i, int j)
    {
        actor.addStatus((short)512);
        Engine.moveActor(actor, -i, 0, 0, 0);
        if(j > 0 && actor.hasCollision())
        {
            ((Entity) actor).posX = actor.prevX;
            actor.posY = actor.prevY;
            if(!checkMask(8L))
                prepareEntity(actor, j);
            else
                onEntityReached(actor, j);
        }
    }

    public final void onCollide(Actor actor, int i, int j)
    {
        // Status 1 cancels the horizontal push.
        if(checkStatus((short)1))
            i = 0;
        // Only type-1 actors are handled, except in state 3, which handles any actor; type-1 kinds
        // 25, 21 and 19 are always ignored.
        if(actor.getType() != 1 && state != 3)
            return;
        if(actor.getType() == 1)
        {
            if(actor.getKind() == 25){
            	return;
            }else if(actor.getKind() == 21){
            	return;
            }else if(actor.getKind() == 19){
            	return;
            }
        }
        
        // Without mask 8, only animStates 0 to 2 react. Pickups send 1202. Action states either
        // treat an actor within radius + 6 as arriving, or push it back when this unit's kind is 1
        // or 2.
        if(!hasMask(8L))
        {
            if(animState != 0 && animState != 1 && animState != 2)
                return;
            switch(state)
            {
            case 0: // '\0'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 10: // '\n'
                Engine.sendEvent((short)1202, 0L, this);
                return;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 9: // '\t'
               if(actor.inRange(radius() + 6))
                {
                    onEntityReached(actor, j);
                } 
               else if(getKind() == 1 || getKind() == 2)
                {
                    dispatchMove(actor, i, j);
                } 
                
                return;

		    default:
		        return;
            }
        }
        // With mask 8: an actor without effect 1 is lifted off when farther than radius + 6 and
        // pushed back otherwise; an actor with effect 1 is lifted off only when at least that far
        // away and in a non-negative lane.
        if(!actor.hasEffect((short)1))
        {
            if(actor.distance() > radius() + 6)
            {
                prepareEntity(actor, j);
                return;
            }
            dispatchMove(actor, i, j);
            return;
        }
        if(actor.distance() >= radius() + 6 && ((Entity) actor).lane >= 0)
            prepareEntity(actor, j);
    }

    /**
     * Moves the actor by 6 minus the overlap vertically, e.g. an overlap of 10 moves it by -4, and
     * marks it with status 8. The player also receives command 7.
     */
    private static void prepareEntity(Actor actor, int i)
    {
        actor.addStatus((short)512);
        Engine.moveActor(actor, 0, -i + 6, 0, 0);
        actor.addStatus((short)8);
        if(actor == Engine.getPlayer())
            actor.triggerCommand((short)7);
    }

    /**
     * Acts only at distance radius + 6 or more: it lifts the actor and sends 1201 to this unit.
     * Outside state 3 it notifies the actor with 57. In state 3 the player is marked reached,
     * moved to getDistanceX and put in control state 6.
     */
    private void onEntityReached(Actor actor, int i)
    {
        if(actor.distance() >= radius() + 6)
        {
            prepareEntity(actor, i);
            Engine.sendEvent((short)1201, 0L, this);
            if(state != 3)
            {
                Engine.notifyActor((short)57, actor);
                return;
            }
            if(actor == Engine.getPlayer())
            {
                reached = true;
                Engine.getPlayer().moveTo(getDistanceX(), Engine.getPlayer().posY);
                Engine.setControlState((byte)6);
                return;
            }
        }
    }

    /**
     * Picks the sprite frame from animState, with states 4 and 10 getting their own frames;
     * animState 3 also turns off mirroring and turns on flipping.
     */
    public final void updateAnimation(boolean flag)
    {
        Actor.setAnimation(-1, true, false, true, false);
        switch(animState)
        {
        case 1: // '\001'
        case 2: // '\002'
            Actor.animFrame = state != 4 ? 0 : 8;
            break;

        case 0: // '\0'
            Actor.animFrame = state != 10 ? 6 : 2;
            break;

        case 3: // '\003'
            Actor.animFrame = state != 10 ? 5 : 3;
            Actor.mirror = false;
            Actor.flip = true;
            break;

        case 4: // '\004'
            Actor.animFrame = 3;
            break;

        case 6: // '\006'
            Actor.selectAnimation(5, false, true);
            break;

        case 7: // '\007'
            Actor.animFrame = 1;
            break;

        case 5: // '\005'
        default:
            break;
        }
        refreshAnimation();
    }

    /**
     * Spawn data holds state, timer and height in that order. A state-7 coin is always worth 1 and
     * state 4 always starts with timer 0. States 1, 2, 9 and 6 use state 3 and the default
     * handler.
     */
    public final int initFromData(int i, int j, int k, int l, short[] aword0)
    {
        setPosition(Engine.tileToX(k), Engine.tileToY(l) + 12);
        addFlag(135);
        state = (byte)aword0[0];
        timer = aword0[1];
        if(state == 7)
            timer = 1;
        else
        if(state == 4)
            timer = 0;
        if(state == 2 || state == 1 || state == 9 || state == 6)
        {
            setState((byte)3);
            setHandler(Engine.defaultHandler);
        } else
        {
            setState((byte)1);
        }
        setTileMask(1);
        if(state == 3)
            setBodyMask(16);
        setType(128);
        setFacing((byte)0);
        resetFrame();
        setTimings(timings);
        setHeight(aword0[2]);
        switch(state)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 9: // '\t'
            setAction((byte)1);
            break;

        case 0: // '\0'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
            setAction((byte)0);
            break;

        case 3: // '\003'
            setAction((byte)2);
            break;

        case 4: // '\004'
            setAction((byte)2);
            break;
        }
        target = null;
        // Puts back the animState stored by saveState for states 3 and 10.
        if(savedState != -1)
            setAction(savedState);
        reached = false;
        return 3;
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        // Draws the countdown in whole seconds only while it is 1000 or more and the point is
        // inside the screen margins. The clip is reset to the full screen afterwards.
        if(animState == 5 && timer >= 1000)
        {
            int i = ((Entity) this).posX + Engine.viewX + Engine.offsetX;
            int j = posY + Engine.viewY + Engine.offsetY;
            if(i > 5 && i < Engine.screenWidth() - 5 && j > 15 && j < Engine.screenHeight())
            {
                Engine.drawText(g, (new StringBuffer()).append("").append(timer / 1000).toString(), i, j + velocity[1], 33);
                g.setClip(0, 0, Engine.screenWidth(), Engine.screenHeight());
            }
        }
    }

    /**
     * On resume, a kind-3 unit in state 10 switches to action 4, a kind-3 unit in any other state
     * is removed, and kind 6 is removed.
     */
    public final void onResume()
    {
        switch(getKind())
        {
        case 3: // '\003'
            if(state == 10)
                setAction((byte)4);
            else
                deactivate();
            break;

        case 6: // '\006'
            deactivate();
            break;

        case 4: // '\004'
        case 5: // '\005'
        default:
            break;
        }
    }

    /**
     * Triggers a 120 by 72 area centred on the unit, with code -1 for state 2 and 3 for every
     * other state.
     */
    private void computeBounds()
    {
        int i = ((Entity) this).posX - 60;
        int j = posY - 36;
        int k = i + 120;
        int l = j + 72;
        int i1 = 3;
        if(state == 2)
            i1 = -1;
        Engine.triggerArea(i1, i, k, j, l, this);
    }

    public final void onSignal(int i)
    {
        // States 1 and 2 fire command 1200 at once and set timer to 100. Any other state queues
        // 1200 only when the signal is -1.
        if(state == 1 || state == 2)
        {
            triggerCommand((short)1200);
            timer = 100;
        } else
        if(i == -1)
            Engine.sendEvent((short)1200, 0L, this);
    }

    public final void update(long l)
    {
        super.update(l);
        // While recording, the player tracks only action-state units whose animState is not 3, 4,
        // 5, 6 or 7.
        if(GameRules.isRecording() && state != 0 && state != 3 && state != 5 && state != 6 && state != 7 && state != 8
            && animState != 4 && animState != 7 && animState != 5 && animState != 6 && animState != 3)
            Engine.getPlayer().track(this);
        if(animState == 5)
        {
            // Compound subtraction narrows the result back to short. Once it reaches zero or
            // below, the unit runs action 6 and triggers its area.
            timer -= l;
            if(timer <= 0)
            {
                setAction((byte)6);
                computeBounds();
            }
        }
    }

    public final void onRemove()
    {
        // While recording, removal of any unit outside states 0, 3, 5, 6, 7 and 8 is recorded.
        if(GameRules.isRecording() && state != 0 && state != 3 && state != 5 && state != 6 && state != 7 && state != 8)
            GameRules.recordActor(this);
        super.onRemove();
    }

    public final void saveState()
    {
        // Only states 3 and 10 keep their animState across a reload.
        if(state == 3)
            savedState = animState;
        if(state == 10)
            savedState = animState;
    }

    public Unit()
    {
        savedState = -1;
    }
}
