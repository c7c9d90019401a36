/*
 * An enemy that turns toward the player and fires one projectile per attack. Event 501 sets facing
 * toward the player and posts 505, which enters state 6, the firing animation. While bit 64 is
 * set, tick prepares a Projectile once the animation step reaches a per-stage threshold; while bit
 * 128 is set, this enemy ticks and paints that held projectile. When state 6 ends, onResume gives
 * the projectile a velocity, either aimed at a predicted intercept (phase 0) or straight ahead
 * (phase 1), hands it to Engine.spawn and drops its own reference.
 */
import javax.microedition.lcdui.Graphics;

public final class ChasingEnemy extends Creature implements Level {

    // phase: 0 = aim at the player, 1 = shoot straight ahead
    private byte stage;
    private byte phase;
    private short speedX;
    private short speed;
    private Projectile sprite;
    private boolean faceLeft;
    private byte variant;

    private static long[] stateFlags = {27, 24, 1024, 536, 32, 8, 88};
    private byte idleFrame;
    private byte walkFrame;
    private byte hitFrame;
    private byte fallFrame;
    private byte turnFrame;
    private byte deathFrame;

    public ChasingEnemy() {
        idleFrame = -1;
        walkFrame = -1;
        hitFrame = -1;
        fallFrame = -1;
        turnFrame = -1;
        deathFrame = -1;
    }

    public final void onEvent(short event) {
        // Every event, including the ones handled below, is ignored while the player's state is
        // 36.
        if (Engine.getPlayer().getState() == 36) {
            return;
        }

        super.onEvent(event);

        switch (event) {
        case 501:
        {
            Actor player = Engine.getPlayer();
            // Facing 1 is chosen when the player's posX is less than this enemy's posX, and 0
            // otherwise, including when they are equal.
            setFacing((byte) (player.posX < posX ? 1 : 0));
            postEvent((short) 505);
            return;
        }

        case 505:
        {
            setState((byte) 6);
            return;
        }

        case 506:
        {
            setBits(2L);
            return;
        }
        }
    }

    protected final void onAttack() {
        takeHit(damage);
    }

    public final void onResume() {
        super.onResume();
        switch (state) {
        default:
            break;

        case 6:
            // If tick never reached the animation threshold, the projectile is created here, so
            // there is always one to launch.
            if (sprite == null) {
                spawnSprite();
            }
            setState((byte) 0);
            clearBits(2L);
            setBits(4L);
            // getEventMask gives event 505 bit 2. That bit stays cleared until event 506 fires
            // speedX later and sets it again.
            Engine.scheduleEvent((short) 506, speedX, this);

            short vx = 0;
            short vy = 0;
            boolean reverse = faceLeft;

            // Engine.shotOffsets holds five values per stage: the spawn threshold, the hold offset
            // (x, y) and the launch offset (x, y). Stage 1 reads entries 5 to 9. The x offset is
            // added when facing left and subtracted when facing right.
            int tx = posX + (isFacingLeft() ? 1 : -1) * Engine.shotOffsets[(stage * 5) + 3];
            int ty = posY + Engine.shotOffsets[(stage * 5) + 4];

            switch (phase) {
            case 0:
                {
                    GameRules player = Engine.getPlayer();
                    // The aim point comes from Engine.predictIntercept. It is given the muzzle
                    // point, the shot speed, and the player's centre and velocity.
                    int[] point = Engine.predictIntercept(tx, ty, speed, player.getCenterX(), player.getCenterY(),
                            player.velocityX, player.velocityY);
                    // never shoot behind itself
                    if (isFacingLeft() && (point[0] > tx) ||
                        !isFacingLeft() && (point[0] < tx)) {
                        point[0] = tx;
                    }
                    // When the player's body reaches past the muzzle on the side being faced, a
                    // predicted y on the far side of this enemy's body is clamped to the player's
                    // nearest edge. Example: if the player is below this enemy but the prediction
                    // points above its bottom, the shot aims at the player's top.
                    if ((isFacingLeft() && (player.getRight() > tx)) ||
                        (facingRight() && (player.getLeft() < tx))) {
                        if ((player.getTop() > getBottom()) && (point[1] < getBottom())) {
                            point[1] = player.getTop();
                        } else if ((player.getBottom() < getTop()) && (point[1] > getTop())) {
                            point[1] = player.getBottom();
                        }
                    }
                    int dx = point[0] - tx;
                    int dy = point[1] - ty;
                    // The direction is normalised with integer math, scaled by 1000 before
                    // dividing by len. Example: dx 30, dy 40 give len 50; at speed 200, vx =
                    // 30*1000/50*200/1000 = 120 and vy = 160.
                    int len = (int) Engine.sqrt((dx * dx) + (dy * dy));
                    if (len == 0) {
                        // A zero-length aim fires at +speed in x with no vertical part, whichever
                        // way this enemy faces.
                        vx = speed;
                        break;
                    }
                    vx = (short) (dx * 1000 / len * speed / 1000);
                    vy = (short) (dy * 1000 / len * speed / 1000);
                    if (!faceLeft) {
                        // When faceLeft is false, the upward part grows by half of GRAVITY times
                        // the estimated flight time len*1000/speed, scaled down by 1000. Example:
                        // len 50 at speed 200 gives 250 for the flight time. faceLeft is also
                        // passed to setVelocity as reverse.
                        vy -= len * 1000 / speed * Engine.GRAVITY / 2000;
                    }
                    break;
                }
            case 1:
                {
                    if (isFacingLeft()) {
                        vx = (short) (-speed);
                    } else {
                        vx = speed;
                    }
                    break;
                }
            }
            sprite.direction = variant;
            sprite.setVelocity(vx, vy, reverse);
            sprite.setPosition(tx, ty);
            Engine.spawn(sprite, 5);
            // The engine now holds the projectile. Clearing the field makes the next attack create
            // a new one.
            sprite = null;
            return;
        }
    }

    public final void tick() {
        baseTick();
    }

    public final int setup(int x, int y, int col, int row, short[] data) {
        super.setup(x, y, col, row, data);
        setLayer(1);
        setMode((byte) 3);
        setCollisionBox(Engine.shooterBox);
        short[] level = Engine.getLevelParams(x, y);
        stage = (byte) level[0];
        idleFrame = 7;
        deathFrame = 5;
        walkFrame = 6;
        turnFrame = 4;
        switch (stage) {
        case 0:
            fallFrame = 3;
            hitFrame = 2;
            break;

        case 1:
            fallFrame = 1;
            hitFrame = 0;
            break;
        }
        // Spawn data layout: [0] spawn id, [1] facing, [2] health, [3] projectile direction, [4]
        // flag 128 switch, [5] score, [6] phase, [7] faceLeft when 0, [8] delay before 506, [9]
        // shot speed.
        if (data[4] == 1) {
            setFlag(128);
        }
        setFlag(256);
        setFlag(0x100000);
        setSpawnId(data[0]);
        phase = (byte) data[6];
        speedX = (short) data[8];
        speed = (short) data[9];
        variant = (byte) data[3];
        health = (byte) data[2];
        scoreValue = data[5];
        faceLeft = 0 == data[7];
        setFacing((byte) data[1]);
        // Stage 0 always fires straight ahead, whatever data[6] says.
        if (stage == 0) {
            phase = 1;
        }
        setStateMasks(stateFlags);
        // state is moved off 0 first, so the following setState(0) never starts from state 0.
        state = -1;
        setState((byte) 0);
        initFrame();
        autoTurn = false;

        return 2;
    }

    /**
     * Each event is mapped to one bit of the state masks. Events not listed return -1, which has
     * every bit set.
     */
    public final long getEventMask(short event) {
        switch (event) {
        default:
            return -1;

        case 501:
            return 1L;

        case 504:
            return 8L;

        case 505:
            return 2L;

        case 506:
            return 4L;

        case 509:
            return 512L;

        case 510:
        case 511:
            return 16L;

        case 512:
            return 1024L;

        case 513:
            return 8L;

        case 514:
            return 32L;
        }
    }

    public final void updateFrame(boolean updateOffset) {
        Actor.configureAnimation(-1, true, false, true, false);
        switch (state) {
        default:
            break;

        case 0:
        case 5:
            playIdle(idleFrame, walkFrame);
            break;

        case 1:
        case 4:
            playAnimation(deathFrame, turnFrame, false, true);
            break;

        case 6:
            playAnimation(fallFrame, hitFrame, false, true);
            break;
        }
        // The collision box is swapped for a mirrored one whenever facing changes.
        setCollisionBox(isFacingLeft() ? Engine.shooterBoxLeft : Engine.shooterBox);
        commitAnimation();
    }

    private void spawnSprite() {
        // The image set is 1, except in stage 0, where it is 3 or 2 depending on facingSide. The
        // projectile starts at the hold offset, mirrored by facing like the launch offset.
        sprite = Projectile.createFromPool((short) -1, (short) 0, this, (byte) 0, -1);
        int frame = 1;
        if (stage == 0) {
            frame = facingSide == 1 ? 3 : 2;
        }
        sprite.imageSet = (byte) frame;
        if (isFacingLeft()) {
            sprite.setPosition(posX + Engine.shotOffsets[(stage * 5) + 1], posY + Engine.shotOffsets[(stage * 5) + 2]);
        } else {
            sprite.setPosition(posX - Engine.shotOffsets[(stage * 5) + 1], posY + Engine.shotOffsets[(stage * 5) + 2]);
        }
        // Swapping bit 64 for 128 stops tick from creating another projectile and makes tick and
        // paint drive the held one.
        clearBits(64L);
        setBits(128L);
    }

    public final void tick(long dt) {
        super.tick(dt);
        if (hasBits(64L)) {
            byte thres = Engine.shotOffsets[stage * 5];
            // Example: with a threshold of 4 taken from shotOffsets, the projectile appears on the
            // first tick in state 6 where the animation step is 4 or more.
            if (getState() == 6 && animation.getStep() >= thres) {
                spawnSprite();
            }
        } else if (hasBits(128L)) {
            sprite.tick(dt);
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (hasBits(128L)) {
            sprite.paint(g);
        }
    }

    public final void onSpriteHit(Projectile sprite) {
    }
    public final void onSpriteDone(Projectile sprite) {
    }

    public final void release() {
        super.release();
        sprite = null;
    }
}
