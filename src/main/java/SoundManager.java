/*
 * Plays one sound at a time through MIDP Players. play rejects calls when sound is off or refID is
 * 0, then playInternal stops the current player and takes one from playerCache or builds it from a
 * resource chosen by refID. A loopCount of 1 plays once; any other count starts a thread running
 * run, which keeps restarting the same player until currentPlayer changes. stop closes and clears
 * currentPlayer, which also ends that loop, and releaseAll closes the cached players before
 * stopping.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable {
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	/**
	 * Volatile because the looping thread reads it to learn when playback was stopped or replaced.
	 */
	private static volatile Player currentPlayer = null;
	/**
	 * Maps Integer refIDs to Players; while it is null, every play builds a new player.
	 */
	private static Hashtable playerCache = null;
	/**
	 * Applied to each player's VolumeControl only when the player is created.
	 */
	public static int volume = 70;
	/**
	 * Single instance used only as the Runnable for looping threads.
	 */
	private static SoundManager instance = new SoundManager();
	public static String resourceBase = "";

	private SoundManager() {
	}

	private static Player createPlayer(int refID) {
		Player player = null;
        String type = null, ext = ".wav";
        // Bits 24 to 28 of refID pick the media type: 0x0B is MIDI, 0x0A is MP3, and any other
        // value is WAV. For example, 0x0B000123 gives audio/midi and .mid.
        int fileType = (refID & 0x1f000000);
        
		if (fileType == 0x0B000000) {
			type = "audio/midi";
			ext = ".mid";
		} else if (fileType == 0x0A000000) {
			type = "audio/mpeg";
			ext = ".mp3";
		} else {
			type = "audio/x-wav";
		}		
		try {
			InputStream in = null;
			/*the resource is named after the last three characters of its name, with its type's extension*/
			String resName = ResourceManager.toPaddedHex(refID);
			// For a hex string ending in 123 and a MIDI type, the resource path becomes /123.mid.
			resName = "/"+resName.substring(resName.length()-3)+ext;
			System.out.println("RESNAME: "+resName);
			in = SoundManager.class.getResourceAsStream(resName);
			player = Manager.createPlayer(in, type);
			// The player is realized first so that its controls can be looked up.
			player.realize();
                        /* init volume control */
                        VolumeControl vol = ( VolumeControl )( ( Controllable )player ).getControl( "VolumeControl" );
                        if( vol != null ) {
                            vol.setLevel( volume );
                        }

		} catch (Exception e) {
			// A partly built player is closed, and the error reaches the caller of play as a
			// RuntimeException.
			if (player != null) player.close();
			log("EX createPlayer: " + e.toString());
			throw new RuntimeException(e.toString());
		}
		return player;
	}

    public static void play( int refID, int loopCount ) {
        // refID 0 means no sound, so nothing is stopped or started.
        if( ( !soundEnabled ) || ( refID==0 ) ) {
            return;
        }
        SoundManager.playInternal( refID, loopCount );
    }

	private static void playInternal(int refID, int loopCount) {
		if ((!soundEnabled) || (refID == 0)) {
			return;
		}
		// stop currently playing sound, if any
		stop();
		// check if we already have it in cache

		Player player = null;
		if (playerCache != null) {
			Integer key = new Integer(refID);

			player = ((Player) playerCache.get(key));
		}

		if (player == null) {
			player = createPlayer(refID);
		}
		// Set before starting, so that stop and the loop thread both see the new player.
		currentPlayer = player;
		
		// start player
		try {
			log("PLAY: " + refID);			
			// A count of 1 rewinds to 0, which matters for a reused cached player, and plays once.
			// Any other value, including 0 or a negative one, loops on a background thread until
			// stopped.
			if (loopCount == 1) {
				player.prefetch();
				player.setMediaTime(0);
				player.start();
			} else {
				(new Thread(instance)).start();
			}

		} catch (Exception e) {
			log("EX playSound: " + e.toString());
			throw new RuntimeException(e.toString());
		}
	}

	public static void stop() {
		if (currentPlayer != null) {
			try {

				currentPlayer.stop();

			} catch (Exception e) {
				log("EX stopSound: " + e.toString());
				throw new RuntimeException(e.toString());
			}
			// Nulling currentPlayer after close also makes any run loop for this player exit.
			currentPlayer.close();
			currentPlayer = null;
		}
	}

    public static void vibrate( int duration ) {
        if( vibrationEnabled ) {
            Control.display.vibrate( duration );
        }
    }

	public static void releaseAll() {
		if (playerCache != null) {
			for (Enumeration e = playerCache.keys(); e.hasMoreElements();) {
				Integer ref = (Integer) e.nextElement();
				closePlayer(ref.intValue());
			}
			playerCache = null;
		}
		stop();
	}

	/**
	 * removes the player from the cache and closes it
	 */
	private static void closePlayer(int refID) {
		// refID 0 is never played, so there is nothing to close.
		if (refID == 0) {
			return;
		}

		if (playerCache != null) {
			Integer key = new Integer(refID);
			Player player = ((Player) playerCache.remove(key));
			if (player != null) {
				player.close();
			}
		}
	}

	// ========================================================================
	// private methods
	// ========================================================================
	private static void log(String s) {
		System.err.println(s);
	}

    public final void run() {
        // Captures the player to loop. Calling start on an already started player has no effect,
        // so the call every 500 ms only matters once playback has ended.
        Player player = SoundManager.currentPlayer;
        while( ( currentPlayer != null ) && ( currentPlayer == player ) ) {
            try {
                player.start();
                Thread.sleep( 500 /*ms*/ );
            } catch( Exception e ) {
                // Once stop has closed the player, the failed start is expected and the loop
                // simply ends.
                if( currentPlayer != player ) break; // stopped meanwhile
                log( e.toString() );
                throw new RuntimeException( e.toString() );
            }
        }
    }
}
