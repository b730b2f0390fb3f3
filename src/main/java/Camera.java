/**
 * Keeps a camera position in 8-bit fixed point that eases each frame toward a target clamped to
 * minX..maxX and minY..maxY, and runs a timed screen shake. updateCamera is meant to run once per
 * frame: it steps the shake through ramp-up, hold and ramp-down, writes shakeOffsetX/Y, then
 * blends posX/posY toward the target. setBounds should come before setTarget or snapTo, because
 * targets are clamped to the bounds in force at that call. screenX and screenY centre world
 * coordinates on the camera and add the shake offsets.
 */
public class Camera {

    public static int posX = 0, posY = 0;
    public static int targetX = 0, targetY = 0;

    /**
     * Each smooth value is the share out of 256 given to the target each frame, and its complement
     * is the share kept from the old position, so 0x80 covers half the remaining gap per frame.
     */
    private static int smoothX = 0x80;
    private static int smoothY = 0x80;
    private static int complementX = 0x0100 - smoothX;
    private static int complementY = 0x0100 - smoothY;

    public static int minX = 0, minY = 0;
    public static int maxX = 0, maxY = 0;

    private static boolean shaking = false;

    private static int shakeFrames;
    private static int shakeHoldFrames;
    private static int shakeReturnFrames;
    private static int shakePhaseStep;
    private static int shakeAmplitude;
    private static int shakeAxes;
    private static int shakeLevel;
    private static int shakeDelta;

    private static int shakePhase = 0;

    public static int shakeOffsetX = 0;
    public static int shakeOffsetY = 0;

	// screen shake flags
	public static final int SET_SHAKE_AXIS_HORIZONTAL  	= (1 << 0);
	public static final int SET_SHAKE_AXIS_VERTICAL  	= (1 << 1);
	public static final int SET_SHAKE_AXIS_RANDOM  		= (1 << 2);

    public static void updateCamera() {

        if (shaking) {

            if (shakeFrames > 0) {
                shakeFrames--;
                shakeLevel += shakeDelta;

                if (shakeFrames == 0) {
                    // Integer steps may fall short of the full amplitude, so the level is set
                    // exactly at the end of the ramp. With no hold, the ramp down starts next.
                    shakeLevel = shakeAmplitude;
                    if (shakeHoldFrames == 0 && shakeReturnFrames > 0) {
                        shakeDelta = -(shakeAmplitude / shakeReturnFrames);
                    }
                }
            } else if (shakeHoldFrames > 0) {
                shakeHoldFrames--;

                if (shakeHoldFrames == 0 && shakeReturnFrames > 0) {
                    shakeDelta = -(shakeAmplitude / shakeReturnFrames);
                }
            } else if (shakeReturnFrames > 0) {
                shakeReturnFrames--;
                shakeLevel += shakeDelta;
            } else if (shakeReturnFrames == 0) {
                // Reached once all three counters are zero; the offset below is still computed
                // this frame, and level 0 makes it 0.
                shakeOffsetX = shakeOffsetY = 0;
                shakeLevel = 0;
                shaking = false;
            }

            int shakeOffset = 0;

            if ((shakeAxes & SET_SHAKE_AXIS_RANDOM) != 0) {
                // The random value is centred on 0x0100 so the offset swings both ways; level
                // times factor is divided by 256, e.g. level 1024 and factor 128 give 512, two
                // pixels.
                shakeOffset = ((GameUtil.randomInt(512) - 0x0100) * shakeLevel) >> 8;
            } else {
                shakeOffset = (GameUtil.sinDeg(shakePhase) * shakeLevel) >> 8;
            }

            if ((shakeAxes & SET_SHAKE_AXIS_HORIZONTAL) != 0) {
                shakeOffsetX = shakeOffset;
            }

            if ((shakeAxes & SET_SHAKE_AXIS_VERTICAL) != 0) {
                shakeOffsetY = shakeOffset;
            }

            // The phase step sets how fast the sine mode oscillates; random mode never reads the
            // phase.
            shakePhase += shakePhaseStep;
        }

        if (posX != targetX || posY != targetY) {

            // Weighted average, e.g. posX 0, target 1000, smooth 0x80: (0*128 + 1000*128) >> 8 =
            // 500.
            posX = ((posX * complementX) + (targetX * smoothX)) >> 8;
            posY = ((posY * complementY) + (targetY * smoothY)) >> 8;

            // Truncation can stall the blend, e.g. 999 toward 1000 yields 999 again, so within one
            // pixel the camera snaps exactly.
            if (GameUtil.approxDistance(targetX - posX, targetY - posY) < (1 << 8)) {
                posX = targetX;
                posY = targetY;
            }
        }
    }

    public static void snapTo(int x, int y) {
        setTarget(x, y);
        posX = targetX;
        posY = targetY;
    }

    public final static void setUniformDamping(int damping) {
        setDamping(damping, damping);
    }

    public final static void setDamping(int dampX, int dampY) {

        smoothX = dampX;
        smoothY = dampY;
        // The weights always sum to 0x100; damping 0x100 jumps straight to the target and 0 never
        // moves.
        complementX = 0x0100 - dampX;
        complementY = 0x0100 - dampY;
    }

    public final static void setBounds(int minimumX, int minimumY, int maximumX,
            int maximumY) {

        // An inverted range is collapsed to its minimum, so a map smaller than the screen pins the
        // camera there.
        if (maximumX < minimumX) {
            maximumX = minimumX;
        }

        if (maximumY < minimumY) {
            maximumY = minimumY;
        }

        minX = minimumX;
        minY = minimumY;
        maxX = maximumX;
        maxY = maximumY;
    }

    public static void setTarget(int x, int y) {

        // A request equal to the current, already clamped target returns without clamping again.
        if (x == targetX && y == targetY) {
            return;
        }

        targetX = GameUtil.clamp(x, minX, maxX);
        targetY = GameUtil.clamp(y, minY, maxY);
    }

    public static int screenX(int x) {
        // A point at the camera position maps to halfWidthFixed >> 8, the screen centre.
        return (x - posX + GameCanvas.halfWidthFixed + shakeOffsetX) >> 8;
    }
    public static int screenY(int y) {
        return (y - posY + GameCanvas.halfHeightFixed + shakeOffsetY) >> 8;
    }
    public static boolean isRectVisible(int x, int y, int width, int height) {
        // Compares against the screen rectangle at 0,0, so the arguments are screen pixels, not
        // world coordinates.
        return GameUtil.rectsOverlap(x, y, width, height, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static boolean isEntityVisible(Entity entity) {


        // The view rectangle is the camera position minus half a screen, all in fixed point,
        // ignoring shake.
        return GameUtil.rectsOverlap(entity.posX, entity.posY, (entity.getRight() << 8), (entity.getBottom() << 8), (posX - GameCanvas.halfWidthFixed), (posY - GameCanvas.halfHeightFixed), GameCanvas.screenWidthFixed, GameCanvas.screenHeightFixed);

    }

    public static void startShake(int duration, int holdTime, int returnTime,
            int oscillation, int magnitude, int mode) {

        shakeFrames = duration;
        shakeHoldFrames = holdTime;
        shakeReturnFrames = returnTime;
        shakePhaseStep = oscillation;
        shakeAmplitude = magnitude;
        shakeAxes = mode;

        shaking = true;

        // With duration 0 the shake starts at full amplitude; otherwise it ramps up, e.g.
        // magnitude 2048 over 8 frames adds 256 per frame.
        if (duration > 0) {
            shakeLevel = 0;
            shakeDelta = magnitude / duration;
        } else {
            shakeLevel = magnitude;
            shakeDelta = holdTime == 0 && returnTime > 0 ? -(magnitude / returnTime) : 0;
        }

        shakePhase = 0;

        shakeOffsetX = 0;
        shakeOffsetY = 0;
    }
}
