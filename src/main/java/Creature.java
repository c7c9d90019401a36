/*
 * Base for enemies that lose health when the player strikes them and then move through states on
 * timed events. takeHit and onAttack subtract health only when the GameRules phase or the player's
 * state differs from the pair stored at the last counted hit, so repeated calls while both stay
 * the same take nothing. A hit the creature survives puts it in state 1, then event 508 after 190
 * moves it to state 3, then 509 after 300 returns it to state 0. A fatal hit enters state 4 and is
 * claimed by GameRules; on resume it sends the death event and is deactivated by 514 a second
 * later.
 */
import javax.microedition.lcdui.Image;

public abstract class Creature extends Actor {
    protected byte health = 5;
    public byte damage = 1;
    /**
     * Together with lastPhase, this holds the player state and GameRules phase seen at the last
     * counted hit; -1 means there has been none yet.
     */
    private byte lastStage = -1;
    private byte lastPhase = -1;
    protected static Image iconImage = null;
    private static Image altIconImage = null;

    public static void loadImages() {
        if (iconImage == null) {
            iconImage = Engine.loadImage((short) 27648);
        }
        if (altIconImage == null) {
            altIconImage = Engine.loadImage((short) 27650);
        }
    }

    public void takeHit(int damage) {
        Actor player = Engine.getPlayer();
        short dx = (short) (player.posX - posX);
        if (GameRules.getPhase() != lastPhase || player.getState() != lastStage) {
            lastStage = player.getState();
            lastPhase = GameRules.getPhase();
            // A damage of -1 kills outright. Otherwise health 5 with damage 1 leaves 4, which
            // takes the hurt branch below.
            health = (damage == -1) ? (byte) 0 : (byte) (health - damage);
            stopMoving();
            if (dx > 0) {
                setFacing((byte) 0);
                // The icon sits near the midpoint between this creature and the player: with the
                // player at 120 and this at 100, dx is 20 and x is 110 plus -3 to 0, drawn 10 to
                // 35 above posY.
                Engine.drawAt(iconImage, 160, posX + (dx >> 1) + Engine.random(-3, 0), posY - Engine.random(10, 35));
            } else {
                setFacing((byte) 1);
                Engine.drawAt(iconImage, 160, posX + (dx >> 1) + Engine.random(0, 3), posY - Engine.random(10, 35));
            }
            clearFlags(1024);
            if (health > 0) {
                setState((byte) 1);
                Engine.scheduleEvent((short) 508, 190L, this);
            } else {
                setState((byte) 4);
                GameRules.counter = 0;
                GameRules.claim(this);
                resetState();
            }
        }
    }

    public final void onEnter() {
        setState((byte) 5);
        clearFlags(1024);
        stopMoving();
        onStart();
    }

    protected void resetState() {
        clearFlags(128);
        // The body is thrown 100 away from its facing, rising at 100.
        velocityX = facingSide == 1 ? (short) 100 : (short) -100;
        fallSpeed = -100;
        setLayer(0);
        setTypeFlags(0);
    }

    protected void onAttack() {
        Actor player = Engine.getPlayer();
        short dx = (short) (player.posX - posX);
        // The indicator is drawn on every call, even when no health is taken; unlike in takeHit,
        // the stored pair is refreshed either way.
        Engine.drawAt(Engine.indicatorImage, 100, posX + (dx >> 1) + Engine.random(dx > 0 ? -6 : 0, dx > 0 ? 0 : 6), posY - Engine.random(10, 35));
        if (GameRules.getPhase() != lastPhase || player.getState() != lastStage) {
            health -= damage;
        }
        lastStage = player.getState();
        lastPhase = GameRules.getPhase();
        setState((byte) 2);
        velocityX = (short) ((dx > 0) ? -72 : 72);
        Engine.scheduleEvent((short) 512, 250L, this);
        clearFlags(1024);
        if (health <= 0) {
            setState((byte) 4);
            GameRules.counter = 0;
            GameRules.claim(this);
            resetState();
        }
    }

    public void onEvent(short type) {
        // This check runs before the switch, so a death event whose value matches a case below
        // also runs that case.
        if (type == GameRules.deathEvent) {
            GameRules.setTarget(null);
        }
        switch (type) {
        case 504:
            takeHit(damage);
            break;
        case 508:
            setState((byte) 3);
            Engine.scheduleEvent((short) 509, 300L, this);
            break;
        case 509:
            setState((byte) 0);
            break;
        case 512:
            stopMoving();
            setState((byte) 0);
            break;
        case 513:
            resetAnim();
            takeHit(10);
            break;
        case 514:
            deactivate();
            break;
        case 510:
        case 511:
            onAttack();
            break;
        default:
            break;
        }
    }

    public void tick(long deltaTime) {
        super.tick(deltaTime);
        // Outside the dying state 4, the creature is removed from the player's children on every
        // tick.
        if (state != 4) {
            Engine.getPlayer().removeChild(this);
        }
    }

    public int setup(int typeDefIndex, int param1, int tileX, int tileY, short[] params) {
        setPosition(Engine.tileToX(tileX), Engine.tileToY(tileY));
        setMask(517);
        setMode((byte) 1);
        lastStage = -1;
        lastPhase = -1;
        setAnimation(0);
        initFrame();
        setSlot((byte) 0);
        setTypeFlags(16);
        loadImages();
        return 2;
    }

    public void onResume() {
        super.onResume();
        switch (state) {
        case 1:
            setState((byte) 0);
            break;
        case 4:
            animation.pauseFor(1000, 70);
            Engine.sendEvent(GameRules.deathEvent, 0L, this);
            Engine.sendEvent((short) 514, 1000L, this);
            break;
        }
    }

    public void onRemove() {
        setState((byte) 0);
        super.onRemove();
    }
}
