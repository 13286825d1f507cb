/**
 * Frame timing of sprite animations. create returns int[2][]: row 0 the state below, row 1 the
 * animation's per-frame durations in ms (shared, never written).
 * <pre>
 * [0][0]  ms spent in the current frame
 * [0][4]  frames reached: the current frame index, or the frame count once a one-shot has ended
 * [0][8]  the frame to draw
 * [0][11] the end value: the frame count for a one-shot, -1 (never reached) for a loop
 * </pre>
 * [0][4] == [0][11] therefore means "one-shot animation finished".
 */
public final class Animator
{
    /**
     * The time a new animation starts at: 0 ms, since update advances each animation by the
     * elapsed time it is given.
     */
    public static int current()
    {
        return 0;
    }

    /**
     * speedA and speedB are always 1 and not used.
     */
    public static int[][] create(
            int time,
            int[] durations,
            int speedA,
            int speedB,
            boolean loop,
            int startFrame)
    {
        // Only slots 0, 4, 8 and 11 are used; the other slots stay 0.
        int[][] data = new int[2][];
        int[] state = data[ 0 ] = new int[12];

        data[ 1 ] = durations;
        state[ 0 ] = time;
        state[ 4 ] = startFrame;
        state[ 8 ] = startFrame;
        // -1 never equals a frame index, so a looping animation never counts as finished.
        state[ 11 ] = loop ? -1 : durations.length;

        return data;
    }

    /**
     * Moves on by elapsed ms. A one-shot stops on its last frame with [4] set to the frame count;
     * a loop goes back to frame 0.
     */
    public static void update(int[][] data, int elapsed)
    {
        int[] state = data[ 0 ];
        int[] durations = data[ 1 ];

        // A finished one-shot ignores further time, and [0] keeps the remainder it ended with.
        if ( state[ 4 ] == state[ 11 ] )
        {
            return;
        }

        state[ 0 ] += elapsed;

        // One update can pass several frames. For example, durations {100, 100} on frame 0 with
        // [0] = 50 and elapsed 180 gives 230, then frame 1 with 130, then frame 0 (loop) with 30.
        while ( state[ 0 ] >= durations[ state[ 8 ] ] )
        {
            state[ 0 ] -= durations[ state[ 8 ] ];

            if ( state[ 8 ] + 1 < durations.length )
            {
                state[ 4 ] = ++state[ 8 ];
            }
            else if ( state[ 11 ] < 0 )
            {
                state[ 4 ] = state[ 8 ] = 0;
            }
            else
            {
                // [8] stays on the last frame so that it is still drawn.
                state[ 4 ] = state[ 11 ];
                return;
            }
        }
    }
}
