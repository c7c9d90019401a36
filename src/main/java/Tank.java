/*
 * An enemy built on Creature that patrols, charges the player when armed and shows its remaining
 * health as three filter bands on its animation. A charge runs in state 10 for one legTime, then
 * event 1700 reverses it into state 11 for another. The next 1700, a sideways hit, a touch by the
 * player or a fall ends it through advanceStage. advanceStage either rests in state 9 until 1701
 * or goes straight to state 0, and the next tick turns state 0 into 6, or into 12 while the engine
 * is paused. A change in the health bands flashes an effect sprite drawn over the tank.
 */
import javax.microedition.lcdui.Graphics;

public final class Tank extends Creature {
    private short legTime;
    private short lifetime;
    private short reloadTime;
    private short cooldown;
    private boolean armed;
    private short chargeSpeed;
    private byte ownerSide;
    private byte spriteIndex;
    private byte bandSize;
    private AnimatedSprite effect;
    private boolean effectActive;
    private short topBand;
    /**
     * homeX is static and set once, from the first tank's frame 10. Event 501 uses it as the
     * distance under which it schedules 505; -1 means it is not yet computed.
     */
    private static short homeX = -1;
    /**
     * Indexed by state, each entry shares bits with getEventMask. States 10 and 11 hold 224, the
     * bits of 1700, 510/511 and 504. State 0 holds 104, the bits of 500, 510/511 and 504.
     */
    private static long[] groupMasks;

    static {
        groupMasks = new long[13];
        groupMasks[0] = 104L;
        groupMasks[1] = 2048L;
        groupMasks[2] = 8256L;
        groupMasks[3] = 4192L;
        groupMasks[4] = 1024L;
        groupMasks[5] = 32L;
        groupMasks[6] = 120L;
        groupMasks[7] = 96L;
        groupMasks[8] = 96L;
        groupMasks[9] = 608L;
        groupMasks[10] = 224L;
        groupMasks[11] = 224L;
        groupMasks[12] = 16504L;
    }

    public Tank() {
        setTypeFlags(16);
        setStateMasks(groupMasks);
        setState((byte) 0);
        effect = AnimatedSprite.create(25);
        effectActive = false;
    }

    public final void paint(Graphics g) {
        int screenX = Engine.cameraX + posX + Engine.offsetX;
        int screenY = Engine.cameraY + posY + Engine.offsetY;
        draw(g, screenX, screenY);
        if (effectActive) {
            effect.draw(g, screenX, screenY);
        }
    }

    public final void onEvent(short type) {
        // Creature's handling runs first, so events 504 and 508 to 514 keep their base behaviour
        // before the cases here.
        super.onEvent(type);
        switch (type) {
        case 500:
            // Only an armed tank near the player starts a charge. The charge heads toward the
            // player at chargeSpeed, and 1700 marks the end of the leg after legTime.
            if (armed && isNear(Engine.getPlayer())) {
                velocityY = 0;
                setState((byte) 10);
                Engine.sendEvent((short) 1700, legTime, this);
                clearFlags(1024);
                if (Engine.getPlayer().posX > posX) {
                    setFacing((byte) 0);
                    velocityX = chargeSpeed;
                } else {
                    setFacing((byte) 1);
                    velocityX = (short) (-chargeSpeed);
                }
            }
            break;
        case 501:
            // Only a near player closer than homeX starts the cooldown, after which 505 puts the
            // tank in state 7.
            if (isNear(Engine.getPlayer()) && Engine.getPlayer().distanceTo(this) < homeX) {
                Engine.sendEvent((short) 505, cooldown, this);
            }
            break;
        case 502:
            break;
        case 503:
            stopMoving();
            setState((byte) 0);
            break;
        case 505:
            setState((byte) 7);
            break;
        case 1700:
            if (state == 10) {
                // Facing and velocity both flip, so a charge at -96 comes back at 96 for a second
                // legTime.
                facingSide = (byte) (1 - facingSide);
                velocityX = (short) (-velocityX);
                setState((byte) 11);
                Engine.sendEvent((short) 1700, legTime, this);
            } else if (state == 11) {
                advanceStage();
            }
            break;
        case 1701:
            animation.setHidden(false);
            setState((byte) 0);
            break;
        }
    }

    public final long getEventMask(short type) {
        switch (type) {
        case 500: return 8L;
        case 501:
        case 505: return 16L;
        case 503: return 4L;
        case 504:
            // Every path for 504, and 513 as well, ends at 32; only the charging-and-unlocked case
            // gets there through the break.
            if (state == 10 || state == 11) {
                if (!GameRules.isLocked()) break;
            }
            return 32L;
        case 508: return 2048L;
        case 509: return 4096L;
        case 510:
        case 511: return 64L;
        case 512: return 8192L;
        case 513:
            break;
        case 514: return 1024L;
        case 1700: return 128L;
        case 1701: return 512L;
        default: return -1L;
        }
        return 32L;
    }

    public final void onCollide(Actor other, int direction, int velocity) {
        if (other != Engine.getPlayer()) return;
        if (hasFlag(65536)) return;
        // A near player touching the tank in state 6 stops it and starts the same cooldown to
        // state 7 as event 501.
        if (isNear(other) && state == 6) {
            stopMoving();
            clearFlags(1024);
            Engine.sendEvent((short) 505, cooldown, this);
        }
        if (other.posX < posX) {
            setFacing((byte) 1);
        } else {
            setFacing((byte) 0);
        }
        if (state == 7) {
            // In state 7, a direction below 0 with facing 0 sends signal 55 to spriteIndex, and a
            // direction above 0 with facing 1 sends 56. Either way the tank moves on to state 8.
            if (direction < 0 && facingSide == 0) {
                Actor.sendSignal(spriteIndex, (short) 55, this);
            } else if (direction > 0 && facingSide == 1) {
                Actor.sendSignal(spriteIndex, (short) 56, this);
            }
            setState((byte) 8);
        } else if (state == 10 || state == 11) {
            Actor.sendSignal(ownerSide, (short) 40, this);
            advanceStage();
        }
    }

    public final void hit(short[] collisionData, int direction, int velocity, int energy, int param) {
        Engine.applyHit(this, direction, velocity, energy, param);
        // A sideways hit during a charge turns the tank and ends the charge. A negative velocity
        // then posts 503, which stops the tank in state 0.
        if (direction != 0 && (state == 10 || state == 11)) {
            setFacing((byte) (1 - facingSide));
            advanceStage();
        }
        if (velocity < 0) {
            postEvent((short) 503);
        }
    }

    public final void updateFrame(boolean advance) {
        int newMode = -1;
        boolean startAttack = true;
        boolean playing = false;
        int frameAdvance = 0;
        switch (state) {
        case 0:
        case 3:
        case 5:
            newMode = facingRight() ? 6 : 7;
            break;
        case 4:
            // State 4 falls through to the hurt case with playing set and startAttack cleared, so
            // the dying pose uses the same animations 12 and 13.
            playing = true;
            startAttack = false;
        case 1:
        case 2:
            // When updateEffects reports a changed band, the effect restarts on frame 15 facing
            // right or frame 14 otherwise, and stays shown until tick sees it end.
            if (updateEffects()) {
                if (facingRight()) {
                    effect.setFrameIndex(15);
                } else {
                    effect.setFrameIndex(14);
                }
                effect.play();
                effect.ended = false;
                effectActive = true;
            }
            if (facingRight()) {
                newMode = 13;
            } else {
                newMode = 12;
            }
            break;
        case 6:
        case 12:
            newMode = facingRight() ? 6 : 7;
            break;
        case 7:
            newMode = facingRight() ? 10 : 11;
            startAttack = false;
            playing = true;
            break;
        case 9:
            newMode = facingRight() ? 6 : 7;
            frameAdvance = 1;
            break;
        case 10:
        case 11:
            newMode = facingRight() ? 8 : 9;
            break;
        }
        if (newMode != -1 && animation != null) {
            setAnimation(newMode);
            setMoving(startAttack, playing, true);
            if (frameAdvance != 0) {
                animation.play();
            }
        }
    }

    public final int setup(int face, int animCols, int tileD, int tileE, short[] params) {
        super.setup(face, animCols, tileD, tileE, params);
        // params order: 0 spawn id, 1 facing, 2 health, 3 spriteIndex, 4 armed, 5 ownerSide, 6
        // charge speed, 7 legTime, 8 lifetime, 9 score, 10 cooldown, 11 reloadTime.
        armed = params[4] != 0;
        chargeSpeed = params[6];
        legTime = params[7];
        ownerSide = (byte) params[5];
        spriteIndex = (byte) params[3];
        scoreValue = params[9];
        health = (byte) params[2];
        lifetime = params[8];
        reloadTime = params[11];
        cooldown = params[10];
        setFacing((byte) params[1]);
        setSpawnId(params[0]);
        // bandSize is one third of the starting health. For example, health 9 gives 3, and the
        // health bands are then >0, >3 and >6.
        bandSize = (byte) (health / 3);
        // A charge speed of 0 means the default of 96.
        if (chargeSpeed == 0) {
            chargeSpeed = 96;
        }
        customValue = Engine.getLevelParams(face, animCols)[0];
        setLayer(11);
        setMode((byte) 3);
        setLayer(Layers.standard);
        if (homeX == -1) {
            animation.setFrameIndex(10);
            initFrame();
            homeX = (short) Engine.toFixed(cells[0] - bounds[0]);
            state = -1;
        }
        setState((byte) 0);
        setFlag(256);
        setFlag(1048576);
        if (Engine.useAlphaBlend) {
            topBand = animation.hasFilter(6406) ? (short) 6406 : (short) 6410;
        }
        // This applies the band filters for the starting health to the animation before the first
        // frame is built.
        updateEffects();
        initFrame();
        return 2;
    }

    public final void reset() {
        resetActor();
    }

    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
    }

    public final void tick(long delta) {
        // During a charge, once the tank falls and is off the ground, it is mirrored
        // about the hit point. With hitX 100 and posX 90, posX becomes 110.
        if ((state == 10 || state == 11) && fallSpeed > 0 && !hasStatusBit(8)) {
            posX = (short) (2 * hitX - posX);
            posY = (short) (2 * hitY - posY);
            setFacing((byte) (1 - facingSide));
            advanceStage();
        }
        if (hasBits(16384L)) {
            Actor player = Engine.getPlayer();
            super.setPosition(player.posX, posY);
        }
        super.tick(delta);
        if (effectActive) {
            effect.update(delta);
            if (effect.ended) {
                effectActive = false;
            }
        }
        // State 0 lasts at most one tick here: the tank turns and patrols in state 6, or waits in
        // state 12 while paused.
        if (state == 0) {
            if (!Engine.isPaused()) {
                turnAround();
                setState((byte) 6);
            } else {
                setState((byte) 12);
            }
        }
        // Motion to the left or right sets the facing, except in hurt and dying states 1, 2 and 4.
        if (state != 1 && state != 2 && state != 4) {
            if (isMovingLeft()) {
                setFacing((byte) 1);
            } else if (isMovingRight()) {
                setFacing((byte) 0);
            }
        }
    }

    /**
     * Returns true only when the filter's presence changes, because prev ^ active is true exactly
     * when the two differ.
     */
    private boolean toggleFlag(short flag, boolean active) {
        boolean prev = animation.hasFilter(flag);
        if (active) {
            animation.addFilter(flag);
        } else {
            animation.removeFilter(flag);
        }
        return prev ^ active;
    }

    /**
     * Clears the effect's filters, then adds back only the bands whose filter on the animation
     * just changed. With bandSize 3, health falling from 7 to 6 keeps 6409 and 6408 and drops
     * topBand, so only topBand goes on the effect and the result is true.
     */
    private boolean updateEffects() {
        boolean dirty = false;
        effect.removeFilter(6406);
        effect.removeFilter(6410);
        effect.removeFilter(6408);
        effect.removeFilter(6409);
        if (toggleFlag((short) 6409, health > 0)) {
            effect.addFilter(6409);
            dirty = true;
        }
        if (toggleFlag((short) 6408, health > bandSize)) {
            effect.addFilter(6408);
            dirty = true;
        }
        if (toggleFlag(topBand, health > (bandSize << 1))) {
            effect.addFilter(topBand);
            dirty = true;
        }
        return dirty;
    }

    public final void onResume() {
        super.onResume();
        switch (state) {
        // A tank resumed in state 7 or 8 leaves it through advanceStage, resting in state 9 if
        // lifetime is positive.
        case 7:
        case 8:
            advanceStage();
            break;
        }
    }

    protected final void onAttack() {
        // Attacks 510 and 511 go through takeHit instead of Creature's knockback path, so a tank
        // loses health only once per player state and phase.
        takeHit(damage);
    }

    private void advanceStage() {
        short nextDelay = lifetime;
        // During a charge, reloadTime decides whether there is a rest in state 9; otherwise
        // lifetime decides. The 1701 that ends the rest is sent after lifetime in both cases.
        if (state == 10 || state == 11) {
            nextDelay = reloadTime;
        }
        stopMoving();
        if (nextDelay > 0) {
            setState((byte) 9);
            Engine.sendEvent((short) 1701, lifetime, this);
        } else {
            setState((byte) 0);
        }
    }

    public final void release() {
        super.release();
        if (effect != null) {
            effect.release();
            effect = null;
        }
    }
}
