/*
 * Turret actor that fires on command 500, or when a creature whose element matches its kind
 * touches it. Kind 0 fires on any creature. Kind 3 re-arms its shot and stays active. Every other
 * kind sets off three bursts down its height and deactivates. initFromData sets kind from the
 * spawn id pair. saveState stores whether animState was 1, and the next initFromData uses that to
 * put the turret straight back into its fired pose.
 */
import javax.microedition.lcdui.Graphics;

public final class Turret extends Actor
{
    public byte kind;
    private boolean fireReady;

    /**
     * Command 500 is the only command that does anything; every other command is ignored.
     */
    public final void onCommand(short word0)
    {
        switch(word0)
        {
        default:
            return;

        case 500: 
            fire();
            return;
        }
    }

    /**
     * Returns bit 1 for command 500 and -1 (all bits set) for every other command.
     */
    public final long getCommandMask(short word0)
    {
        switch(word0)
        {
        default:
            return -1L;

        case 500: 
            return 1L;
        }
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
    }

    public final void fire()
    {
        // Every kind except 3 is passed to GameRules.recordActor before its action changes to 1.
        if(kind != 3)
            GameRules.recordActor(this);
        setAction((byte)1);
        if(kind == 3)
        {
            prepareShot();
            resetShot();
        } else
        {
            // Bursts go at the top, middle and bottom of the body: with posY 200 and height 48
            // they land at y 152, 176 and 200.
            Engine.spawnBurst(((Entity) this).posX, posY - getHeight());
            Engine.spawnBurst(((Entity) this).posX, posY - (getHeight() >> 1));
            Engine.spawnBurst(((Entity) this).posX, posY);
            deactivate();
        }
    }

    public final void update(long l)
    {
        super.update(l);
        // While recording, the player tracks this turret unless its animState is 1.
        if(animState != 1 && GameRules.isRecording())
            Engine.getPlayer().track(this);
        // Only in levels of type 0, 3 or 7. Kinds 4, 1 and 2 each add one engine flag, and a
        // larger one when their ability bit (2, 4 or 8) is set. Kinds 0 and 3 return without
        // adding anything.
        if(hasTarget() && Engine.levelIndex != -1 && (Engine.levelTypes[Engine.levelIndex] == 0 || Engine.levelTypes[Engine.levelIndex] == 3 || Engine.levelTypes[Engine.levelIndex] == 7))
        {
            int i;
            if(kind == 4)
                i = (GameRules.abilityFlags & 2) != 0 ? 2097152 : 262144;
            else
            if(kind == 1)
                i = (GameRules.abilityFlags & 4) != 0 ? 0x400000 : 524288;
            else
            if(kind == 2)
                i = (GameRules.abilityFlags & 8) != 0 ? 0x800000 : 0x100000;
            else
                return;
            Engine.addFlags(i);
        } 
    }

    public final void onCollide(Actor actor, int i, int j)
    {
        switch(actor.getType())
        {
        default:
            break;

        // A type-1 actor of kind 19 is ignored. Any other type-1 actor sets turretTouched and then
        // falls through into the type-16 push-back.
        case 1: // '\001'
            if(actor.getKind() != 19){
                GameRules.turretTouched = true;
            }else{
                return;
            }
        case 16: // '\020'
            actor.addStatus((short)512);
            // Pushes the actor back by the opposite of the horizontal overlap i, after marking it
            // with status 512.
            Engine.moveActor(actor, -i, 0, 0, 0);
            break;

        case 32: // ' '
            Creature c = (Creature)actor;
            // Element 3 matches kind 4, element 2 matches kind 2 and element 1 matches kind 1.
            // Kind 0 fires on any creature.
            if(c.element == 3 && kind ==4 || 
                    c.element == 2 && kind ==2 || 
                    c.element == 1 && kind ==1 || 
                    kind == 0)
            {
                fire();
            }
            // Creatures in phase 2 are left untouched. Any other creature gets the hit effect and
            // is then removed, or released instead when the player (kind 31 or 38) is holding it.
            if(c.phase != 2){
	            Engine.spawnEffect(Engine.hitEffect, 100, ((Entity)actor).posX, actor.posY);
	            
	            if(GameRules.heldActor == actor && (Engine.getPlayer().getKind() == 31 || Engine.getPlayer().getKind() == 38))
	            {
	                Engine.getPlayer().releaseHeld();
	            } else
	            {
	                actor.deactivate();
	            }
            }
            break;
        }
    }

    public final int initFromData(int i, int j, int k, int l, short[] aword0)
    {
        setPosition(Engine.tileToX(k), Engine.tileToY(l) + 12);
        setTileMask(49);
        addFlag(1049479);
        setHeight(aword0[0]);
        setState((byte)1);
        setAction((byte)0);
        // The key packs both ids, e.g. i 15 and j 2 give 3840 + 2 = 3842, so kind 2. Any other
        // pair leaves kind unchanged.
        switch((i << 8) + j)
        {
        case 3840:
            kind = 0;
            break;

        case 3841:
            kind = 1;
            break;

        case 3842:
            kind = 2;
            break;
        case 3844:
            kind = 4;
            break;
        case 3843:
            kind = 3;
            applyEffect(1L);
            break;
        }
        // aword0 is reused here: the width comes from the last entry of the object's own data, not
        // from the spawn data.
        aword0 = Engine.getObjectData(i, j);
        setWidth((int)aword0[aword0.length - 1]);
        setFrame();
        animation.reset();
        setFacing((byte)0);
        setType(32768);
        // fireReady was set by saveState, so a turret saved while fired comes back already in its
        // fired pose with its shot re-armed.
        if(fireReady)
        {
            setAction((byte)1);
            prepareShot();
            resetShot();
        }
        return 2;
    }

    /**
     * Clears the type, tile mask and height and adds flag 516.
     */
    public final void onResume()
    {
        setType(0);
        setTileMask(0);
        setHeight(0);
        addFlag(516);
    }

    public final void saveState()
    {
        // True only when animState is exactly 1 at the moment of saving.
        fireReady = animState == 1;
    }

    public Turret()
    {
    }
    
}
