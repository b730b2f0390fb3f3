/*
 * Keeps a fixed pool of particles in parallel static arrays, one slot index shared by all of them.
 * The spawn overloads and the helpers burst, explodeEntity and spawnSmoke all go through add,
 * which claims the first slot with no life left. update moves and animates every live slot once
 * per tick, and render draws one layer at a time through a single reused Entity. A slot is free
 * exactly when its life is 0 or less, so reset only has to clear life.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The particle system: short-lived sprites (dust, sparks, splashes, smoke) that live outside the
 * Entity pool. A particle's type is an animation of the effects record, Entity.dat record 128,
 * whose image and frames it draws. Positions, velocities and accelerations are in 1/256 px.
 * Types 39 and 40 (the ambient water spray) are drawn behind the sprites (layer 1), all others
 * in front (layer 0).
 */
public final class Effects {
    /**
     * Pool size; when all 64 slots are live, add drops the new particle without a trace.
     */
    private static final int MAX = 64;
    private static final int RECORD = 128;
    /**
     * A floor no int position can exceed, so particles given it end only when their lifetime runs
     * out.
     */
    private static final int NO_FLOOR = Integer.MAX_VALUE;
    /** Lifetime in ticks of the ambient spray. */
    public static int defaultCount = 10;
    /**
     * Ticks left per slot; 0 or below marks the slot free for add.
     */
    private static final int[] life = new int[MAX];
    private static final int[] posX = new int[MAX];
    private static final int[] posY = new int[MAX];
    private static final int[] velX = new int[MAX];
    private static final int[] velY = new int[MAX];
    private static final int[] accelX = new int[MAX];
    private static final int[] accelY = new int[MAX];
    /**
     * Y at or below which update frees the particle at once.
     */
    private static final int[] floorY = new int[MAX];
    private static final int[] frame = new int[MAX];
    private static final int[] frameTimer = new int[MAX];
    private static final byte[] layer = new byte[MAX];
    // draws through Entity.drawSprite; never put into the entity lists
    private static Entity pen = null;

    public static void spawn(int type, int lifetime, int x, int y, int vx, int vy, int ax, int ay) {
        add(type, lifetime, x, y, vx, vy, ax, ay, NO_FLOOR);
    }

    /** The angle orients the drawing only; the effect sheet has no turned frames, so it is unused. */
    public static void spawn(int type, int lifetime, int x, int y, int vx, int vy, int ax, int ay, int angle) {
        add(type, lifetime, x, y, vx, vy, ax, ay, NO_FLOOR);
    }

    private static void add(int type, int lifetime, int x, int y, int vx, int vy, int ax, int ay, int floor) {
        if (lifetime <= 0)
            return;
        int i = 0;
        // Linear scan for the first free slot, so low slots are reused first.
        while (i < MAX && life[i] > 0)
            i++;
        if (i == MAX)
            return;
        // Loads the effects sheet on first use, because render skips all drawing while it is
        // missing.
        int img = GameAssets.entityImage[RECORD];
        if (img >= 0 && GameAssets.images[img] == null)
            GameAssets.loadImage(img);
        life[i] = lifetime;
        posX[i] = x;
        posY[i] = y;
        velX[i] = vx;
        velY[i] = vy;
        accelX[i] = ax;
        accelY[i] = ay;
        floorY[i] = floor;
        // The type picks a state of the effects record; that state's first frame and its duration
        // seed the animation.
        frame[i] = GameAssets.stateFrameIndex[GameAssets.entityStateStart[RECORD] + type];
        frameTimer[i] = GameAssets.frameDuration[frame[i]];
        layer[i] = (byte) (type == 39 || type == 40 ? 1 : 0);
    }

    public static void update() {
        for (int i = 0; i < MAX; i++) {
            if (life[i] <= 0)
                continue;
            // Acceleration goes into velocity before velocity into position: with vy 0 and ay 128,
            // the first tick already moves y by 128, half a pixel.
            velX[i] += accelX[i];
            velY[i] += accelY[i];
            posX[i] += velX[i];
            posY[i] += velY[i];
            // A particle reaching its floor is freed on that tick, however much life it had left.
            if (posY[i] >= floorY[i]) {
                life[i] = 0;
                continue;
            }
            life[i]--;
            // animates like an Entity: a frame whose successor is itself holds
            if (--frameTimer[i] < 0) {
                frame[i] = GameAssets.nextFrame[frame[i]];
                frameTimer[i] = GameAssets.frameDuration[frame[i]];
            }
        }
    }

    /** Draws the front layer. */
    public static void render(Graphics g) {
        render(g, 0);
    }

    public static void render(Graphics g, int which) {
        int img = GameAssets.entityImage[RECORD];
        if (img < 0 || GameAssets.images[img] == null)
            return;
        // Created on the first draw and only reconfigured afterwards, so no object is allocated
        // per frame.
        if (pen == null)
            pen = new Entity();
        pen.imageIndex = img;
        pen.variant = 0;
        for (int i = 0; i < MAX; i++) {
            // which is 0 for the front layer and 1 for the spray drawn behind the sprites.
            if (life[i] <= 0 || layer[i] != which)
                continue;
            pen.frame = frame[i];
            Entity.drawSprite(g, Camera.screenX(posX[i]), Camera.screenY(posY[i]), pen, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Only life is cleared; add overwrites every other array when it reuses a slot.
     */
    public static void reset() {
        for (int i = 0; i < MAX; i++)
            life[i] = 0;
    }

    /** Eight splinters thrown upwards that vanish when they fall back to floorY. */
    public static void burst(int x, int y, int floorY, int speed) {
        for (int k = 0; k < 8; k++) {
            // Angles 200 to 340 in steps of 20 fan the eight pieces; the cos and sin values are
            // scaled by speed / 256, and ay 128 pulls the pieces back down.
            int angle = 200 + k * 20;
            add(4, 32, x, y, GameUtil.cosDeg(angle) * speed >> 8, GameUtil.sinDeg(angle) * speed >> 8, 0, 128, floorY);
        }
    }

    /** Debris of a broken object, falling back to its base line. */
    public static void spawnBeam(int x, int y, int floorY) {
        burst(x, y, floorY, 512);
    }

    /** A splash of droplets from the centre of the entity's box, where it sinks out of sight. */
    public static void explodeEntity(Entity e) {
        int type = e.type;
        // Box offsets are pixels, shifted into 1/256 units: boxLeft 4 and boxWidth 10 put x at
        // e.posX + 9 * 256.
        int x = e.posX + ((GameAssets.boxLeft[type] + (GameAssets.boxWidth[type] >> 1)) << 8);
        int y = e.posY + ((GameAssets.boxTop[type] + (GameAssets.boxHeight[type] >> 1)) << 8);
        // With a parent, the entity's position is taken as relative to it, so the parent's
        // position is added.
        if (e.parent != null) {
            x += e.parent.posX;
            y += e.parent.posY;
        }
        for (int k = 0; k < 8; k++) {
            int angle = 200 + k * 20;
            // The same fan as burst, but with a fixed factor of 3, an 8-tick life and no floor.
            add(0, 8, x, y, GameUtil.cosDeg(angle) * 3, GameUtil.sinDeg(angle) * 3, 0, 128, NO_FLOOR);
        }
    }

    /** Three puffs rising from the top edge of a dazed enemy's box. */
    public static void spawnSmoke(Entity e) {
        int type = e.type;
        // At least 1, so randomInt never gets a zero bound.
        int width = GameAssets.boxWidth[type] > 0 ? GameAssets.boxWidth[type] : 1;
        // Each puff starts at a random x across the top of the box and rises one pixel per tick
        // for 16 ticks.
        for (int k = 0; k < 3; k++)
            spawn(14, 16, e.posX + ((GameAssets.boxLeft[type] + GameUtil.randomInt(width)) << 8), e.posY + (GameAssets.boxTop[type] << 8), 0, -256, 0, 0);
    }

    /** Ambient hook of the menu (state 1); the menu's rain is the entity 0x49 itself. */
    public static void updateMenu() {
    }

    /** Ambient hook of the level controller (type 75). */
    public static void flushParticles() {
        updateMenu();
    }
}
