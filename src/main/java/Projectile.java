/*
 * Pooled projectiles that are spawned in fans, move, collide with actors and tiles, and draw
 * either as three nested colored circles or as an animated image. Each spawn method lays out count
 * projectiles at evenly stepped angles. Each projectile comes from a shared NodePool through
 * createFromPool, which resets size, color, bounds and state before Engine.spawn adds it to a
 * layer. The byte field state picks what happens on a tile hit: 0 and 3 end the projectile, 1
 * bursts into a secondary volley, and 2 bounces for a counted number of hits. Static fields shared
 * by all instances hold a one-shot trigger for actor signals and an optional tracking target, and
 * liveCount rises in createFromPool and falls in onRemove.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are reused through the pool, so any field that createFromPool or a spawn method does
 * not assign keeps its value from the previous use.
 */
public final class Projectile extends Actor {
    /**
     * The pool is built from this template instance and holds only Projectile objects;
     * createFromPool takes them out, and release puts them back.
     */
    private static NodePool pool = new NodePool(new Projectile(), 15, 15);

    /**
     * Each ring has a full size taken from Engine.sizeTable and a current size that tick grows
     * from 0 up to it; paint uses the current sizes as circle diameters.
     */
    private short outerStartSize = 14;
    private short outerSize;
    private short midStartSize = 10;
    private short midSize;
    private short innerStartSize;
    private short innerSize;

    /**
     * Growth time in the same units as tick's delta; 0 means the rings start at full size and
     * there is no growth phase.
     */
    private short lifetime = 1000;
    private short elapsed;

    private int midColor = 0xFFFFFF;
    private int outerColor = 0xFFFFFF;
    private int innerColor = 0xFFFFFF;

    private Level level;
    /**
     * kind picks the paint style: 0 rings centered on the position, 1 rings resting on posY, 2 and
     * 3 the halo.
     */
    private byte kind = 0;

    /**
     * Reused per state: in state 2 countdown is the number of tile hits left and turnRate the
     * relaunch angle; in state 1 countdown is the volley count and turnRate its start angle.
     */
    private byte countdown = 0;
    private short turnRate;

    /**
     * In state 2 speed is the relaunch speed and damage is subtracted from health on each bounce;
     * in state 1 they become the volley speed and angle step; in state 3 speed is passed to the
     * Effect.
     */
    private short speed;
    private byte variant;
    private short damage;
    /**
     * Passed as the first argument of Actor.sendSignal and copied to a struck Creature's
     * facingSide.
     */
    protected byte direction = 1;

    /**
     * Shared by every projectile: once one projectile signals an actor, the others skip the signal
     * and knockback until unlockTrigger clears it.
     */
    private static boolean triggered = false;
    /**
     * Holds the type value while tracking has set type to 0, so it can be put back when the
     * projectile leaves the target area.
     */
    private int savedFlags = 0;

    private static short targetX = 0;
    private static short targetY = 0;
    private static short range = 0;
    private static boolean tracking = false;
    /**
     * Tile-hit behavior chosen by the spawn method; separate from the Actor state set through
     * setState.
     */
    private byte state;
    private static long[] stateMasks = { 1, 0 };
    private byte phase;
    /**
     * -1 selects ring drawing; any other value is an Engine image drawn by drawFrame using
     * imageSet and imageTime.
     */
    private byte imageIndex;
    public byte imageSet;
    private int imageTime;
    private static int liveCount = 0;

    /**
     * Turns tracking on for every projectile at once; the half-width of the square that tick tests
     * is set to 48.
     */
    public static void setTrackingTarget(int x, int y, int radius) {
        Projectile.tracking = true;
        Projectile.targetX = (short) x;
        Projectile.targetY = (short) y;
        Projectile.range = 48;
    }

    public static void disableTracking() {
        tracking = false;
    }

    public static void lockTrigger() {
        triggered = true;
    }

    public static void unlockTrigger() {
        triggered = false;
    }

    /**
     * With loop false, clearFlags(128) runs before setBits(128), and animation 11 is set in both
     * cases.
     */
    public final void setVelocity(short x, short y, boolean loop) {
        this.velocityX = x;
        this.velocityY = y;
        if (!loop) {
            this.clearFlags(128);
        }
        this.setAnimation(11);
        this.setBits(128);
    }

    /**
     * Subtracts one frame length per call instead of taking a remainder, so a delta longer than a
     * frame carries over into later calls.
     */
    public final void advanceImage(long delta) {
        if (this.imageIndex != -1) {
            this.imageTime = (int) (this.imageTime + delta);
            long frameTime = Engine.getFrameTime(this.imageIndex, this.imageSet);
            if (this.imageTime > frameTime) {
                this.imageTime = (int) (this.imageTime - frameTime);
            }
        }
    }

    /**
     * Projectile n leaves at heading angle + n * angleOffset (both through Engine.toAngle) with
     * speed baseAngle; for example count 3, angle 0 and offset 90 give headings 0, 90 and 180
     * before conversion.
     */
    public static void spawnVolley(short worldX, short worldY, short count, short baseAngle, short angle, short angleOffset, short type, short speed, Level level, byte kind, int variant, boolean addToGame, byte layer) {
        short angle1 = (short) Engine.toAngle(angle);
        short angle2 = (short) Engine.toAngle(angleOffset);
        for (int n = 0; n < count; n++) {
            // Engine.cos and Engine.sin give fixed-point values, so fromFixed scales the product
            // back; Y is negated because screen Y grows downward.
            short velX = (short) Engine.fromFixed(baseAngle * Engine.cos(angle1));
            short velY = (short) Engine.fromFixed(-baseAngle * Engine.sin(angle1));
            Projectile projectile;
            (projectile = createFromPool(type, (short) 0, level, kind, variant)).setPosition(worldX, worldY);
            projectile.setVelocity(velX, velY, addToGame);
            projectile.setFlag(8192);
            // The caller's layer decides which layer every projectile of the volley joins.
            Engine.spawn(projectile, layer);
            angle1 += angle2;
        }
    }

    /**
     * Burst projectiles get state 3 and variant 1 colors; the variant argument is stored in speed
     * and later drives the Effect spawned on an actor hit.
     */
    public static void spawnBurst(short worldX, short worldY, short count, short speed, short angle, short angleOffset, short type, Level level, boolean addToGame, byte kind, int variant) {
        short angle1 = (short) Engine.toAngle(angle);
        short angleStep = (short) Engine.toAngle(angleOffset);
        for (int n = 0; n < count; n++) {
            short velX = (short) Engine.fromFixed(speed * Engine.cos(angle1));
            short velY = (short) Engine.fromFixed(-speed * Engine.sin(angle1));
            Projectile projectile;
            (projectile = createFromPool(type, (short) 0, level, (byte) 0, 1)).setPosition(worldX, worldY);
            projectile.setVelocity(velX, velY, true);
            projectile.speed = (short) variant;
            projectile.state = 3;
            projectile.setFlag(8192);
            Engine.spawn(projectile, 2);
            angle1 += angleStep;
        }
    }

    /**
     * The argument named lifetime becomes the hit countdown, variant the relaunch angle, countdown
     * the relaunch speed and size the slot; health starts at 1000 and loses damage on every
     * bounce.
     */
    public static void spawnShots(short worldX, short worldY, short count, short baseRate, short angle, short angleOffset, short type, Level level, boolean addToGame, byte kind, int variant, int lifetime, int countdown, int size, int damage) {
        short angle1 = (short) Engine.toAngle(angle);
        short angleStep = (short) Engine.toAngle(angleOffset);
        for (int n = 0; n < count; n++) {
            short velX = (short) Engine.fromFixed(baseRate * Engine.cos(angle1));
            short velY = (short) Engine.fromFixed(-baseRate * Engine.sin(angle1));
            Projectile projectile;
            (projectile = createFromPool(type, (short) 0, level, (byte) 0, 0)).setPosition(worldX, worldY);
            projectile.setVelocity(velX, velY, true);
            projectile.countdown = (byte) lifetime;
            projectile.state = 2;
            projectile.turnRate = (short) variant;
            projectile.speed = (short) countdown;
            projectile.slot = (short) size;
            projectile.health = 1000;
            projectile.damage = (short) damage;
            projectile.setFlag(8192);
            Engine.spawn(projectile, 2);
            angle1 += angleStep;
        }
    }

    /**
     * Trail projectiles use state 1 with kind 3 and color variant 2; lifetime, angle2, size and
     * countdown become the count, start angle, angle step and speed of the volley fired when the
     * trail hits a tile.
     */
    public static void spawnTrail(short worldX, short worldY, short count, short baseRate, short angle, short angleOffset, short type, Level level, boolean addToGame, byte kind, int lifetime, int countdown, int angle2, int size, int variant) {
        short angle1 = (short) Engine.toAngle(angle);
        short angleStep = (short) Engine.toAngle(angleOffset);
        for (int n = 0; n < count; n++) {
            short velX = (short) Engine.fromFixed(baseRate * Engine.cos(angle1));
            short velY = (short) Engine.fromFixed(-baseRate * Engine.sin(angle1));
            Projectile projectile;
            (projectile = createFromPool(type, (short) 0, level, (byte) 3, 2)).setPosition(worldX, worldY);
            projectile.setVelocity(velX, velY, true);
            projectile.state = 1;
            projectile.countdown = (byte) lifetime;
            projectile.turnRate = (short) angle2;
            projectile.damage = (short) size;
            projectile.slot = (short) variant;
            projectile.speed = (short) countdown;
            projectile.variant = (byte) 2;
            projectile.setFlag(8192);
            Engine.spawn(projectile, 2);
            angle1 += angleStep;
        }
    }

    /**
     * Resets a pooled projectile for reuse; type -1 selects an animated image, and any other type
     * selects a row of ring sizes.
     */
    public static Projectile createFromPool(short proj, short lifetime, Level level, byte kind, int variant) {
        Projectile projectile;
        (projectile = (Projectile) pool.acquire()).level = level;
        projectile.kind = kind;
        if (proj == -1) {
            projectile.imageIndex = 5;
            // Variant 0 uses image 7, 1 uses 8, 2 uses 6, and any other value keeps 5.
            switch (variant) {
                case 0:
                    projectile.imageIndex = 7;
                    break;
                case 1:
                    projectile.imageIndex = 8;
                    break;
                case 2:
                    projectile.imageIndex = 6;
            }
            projectile.imageSet = 0;
            projectile.imageTime = 0;
            projectile.outerStartSize = Engine.sizeTable[0];
        } else {
            projectile.imageIndex = -1;
            // Each type has three consecutive sizeTable entries (outer, mid, inner), so type 2
            // reads entries 6, 7 and 8.
            proj = (short) (proj * 3);
            projectile.outerStartSize = Engine.sizeTable[proj];
            projectile.midStartSize = Engine.sizeTable[proj + 1];
            projectile.innerStartSize = Engine.sizeTable[proj + 2];
            // The three ring colors come from parallel Engine tables indexed by variant.
            projectile.midColor = Engine.midColors[variant];
            projectile.outerColor = Engine.outerColors[variant];
            projectile.innerColor = Engine.innerColors[variant];
        }
        // A nonzero lifetime starts the rings at size 0 so tick can grow them. A lifetime
        // of 0 shows them at full size at once.
        if (lifetime != 0) {
            projectile.innerSize = 0;
            projectile.outerSize = 0;
            projectile.midSize = 0;
        } else {
            projectile.outerSize = projectile.outerStartSize;
            projectile.midSize = projectile.midStartSize;
            projectile.innerSize = projectile.innerStartSize;
        }
        projectile.lifetime = lifetime;
        projectile.elapsed = 0;
        projectile.state = 0;
        projectile.phase = 0;
        projectile.resetActor();
        projectile.setMask(2237189);
        projectile.setMode((byte) 2);
        projectile.setFlag(128);
        // The box is centered on the outer size: with outerStartSize 14 it is (-3, -3, 7, 7),
        // since 14 >> 2 is 3 and 14 >> 1 is 7.
        projectile.bounds = new short[5];
        projectile.bounds[0] = (short) (-(projectile.outerStartSize >> 2));
        projectile.bounds[1] = (short) (-(projectile.outerStartSize >> 2));
        projectile.bounds[2] = (short) (projectile.outerStartSize >> 1);
        projectile.bounds[3] = (short) (projectile.outerStartSize >> 1);
        projectile.bounds[4] = -1;
        // initialBounds keeps a separate copy of the first four bounds values.
        projectile.initialBounds = new short[4];
        projectile.initialBounds[0] = projectile.bounds[0];
        projectile.initialBounds[1] = projectile.bounds[1];
        projectile.initialBounds[2] = projectile.bounds[2];
        projectile.initialBounds[3] = projectile.bounds[3];
        projectile.setLayer((byte) 0);
        projectile.setTypeFlags(32);
        projectile.setStateMasks(stateMasks);
        // State 0 marks a projectile whose rings are still growing. tick switches it
        // to 1 once all three rings reach full size.
        projectile.setState(projectile.lifetime != 0 ? (byte) 0 : (byte) 1);
        // Balanced by the decrement in onRemove.
        ++liveCount;
        return projectile;
    }


    /**
     * Used to create new instances of this class.
     */
    public final Node createNode() {
        return new Projectile();
    }

    public final int setup(int x, int y, int dx, int dy, short[] area) {
        return -1;
    }

    /**
     * Spawns an Effect on layer 5 and ends this projectile only when Actor.canBeHit accepts the
     * target; otherwise the projectile stays active.
     */
    private void playHitEffect(Actor target) {
        if (Actor.canBeHit(target)) {
            Effect effect;
            (effect = new Effect()).start(target, this.speed);
            Engine.spawn(effect, 5);
            this.deactivate();
        }
    }

    /**
     * Actor types 1, 8 and 16 stop the projectile after drawing the indicator image at its
     * position, except when a state 3 projectile takes the Effect path. Types 128 and others leave
     * it flying.
     */
    public final void onCollide(Actor other, int dx, int dy) {
        Image effectImage;
        switch (other.getType()) {
            case 1:
                if (this.state == 3) {
                    this.playHitEffect(other);
                    return;
                }
                if (!other.canHandle((short) 29)) {
                    return;
                }
                // Only the first projectile to reach here while triggered is false sends signal 29
                // and applies knockback; the flag stays set for every projectile until
                // unlockTrigger.
                if (!triggered) {
                    Actor.sendSignal(this.direction, (short) 29, this);
                    triggered = true;
                    Engine.scheduleEvent((short) 122, 800L);
                    // Actor id 10 gets knockback 50 plus camera shake, sound and event; ids 33 and
                    // 25 get 0; other ids get 30.
                    int knockback = 0;
                    if (other.getId() == 10) {
                        Engine.shakeCamera(20, 20);
                        Engine.playSound((short) 103);
                        Engine.sendEvent((short) 104, 200L, null);
                        knockback = 50;
                    } else if (other.getId() != 33 && other.getId() != 25) {
                        knockback = 30;
                    }
                    if (other.getId() != 15) {
                        // Only the sign of the projectile's velocity is used: with velocity (-12,
                        // 0) and knockback 30 the actor receives (-30, 0), and its accumulators
                        // are cleared.
                        other.velocityX = (short) (this.velocityX == 0 ? 0 : (this.velocityX > 0 ? knockback : -knockback));
                        other.velocityY = (short) (this.velocityY == 0 ? 0 : (this.velocityY > 0 ? knockback : -knockback));
                        other.accumX = 0;
                        other.accumY = 0;
                    }
                }
                // The indicator is drawn and the projectile ends even when triggered skipped the
                // signal.
                effectImage = Engine.indicatorImage;
                break;

            case 8:
                // Forwards the contact to the other actor with zero offsets.
                other.onCollide(this, 0, 0);
                effectImage = Engine.indicatorImage;
                break;

            case 16:
                if (this.state == 3) {
                    this.playHitEffect(other);
                    return;
                }
                ((Creature) other).facingSide = this.direction;
                Engine.sendEventTo((short) 504, other);
                other.velocityX = (short) (this.velocityX == 0 ? 0 : (this.velocityX > 0 ? 30 : -30));
                other.velocityY = (short) (this.velocityY == 0 ? 0 : (this.velocityY > 0 ? 30 : -30));
                other.accumX = 0;
                other.accumY = 0;
                other.clearFlags(1024);
                effectImage = Engine.indicatorImage;
                break;

            case 128:
                return;

            default:
                return;
        }
        // Draws the indicator at the projectile's position, then removes the projectile from play.
        Engine.drawAt(effectImage, 100, this.posX, this.posY);
        this.deactivate();
    }

    /**
     * Tile contact handler; what happens depends on the state set by the spawn method.
     */
    public final void hit(short[] tiles, int dx, int dy, int faceX, int faceY) {
        switch (this.state) {
            case 0:
                Engine.drawAt(Engine.indicatorImage, 100, this.posX, this.posY);
                this.deactivate();
                return;

            case 1:
                // The trail bursts into a volley of countdown projectiles at its own position; the
                // variant field, set to 2 in spawnTrail, is the volley's layer.
                spawnVolley(this.posX, this.posY, (short) this.countdown, this.speed, this.turnRate, this.damage, (short) 0, (short) 0, this.level, (byte) 3, 2, false, this.variant);
                // A contact with dx 0, negative dy and a flat Y face spawns a Popup above the
                // projectile, twice its width wide, and schedules event 2001 with it after 6000.
                if (dx == 0 && dy < 0 && faceY == Engine.FLAT) {
                    Popup popup;
                    // While the Engine is paused the popup goes to layer 0, otherwise to layer 6.
                    Engine.spawn(popup = new Popup(this.posX, this.posY - 10 + dy, this.getWidth() << 1, 1000), !Engine.isPaused() ? 6 : 0);
                    Engine.scheduleEvent((short) 2001, 6000L, popup);
                } else {
                    Engine.drawAt(Engine.indicatorImage, 100, this.posX, this.posY);
                }
                this.deactivate();
                return;

            case 2:
                // This block runs while flag 128 is set, which createFromPool sets. clearFlags(128)
                // is called inside it.
                if (this.hasFlag(128)) {
                    // On the first bounce flag 2048 is set and flag 128 cleared, so later bounces
                    // only call applyHit.
                    this.setFlag(2048);
                    this.clearFlags(128);
                    if (this.turnRate != 0) {
                        // launch along the fixed heading
                        int dirX = Engine.cos(Engine.toAngle(this.turnRate));
                        int dirY = -Engine.sin(Engine.toAngle(this.turnRate));
                        // The fixed-heading branch passes face values 0, while the rescaling
                        // branch passes the real faces.
                        Engine.applyHit(this, dx, dy, 0, 0);
                        this.velocityX = (short) Engine.fromFixed(this.speed * dirX);
                        this.velocityY = (short) Engine.fromFixed(this.speed * dirY);
                    } else {
                        // rescale the current velocity to the projectile speed
                        // The velocity is scaled to length speed and Y changes sign. With (30,
                        // 40), length 50 and speed 10, the result is (6, -8). A length of 0 leaves
                        // the velocity unchanged and skips the division.
                        int length = (int) Engine.sqrt(this.velocityX * this.velocityX + this.velocityY * this.velocityY);
                        if (length != 0) {
                            this.velocityX = (short) (this.velocityX * this.speed / length);
                            this.velocityY = (short) (-this.velocityY * this.speed / length);
                        }
                        Engine.applyHit(this, dx, dy, faceX, faceY);
                    }
                } else {
                    Engine.applyHit(this, dx, dy, faceX, faceY);
                }
                // Health never goes below 0.
                this.health -= this.damage;
                if (this.health < 0) {
                    this.health = 0;
                }
                // When countdown reaches 0 the state becomes 0, so the next tile hit ends the
                // projectile.
                if (--this.countdown == 0) {
                    this.state = 0;
                }
                return;

            case 3:
                Engine.drawAt(Engine.indicatorImage, 100, this.posX, this.posY);
                this.deactivate();
                return;

            default:
                return;
        }
    }

    /**
     * Tracking runs before the Actor tick, and ring growth runs after it.
     */
    public final void tick(long delta) {
        if (tracking) {
            // The test is a square, not a circle: both axis distances must be under range. The
            // type value is held in savedFlags while inside and restored on leaving.
            boolean inRange = Engine.abs(this.posX - targetX) < range && Engine.abs(this.posY - targetY) < range;
            // type is changed only when the projectile crosses the area edge, so savedFlags is not
            // overwritten while the projectile stays inside.
            if (this.type != 0 && inRange) {
                this.savedFlags = this.type;
                this.type = 0;
            } else if (this.type == 0 && !inRange) {
                this.type = this.savedFlags;
                this.savedFlags = 0;
            }
        }
        super.tick(delta);
        if (this.hasBits(1L)) {
            // grow the rings until they reach their full size
            this.elapsed = (short) (this.elapsed + delta);
            // Sizes scale linearly with elapsed time: outerStartSize 14, lifetime 1000 and elapsed
            // 500 give 7; the clamps below hold sizes once elapsed passes lifetime.
            this.outerSize = (short) (this.outerStartSize * this.elapsed / this.lifetime);
            this.innerSize = (short) (this.innerStartSize * this.elapsed / this.lifetime);
            this.midSize = (short) (this.midStartSize * this.elapsed / this.lifetime);
            if (this.outerSize > this.outerStartSize) {
                this.outerSize = this.outerStartSize;
            }
            if (this.midSize > this.midStartSize) {
                this.midSize = this.midStartSize;
            }
            if (this.innerSize > this.innerStartSize) {
                this.innerSize = this.innerStartSize;
            }
            // Growth ends only when all three rings are at full size, then elapsed is cleared.
            if (this.outerStartSize == this.outerSize && this.midStartSize == this.midSize && this.innerStartSize == this.innerSize) {
                this.setState((byte) 1);
                this.elapsed = 0;
            }
        }
    }

    public final void resetState() {
        super.resetState();
    }

    public final void paint(Graphics graphics) {
        // Engine.cameraX and cameraY are added to world coordinates to get screen positions.
        int screenX = Engine.cameraX + this.posX;
        int screenY = Engine.cameraY + this.posY;
        // Kinds 2 and 3 draw only the halo, whichever imageIndex is set.
        if (this.kind == 2) {
            this.drawHalo(graphics, Engine.cameraX, Engine.cameraY);
            return;
        } else if (this.kind == 3) {
            this.drawHalo(graphics, Engine.cameraX, Engine.cameraY);
            return;
        } else if (this.imageIndex == -1) {
            graphics.setColor(this.outerColor);
            if (this.kind == 1) {
                // Kind 1 puts the outer circle's bottom edge on posY instead of centering it
                // vertically.
                graphics.fillArc(screenX - (this.outerSize >> 1), screenY - this.outerSize, this.outerSize, this.outerSize, 0, 360);
            } else if (this.kind == 0) {
                graphics.fillArc(screenX - (this.outerSize >> 1), screenY - (this.outerSize >> 1), this.outerSize, this.outerSize, 0, 360);
            }
            graphics.setColor(this.midColor);
            if (this.kind == 1) {
                // The subtraction binds tighter than >>, so the offset is (outerSize - midSize) >>
                // 1: with outer 14, mid 10 and screenY 100 the mid ring spans 88 to 98, centered
                // like the outer ring.
                graphics.fillArc(screenX - (this.midSize >> 1), screenY - this.outerSize + (this.outerSize - this.midSize >> 1), this.midSize, this.midSize, 0, 360);
            } else if (this.kind == 0) {
                graphics.fillArc(screenX - (this.midSize >> 1), screenY - (this.midSize >> 1), this.midSize, this.midSize, 0, 360);
            }
            graphics.setColor(this.innerColor);
            if (this.kind == 1) {
                graphics.fillArc(screenX - (this.innerSize >> 1), screenY - this.outerSize + (this.outerSize - this.innerSize >> 1), this.innerSize, this.innerSize, 0, 360);
            } else if (this.kind == 0) {
                graphics.fillArc(screenX - (this.innerSize >> 1), screenY - (this.innerSize >> 1), this.innerSize, this.innerSize, 0, 360);
            }
        } else {
            // Image projectiles are drawn with imageTime, which advanceImage moves forward.
            Engine.drawFrame(this.imageIndex, graphics, screenX, screenY, this.imageTime, this.imageSet);
        }
    }

    /**
     * Draws nothing until innerSize exceeds 3, so a growing halo appears partway through its
     * growth.
     */
    private void drawHalo(Graphics graphics, int camX, int camY) {
        if (this.innerSize > 3) {
            graphics.setColor(this.outerColor);
            graphics.fillArc(camX + this.posX - (this.outerSize >> 1), camY + this.posY - (this.outerSize >> 1), this.outerSize, this.outerSize, 0, 360);
            graphics.setColor(this.midColor);
            graphics.fillArc(camX + this.posX - (this.midSize >> 1), camY + this.posY - (this.midSize >> 1), this.midSize, this.midSize, 0, 360);
            graphics.setColor(this.innerColor);
            graphics.fillArc(camX + this.posX - (this.innerSize >> 1), camY + this.posY - (this.innerSize >> 1), this.innerSize, this.innerSize, 0, 360);
        }
    }

    /**
     * Ends the projectile only when the Engine is not paused and the player's id is not 1.
     */
    public final void onLevelEnd() {
        if (!Engine.isPaused() && Engine.getPlayer().getId() != 1) {
            this.deactivate();
        }
    }

    public final void onRemove() {
        super.onRemove();
        --liveCount;
    }

    /**
     * The owner reference is cleared before super.release and before the object goes back to the
     * pool.
     */
    public final void release() {
        this.owner = null;
        super.release();
        pool.release(this);
    }
}
