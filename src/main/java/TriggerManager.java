/*
 * Loads a level's trigger table from a stream and runs it. Triggers are armed when a rectangle
 * overlaps them or when a type/action query matches, their delays count down each tick, and then
 * they are dispatched on type. Depending on type, a trigger spawns, removes or changes entities,
 * shows dialogs, starts timers or ends the level. All state is static and shared, and load must
 * run first because every other method indexes triggerData directly. Bit 15 of a trigger's first
 * short marks it armed, and a delay of -1 marks it spent.
 */
import java.io.DataInputStream;

public final class TriggerManager {

	/* triggers and texts; each trigger uses 8 shorts:
	 * 0 id (type | activator << 8, bit 15 = active), 1 action id (low byte) and target (high byte),
	 * 2 delay, 3 params (param1 | param2 << 8), 4 x1, 5 y1, 6 x2, 7 y2 */
	public static short[] triggerData;
	/**
	 * One signed byte per entry; the count is read as a signed byte after the triggers.
	 */
	public static byte[] textIds;
	/**
	 * Offset into triggerData, a multiple of 8, of the last type 12 trigger processed, or -1 after
	 * load or after triggerInRegion is called with type 1.
	 */
	public static int activeTrigger;
	/**
	 * itemsDone value at which a type 16 trigger last showed its dialog, so the dialog repeats
	 * only when the count changes; set to -1 by load.
	 */
	public static int lastMissionValue;
	
	/**
	 * Each trigger takes 13 stream bytes, in this order: type, action, activator, delay, param1,
	 * param2, tile x, tile y, tile width, tile height. Any exception is caught and printed, which
	 * can leave the arrays partly filled. In that case activeTrigger and lastMissionValue keep
	 * their old values.
	 */
	public static void load( DataInputStream stream ) {
		try {
			final int TRIGGER_STRIDE = 8;
			// The count is a signed byte, so a value above 127 gives a negative size and ends the
			// load through the catch.
			triggerData = new short[ stream.readByte() * TRIGGER_STRIDE ];
			for ( int k = 0; k < triggerData.length; k += TRIGGER_STRIDE ) {
				
				triggerData[k + 0] = stream.readByte();
				triggerData[k + 1] = (short)stream.readUnsignedByte();
				// The activator byte follows the action byte in the stream but is packed into the
				// high byte of short 0.
				triggerData[k + 0] |= stream.readByte() << 8;
				triggerData[k + 2] = stream.readShort();
				triggerData[k + 3] = (short)stream.readUnsignedByte();
				triggerData[k + 3] |= stream.readByte() << 8;
				// Tile units become world units, e.g. tile 3 with a tileSize of 16 gives 48. The
				// product is cast to short.
				triggerData[k + 4] = (short)( stream.readUnsignedShort() * GameConstants.tileSize );
				triggerData[k + 5] = (short)( stream.readUnsignedShort() * GameConstants.tileSize );
				// The far corner is the start plus the size in tiles. triggerInRegion treats both
				// edges as inclusive.
				triggerData[k + 6] = (short)( triggerData[k + 4] + stream.readUnsignedByte() * GameConstants.tileSize );
				triggerData[k + 7] = (short)( triggerData[k + 5] + stream.readUnsignedByte() * GameConstants.tileSize );
				
				System.out.println( "EntityManager.loadEntityInstance() : trigger : trigger[" + k + " + TRIGGER_ID] = " + triggerData[k + 0] + " - type = " + ( triggerData[k + 0] & 0x00ff ) + " - activator = " + ( triggerData[k + 0] >> 8 ) + " - actionID = " + triggerData[k + 1] );
				System.out.println( "EntityManager.loadEntityInstance() : trigger : trigger[" + k + " + TRIGGER_DELAY] = " + triggerData[k + 2] );
				System.out.println( "EntityManager.loadEntityInstance() : trigger : trigger[" + k + " + TRIGGER_PARAM] = " + triggerData[k + 3] + " - param1 = " + ( triggerData[k + 3] & 0x00ff ) + " - param2 = " + ( triggerData[k + 3] >> 8 ) );
				System.out.println( "EntityManager.loadEntityInstance() : trigger : trigger[" + k + " + TRIGGER_X1] = " + triggerData[k + 4] );
				System.out.println( "EntityManager.loadEntityInstance() : trigger : trigger[" + k + " + TRIGGER_Y1] = " + triggerData[k + 5] );
				System.out.println( "EntityManager.loadEntityInstance() : trigger : trigger[" + k + " + TRIGGER_X2] = " + triggerData[k + 6] );
				System.out.println( "EntityManager.loadEntityInstance() : trigger : trigger[" + k + " + TRIGGER_Y2] = " + triggerData[k + 7] );
			}
			textIds = new byte[ stream.readByte() ];
			for ( int k = 0; k < textIds.length; k++ ) {
				textIds[k] = stream.readByte();
				System.out.println( "TriggerManager.loadTrigger() : textID[" + k + "] = " + textIds[k] );
			}
			
			activeTrigger = -1;
			lastMissionValue = -1;
		} catch ( Exception exception ) {
			System.out.println( "TriggerManager.loadTrigger() : EXCEPTION" );
			exception.printStackTrace();
		}
	}

	/**
	 * type is used as an activator bit mask. Every trigger whose activator byte shares a bit with
	 * it and whose rectangle overlaps the box is armed. actionID is stored as that trigger's
	 * target while its action byte is kept. For example, the box (10,10)-(20,20) arms a trigger
	 * spanning (20,0)-(40,40), because touching edges count.
	 */
	public static void triggerInRegion( int type, int actionID, int x1, int y1, int x2, int y2 ) {
		// Corners may come in either order; they are sorted so the overlap test can assume x1 <=
		// x2 and y1 <= y2.
		if ( x1 > x2 ) {
			final int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		if ( y1 > y2 ) {
			final int tmp = y1;
			y1 = y2;
			y2 = tmp;
		}
		if ( type == 1 ) {
			// Clearing here means activeTrigger stays set only if a type 12 trigger is processed
			// again afterwards.
			activeTrigger = -1;
		}
		// Shifting lines the mask up with the activator byte in short 0.
		type <<= 8;
		for ( int k = 0; k < triggerData.length; k += 8 ) {
			if ( ( ( triggerData[k + 0] & type ) != 0 ) && x2 >= triggerData[k + 4] && x1 <= triggerData[k + 6] && y2 >= triggerData[k + 5] && y1 <= triggerData[k + 7]	) {
				triggerData[k + 0] |= 0x8000;
				// The target is read back with a signed shift, so only actionID values 0 to 127
				// come back unchanged.
				triggerData[k + 1] = (short)( ( actionID << 8 ) | ( triggerData[k + 1] & 0x00ff ) );
			}
		}
	}
	
	/**
	 * A negative type or actionID acts as a wildcard. Matches are armed, their target byte is
	 * cleared, and the result tells whether any matched. The delay is left untouched, so a trigger
	 * already spent at -1 stays inert.
	 */
	public static boolean activateMatching( int type, int actionID ) {
		boolean active = false;
		for ( int k = 0; k < triggerData.length; k += 8 ) {
			if ( ( type < 0 || type == ( triggerData[k + 0] & 0x00ff ) ) && ( actionID < 0 || actionID == ( triggerData[k + 1] & 0x00ff ) ) ) {
				triggerData[k + 0] |= 0x8000;
				triggerData[k + 1] &= 0x00ff;
				active = true;
			}
		}
		return active;
	}

	/**
	 * Each armed trigger's delay drops by elapsed until it is no larger than elapsed; then the
	 * trigger fires and any remainder is dropped. For example, with delay 500 and ticks of 200,
	 * the delay goes 500, 300, 100, then fires. A delay of 0 fires on the first tick after arming.
	 */
	public static void tickTriggers( int elapsed ) {
		int k = 0;
		while ( k < triggerData.length ) {
			// Skips triggers that are not armed or that are spent with a negative delay.
			if ( ! ( ( triggerData[k + 0] & 0x8000 ) == 0 || triggerData[k + 2] < 0 ) ) {
				if ( triggerData[k + 2] <= elapsed ) {
					processTrigger( k );
				} else {
					triggerData[k + 2] -= elapsed;
				}
			}
			k += 8;
		}
	}

	public static void processTrigger( int trigger_offset ) {
		System.out.println( "TriggerManager.processTrigger() : triggerOffset = " + trigger_offset );
		int resetDelay = 1;
		
		final int triggerType = triggerData[trigger_offset + 0] & 0x00ff;
		final int triggerActionID = triggerData[trigger_offset + 1] & 0x00ff;
		final int triggerTarget = ( triggerData[trigger_offset + 1] >> 8 );
		// Action 255 means use the target stored by triggerInRegion. For example, a region call
		// with actionID 5 on such a trigger acts on 5.
		final int actionID = ( triggerActionID == 255 ? triggerTarget : triggerActionID );
		final int params = triggerData[trigger_offset + 3];
		final int param1 = params & 0x00ff;
		// params is a signed short, so param2 is sign-extended while param1 is always 0 to 255.
		final int param2 = params >> 8;
		
		switch ( triggerType ) {
		case 0:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_ACTIVATE : triggerActionID = " + triggerActionID );
			// Spawns by the action byte itself, not by the resolved actionID.
			EntityManager.addToEntityPool( triggerActionID );
			break;
		case 1:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_DEACTIVATE : triggerActionID = " + triggerActionID );
			for ( int k = 0; k < EntityManager.entities.length; k++ ) {
				if ( actionID == EntityManager.entities[k].group ) {
					EntityManager.removeEntity( k );
				}
			}
			break;
		case 2:
		case 3:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_MESSAGE_POPUP" );
			// The expression equals triggerType, so dialog kind 2 or 3 is passed.
			StatePlay.showDialog( triggerType - 2 + 2, param1, param2 );
			break;
		case 4:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_MESSAGE_SIDE_SCROLL" );
			StatePlay.showPopup( param1 );
			break;
		case 6:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_DEATH" );
			int entityIndex = 0;
			while ( ( entityIndex = EntityManager.findEntityByID( actionID, entityIndex ) ) >= 0 ) {
				// Scale 0 makes these entities count as dead in the type 24/25 checks below.
				EntityManager.entities[entityIndex].scale = 0;
				entityIndex++;
			}
			break;
		case 7:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_AI_STATE" );
			entityIndex = 0;
			while ( ( entityIndex = EntityManager.findEntityByID( actionID, entityIndex ) ) >= 0 ) {
				EntityManager.entities[entityIndex].frameSkip = param1;
				entityIndex++;
			}
			break;
		case 8:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_WAYPOINT" );
			entityIndex = 0;
			while ( ( entityIndex = EntityManager.findEntityByID( actionID, entityIndex ) ) >= 0 ) {
				EntityManager.entities[entityIndex].extraFlags = param1;
				entityIndex++;
			}
			break;
		case 9:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_FOG_OF_WAR" );
			EntityManager.backgroundEnabled = ( param1 != 0 );
			break;
		case 10:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_HELICOPTER" );
			EntityManager.startEffect( param2, param1 );
			break;
		case 11:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_WEAPON" );
			// 1 << (param1 + 12): param1 0 gives 4096 and param1 1 gives 8192.
			final int wep = 1 << param1 << 12;
			entityIndex = 0;
			while ( ( entityIndex = EntityManager.findEntityByID( actionID, entityIndex ) ) >= 0 ) {
				final Sprite entity = EntityManager.entities[entityIndex];
				entity.flags |= wep;
				if ( wep == 4096 ) {	
					// For weapon bit 4096, param2 replaces bits 16 and up; for example, param2 30
					// sets the upper part to 30.
					entity.flags = ( param2 << 16 ) | ( entity.flags & 0xffff );
				} else if ( wep == 8192 ) {	
					entity.flags = 0x10000 | ( entity.flags & 0xffff );
				}
				// The HUD is refreshed only when the player is among the affected entities.
				if ( entityIndex == EntityManager.playerIndex ) {
					EntityManager.updateHud();
				}
				entityIndex++;
			}
			break;
		case 12:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_ROOF_TOP" );
			activeTrigger = trigger_offset;
			// Disarms itself and keeps its delay, so the trigger fires again on the first tick
			// after it is rearmed.
			triggerData[trigger_offset + 0] &= ~0x8000;
			resetDelay = 0;
			break;
		case 13:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_MISSION_TIME" );
			// Values of 10 or more are capped at 599000 ms; otherwise param1 is minutes, e.g. 3
			// gives 180000.
			if ( param1 >= 10 ) {
				StatePlay.startTimer( 599000 );
			} else {
				StatePlay.startTimer( param1 * 60 * 1000 ); // param1 minutes
			}
			break;
		case 14:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_MISSION_ESCORT" );
			StatePlay.setFocus( triggerActionID );
			break;
		case 15:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_MISSION_DESTROY" );
			StatePlay.loadItemRange( triggerActionID, param1, param2 );
			break;
		case 16:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_MISSION_COMPLETE" );
			// While items remain, the dialog appears once per change in itemsDone. Once all items
			// are done, every type 17 trigger is armed instead.
			if ( StatePlay.itemsDone != StatePlay.itemCnt ) {
				if ( TriggerManager.lastMissionValue != StatePlay.itemsDone ) {
					StatePlay.showDialog( 2, param1, param2 );
					TriggerManager.lastMissionValue = StatePlay.itemsDone;
				}
			} else {
				activateMatching( 17, -1 );
			}
			// Disarms without spending, so the check runs again whenever the trigger is rearmed.
			TriggerManager.triggerData[trigger_offset + 0] &= ~0x8000;
			resetDelay = 0;
			break;
		case 17:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_LEVEL_COMPLETE" );
			StatePlay.showDialog( 2, param1, param2 );
			StatePlay.levelEnded = true;
			break;
		case 18:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_ACTIVATE_BATCH" );
			// Spawns groups from the action byte through param1, inclusive; nothing happens if
			// param1 is smaller.
			for ( entityIndex = triggerActionID; entityIndex <= param1; entityIndex++ ) {
				EntityManager.addToEntityPool( entityIndex );
			}
			break;
		case 19:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_ACTIVATE_SPECIAL : triggerActionID = " + triggerActionID );
			for ( entityIndex = triggerActionID; entityIndex <= param1; entityIndex++ ) {
				EntityManager.addToEntityPool( entityIndex );
				int entityIndex2 = 0;
				while ( ( entityIndex2 = EntityManager.findEntityByID( entityIndex, entityIndex2 ) ) >= 0 ) {
					final Sprite entity;
					// Entities of depth 3 keep their animation. The others restart animation
					// originX + originY with the new originY.
					if ( ( entity = EntityManager.entities[entityIndex2] ).depth != 3 ) {
						entity.originY = param2;
						entity.setAnimation( entity.originX + entity.originY, 0, ( ( entity.flags & 8 ) != 0 ), 0 );
					}
					entityIndex2++;
				}
			}
			break;
		case 20:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_START_CUT_SCENE" );
			StatePlay.transitionMode = 1;
			break;
		case 21:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_END_CUT_SCENE" );
			StatePlay.transitionMode = 2;
			break;
		case 22:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_TARGET" );
			entityIndex = 0;
			// Picks the first param1 entity, or with param2 nonzero the first one not at depth 3.
			// If none is found, the index stays negative.
			while ( ( entityIndex = EntityManager.findEntityByID( param1, entityIndex ) ) >= 0 ) {
				if ( param2 == 0 ) {
					break;
				}
				if ( EntityManager.entities[entityIndex].depth != 3 ) {
					break;
				}
				entityIndex++;
			}
			int entityIndex2 = 0;
			// Every matching actionID entity gets that index as clipX, which may be negative. With
			// param2 nonzero, entities at depth 3 are skipped.
			while ( ( entityIndex2 = EntityManager.findEntityByID( actionID, entityIndex2 ) ) >= 0 ) {
				if ( param2 != 0 ) {
					if ( EntityManager.entities[entityIndex2].depth == 3 ) {
						entityIndex2++;
						continue;
					}
				}
				EntityManager.entities[entityIndex2].clipX = entityIndex;
				entityIndex2++;
			}
			break;
		case 23:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_CAMERA" );
			entityIndex = EntityManager.findEntityByID( actionID, 0 );
			if ( entityIndex >= 0 ) {
				EntityManager.setCameraTarget( entityIndex, 0 );
			}
			break;
		case 24:
		case 25:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_AFTERLIFE" );
			boolean dead = true;
			entityIndex = 0;
			// The group counts as dead when none of its entities has scale above 0. Type 25
			// ignores entities at depth 3 in this check.
			while ( ( entityIndex = EntityManager.findEntityByID( triggerActionID, entityIndex ) ) >= 0 ) {
				final Sprite entity;
				if ( ( ( entity = EntityManager.entities[entityIndex] ).scale > 0 ) && ( triggerType == 24 || entity.depth != 3 ) ) {
					dead = false;
				}
				entityIndex++;
			}
			if ( dead ) {
				// param2 is passed as the type and param1 as the action; a negative param2 matches
				// any type.
				activateMatching( param2, param1 );
			} else {
				TriggerManager.triggerData[trigger_offset + 0] &= ~0x8000;
				resetDelay = 0;
			}
			break;
		case 26:
			System.out.println( "TriggerManager.processTrigger() : TRIGGER_TYPE_ACTIVATE_VISIBLE_THRU_WALL : triggerActionID = " + triggerActionID );
			// Works like type 19, but also sets flag 0x800 on every entity, including those at
			// depth 3.
			for ( entityIndex = triggerActionID; entityIndex <= param1; entityIndex++ ) {
				EntityManager.addToEntityPool( entityIndex );
				entityIndex2 = 0;
				while ( ( entityIndex2 = EntityManager.findEntityByID( entityIndex, entityIndex2 ) ) >= 0 ) {
					final Sprite entity;
					( entity = EntityManager.entities[entityIndex2] ).flags |= 0x800;
					if ( entity.depth != 3 ) {
						entity.originY = param2;
						entity.setAnimation( entity.originX + entity.originY, 0, ( ( entity.flags & 8 ) != 0 ), 0 );
					}
					entityIndex2++;
				}
			}
			break;
		}

		/* Reset the delay unless the trigger kept itself pending. */
		if ( resetDelay != 0 ) {
			// A delay of -1 makes tickTriggers skip this trigger for good, even if it is rearmed.
			TriggerManager.triggerData[trigger_offset + 2] = -1;
		}
	}
}
