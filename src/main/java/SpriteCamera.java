/**
 * Static camera of the play view: follows a target point, shakes, stays inside the map and
 * scrolls the map's back buffer with it.
 */
public final class SpriteCamera
{
    /**
     * World pixel at the view's top-left.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * 1 snaps to the target at once, 0 follows it smoothly.
     */
    public static int mode;

    // top-left the camera heads for, and where it is before shaking and clamping
    private static int targetX;
    private static int targetY;
    private static int baseX;
    private static int baseY;

    // signed shake offsets, negated on every update, and the ms of shaking left
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;

    /**
     * Keeps the world point (x, y) centred in the view. In mode 1 the camera moves there at once,
     * since callers switch back to mode 0 before the next update.
     */
    public static void setPosition(int x, int y, int unused)
    {
        // The target is a top-left corner, half a view up and left of the point.
        targetX = x - ( GameConstants.viewWidth >> 1 );
        targetY = y - ( GameConstants.viewHeight >> 1 );

        if ( mode == 1 )
        {
            // update(0) in mode 1 jumps with no easing, but a running shake still flips its sign.
            update( 0 );
        }
    }

    public static void setShaking(int ampX, int ampY, int ms)
    {
        shakeX = ampX;
        shakeY = ampY;
        shakeTime = ms;
    }

    public static void update(int ms)
    {
        if ( mode == 1 )
        {
            baseX = targetX;
            baseY = targetY;
        }
        else
        {
            // base is never clamped; only cameraX and cameraY are.
            baseX += follow( targetX - baseX, ms );
            baseY += follow( targetY - baseY, ms );
        }

        cameraX = baseX;
        cameraY = baseY;

        if ( shakeTime > 0 )
        {
            shakeTime -= ms;
            // Each update negates the offset, so the first update applies -amp. The step that
            // takes shakeTime to 0 or below still shakes.
            cameraX += shakeX = -shakeX;
            cameraY += shakeY = -shakeY;
        }

        // Clamping after the shake keeps the view inside the map. A map smaller than the view pins
        // the camera at 0.
        cameraX = Math.max( 0, Math.min( cameraX, GameConstants.pixelWidth - GameConstants.viewWidth ) );
        cameraY = Math.max( 0, Math.min( cameraY, GameConstants.pixelHeight - GameConstants.viewHeight ) );

        GameConstants.scrollTo( cameraX, cameraY );
    }

    /**
     * Covers a quarter of the distance every 64 ms, rounded away from 0 so the target is reached.
     */
    private static int follow(int distance, int ms)
    {
        if ( ms >= 256 )
        {
            return distance;
        }

        // For example, distance 100 gives (1600 + 255) / 256 = 7 at 16 ms and 25 at 64 ms.
        // Distance 1 still moves 1 at 1 ms, but at 0 ms nothing moves.
        return ( distance * ms + ( distance > 0 ? 255 : -255 ) ) / 256;
    }
}
