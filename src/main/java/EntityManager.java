/*
 * Loads a level's entities, profiles, collision geometry and effect images into static tables,
 * then updates and draws every entity each frame from one fixed pool of Sprite objects.
 * loadEntityInstance must run before loadEntityData, because it sizes the pool and builds the
 * per-type ID lists that the profile tables come from; addToEntityPool then spawns the entities
 * whose action ID matches. Each frame updateEntities sends props to updateProp and soldiers to
 * updateEntityState, moves bodies through moveEntity, and keeps entityOrder sorted by y for
 * drawEntities. Collision helpers return results through shared statics such as moveX, moveY,
 * blockIndex and blockSide, and the next query overwrites them.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one level's entities exist at a time, and each load method replaces
 * the previous tables.
 */
public final class EntityManager
{
    /**
     * Four entity kinds. The index is stored in each Sprite's depth field, and as 1 << depth it
     * becomes the kind bit passed to TriggerManager.triggerInRegion.
     */
    private static final int ENTITY_TYPES = 4;
    /**
     * Player, ally and enemy profiles share soldierProfile in that order, while props use
     * propProfile; the kind also chooses the spawn flags in addToEntityPool.
     */
    private static final int ENTITY_TYPE_PLAYER = 0;
    private static final int ENTITY_TYPE_ALLY = 1;
    private static final int ENTITY_TYPE_ENEMY = 2;
    private static final int ENTITY_TYPE_PROP = 3;

    // per spawn: type (2 bits) / profile index (14 bits), action ID (high byte) / entity ID (low byte), spawn x, spawn y
    private static final int ENTITY_DATA_SIZE = 4;
    /**
     * Entry 1 has no constant of its own and is read as ENTITY_DATA_PARAM_1 + 1. Entry 0 is read
     * back with & 0xFFFF before shifting, because type 2 or 3 in the top two bits makes the short
     * negative.
     */
    private static final int ENTITY_DATA_PARAM_1 = 0;
    /**
     * Spawn coordinates are pixels; addToEntityPool shifts them left by 10 into the fixed-point
     * form used by Sprite.prevX and prevY.
     */
    private static final int ENTITY_DATA_SPAWN_X = 2;
    private static final int ENTITY_DATA_SPAWN_Y = 3;

    // half width, half height, packed x1/y1 draw bounds, packed x2/y2 draw bounds
    private static final int ENTITY_COLLISION_SIZE = 4;
    /**
     * Half sizes are stored shifted left by 10 (1024 units per pixel), so they can be added
     * directly to prevX and prevY.
     */
    private static final int ENTITY_COLLISION_WIDTH = 0;
    private static final int ENTITY_COLLISION_HEIGHT = 1;
    /**
     * BOUND_X1 packs left << 16 | top and BOUND_X2 packs right << 16 | bottom. These are the pixel
     * extents around the body that drawEntities uses to cull off-screen sprites.
     */
    private static final int ENTITY_COLLISION_BOUND_X1 = 2;
    private static final int ENTITY_COLLISION_BOUND_X2 = 3;

    /**
     * Each soldier profile is 22 bytes. Player profiles fill only the first five, and the rest
     * stay zero, because loadEntityData reads the delay and state bytes only for allies and
     * enemies.
     */
    private static final int PROFILE_SOLDIER_SIZE = 22;
    /**
     * Character number. loadEntitySpriteSoldier matches against it, and spawned soldiers take it
     * as their characterId.
     */
    private static final int PROFILE_SOLDIER_CHARACTER = 0;
    private static final int PROFILE_SOLDIER_ARMOR = 1;
    /**
     * Stored already multiplied by PROFILE_WEAPON_SIZE, so it is an offset into weaponProfile
     * rather than a weapon number. Because it is a byte, the offset must stay at or below 127,
     * which allows weapon numbers up to 18.
     */
    private static final int PROFILE_SOLDIER_WEAPON = 2;
    private static final int PROFILE_SOLDIER_GRENADE_COUNT = 3;
    /**
     * fireShot compares this with a random value from 0 to 127. A value of 127 always passes the
     * roll, 0 passes one time in 128, and a negative value never passes.
     */
    private static final int PROFILE_SOLDIER_ACCURACY = 4;
    /**
     * Each delay is an unsigned 16-bit value spread over two bytes, high byte first.
     * updateEntityState rebuilds both and picks a random wait between them before an AI shot.
     */
    private static final int PROFILE_SOLDIER_PRE_SHOOT_MIN_DELAY = 5;
    private static final int PROFILE_SOLDIER_PRE_SHOOT_MAX_DELAY = 7;
    /**
     * START_STATE is copied into Sprite.frameSkip at spawn as the first behaviour number.
     */
    private static final int PROFILE_SOLDIER_START_STATE = 9;
    private static final int PROFILE_SOLDIER_IDLE_STATE = 10;
    private static final int PROFILE_SOLDIER_PATROL_STATE = 11;
    private static final int PROFILE_SOLDIER_SEEK_COVER_STATE = 12;
    private static final int PROFILE_SOLDIER_IN_COVER_STATE = 13;
    private static final int PROFILE_SOLDIER_FOLLOW_LEADER_STATE = 14;
    private static final int PROFILE_SOLDIER_CHASE_TARGET_STATE = 15;
    private static final int PROFILE_SOLDIER_FLEE_FROM_TARGET_STATE = 16;
    private static final int PROFILE_SOLDIER_READY_STATE = 17;
    private static final int PROFILE_SOLDIER_SHOOT_STATE = 18;
    private static final int PROFILE_SOLDIER_MELEE_STATE = 19;
    private static final int PROFILE_SOLDIER_GRENADE_STATE = 20;
    private static final int PROFILE_SOLDIER_RELOAD_STATE = 21;

    /**
     * Each prop profile is two bytes. The archetype byte's top bit is a flag, so readers mask the
     * byte with 0x7F to get the archetype number.
     */
    private static final int PROFILE_PROP_SIZE = 2;
    private static final int PROFILE_PROP_ARCHETYPE = 0;
    private static final int PROFILE_PROP_CHARACTER = 1;

    /**
     * Three shorts per wall cover point: a type, which updatePlayerControl and updateEntities
     * branch on for values 0 to 3, and a pixel position.
     */
    private static final int WALL_COVER_TYPE = 0;
    private static final int WALL_COVER_X = 1;
    private static final int WALL_COVER_Y = 2;

    /**
     * Seven shorts per weapon, stored after loadEntityData's scaling: ranges in pixels, damage on
     * the 256-point health scale of Sprite.scale, and radius and speed as fractions of tileSize.
     */
    private static final int PROFILE_WEAPON_SIZE = 7;
    /**
     * FIRING_PERIOD and RELOAD_PERIOD are loaded into the high half of Sprite.extraFlags.
     * updateReload counts them down by one per shootTime interval, so they act as counts of shots
     * or ticks rather than times.
     */
    private static final int PROFILE_WEAPON_FIRING_PERIOD = 0;
    private static final int PROFILE_WEAPON_RELOAD_PERIOD = 1;
    private static final int PROFILE_WEAPON_RANGE_X = 2;
    private static final int PROFILE_WEAPON_RANGE_Y = 3;
    private static final int PROFILE_WEAPON_DAMAGE = 4;
    private static final int PROFILE_WEAPON_DAMAGE_RADIUS = 5;
    private static final int PROFILE_WEAPON_PROJECTILE_SPEED = 6;

    /**
     * For each entity type, the profile numbers the level uses, in file order. A spawn record's
     * archetype field is a position in its type's list.
     */
    public static byte entityIdLists[][];
    /**
     * Start of each soldier type's profiles within soldierProfile, as running sums of the list
     * lengths: the player at 0, allies after the player profiles, enemies after both. Entry 3
     * stays 0 because props index their own table.
     */
    public static byte profileIdIndex[];
    /**
     * Fixed pool. An entry is live while flags bit 1 is set, and free entries are parked at y =
     * pixelHeight so they sort to the end of entityOrder.
     */
    public static Sprite entities[];
    /**
     * Pool indices in draw order. Each Sprite's clipW holds its own position in this array, and
     * updateEntitySort keeps the two in step.
     */
    public static short entityOrder[];
    /**
     * Number of leading entityOrder slots that hold entries sent to the front with y of 0 or less.
     * updateEntities uses this zone to draw dead entities before living ones.
     */
    public static int sortedCount;
    /**
     * Last entityOrder position of the sorted live zone. Later positions hold entries on or below
     * the last pixel row, including every free slot; the value is -1 while nothing is live.
     */
    public static int sortBound;
    /**
     * Four shorts per spawn record. addToEntityPool reads every record on each call, so a record
     * spawns again whenever its action ID is passed again.
     */
    public static short entitySpawnData[];
    /**
     * Collision entries of four ints each. Entry 0 is shared by every soldier (pivotX 0), and prop
     * profile k uses offset (k + 1) * 4.
     */
    public static int entityCollision[];
    /**
     * Vertex x and y pairs in pixels. collisionLines refers to a vertex by its array offset (index
     * * 2), not by its index.
     */
    public static short collisionVertices[];
    /**
     * Pairs of vertex offsets, start then end, one pair per collision line.
     */
    public static short collisionLines[];
    /**
     * Profiles for every soldier type in one table. A soldier's pivotY is its byte offset here.
     */
    public static byte soldierProfile[];
    /**
     * Two bytes per prop profile the level uses. A prop's pivotY is its offset here.
     */
    public static byte propProfile[];
    public static short wallCover[];
    public static short weaponProfile[];
    /**
     * Pool index of the player, set when action ID 0 spawns a player-type record.
     */
    public static int playerIndex;
    /**
     * Pool indices of the helper props that addToEntityPool(0) creates before any level record.
     */
    public static int markerIndex;
    /**
     * Cursor prop. Its clipX holds the player's chosen target, and its flags bit 8 marks a scope
     * lock.
     */
    public static int cursorIndex;
    /**
     * Helper prop whose bodyIndex updatePlayerControl switches among 55, 56 and 57. Flags bit 2
     * set means it is hidden and does not take input.
     */
    public static int actorIndex;
    public static int toolIconIndex;
    public static int pickupIconIndex;
    /**
     * Two fixed-point spots beside a wall cover point, computed in updatePlayerControl. Spot 1 is
     * where the player stands in cover, and spot 2 is where it steps out to fire.
     */
    public static int targetX1;
    public static int targetY1;
    public static int targetX2;
    public static int targetY2;
    /**
     * Every regenPeriod time units the player heals regenAmount. regenTimer counts down across
     * updates and keeps any overshoot.
     */
    public static int regenPeriod;
    public static int regenAmount;
    public static int regenTimer;
    /**
     * Camera look-ahead limits and steps in pixels, set from the screen size when a level loads.
     */
    public static int cameraMaxX = 0;
    public static int cameraMaxY = 0;
    public static int cameraStepX = 0;
    public static int cameraStepY = 0;
    /**
     * Current look-ahead of the camera from cameraEntity. moveCamera steps it within plus or minus
     * cameraMaxX and cameraMaxY.
     */
    public static int cameraOffsetX = 0;
    public static int cameraOffsetY = 0;
    /**
     * Fixed-point half ranges for choosing targets. For the player they are measured around the
     * screen centre; for others, around the body.
     */
    public static int targetRangeX;
    public static int targetRangeY;
    /**
     * Melee range in fixed-point units; meleeDamage is the damage per hit on the 256-point health
     * scale.
     */
    public static int meleeRangeX;
    public static int meleeRangeY;
    public static int meleeDamage;
    /**
     * Fixed-point half size of the square that killEntitiesInRange clears around an explosion.
     */
    public static int explosionRange;
    /**
     * In pixels. updateEntityState multiplies it by slot number to space followers and chasers.
     */
    public static int followDistance;
    /**
     * Formation slot counters. They are reset at the start of each updateEntities pass and raised
     * after each chaser or follower is updated, so each body gets the next slot in pool order.
     */
    public static int chaserCount;
    public static int followerCount;
    /**
     * Time the player must keep pushing toward an entity cover before crossing it.
     */
    public static int holdKeyTime;
    public static int lowHealth;
    /**
     * Interval between shots. It is also one tick of the reload countdown.
     */
    public static int shootTime;
    /**
     * Speeds in fixed-point units per update. walkStep and turnStep start as the walk speed, and
     * diagonalStep is about 0.7 of walkStep.
     */
    public static int defaultRunSpeed;
    public static int defaultWalkSpeed;
    public static int walkStep;
    public static int turnStep;
    public static int diagonalStep;
    /**
     * Four smoke puff stages for the lower half of a puff's rise; effectImagesAlt holds four for
     * the upper half.
     */
    public static Image effectImages[];
    public static Image effectImagesAlt[];
    public static boolean backgroundEnabled = false;
    public static Image backgroundImage = null;
    public static int backgroundOffset = 0;
    public static Frame effectSprites[];
    /**
     * Screen offsets in pixels for up to four copies of the effect sprite around the effect
     * position. The count passed to startEffect selects how many pairs are used.
     */
    public static short effectOffsets[] = { -70, 0, 0, -70, 70, 0, 0, 70 };
    /**
     * Effect speed of 7000 fixed-point units, just under 7 pixels per update.
     */
    public static int offsetStep = 7000;
    /**
     * Packed direction << 16 | copy count. A count of zero means no effect is running.
     */
    public static int effectData;
    /**
     * Packed sprite base << 16 | frame, where the frame alternates between 0 and 1.
     */
    public static int effectFrame;
    public static int effectX;
    public static int effectY;
    public static Frame scopeSprite;
    /**
     * Pool index the camera follows.
     */
    public static int cameraEntity;
    /**
     * Current collision line in fixed-point units. moveEntityCollision sets it for
     * resolveWallCollision.
     */
    public static int lineX1;
    public static int lineY1;
    public static int lineX2;
    public static int lineY2;
    /**
     * Body box before the move, in fixed-point units. It is shared with clampEntityToBounds and
     * resolveWallCollision.
     */
    public static int bodyLeft;
    public static int bodyTop;
    public static int bodyRight;
    public static int bodyBottom;
    /**
     * Box of the obstacle currently being tested.
     */
    public static int otherLeft;
    public static int otherTop;
    public static int otherRight;
    public static int otherBottom;
    /**
     * Move after collision clipping. moveEntityCollision resets it to the requested move on each
     * call.
     */
    public static int moveX;
    public static int moveY;
    /**
     * What blocked the last move: a pool index, entities.length plus a wallCover offset for wall
     * cover, or -1. blockSide is 0 to 3 for negative x, positive x, negative y and positive y.
     */
    public static int blockIndex;
    public static int blockSide;
    /**
     * Live entity count, raised by spawnEntity and lowered by removeEntity.
     */
    public static int entityCount;
    /**
     * Cheat toggle. updateEntities flips it, and the damage code restores or spares the player
     * while it is set.
     */
    public static boolean invulnerable = false;
    /**
     * Distance in pixels from the screen bottom to the HUD props, never less than the soft key
     * height.
     */
    public static int hudOffset;

    /**
     * Reads one level section in a fixed order: type ID lists, spawn records, wall cover,
     * collision lines. It then hands the rest of the same stream to PathManager and
     * TriggerManager, so the read order must match the file. An exception is only printed, and
     * tables assigned after the failure keep their previous contents.
     */
    public static void loadEntityInstance(int section, int poolSize)
    {
        try
        {
            DataInputStream input = ResourceManager.getRawResourceStream(section);

            // The pool is rebuilt on each load, and its size is fixed for the level; spawnEntity
            // fails once every entry is live.
            entities = new Sprite[poolSize];
            entityOrder = new short[poolSize];
            sortedCount = 0;
            sortBound = -1;

            for (int n = 0; n < entities.length; ++n)
            {
                entities[n] = new Sprite();
                entities[n].flags = 0;
                // Free entries sit at the map's far corner, one past the last pixel row, which
                // updateEntitySort treats as the parked zone.
                entities[n].x = GameConstants.pixelWidth;
                entities[n].y = GameConstants.pixelHeight;
                entities[n].prevX = entities[n].x << 10;
                entities[n].prevY = entities[n].y << 10;
                // clipW holds the entry's own slot in entityOrder; both start as the identity
                // mapping.
                entities[n].clipW = n;
                entityOrder[n] = (short) n;
            }

            entityIdLists = new byte[ENTITY_TYPES][];

            for (int n = 0; n < ENTITY_TYPES; ++n)
            {
                // The count fits in one unsigned byte, so a type lists at most 255 profile
                // numbers.
                int entityIDCount = input.readUnsignedByte();
                entityIdLists[n] = new byte[entityIDCount];

                if (entityIDCount == 0)
                {
                    System.out.println(
                            "EntityManager.loadEntityInstance() : entityIDList[" + n + "] = empty");
                }

                for (int i = 0; i < entityIDCount; ++i)
                {
                    entityIdLists[n][i] = input.readByte();
                    System.out.println("EntityManager.loadEntityInstance() : entityIDList[" + n + "][" + i +
                            "] = " + entityIdLists[n][i]);
                }
            }

            profileIdIndex = new byte[ENTITY_TYPES];
            System.out.println(
                    "EntityManager.loadEntityInstance() : merging player, team, and enemy : profileIDIndex[0] = " +
                    profileIdIndex[0]);

            // Only types 1 and 2 are offset: position k of type t maps to profile index k +
            // profileIdIndex[t]. Example: with 1 player, 3 ally and 4 enemy IDs, allies start at 1
            // and enemies at 4.
            for (int n = 1; n <= 2; ++n)
            {
                profileIdIndex[n] = (byte) (profileIdIndex[n - 1] + entityIdLists[n - 1].length);
                System.out.println(
                        "EntityManager.loadEntityInstance() : merging player, team, and enemy : profileIDIndex[" +
                        n + "] = " + profileIdIndex[n]);
            }

            System.out.println(
                    "EntityManager.loadEntityInstance() : merging player, team, and enemy : profileIDIndex[3] = " +
                    profileIdIndex[3]);

            int spawnCount = input.readUnsignedByte();
            entitySpawnData = new short[spawnCount * ENTITY_DATA_SIZE];

            for (int n = 0; n < entitySpawnData.length; n += ENTITY_DATA_SIZE)
            {
                // The first byte packs the type in its top two bits and the list position in its
                // low six, so a spawn can name one of the first 64 positions. Example: 0x85 gives
                // type 2 and position 5.
                int entityTypeArchetypeID = input.readUnsignedByte();
                int actionID = input.readUnsignedByte();
                int entityType = entityTypeArchetypeID >> 6;
                int archetypeID = entityTypeArchetypeID & 0x3F;
                // The entity ID is the profile number the level listed at that position.
                byte entityID = entityIdLists[entityType][archetypeID];
                int profileIndex = archetypeID + profileIdIndex[entityType];

                // profileIndex must stay below 16384 to fit in the 14 bits left beside the type.
                entitySpawnData[n + ENTITY_DATA_PARAM_1] = (short) (entityType << 14 | profileIndex);
                entitySpawnData[n + ENTITY_DATA_PARAM_1 + 1] = (short) (actionID << 8 | entityID);
                // The stored value is shifted by tileShift and then down 4, and must still fit in
                // a short.
                entitySpawnData[n + ENTITY_DATA_SPAWN_X] = (short) (input.readShort() << GameConstants.tileShift >> 4);
                // Same scaling for y. Example: a stored 20 with tileShift 5 becomes 20 << 5 >> 4 =
                // 40, while tileShift 4 leaves it unchanged.
                entitySpawnData[n + ENTITY_DATA_SPAWN_Y] = (short) (input.readShort() << GameConstants.tileShift >> 4);

                System.out.println("EntityManager.loadEntityInstance() : entitySpawnData[" + n +
                        " + ENTITY_DATA_PARAM_1] = " + entitySpawnData[n + ENTITY_DATA_PARAM_1] +
                        " - entityType = " + entityType + " - profileIndex = " + profileIndex);
                System.out.println("EntityManager.loadEntityInstance() : entitySpawnData[" + n +
                        " + ENTITY_DATA_PARAM_1] = " + entitySpawnData[n + ENTITY_DATA_PARAM_1 + 1] +
                        " - actionID = " + actionID + " - entityID = " + entityID);
                System.out.println(
                        "EntityManager.loadEntityInstance() : entitySpawnData[" + n + " + ENTITY_DATA_SPAWN_X] = " +
                        entitySpawnData[n + ENTITY_DATA_SPAWN_X]);
                System.out.println(
                        "EntityManager.loadEntityInstance() : entitySpawnData[" + n + " + ENTITY_DATA_SPAWN_Y] = " +
                        entitySpawnData[n + ENTITY_DATA_SPAWN_Y]);
            }

            // Up to 255 wall cover points, three shorts each.
            int wallCoverCount = input.readUnsignedByte();
            wallCover = new short[wallCoverCount * 3];

            for (int n = 0; n < wallCover.length; n += 3)
            {
                wallCover[n + WALL_COVER_TYPE] = (short) input.readUnsignedByte();
                wallCover[n + WALL_COVER_X] = (short) (input.readShort() << GameConstants.tileShift >> 4);
                wallCover[n + WALL_COVER_Y] = (short) (input.readShort() << GameConstants.tileShift >> 4);

                System.out.println("EntityManager.loadEntityInstance() : wallCover[" + n +
                        " + WALL_COVER_TYPE] = " + wallCover[n + WALL_COVER_TYPE]);
                System.out.println(
                        "EntityManager.loadEntityInstance() : wallCover[" + n + " + WALL_COVER_X] = " +
                        wallCover[n + WALL_COVER_X]);
                System.out.println(
                        "EntityManager.loadEntityInstance() : wallCover[" + n + " + WALL_COVER_Y] = " +
                        wallCover[n + WALL_COVER_Y]);
            }

            // Each vertex's outgoing lines are read inline with the vertex, so the per-vertex line
            // counts must add up to collisionLineCount for collisionLines to be filled exactly.
            short collisionVerticeCount = input.readShort();
            short collisionLineCount = input.readShort();
            System.out.println("EntityManager.loadEntityInstance() : collision : collisionVerticeCount = " +
                    collisionVerticeCount + ", collisionLineCount = " + collisionLineCount);
            collisionVertices = new short[collisionVerticeCount * 2];
            collisionLines = new short[collisionLineCount * 2];
            int collisionLineIndex = 0;

            for (int n = 0; n < collisionVertices.length; n += 2)
            {
                collisionVertices[n + 0] = (short) (input.readShort() << GameConstants.tileShift >> 4);
                collisionVertices[n + 1] = (short) (input.readShort() << GameConstants.tileShift >> 4);
                // Line count for this vertex, read as unsigned.
                int lineCount = input.readByte() & 0xFF;
                System.out.println("EntityManager.loadEntityInstance() : collision : lineCount = " + lineCount);

                for (int i = 0; i < lineCount; ++i)
                {
                    // A line stores the start vertex's array offset n directly and the end vertex
                    // index times 2, so both halves index collisionVertices the same way.
                    collisionLines[collisionLineIndex + 0] = (short) n;
                    collisionLines[collisionLineIndex + 1] = (short) ((input.readByte() & 0xFF) * 2);
                    System.out.println("EntityManager.loadEntityInstance() : collision : x1 = " +
                            collisionVertices[n + 0] + ", y1 = " + collisionVertices[n + 1] + ", x2 = " +
                            collisionVertices[collisionLines[collisionLineIndex + 1] + 0] + ", y2 = " +
                            collisionVertices[collisionLines[collisionLineIndex + 1] + 1]);
                    collisionLineIndex += 2;
                }
            }

            // The path and trigger readers continue from the current stream position, so
            // everything above must be read in full first.
            PathManager.load(input);
            TriggerManager.load(input);
            ResourceManager.closeStream();

            // Example: a 240 by 320 screen gives cameraMaxX 60 and cameraStepX 7. The offset then
            // goes 7, 14 and so on, and stops after the first step that reaches 60 or more, here
            // 63.
            cameraMaxX = Control.width / 4;
            cameraMaxY = Control.height / 4;
            cameraStepX = cameraMaxX / 8;
            cameraStepY = cameraMaxY / 8;
            entityCount = 0;
        }
        catch (Exception e)
        {
            System.out.println("EntityManager.loadEntityInstance() : EXCEPTION");
            e.printStackTrace();
        }
    }

    /**
     * Reads the global tables that depend on loadEntityInstance's ID lists: the shared soldier
     * collision entry, movement and combat tuning scaled to the screen, the profiles the level
     * uses, and the weapons. FlowManager then reads the rest of the stream.
     */
    public static void loadEntityData()
    {
        try
        {
            DataInputStream input = ResourceManager.getRawResourceStream(587989249);

            // One shared soldier entry plus one per prop profile the level uses.
            entityCollision = new int[(entityIdLists[ENTITY_TYPE_PROP].length + 1) * ENTITY_COLLISION_SIZE];
            // The soldier entry takes its byte values as half sizes directly. The prop entries
            // below halve their bytes first.
            entityCollision[ENTITY_COLLISION_WIDTH] = input.readUnsignedByte() << 10;
            entityCollision[ENTITY_COLLISION_HEIGHT] = input.readUnsignedByte() << 10;
            entityCollision[ENTITY_COLLISION_BOUND_X1] = input.readUnsignedByte() << 16 | input.readUnsignedByte();
            entityCollision[ENTITY_COLLISION_BOUND_X2] = input.readUnsignedByte() << 16 | input.readUnsignedByte();
            System.out.println(
                    "EntityManager.loadEntityData() : entityCollision[0 + ENTITY_COLLISION_WIDTH] =  " +
                    entityCollision[0] + ", entityCollision[0 + ENTITY_COLLISION_HEIGHT] = " + entityCollision[1]);
            System.out.println(
                    "EntityManager.loadEntityData() : entityCollision[0 + ENTITY_COLLISION_BOUND_X1] =  " +
                    (entityCollision[2] >> 16) + ", entityCollision[0 + ENTITY_COLLISION_BOUND_Y1] = " +
                    (entityCollision[2] & 0xFFFF));
            System.out.println(
                    "EntityManager.loadEntityData() : entityCollision[0 + ENTITY_COLLISION_BOUND_X2] =  " +
                    (entityCollision[3] >> 16) + ", entityCollision[0 + ENTITY_COLLISION_BOUND_Y2] = " +
                    (entityCollision[3] & 0xFFFF));
            defaultRunSpeed = input.readUnsignedByte() << 10;
            defaultWalkSpeed = input.readUnsignedByte() << 10;
            walkStep = defaultWalkSpeed;
            turnStep = defaultWalkSpeed;
            // 90/128 is close to 1/sqrt(2), so diagonal moves cover about the same distance per
            // update. Example: walkStep 2048 gives 1440.
            diagonalStep = walkStep * 90 >> 7;
            System.out.println("EntityManager.loadEntityData() : defaultRunSpeed =  " + defaultRunSpeed +
                    ", defaultWalkSpeed = " + defaultWalkSpeed);

            // Smaller screen side, used as the base for followDistance.
            int minSide = Control.width < Control.height ? Control.width : Control.height;

            byte rat = input.readByte();
            // An unsigned ratio out of 256 of the screen size, converted to fixed-point. Example:
            // width 240 and ratio 128 give 120 pixels, stored as 122880.
            targetRangeX = Control.width * (rat & 0xFF) >> 8 << 10;
            targetRangeY = Control.height * (rat & 0xFF) >> 8 << 10;
            System.out.println(
                    "EntityManager.loadEntityData() : targetRangeX = " + targetRangeX + ", targetRangeY = " +
                    targetRangeY);
            rat = input.readByte();
            // Here the byte is signed and out of 128. Example: width 240 and a byte of 16 give 30
            // pixels.
            meleeRangeX = Control.width * rat >> 7 << 10;
            meleeRangeY = Control.height * rat >> 7 << 10;
            System.out.println(
                    "EntityManager.loadEntityData() : meleeRangeX = " + meleeRangeX + ", meleeRangeY = " +
                    meleeRangeY);
            // Doubles a signed byte onto the 256-point health scale. Example: 32 becomes 64, a
            // quarter of full health.
            meleeDamage = 256 * input.readByte() >> 7;
            System.out.println("EntityManager.loadEntityData() : meleeDamage = " + meleeDamage);
            // Kept in pixels, not fixed-point; updateEntityState shifts it when spacing
            // formations.
            followDistance = minSide * input.readByte() >> 7;
            System.out.println("EntityManager.loadEntityData() : followDistance = " + followDistance);
            holdKeyTime = input.readUnsignedShort();
            System.out.println("EntityManager.loadEntityData() : holdKeyTime = " + holdKeyTime);
            lowHealth = 256 * input.readByte() >> 7;
            System.out.println("EntityManager.loadEntityData() : lowHealth = " + lowHealth);
            shootTime = input.readShort();
            System.out.println("EntityManager.loadEntityData() : shootTime = " + shootTime);
            // The countdown starts full, so the first heal comes one whole period after loading.
            regenPeriod = input.readShort();
            regenTimer = regenPeriod;
            System.out.println("EntityManager.loadEntityData() : regenPeriod = " + regenPeriod);
            regenAmount = 256 * input.readByte() >> 7;
            System.out.println("EntityManager.loadEntityData() : regenAmount = " + regenAmount);
            // Converted to fixed-point. Example: tileSize 16 and a stored 192 give 24 pixels.
            explosionRange = GameConstants.tileSize * input.readShort() >> 7 << 10;
            System.out.println("EntityManager.loadEntityData() : explosionRange = " + explosionRange);
            // Kept at least as tall as the soft key bar so the HUD props sit above it.
            hudOffset = Math.max(Control.height * input.readByte() >> 7, SoftKeys.getSoftKeyHeight());
            System.out.println("EntityManager.loadEntityData() : hudOffset = " + hudOffset);
            // Soldier profiles are packed player, ally, enemy, matching profileIdIndex.
            soldierProfile = new byte[(entityIdLists[ENTITY_TYPE_PLAYER].length +
                    entityIdLists[ENTITY_TYPE_ALLY].length + entityIdLists[ENTITY_TYPE_ENEMY].length) * PROFILE_SOLDIER_SIZE];
            propProfile = new byte[entityIdLists[ENTITY_TYPE_PROP].length * PROFILE_PROP_SIZE];

            // Prop collision entries start after the shared soldier entry at offset 0.
            int entityDataIndex = ENTITY_COLLISION_SIZE;
            int profileOffset = 0;

            for (int n = 0; n < ENTITY_TYPES; ++n)
            {
                // The file lists every profile of the type, but only those named in entityIdLists
                // are kept, in the list's order. Each list must be ascending for all its entries
                // to match. Profiles not needed are skipped by their declared size.
                byte profileCount = input.readByte();
                System.out.println("EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                        ", profileCount = " + profileCount);

                if (profileCount > 0)
                {
                    // All profiles of one type share this byte size, which is used for skipping.
                    byte profileSize = input.readByte();

                    // props are stored in their own table
                    if (n == ENTITY_TYPE_PROP)
                    {
                        // Soldier types fill soldierProfile one after another, but props restart
                        // at 0 in propProfile.
                        profileOffset = 0;
                    }

                    System.out.println("EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                            ", profileSize =  " + profileSize + ", profileOffset = " + profileOffset);

                    int i = 0;

                    for (int currentProfile = 0; currentProfile < profileCount; ++currentProfile)
                    {
                        System.out.println(
                                "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                ", currentProfile = " + currentProfile);

                        // is this the next profile used by the level?
                        if (i < entityIdLists[n].length && currentProfile == entityIdLists[n][i])
                        {
                            System.out.println(
                                    "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                    ", profileIndex = " + i);

                            if (n == ENTITY_TYPE_PROP)
                            {
                                propProfile[profileOffset + PROFILE_PROP_ARCHETYPE] = input.readByte();
                                propProfile[profileOffset + PROFILE_PROP_CHARACTER] = input.readByte();
                                // Prop bytes are full sizes, halved here to match the half-size
                                // layout of the table.
                                entityCollision[entityDataIndex + ENTITY_COLLISION_WIDTH] = input.readUnsignedByte() >> 1 << 10;
                                entityCollision[entityDataIndex + ENTITY_COLLISION_HEIGHT] = input.readUnsignedByte() >> 1 << 10;
                                entityCollision[entityDataIndex + ENTITY_COLLISION_BOUND_X1] = input.readUnsignedByte() << 16 | input.readUnsignedByte();
                                entityCollision[entityDataIndex + ENTITY_COLLISION_BOUND_X2] = input.readUnsignedByte() << 16 | input.readUnsignedByte();
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", propProfile[profileOffset + PROFILE_PROP_ARCHETYPE] =  " +
                                        (propProfile[profileOffset + PROFILE_PROP_ARCHETYPE] & 0x7F));
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", propProfile[profileOffset + PROFILE_PROP_CHARACTER] =  " +
                                        propProfile[profileOffset + PROFILE_PROP_CHARACTER]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", entityCollision[entityCollisionOffset + ENTITY_COLLISION_WIDTH] =  " +
                                        entityCollision[entityDataIndex + ENTITY_COLLISION_WIDTH]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", entityCollision[entityCollisionOffset + ENTITY_COLLISION_HEIGHT] =  " +
                                        entityCollision[entityDataIndex + ENTITY_COLLISION_HEIGHT]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", entityCollision[entityCollisionOffset + ENTITY_COLLISION_BOUND_X1] =  " +
                                        (entityCollision[entityDataIndex + ENTITY_COLLISION_BOUND_X1] >> 16));
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", entityCollision[entityCollisionOffset + ENTITY_COLLISION_BOUND_Y1] =  " +
                                        (entityCollision[entityDataIndex + ENTITY_COLLISION_BOUND_X1] & 0xFFFF));
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", entityCollision[entityCollisionOffset + ENTITY_COLLISION_BOUND_X2] =  " +
                                        (entityCollision[entityDataIndex + ENTITY_COLLISION_BOUND_X2] >> 16));
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", entityCollision[entityCollisionOffset + ENTITY_COLLISION_BOUND_Y2] =  " +
                                        (entityCollision[entityDataIndex + ENTITY_COLLISION_BOUND_X2] & 0xFFFF));
                                entityDataIndex += ENTITY_COLLISION_SIZE;
                                profileOffset += PROFILE_PROP_SIZE;
                            }
                            else
                            {
                                soldierProfile[profileOffset + PROFILE_SOLDIER_CHARACTER] = input.readByte();
                                soldierProfile[profileOffset + PROFILE_SOLDIER_ARMOR] = input.readByte();
                                // Premultiplied into a weaponProfile offset. Example: weapon 2 is
                                // stored as 14.
                                soldierProfile[profileOffset + PROFILE_SOLDIER_WEAPON] = (byte) (input.readByte() * PROFILE_WEAPON_SIZE);
                                soldierProfile[profileOffset + PROFILE_SOLDIER_GRENADE_COUNT] = input.readByte();
                                soldierProfile[profileOffset + PROFILE_SOLDIER_ACCURACY] = input.readByte();

                                // The player profile holds only the five bytes above; its delay
                                // and state bytes stay zero.
                                if (n != ENTITY_TYPE_PLAYER)
                                {
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_PRE_SHOOT_MIN_DELAY] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_PRE_SHOOT_MIN_DELAY + 1] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_PRE_SHOOT_MAX_DELAY] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_PRE_SHOOT_MAX_DELAY + 1] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_START_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_IDLE_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_PATROL_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_SEEK_COVER_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_IN_COVER_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_FOLLOW_LEADER_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_CHASE_TARGET_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_FLEE_FROM_TARGET_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_READY_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_SHOOT_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_MELEE_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_GRENADE_STATE] = input.readByte();
                                    soldierProfile[profileOffset + PROFILE_SOLDIER_RELOAD_STATE] = input.readByte();
                                }

                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_CHARACTER] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_CHARACTER]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_ARMOR] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_ARMOR]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_WEAPON] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_WEAPON]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_GRENADE_COUNT] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_GRENADE_COUNT]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_ACCURACY] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_ACCURACY]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_PRE_SHOOT_MIN_DELAY] = " +
                                        (soldierProfile[profileOffset + PROFILE_SOLDIER_PRE_SHOOT_MIN_DELAY] << 8 |
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_PRE_SHOOT_MIN_DELAY + 1] & 0xFF));
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_PRE_SHOOT_MAX_DELAY] = " +
                                        (soldierProfile[profileOffset + PROFILE_SOLDIER_PRE_SHOOT_MAX_DELAY] << 8 |
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_PRE_SHOOT_MAX_DELAY + 1] & 0xFF));
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_START_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_START_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_IDLE_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_IDLE_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_PATROL_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_PATROL_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_SEEK_COVER_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_SEEK_COVER_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_IN_COVER_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_IN_COVER_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_FOLLOW_LEADER_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_FOLLOW_LEADER_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_CHASE_TARGET_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_CHASE_TARGET_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_FLEE_FROM_TARGET_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_FLEE_FROM_TARGET_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_READY_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_READY_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_SHOOT_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_SHOOT_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_MELEE_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_MELEE_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_GRENADE_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_GRENADE_STATE]);
                                System.out.println(
                                        "EntityManager.loadEntityData() : loading profile : entityType =  " + n +
                                        ", soldierProfile[profileOffset + PROFILE_SOLDIER_RELOAD_STATE] = " +
                                        soldierProfile[profileOffset + PROFILE_SOLDIER_RELOAD_STATE]);
                                profileOffset += PROFILE_SOLDIER_SIZE;
                            }

                            ++i;
                        }
                        else
                        {
                            // Skips a profile the level does not use.
                            input.skip(profileSize);
                        }
                    }
                }
            }

            // Signed byte count of the weapons that follow.
            byte weaponCount = input.readByte();
            System.out.println("EntityManager.loadEntityData() : weaponCount = " + weaponCount);
            weaponProfile = new short[weaponCount * PROFILE_WEAPON_SIZE];

            for (int n = 0; n < weaponProfile.length; n += PROFILE_WEAPON_SIZE)
            {
                weaponProfile[n + PROFILE_WEAPON_FIRING_PERIOD] = input.readShort();
                weaponProfile[n + PROFILE_WEAPON_RELOAD_PERIOD] = input.readShort();
                short dst = input.readShort();
                // Range as a fraction out of 128 of each screen side, kept in pixels;
                // updateEntityTarget shifts it to fixed-point when comparing.
                weaponProfile[n + PROFILE_WEAPON_RANGE_X] = (short) (Control.width * dst >> 7);
                weaponProfile[n + PROFILE_WEAPON_RANGE_Y] = (short) (Control.height * dst >> 7);
                // Damage is doubled onto the 256-point health scale.
                weaponProfile[n + PROFILE_WEAPON_DAMAGE] = (short) (256 * input.readShort() >> 7);
                weaponProfile[n + PROFILE_WEAPON_DAMAGE_RADIUS] = (short) (GameConstants.tileSize * input.readShort() >> 7);
                weaponProfile[n + PROFILE_WEAPON_PROJECTILE_SPEED] = (short) (GameConstants.tileSize * input.readShort() >> 7);

                System.out.println("EntityManager.loadEntityData() : weaponProfile[" + n +
                        " + PROFILE_WEAPON_FIRING_PERIOD] =  " + weaponProfile[n + PROFILE_WEAPON_FIRING_PERIOD]);
                System.out.println("EntityManager.loadEntityData() : weaponProfile[" + n +
                        " + PROFILE_WEAPON_RELOAD_PERIOD] =  " + weaponProfile[n + PROFILE_WEAPON_RELOAD_PERIOD]);
                System.out.println(
                        "EntityManager.loadEntityData() : weaponProfile[" + n + " + PROFILE_WEAPON_RANGE_X] =  " +
                        weaponProfile[n + PROFILE_WEAPON_RANGE_X]);
                System.out.println(
                        "EntityManager.loadEntityData() : weaponProfile[" + n + " + PROFILE_WEAPON_RANGE_Y] =  " +
                        weaponProfile[n + PROFILE_WEAPON_RANGE_Y]);
                System.out.println(
                        "EntityManager.loadEntityData() : weaponProfile[" + n + " + PROFILE_WEAPON_DAMAGE] =  " +
                        weaponProfile[n + PROFILE_WEAPON_DAMAGE]);
                System.out.println(
                        "EntityManager.loadEntityData() : weaponProfile[" + n + " + PROFILE_WEAPON_DAMAGE_RADIUS] =  " +
                        weaponProfile[n + PROFILE_WEAPON_DAMAGE_RADIUS]);
                System.out.println(
                        "EntityManager.loadEntityData() : weaponProfile[" + n + " + PROFILE_WEAPON_PROJECTILE_SPEED] =  " +
                        weaponProfile[n + PROFILE_WEAPON_PROJECTILE_SPEED]);
            }

            // FlowManager reads the rest of this stream, so the weapon table must be read in full
            // first.
            FlowManager.load(input);
            ResourceManager.closeStream();
        }
        catch (Exception e)
        {
            System.out.println("EntityManager.loadEntityData() : EXCEPTION");
            e.printStackTrace();
        }
    }

    /**
     * Loads the character sprites once if any loaded soldier profile's CHARACTER byte equals the
     * argument. The first match returns, so duplicate profiles cause no extra loads.
     */
    public static void loadEntitySpriteSoldier(int archetypeID)
    {
        try
        {
            for (int n = 0; n < soldierProfile.length; n += PROFILE_SOLDIER_SIZE)
            {
                if (soldierProfile[n + PROFILE_SOLDIER_CHARACTER] == archetypeID)
                {
                    ArchetypeData.loadArchetypeCharacter(0, archetypeID);
                    return;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("EntityManager.loadEntitySpriteSoldier() : EXCEPTION");
            e.printStackTrace();
        }
    }

    /**
     * Loads the prop archetypes whose number modulo stride equals remainder, so the loading can be
     * split across several calls.
     */
    public static void loadEntitySpriteProp(int remainder, int stride)
    {
        try
        {
            for (int n = 0; n < propProfile.length; n += PROFILE_PROP_SIZE)
            {
                int archetypeID;

                // The archetype byte's top bit is masked off. Example: remainder 1 with stride 3
                // loads archetypes 1, 4, 7 and so on, calling the loader once for each profile
                // that uses one.
                if ((archetypeID = propProfile[n + PROFILE_PROP_ARCHETYPE] & 0x7F) % stride == remainder)
                {
                    ArchetypeData.loadArchetypeCharacter(archetypeID, 0);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("EntityManager.loadEntitySpriteProp() : EXCEPTION");
            e.printStackTrace();
        }
    }

    /**
     * Loads archetypes 1 and 2. The helper props from addToEntityPool pass archetypeID 1, and the
     * spawned effect props pass 2.
     */
    public static void loadEntitySpriteGlobal()
    {
        try
        {
            ArchetypeData.loadArchetypeCharacter(1, 0);
            ArchetypeData.loadArchetypeCharacter(2, 0);
            ResourceManager.closeStream();
        }
        catch (Exception e)
        {
            System.out.println("EntityManager.loadEntitySpriteGlobal() : EXCEPTION");
            e.printStackTrace();
        }
    }

    /**
     * Loads the background strip, eight smoke puff images, six effect sprites and the scope sprite
     * from consecutive resource IDs. The background starts disabled.
     */
    public static void loadEntityEffect()
    {
        try
        {
            byte image[];
            backgroundImage = Image.createImage(image = ResourceManager.getResourceBytes(570884760), 0, image.length);
            backgroundEnabled = false;
            effectImages = new Image[4];

            for (int n = 0; n < 4; ++n)
            {
                image = ResourceManager.getResourceBytes(570884761 + n);
                effectImages[n] = Image.createImage(image, 0, image.length);
            }

            effectImagesAlt = new Image[4];

            for (int n = 0; n < 4; ++n)
            {
                image = ResourceManager.getResourceBytes(570884765 + n);
                effectImagesAlt[n] = Image.createImage(image, 0, image.length);
            }

            // Six sprites in three pairs: straight x, straight y and diagonal. startEffect picks
            // one as row * 2 plus an alternating frame.
            effectSprites = new Frame[6];

            for (int n = 0; n < effectSprites.length; ++n)
            {
                image = ResourceManager.getResourceBytes(570884769 + n);
                effectSprites[n] = new Frame(image);
            }

            image = ResourceManager.getResourceBytes(570884759);
            scopeSprite = new Frame(image);
            ResourceManager.closeStream();
        }
        catch (Exception e)
        {
            System.out.println("EntityManager.loadEntityEffect() : EXCEPTION");
            e.printStackTrace();
        }
    }

    /**
     * Spawns every stored record whose action ID equals actionID. ID 0 first creates the helper
     * props and sets playerIndex. Records are never consumed, so calling twice with one ID spawns
     * the group twice.
     */
    public static void addToEntityPool(int actionID)
    {
        System.out.println("EntityManager.addToEntityPool() : actionID = " + actionID);

        if (actionID == 0)
        {
            // Every helper prop starts on the last pixel row, pixelHeight - 1, which
            // updateEntitySort does not count as part of the sorted live zone.
            int bossBar = GameConstants.pixelHeight - 1 << 10;
            // Arguments are type, entity ID, flags, archetype, character, x, y, the two offsets,
            // animation base and direction. The returned indices are kept for the per-update prop
            // code.
            markerIndex = spawnEntity(ENTITY_TYPE_PROP, 52, 1, 1, 0, 0, 0, 0, 0, 0, 14);
            pickupIconIndex = spawnEntity(ENTITY_TYPE_PROP, 59, 3, 1, 0, 0, bossBar, 0, 0, 31, 0);
            toolIconIndex = spawnEntity(ENTITY_TYPE_PROP, 58, 1, 1, 0, 0, bossBar, 0, 0, 30, 0);
            spawnEntity(ENTITY_TYPE_PROP, 53, 1, 1, 0, 0, bossBar, 0, 0, 15, 10);
            actorIndex = spawnEntity(ENTITY_TYPE_PROP, 55, 11, 1, 0, 0, bossBar, 0, 0, 28, 0);
            spawnEntity(ENTITY_TYPE_PROP, 62, 1, 1, 0, 0, bossBar, 0, 0, 29, 0);
            spawnEntity(ENTITY_TYPE_PROP, 61, 1, 1, 0, 0, bossBar, 0, 0, 29, 0);
            cursorIndex = spawnEntity(ENTITY_TYPE_PROP, 54, 3, 1, 0, 0, bossBar, 0, 0, 26, 0);
        }

        for (int n = 0; n < entitySpawnData.length; n += ENTITY_DATA_SIZE)
        {
            // The action ID sits in the high byte. It becomes the entity's group, which is also
            // matched by squad target sharing, cover search and triggers.
            int group = (entitySpawnData[n + ENTITY_DATA_PARAM_1 + 1] & 0xFFFF) >> 8;

            if (actionID == group)
            {
                int entityID = entitySpawnData[n + ENTITY_DATA_PARAM_1 + 1] & 0xFF;
                int entityType = (entitySpawnData[n + ENTITY_DATA_PARAM_1] & 0xFFFF) >> 14;
                // Flags 9 are the live bit 1 plus bit 8, which setAnimation receives as its
                // boolean argument.
                int spawnFlags = 9;
                int profileIndex = entitySpawnData[n + ENTITY_DATA_PARAM_1] & 0x3FFF;
                int profileOffset;
                int entityIndex;

                if (entityType == ENTITY_TYPE_PROP)
                {
                    profileOffset = profileIndex * PROFILE_PROP_SIZE;
                    int archetypeID;

                    // Archetypes 15 and above are not spawned from level records.
                    if ((archetypeID = propProfile[profileOffset + PROFILE_PROP_ARCHETYPE] & 0x7F) >= 15)
                    {
                        continue;
                    }

                    byte characterID = propProfile[profileOffset + PROFILE_PROP_CHARACTER];

                    // Entity ID 10 gets flag 256, which both the player's manual retarget mask 320
                    // and the wide explosion mask 1984 include. Props whose archetype byte has the
                    // top bit set get flag 512 instead, which 1984 also includes.
                    if (entityID == 10)
                    {
                        spawnFlags = 265;
                    }
                    else if ((propProfile[profileOffset + PROFILE_PROP_ARCHETYPE] & ~0x7F) != 0)
                    {
                        spawnFlags = 521;
                    }

                    entityIndex = spawnEntity(entityType, entityID, spawnFlags, archetypeID, 0,
                            entitySpawnData[n + ENTITY_DATA_SPAWN_X] << 10, entitySpawnData[n + ENTITY_DATA_SPAWN_Y] << 10,
                            0, 0, 0, characterID);
                }
                else
                {
                    profileOffset = profileIndex * PROFILE_SOLDIER_SIZE;
                    byte characterID = soldierProfile[profileOffset + PROFILE_SOLDIER_CHARACTER];
                    int soldierFlags;

                    // Enemies carry flag 64, which allies and the player search for in findTarget.
                    // Players and allies carry flag 128, which enemies search for.
                    if (entityType == ENTITY_TYPE_ENEMY)
                    {
                        soldierFlags = 73;
                    }
                    else
                    {
                        soldierFlags = 137;
                    }

                    // Soldiers start with animation base 12, direction 0 and archetype 0.
                    entityIndex = spawnEntity(entityType, entityID, soldierFlags, 0, characterID,
                            entitySpawnData[n + ENTITY_DATA_SPAWN_X] << 10, entitySpawnData[n + ENTITY_DATA_SPAWN_Y] << 10,
                            0, 0, 12, 0);
                }

                // spawnEntity returns entities.length when the pool is full, so this check skips
                // setup for a failed spawn.
                if (entityIndex != -1 && entityIndex < entities.length)
                {
                    System.out.println("EntityManager.addToEntityPool() : n = " + n + ", entityOffset = " +
                            entityIndex + ", entityType = " + entityType + ", entityID = " + entityID +
                            ", actionID = " + actionID);
                    Sprite entity = entities[entityIndex];

                    if (actionID == 0 && entityType == ENTITY_TYPE_PLAYER)
                    {
                        playerIndex = entityIndex;
                    }

                    entity.group = group;
                    // pivotY holds the profile byte offset, in soldierProfile or propProfile
                    // depending on the type.
                    entity.pivotY = profileOffset;

                    if (entityType == ENTITY_TYPE_PROP)
                    {
                        // Prop collision entries follow the shared soldier entry, hence the + 1.
                        entity.pivotX = (profileIndex + 1) * ENTITY_COLLISION_SIZE;

                        if (entityID == 26)
                        {
                            // ID 26 keeps one nearest path area; AI in behaviour 6 walk to it.
                            entity.slotIndex = PathManager.findNearest(entity.x, entity.y, 0);
                        }
                        else if (entityID == 0 || entityID == 2 || entityID == 9 || entityID == 12)
                        {
                            // Cover props keep two path areas, low and high 16 bits. Seek-cover AI
                            // choose one as the approach, and a cover's death clears bit 0x200 on
                            // both.
                            entity.slotIndex = PathManager.findNearest(entity.x, entity.y, 2560) & 0xFFFF;
                            entity.slotIndex |= PathManager.findNearest(entity.x, entity.y, 3584) << 16;
                        }
                        else if (entityID == 1 || entityID == 3)
                        {
                            entity.slotIndex = PathManager.findNearest(entity.x, entity.y, 512) & 0xFFFF;
                            entity.slotIndex |= PathManager.findNearest(entity.x, entity.y, 1536) << 16;
                        }
                    }
                    else
                    {
                        entity.pivotX = 0;
                        // Behaviour starts at the profile's START_STATE, with no previous
                        // behaviour in the high half.
                        entity.frameSkip = soldierProfile[entity.pivotY + PROFILE_SOLDIER_START_STATE];
                        byte weaponOffset = soldierProfile[entity.pivotY + PROFILE_SOLDIER_WEAPON];
                        // extraFlags starts full: FIRING_PERIOD shots in the high half and
                        // shootTime until the first shot in the low half.
                        entity.extraFlags = weaponProfile[weaponOffset + PROFILE_WEAPON_FIRING_PERIOD] << 16 | shootTime;
                        // Soldiers keep their current path area in the low half of slotIndex;
                        // updateEntityState reads the high half as the previous area.
                        entity.slotIndex = PathManager.findNearest(entity.x, entity.y, 0);
                    }
                }
            }
        }
    }

    /**
     * Claims the first pool entry whose live bit is clear, resets every per-entity field, starts
     * its animation and moves it into draw order. It returns the index, or entities.length when no
     * entry is free, so callers compare the result with entities.length.
     */
    private static int spawnEntity(int entityType, int entityID, int flags, int archetypeID, int characterID, int x, int y, int offsetX, int offsetY, int animation, int direction)
    {
        System.out.println("EntityManager.addToEntityPool() : entityType = " + entityType + ", entityID = " +
                entityID);
        Sprite entity = null;
        int n;

        for (n = 0; n < entities.length; ++n)
        {
            // Bit 1 of flags marks a live entry.
            if (((entity = entities[n]).flags & 1) == 0)
            {
                break;
            }
        }

        if (n >= entities.length)
        {
            System.out.println("EntityManager.addToEntityPool() : ERROR : entity pool not big enough");
        }

        if (n < entities.length)
        {
            // The old y decides the sort direction. A free entry is parked at pixelHeight, so a
            // spawn above that bubbles toward the front.
            int prevTileY = entity.y;
            entity.flags = flags;
            entity.depth = entityType;
            entity.bodyIndex = entityID;
            entity.archetypeId = archetypeID;
            entity.characterId = characterID;
            // prevX and prevY hold the fixed-point position, and x and y its whole-pixel part.
            // velocityX and velocityY double as the move destination, so setting them to the
            // position means no move is pending.
            entity.prevX = x;
            entity.prevY = y;
            entity.x = x >> 10;
            entity.y = y >> 10;
            entity.velocityX = x;
            entity.velocityY = y;
            // gravity and speed are the per-update steps in x and y; zero for both means standing
            // still.
            entity.gravity = 0;
            entity.speed = 0;
            entity.offsetX = offsetX;
            entity.offsetY = offsetY;
            // originX is the animation base and originY the direction; setAnimation receives their
            // sum.
            entity.originX = animation;
            entity.originY = direction;
            // -1 means none: no group, collision entry, profile, path area, target or cover.
            entity.group = -1;
            entity.pivotX = -1;
            entity.pivotY = -1;
            entity.slotIndex = -1;
            entity.clipX = -1;
            entity.clipY = -1;
            entity.extraFlags = 0;
            entity.hitFlags = 0;
            entity.frameSkip = 0;
            entity.timer = 0;
            // scale is health on a 256-point scale; reaching 0 starts the death handling in
            // updateEntities.
            entity.scale = 256;

            // A negative animation or direction leaves the sprite without a starting animation.
            if (animation >= 0 && direction >= 0)
            {
                entity.setAnimation(animation + direction, 0, (flags & 8) != 0, 0);
            }

            updateEntitySort(n, entity.y > prevTileY);
            ++entityCount;
        }

        return n;
    }

    /**
     * Frees a pool entry, clears every reference to it as a target and moves it to the parked end
     * of entityOrder. prevX and prevY are left unchanged.
     */
    public static void removeEntity(int n)
    {
        Sprite entity = entities[n];
        entity.flags &= ~1;
        entity.y = GameConstants.pixelHeight;

        // If the cursor points at this entry, the player's target is dropped first so the cursor
        // hides.
        if (n == entities[cursorIndex].clipX)
        {
            setPlayerTarget(-1);
        }

        clearEntityTargets(n);
        updateEntitySort(n, true);
        --entityCount;
    }

    // keeps entityOrder sorted by y for drawing
    private static void updateEntitySort(int n, boolean insert)
    {
        // Bubbles one entry through entityOrder after its y changed, swapping it with neighbours
        // and updating their clipW. entityOrder has three zones: the first sortedCount slots hold
        // entries sent to the front, slots up to sortBound are live entries sorted by y, and later
        // slots hold entries on or below the last row, including all free ones.
        int depth = entities[n].clipW;

        // insert is true when y grew, so the entry moves toward the back.
        if (insert)
        {
            int sortStart = sortBound;

            // An entry reaching the last row or beyond is moving to the parked zone. It may pass
            // everything, and the live zone shrinks if the entry was inside it.
            if (entities[n].y >= GameConstants.pixelHeight - 1)
            {
                sortStart = entityOrder.length - 1;

                if (depth <= sortBound)
                {
                    --sortBound;
                }
            }

            // An entry with positive y that leaves the front zone shrinks that zone by one. While
            // still inside it, the entry passes neighbours without comparing y.
            if (entities[n].y > 0 && depth < sortedCount)
            {
                --sortedCount;
            }

            for (; depth < sortStart; ++depth)
            {
                short neighbour = entityOrder[depth + 1];

                // Stops before a neighbour with equal or larger y, so equal keys keep their order.
                if (depth >= sortedCount && entities[n].y <= entities[neighbour].y)
                {
                    break;
                }

                // The neighbour moves one slot forward, so its stored position drops by one.
                --entities[neighbour].clipW;
                short moving = entityOrder[depth];
                entityOrder[depth] = entityOrder[depth + 1];
                entityOrder[depth + 1] = moving;
            }
        }
        else
        {
            // Moving toward the front stops at the front zone's edge unless the entry is joining
            // that zone.
            int sortEnd = sortedCount;

            // y of 0 or less sends the entry into the front zone; updateEntities sets y to 0
            // briefly for this when an entity dies.
            if (entities[n].y <= 0)
            {
                sortEnd = 0;

                if (depth >= sortedCount)
                {
                    ++sortedCount;
                }
            }

            // An entry above the last row coming from the parked zone, as a fresh spawn does,
            // extends the live zone by one.
            if (entities[n].y < GameConstants.pixelHeight - 1 && depth > sortBound)
            {
                ++sortBound;
            }

            for (; depth > sortEnd; --depth)
            {
                short neighbour = entityOrder[depth - 1];

                // Inside the live zone the entry stops behind a neighbour with equal or smaller y.
                if (depth <= sortBound && entities[n].y >= entities[neighbour].y)
                {
                    break;
                }

                ++entities[neighbour].clipW;
                short moving = entityOrder[depth];
                entityOrder[depth] = entityOrder[depth - 1];
                entityOrder[depth - 1] = moving;
            }
        }

        // Records where the entry ended up.
        entities[n].clipW = depth;
    }

    /**
     * Moves a body by a fixed-point step. When mode is non-zero and the body has a collision
     * entry, moveEntityCollision clips the step first; mode 0 skips collision. The method then
     * updates the pixel position, the sort order, the player's path area and region triggers.
     */
    private static void moveEntity(int n, int velocityX, int velocityY, int mode)
    {
        Sprite entity = entities[n];

        // Collision writes the clipped step to moveX and moveY. It returns false when nothing
        // changed, and then the original step is used.
        if (mode != 0 && entity.pivotX >= 0 && moveEntityCollision(n, velocityX, velocityY, mode))
        {
            velocityX = moveX;
            velocityY = moveY;
        }

        int oldX = entity.prevX;
        int oldY = entity.prevY;
        int newX = oldX + velocityX;
        int newY = oldY + velocityY;

        if (newX != oldX || newY != oldY)
        {
            int prevTileX = entity.x;
            int prevTileY = entity.y;
            entity.prevX = newX;
            entity.prevY = newY;
            entity.x = newX >> 10;
            entity.y = newY >> 10;

            // Only a change in y can affect the draw order.
            if (newY != oldY)
            {
                updateEntitySort(n, newY > oldY);
            }

            // The player's path area is followed here as it walks; AI bodies change areas through
            // PathManager.tryConnect in updateEntityState.
            if (entity.depth == ENTITY_TYPE_PLAYER && !PathManager.isInside(entity.x, entity.y, entity.slotIndex))
            {
                entity.slotIndex = PathManager.findNearestConnected(entity.x, entity.y, entity.slotIndex);
            }

            // Triggers fire only on whole-pixel changes, with the entity kind passed as the bit
            // mask 1 << depth.
            if (entity.x != prevTileX || entity.y != prevTileY)
            {
                TriggerManager.triggerInRegion(1 << entity.depth, entity.group, prevTileX, prevTileY, entity.x, entity.y);
            }
        }
    }

    /**
     * Returns the first live entry at or after start whose group equals the given action ID, or
     * -1. Callers walk a whole group by calling again with the found index plus one.
     */
    public static int findEntityByID(int actionID, int start)
    {
        for (int n = start; n < entities.length; ++n)
        {
            if ((entities[n].flags & 1) != 0 && entities[n].group == actionID)
            {
                return n;
            }
        }

        return -1;
    }

    /**
     * Sets a destination in velocityX and velocityY and a per-update step in gravity and speed,
     * then flags the body for the automatic movement in updateEntities. Modes 0 to 2 aim inside
     * the path area in slotIndex's low half: mode 0 at the point nearest dest, 1 at a random point
     * on dest's side, 2 at any random point. Modes 3 and 4 aim straight at dest, which is then
     * fixed-point; mode 4 is an arcing throw.
     */
    private static void moveTowards(int n, int destX, int destY, int mode, int speed)
    {
        Sprite entity = entities[n];
        int halfWidth = 0;
        int halfHeight = 0;

        if (entity.pivotX >= 0)
        {
            // Half size in whole pixels, because path data is in pixels.
            halfWidth = entityCollision[entity.pivotX + ENTITY_COLLISION_WIDTH] >> 10;
            halfHeight = entityCollision[entity.pivotX + ENTITY_COLLISION_HEIGHT] >> 10;
        }

        int offsetX = 0;
        int offsetY = 0;

        if (mode != 3 && mode != 4)
        {
            int pathIndex = entity.slotIndex & 0xFFFF;
            short x = PathManager.pathData[pathIndex + GameConstants.PATH_VERTICE_X];
            short y = PathManager.pathData[pathIndex + GameConstants.PATH_VERTICE_Y];
            // The area's extents pack x in the high byte and y in the low byte, measured from its
            // centre. Shrinking them by the body's half size keeps the whole body inside. Example:
            // an extent of 40 and a half width of 8 leave 32.
            int rangeX = (PathManager.pathData[pathIndex + GameConstants.PATH_VERTICE_DIMENSION] >> 8) - halfWidth;
            int rangeY = (PathManager.pathData[pathIndex + GameConstants.PATH_VERTICE_DIMENSION] & 0xFF) - halfHeight;

            if (rangeX < 0)
            {
                rangeX = 0;
            }

            if (rangeY < 0)
            {
                rangeY = 0;
            }

            if (mode == 0)
            {
                // Clamps dest into the area. Example: centre x 100, rangeX 32 and destX 150 give
                // offset 32, so the body aims at x 132.
                if ((offsetX = destX - x) > 0 && offsetX > rangeX)
                {
                    offsetX = rangeX;
                }
                else if (offsetX < 0 && offsetX < -rangeX)
                {
                    offsetX = -rangeX;
                }

                if ((offsetY = destY - y) > 0 && offsetY > rangeY)
                {
                    offsetY = rangeY;
                }
                else if (offsetY < 0 && offsetY < -rangeY)
                {
                    offsetY = -rangeY;
                }
            }
            else
            {
                if (rangeX != 0)
                {
                    // nextInt() % rangeX keeps the sign of the random value, so offsets fall
                    // between -(rangeX - 1) and rangeX - 1.
                    offsetX = Control.random.nextInt() % rangeX;
                }

                if (rangeY != 0)
                {
                    offsetY = Control.random.nextInt() % rangeY;
                }

                if (mode == 1)
                {
                    // XOR of two ints is negative when their signs differ, so the random offset is
                    // flipped onto the side where dest lies.
                    if ((destX - x ^ offsetX) < 0)
                    {
                        offsetX = -offsetX;
                    }

                    if ((destY - y ^ offsetY) < 0)
                    {
                        offsetY = -offsetY;
                    }
                }
            }

            // Destinations in modes 0 to 2 are converted to fixed-point here.
            entity.velocityX = x + offsetX << 10;
            entity.velocityY = y + offsetY << 10;
        }
        else
        {
            entity.velocityX = destX;
            entity.velocityY = destY;
            // Straight moves start with no vertical draw offset; arcing throws set their own
            // offset after this call returns.
            entity.offsetY = 0;
        }

        int speedX = entity.velocityX - entity.prevX;
        int speedY = entity.velocityY - entity.prevY;
        entity.gravity = 0;
        entity.speed = 0;

        if (speedX != 0 || speedY != 0)
        {
            int speedXAbs = speedX < 0 ? -speedX : speedX;
            int speedYAbs = speedY < 0 ? -speedY : speedY;
            int longest = speedXAbs > speedYAbs ? speedXAbs : speedYAbs;
            // Normalises the longer axis to 1024 and scales both axes by speed, so the longer axis
            // moves speed per update. Example: remaining 30720 by 10240 at speed 2048 gives steps
            // of 2048 and 682. The shift by 10 needs distances under 2048 pixels to stay in int
            // range.
            entity.gravity = (speedX << 10) / longest;
            entity.speed = (speedY << 10) / longest;
            entity.gravity = entity.gravity * speed >> 10;
            entity.speed = entity.speed * speed >> 10;

            // A step larger than the remaining distance is cut to that distance, so the body lands
            // exactly on its destination.
            if (entity.gravity >= 0 && speedX <= entity.gravity || entity.gravity <= 0 && speedX >= entity.gravity)
            {
                entity.gravity = speedX;
            }

            if (entity.speed >= 0 && speedY <= entity.speed || entity.speed <= 0 && speedY >= entity.speed)
            {
                entity.speed = speedY;
            }

            // arcing projectile: remember the midpoint of the flight
            if (mode == 4)
            {
                // updateEntities measures the arc height against this point. Bit 0x20 selects that
                // formula, and the method returns before bit 0x10 is set.
                entity.targetX = entity.velocityX + entity.prevX >> 1;
                entity.targetY = entity.velocityY + entity.prevY >> 1;
                entity.flags |= 0x20;
                return;
            }

            // Bit 0x10 marks a plain automatic move; updateEntities steps it until it arrives.
            entity.flags |= 0x10;
        }
    }

    /**
     * Clips a fixed-point move against the obstacles that mode selects. It leaves the result in
     * moveX and moveY, the obstacle in blockIndex and the side in blockSide. Mode bits: 1 map
     * edges, 2 collision lines, 4 props, 8 soldiers, 0x10 wall cover, 0x20 a point-sized body,
     * 0x40 smash through instead of stopping. Returns whether the move changed. The player walks
     * with 23, and findTarget and fireShot probe line of sight with 34.
     */
    private static boolean moveEntityCollision(int n, int velocityX, int velocityY, int mode)
    {
        blockIndex = -1;
        blockSide = 0;
        Sprite entity = entities[n];
        // Without bit 0x20 the half sizes come from the body's collision entry, so pivotX must be
        // valid.
        int halfWidth = (mode & 0x20) == 0 ? entityCollision[entity.pivotX + ENTITY_COLLISION_WIDTH] : 0;
        int halfHeight = (mode & 0x20) == 0 ? entityCollision[entity.pivotX + ENTITY_COLLISION_HEIGHT] : 0;
        bodyLeft = entity.prevX - halfWidth;
        bodyRight = entity.prevX + halfWidth;
        bodyTop = entity.prevY - halfHeight;
        bodyBottom = entity.prevY + halfHeight;
        moveX = velocityX;
        moveY = velocityY;
        // Swept box of the whole move: x1 and y1 are its right and bottom edges, and x2 and y2 its
        // left and top.
        int x1 = bodyRight + (moveX > 0 ? moveX : 0);
        int y1 = bodyBottom + (moveY > 0 ? moveY : 0);
        int x2 = bodyLeft + (moveX < 0 ? moveX : 0);
        int y2 = bodyTop + (moveY < 0 ? moveY : 0);

        if ((mode & 1) != 0)
        {
            int mapWidth = GameConstants.pixelWidth << 10;
            int mapHeight = GameConstants.pixelHeight << 10;

            // Keeps the swept box inside the map by shortening the move and shifting the box with
            // it; the right and bottom limits stop one pixel inside. Example: bodyLeft 2048 and
            // moveX -5120 give x2 -3072, so moveX becomes -2048.
            if (x2 < 0)
            {
                moveX -= x2;
                x1 -= x2;
                x2 = 0;
            }
            else if (x1 >= mapWidth)
            {
                moveX -= x1 - mapWidth + 1024;
                x2 -= x1 - mapWidth + 1024;
                x1 = mapWidth - 1024;
            }

            if (y2 < 0)
            {
                moveY -= y2;
                y1 -= y2;
                y2 = 0;
            }
            else if (y1 >= mapHeight)
            {
                moveY -= y1 - mapHeight + 1024;
                y2 -= y1 - mapHeight + 1024;
                y1 = mapHeight - 1024;
            }
        }

        if ((mode & 0x10) != 0)
        {
            for (int i = 0; i < wallCover.length; i += 3)
            {
                // Wall cover points block as 8 by 8 pixel squares around their position.
                otherLeft = wallCover[i + WALL_COVER_X] - 4 << 10;
                otherRight = wallCover[i + WALL_COVER_X] + 4 << 10;
                otherTop = wallCover[i + WALL_COVER_Y] - 4 << 10;
                otherBottom = wallCover[i + WALL_COVER_Y] + 4 << 10;

                // Only boxes the swept box touches are tested. clampEntityToBounds shortens moveX
                // or moveY and reports whether it did.
                if (otherLeft <= x1 && otherRight >= x2 && otherTop <= y1 && otherBottom >= y2 &&
                        clampEntityToBounds())
                {
                    // Wall cover is numbered after the pool indices so one int can name either;
                    // callers subtract entities.length to get the wallCover offset.
                    blockIndex = entities.length + i;

                    // Once the move is fully stopped, no later obstacle can shorten it further.
                    if (moveX == 0 && moveY == 0)
                    {
                        break;
                    }
                }
            }
        }

        if ((mode & 0xC) != 0)
        {
            for (int i = 0; i < entities.length; ++i)
            {
                Sprite other;

                if (((other = entities[i]).flags & 1) != 0 &&
                        (other.depth == ENTITY_TYPE_PROP && (mode & 4) != 0 || other.depth != ENTITY_TYPE_PROP && (mode & 8) != 0))
                {
                    int otherPivot = other.pivotX;

                    // Other bodies block while alive, except IDs 25 and 44, which block even at
                    // zero health.
                    if (i != n && otherPivot >= 0 && (other.scale > 0 || other.bodyIndex == 25 || other.bodyIndex == 44))
                    {
                        int otherHalfWidth = entityCollision[otherPivot + ENTITY_COLLISION_WIDTH];
                        int otherHalfHeight = entityCollision[otherPivot + ENTITY_COLLISION_HEIGHT];

                        if (otherHalfWidth > 0 && otherHalfHeight > 0)
                        {
                            otherLeft = other.prevX - otherHalfWidth;
                            otherRight = other.prevX + otherHalfWidth;
                            otherTop = other.prevY - otherHalfHeight;
                            otherBottom = other.prevY + otherHalfHeight;

                            if (otherLeft <= x1 && otherRight >= x2 && otherTop <= y1 && otherBottom >= y2 &&
                                    clampEntityToBounds())
                            {
                                // Mode 0x40 kills a body carrying any of flags 0x40 to 0x200 and
                                // restores the original move, so the mover passes through.
                                if ((mode & 0x40) != 0)
                                {
                                    if ((other.flags & 0x3C0) != 0)
                                    {
                                        other.scale = 0;
                                        moveX = velocityX;
                                        moveY = velocityY;
                                    }
                                }
                                else
                                {
                                    blockIndex = i;

                                    if (moveX == 0 && moveY == 0)
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if ((mode & 2) != 0)
        {
            // Each line's bounding box serves as a quick filter before the exact corner test.
            for (int i = 0; i < collisionLines.length; i += 2)
            {
                short from = collisionLines[i + 0];
                short to = collisionLines[i + 1];
                lineX1 = collisionVertices[from + 0] << 10;
                lineY1 = collisionVertices[from + 1] << 10;
                lineX2 = collisionVertices[to + 0] << 10;
                lineY2 = collisionVertices[to + 1] << 10;

                if (lineX1 < lineX2)
                {
                    otherLeft = lineX1;
                    otherRight = lineX2;
                }
                else
                {
                    otherLeft = lineX2;
                    otherRight = lineX1;
                }

                if (lineY1 < lineY2)
                {
                    otherTop = lineY1;
                    otherBottom = lineY2;
                }
                else
                {
                    otherTop = lineY2;
                    otherBottom = lineY1;
                }

                // The scan stops early only when a line stopped the move completely.
                if (otherLeft <= x1 && otherRight >= x2 && otherTop <= y1 && otherBottom >= y2 &&
                        resolveWallCollision((mode & 0x20) != 0) && moveX == 0 && moveY == 0)
                {
                    break;
                }
            }
        }

        // Compares with the original arguments, so clipping by any obstacle counts.
        return velocityX != moveX || velocityY != moveY;
    }

    /**
     * Shortens moveX and moveY so the unmoved body stops one pixel short of the obstacle box on
     * each axis where it starts apart and moves toward the box. An axis on which the body already
     * overlaps the box is left alone. It sets blockSide from the axis cut most and returns whether
     * anything changed.
     */
    private static boolean clampEntityToBounds()
    {
        int fixedX = moveX, fixedY = moveY;

        if (bodyRight < otherLeft && fixedX > 0)
        {
            // Example: bodyRight 10240, otherLeft 20480 and moveX 15360 give moveX 9216, one pixel
            // short of contact.
            moveX = otherLeft - bodyRight - 1024;
        }
        else if (otherRight < bodyLeft && fixedX < 0)
        {
            moveX = otherRight - bodyLeft + 1024;
        }

        if (bodyBottom < otherTop && fixedY > 0)
        {
            moveY = otherTop - bodyBottom - 1024;
        }
        else if (otherBottom < bodyTop && fixedY < 0)
        {
            moveY = otherBottom - bodyTop + 1024;
        }

        if (moveX == fixedX && moveY == fixedY)
        {
            return false;
        }

        // Fraction of each axis' move kept, out of 1024; an untouched axis keeps all of it.
        int keptFractionX = 1024, keptFractionY = 1024;

        if (moveX - fixedX != 0)
        {
            // Example: 9216 kept of 15360 gives 614.
            keptFractionX = fixedX < 0 ? (-moveX << 10) / -fixedX : (moveX << 10) / fixedX;
        }

        if (moveY - fixedY != 0)
        {
            keptFractionY = fixedY < 0 ? (-moveY << 10) / -fixedY : (moveY << 10) / fixedY;
        }

        // the axis clipped the most decides the blocked side
        if (keptFractionX < keptFractionY)
        {
            // Side codes match directionOf's straight directions: 0 negative x, 1 positive x, 2
            // negative y, 3 positive y.
            blockSide = fixedX > 0 ? 1 : 0;
        }
        else
        {
            blockSide = fixedY > 0 ? 3 : 2;
        }

        return true;
    }

    /**
     * Tests the body's corners against the current collision line, lineX1/lineY1 to lineX2/lineY2,
     * and pushes moveX/moveY back onto the line's side. When pointProbe is true only the top-left
     * corner is tested, which is how point-sized probes work.
     */
    private static boolean resolveWallCollision(boolean pointProbe)
    {
        boolean collision = false;
        // The line direction is in whole pixels while corner offsets stay fixed-point, so the
        // projection below comes out in fixed-point units.
        int wallDirX = lineX2 - lineX1 >> 10;
        int wallDirY = lineY2 - lineY1 >> 10;
        int cornersX[] =
        {
            bodyLeft, bodyRight, bodyRight, bodyLeft
        };
        int cornersY[] =
        {
            bodyTop, bodyTop, bodyBottom, bodyBottom
        };

        int maxCorners = pointProbe ? 1 : cornersX.length;

        for (int i = 0; i < maxCorners; ++i)
        {
            int localX = cornersX[i] - lineX1;
            int localY = cornersY[i] - lineY1;
            int localToX = localX + moveX;
            int localToY = localY + moveY;
            // The sign of the cross product with the line direction tells which side of the
            // infinite line a corner is on, before and after the move.
            int crossStart = localX * wallDirY + localY * -wallDirX;
            int crossEnd = localToX * wallDirY + localToY * -wallDirX;

            // the corner crosses or touches the wall line
            if (crossStart == 0 || crossEnd == 0 || (crossStart ^ crossEnd) < 0)
            {
                // Projects the moved corner onto the line as a parameter times 1024; multiplying
                // by the direction gives the projected point in fixed-point units. Example:
                // direction (10, 0) and corner end (5120, 3072) give 512, the point (5120, 0).
                int wallDot = (localToX * wallDirX + localToY * wallDirY) / (wallDirX * wallDirX + wallDirY * wallDirY);

                // A line that is not horizontal limits x, one that is not vertical limits y, and a
                // slanted line limits both.
                if (wallDirY != 0)
                {
                    if (moveX != 0)
                    {
                        // The move on this axis becomes the distance to the projected point, plus
                        // one pixel back against the original motion.
                        moveX = moveX > 0 ? -1024 : 1024;
                    }

                    moveX += wallDirX * wallDot - localX;
                }

                if (wallDirX != 0)
                {
                    if (moveY != 0)
                    {
                        moveY = moveY > 0 ? -1024 : 1024;
                    }

                    moveY += wallDirY * wallDot - localY;
                }

                collision = true;
            }
        }

        // A line whose start point lies inside the moved box would pass between the corners, so
        // such a move is cancelled outright.
        if (!pointProbe && lineX1 >= bodyLeft + moveX && lineX1 <= bodyRight + moveX && lineY1 >= bodyTop + moveY && lineY1 <= bodyBottom + moveY)
        {
            moveX = 0;
            moveY = 0;
            collision = true;
        }

        return collision;
    }

    /**
     * Picks a target among live bodies carrying a flag in flagMask within rangeX and rangeY of an
     * origin: the screen centre lowered by 36 pixels for the player, the body itself for others.
     * With keepTarget an existing target is kept, except that the player drops one out of range.
     * Without keepTarget the scan starts after the current target, which cycles the player's
     * choice. Candidates must lie ahead and in line of sight. Returns a pool index or -1.
     */
    private static int findTarget(int entityID, int target, int rangeX, int rangeY, int flagMask, boolean keepTarget)
    {
        Sprite entity;
        int originX;
        int originY;

        if ((entity = entities[entityID]).depth == ENTITY_TYPE_PLAYER)
        {
            originX = SpriteCamera.cameraX + (Control.width >> 1) << 10;
            originY = SpriteCamera.cameraY + (Control.height >> 1) + 36 << 10;
        }
        else
        {
            originX = entity.prevX;
            originY = entity.prevY;
        }

        if (target >= 0 && keepTarget)
        {
            Sprite other = entities[target];

            // An ally whose target is the player, or an enemy targeting another enemy, is
            // following that body, so the choice stands.
            if (entity.depth == ENTITY_TYPE_ALLY && other.depth == ENTITY_TYPE_PLAYER || entity.depth == ENTITY_TYPE_ENEMY && other.depth == ENTITY_TYPE_ENEMY)
            {
                return target;
            }

            int distX = GameData.distance(originX, other.prevX);
            int distY = GameData.distance(originY, other.prevY);

            // The player drops a target that left the range box; other bodies keep theirs.
            if (entity.depth == ENTITY_TYPE_PLAYER && (distX > rangeX || distY > rangeY))
            {
                target = -1;
            }

            // A target within melee range is returned at once, skipping the squad and scan steps.
            if (distX <= meleeRangeX && distY <= meleeRangeY)
            {
                return target;
            }
        }

        // share the target of a squad member
        if (target < 0 && (entity.depth == ENTITY_TYPE_ENEMY || entity.depth == ENTITY_TYPE_ALLY))
        {
            // Walks the body's group with findEntityByID and copies a squad mate's target, unless
            // that mate is an ally targeting the player.
            for (int i = 0; (i = findEntityByID(entity.group, i)) >= 0; ++i)
            {
                Sprite member = entities[i];

                if (i != entityID && member.clipX >= 0 && (member.depth == ENTITY_TYPE_ENEMY || member.clipX != playerIndex))
                {
                    return member.clipX;
                }
            }
        }

        int dirX = 0, dirY = 0;

        if (entity.depth != ENTITY_TYPE_PROP)
        {
            // Facing vector from the direction code: 0, 4 and 7 face negative x; 1, 5 and 6
            // positive x; 2, 4 and 6 negative y; 3, 5 and 7 positive y.
            if (entity.originY == 0 || entity.originY == 4 || entity.originY == 7)
            {
                dirX -= 1024;
            }
            else if (entity.originY == 1 || entity.originY == 6 || entity.originY == 5)
            {
                dirX += 1024;
            }

            if (entity.originY == 2 || entity.originY == 4 || entity.originY == 6)
            {
                dirY -= 1024;
            }
            else if (entity.originY == 3 || entity.originY == 7 || entity.originY == 5)
            {
                dirY += 1024;
            }
        }

        // The scan makes entities.length - 1 steps starting after the current target, so the entry
        // just before the start, which is the target itself when there is one, is not visited.
        int best = target;
        int index = target + 1;

        if (index >= entities.length)
        {
            index = 0;
        }

        // Manhattan distance cap: only candidates no farther than the two ranges summed can win.
        int bestDistance = rangeX + rangeY;

        for (int i = 0; i < entities.length - 1; ++i)
        {
            Sprite other;

            if (((other = entities[index]).flags & 1) != 0 && index != entityID && other.scale > 0 && (other.flags & flagMask) != 0)
            {
                int distX = GameData.distance(other.prevX, originX);
                int distY = GameData.distance(other.prevY, originY);

                if (distX <= rangeX && distY <= rangeY)
                {
                    int dx = other.prevX - entity.prevX;
                    int dy = other.prevY - entity.prevY;
                    int dxAbs = dx < 0 ? -dx : dx;
                    int dyAbs = dy < 0 ? -dy : dy;

                    // only targets in front, unless this is a prop
                    if ((entity.depth == ENTITY_TYPE_PROP || dirX * dx + dirY * dy >= 0) && (!keepTarget || target < 0))
                    {
                        // A body within melee range wins at once.
                        if (dxAbs <= meleeRangeX && dyAbs <= meleeRangeY)
                        {
                            return index;
                        }

                        // Bodies with flag 0x800 need no line of sight. Others need the point
                        // probe (mode 34) to reach them without touching a collision line; the
                        // probe overwrites the shared moveX and moveY.
                        if ((other.flags & 0x800) != 0 || !moveEntityCollision(entityID, dx, dy, 34))
                        {
                            // Without keepTarget the first visible candidate after the current one
                            // wins, so each call steps to the next.
                            if (!keepTarget)
                            {
                                return index;
                            }

                            // <= lets a later candidate at equal distance replace an earlier one.
                            if (dxAbs + dyAbs <= bestDistance)
                            {
                                best = index;
                                bestDistance = dxAbs + dyAbs;
                            }
                        }
                    }
                }
            }

            ++index;

            if (index >= entities.length)
            {
                index = 0;
            }
        }

        return best;
    }

    /**
     * Recomputes the target status bits in hitFlags: 0x200 has a target, 0x800 within weapon range
     * (always set for the player), 0x400 within melee range. When the player newly gets 0x400, a
     * prop with ID 16 spawns, and updateProp keeps it on the player until the bit clears.
     */
    private static void updateEntityTarget(int entityID)
    {
        Sprite entity;
        int oldFlags = (entity = entities[entityID]).hitFlags;
        // Clears the three bits before recomputing; oldFlags keeps the previous state for the edge
        // test.
        entity.hitFlags &= ~0xE00;

        if (entity.clipX >= 0)
        {
            Sprite other = entities[entity.clipX];
            int dx = GameData.distance(entity.prevX, other.prevX);
            int dy = GameData.distance(entity.prevY, other.prevY);
            byte weaponIndex = soldierProfile[entity.pivotY + PROFILE_SOLDIER_WEAPON];
            // Weapon ranges are stored in pixels and shifted to fixed-point for the comparison.
            int weaponRangeX = weaponProfile[weaponIndex + PROFILE_WEAPON_RANGE_X] << 10;
            int weaponRangeY = weaponProfile[weaponIndex + PROFILE_WEAPON_RANGE_Y] << 10;
            entity.hitFlags |= 0x200;

            if (entity.depth == ENTITY_TYPE_PLAYER || dx <= weaponRangeX && dy <= weaponRangeY)
            {
                entity.hitFlags |= 0x800;
            }

            if (dx <= meleeRangeX && dy <= meleeRangeY)
            {
                entity.hitFlags |= 0x400;

                if (entityID == playerIndex && ((entity.hitFlags ^ oldFlags) & 0x400) != 0)
                {
                    spawnEntity(ENTITY_TYPE_PROP, 16, 9, 2, 0, entity.prevX, entity.prevY, 0, 0, 0, 13);
                }
            }
        }
    }

    /**
     * Removes entityID as the target of every pool entry, free ones included.
     */
    private static void clearEntityTargets(int entityID)
    {
        for (int i = 0; i < entities.length; ++i)
        {
            if (entities[i].clipX == entityID)
            {
                entities[i].clipX = -1;
            }
        }
    }

    /**
     * Moves the cursor to a new target: clears flag 4 on the old target, sets it on the new one
     * and shows the cursor. A negative entityID hides the cursor with flag 2 instead.
     */
    private static void setPlayerTarget(int entityID)
    {
        Sprite entity;

        if ((entity = entities[cursorIndex]).clipX >= 0)
        {
            entities[entity.clipX].flags &= ~4;
        }

        entity.clipX = entityID;

        if (entityID >= 0)
        {
            entity.flags &= ~2;
            // Restarts the cursor animation when it becomes visible.
            entity.setAnimation(entity.originX + entity.originY, 0, (entity.flags & 8) != 0, 0);
            entities[entity.clipX].flags |= 4;
            return;
        }

        entity.flags |= 2;
    }

    /**
     * Fires from entityID at targetID, or straight ahead for one screen size when targetID is
     * negative. A line-of-sight probe decides whether the shot is blocked and where the impact
     * prop (ID 48) appears. Damage lands only when shots is positive, the target is exposed and
     * the shooter's accuracy roll passes.
     */
    private static void fireShot(int entityID, int targetID, int shots)
    {
        Sprite fromEntity = entities[entityID];
        Sprite toEntity = null;
        int distX = 0;
        int distY = 0;

        if (targetID >= 0)
        {
            toEntity = entities[targetID];
            distX = toEntity.prevX - fromEntity.prevX;
            distY = toEntity.prevY - fromEntity.prevY;
            // Turns the shooter toward the target.
            fromEntity.originY = directionBetween(entityID, targetID, fromEntity.originX >= 0);
        }
        else
        {
            if (fromEntity.originY == 1 || fromEntity.originY == 6 || fromEntity.originY == 5)
            {
                distX = Control.width << 10;
            }
            else if (fromEntity.originY == 0 || fromEntity.originY == 4 || fromEntity.originY == 7)
            {
                distX = -Control.width << 10;
            }

            if (fromEntity.originY == 3 || fromEntity.originY == 7 || fromEntity.originY == 5)
            {
                distY = Control.height << 10;
            }
            else if (fromEntity.originY == 2 || fromEntity.originY == 4 || fromEntity.originY == 6)
            {
                distY = -Control.height << 10;
            }
        }

        // The probe's clipped move in moveX and moveY is where the shot stops, either at a line or
        // at the target's position.
        boolean blocked = moveEntityCollision(entityID, distX, distY, 34);
        // Impact offset: half a tile further when the shot travels toward positive x, and a tile
        // higher when it travels toward positive y.
        int bulletX = moveX + (moveX > 0 ? GameConstants.tileSize >> 1 << 10 : 0);
        int bulletY = moveY - (moveY > 0 ? GameConstants.tileSize << 10 : 0);

        if (toEntity != null && !blocked && shots > 0)
        {
            int behaviour = toEntity.frameSkip & 0xFFFF;

            // A target is exposed when not in cover (hitFlags 0x80 clear), when in animation base
            // 4, or, for non-players, while in behaviour 12 or 11. The roll passes when accuracy
            // is at least a random value from 0 to 127.
            if (((toEntity.hitFlags & 0x80) == 0 || toEntity.originX == 4 || toEntity.depth != ENTITY_TYPE_PLAYER && (behaviour == 12 || behaviour == 11))
                    && soldierProfile[fromEntity.pivotY + PROFILE_SOLDIER_ACCURACY] >= (Control.random.nextInt() & 0x7F))
            {
                byte weaponIndex = soldierProfile[fromEntity.pivotY + PROFILE_SOLDIER_WEAPON];
                int damage = weaponProfile[weaponIndex + PROFILE_WEAPON_DAMAGE];

                if (shots != 1)
                {
                    damage *= shots;
                }

                if (toEntity.depth != ENTITY_TYPE_PROP)
                {
                    // Armor scales damage by (255 - armor) / 128. Example: damage 20 against armor
                    // 0 takes 39, and against armor 127 takes 20.
                    toEntity.scale -= damage * (255 - (soldierProfile[toEntity.pivotY + PROFILE_SOLDIER_ARMOR] & 0xFF)) >> 7;
                }
                else
                {
                    // Props take four times the weapon damage.
                    toEntity.scale -= damage << 2;
                }

                if (toEntity.scale < 0)
                {
                    toEntity.scale = 0;
                }

                // The cheat restores full health after the hit rather than skipping it.
                if (Control.cheatsEnabled && toEntity.depth == ENTITY_TYPE_PLAYER && invulnerable)
                {
                    toEntity.scale = 256;
                }

                fromEntity.hitFlags |= 0x10;
            }

            // A target without a target of its own turns on the shooter.
            if (toEntity.clipX < 0)
            {
                toEntity.clipX = entityID;
            }
        }

        // With no target and a clear line, nothing is spawned.
        if (toEntity != null || blocked)
        {
            // Spawned one pixel above the impact point.
            spawnEntity(ENTITY_TYPE_PROP, 48, 1, 2, 0, fromEntity.prevX + bulletX, fromEntity.prevY + bulletY - 1024, 0, 0, 0, 7);
        }

        Control.queueKey(184550070, false, 0);
    }

    /**
     * Sets health to zero for every live body carrying a flag in flagMask whose collision box
     * touches the square of explosionRange around entityID. Any body matching flagMask must have a
     * collision entry, because pivotX is read without a check. The player is spared during a fade
     * and under the cheat.
     */
    private static void killEntitiesInRange(int entityID, int flagMask)
    {
        Sprite entity;
        int x1 = (entity = entities[entityID]).prevX - explosionRange;
        int x2 = entity.prevX + explosionRange;
        int y1 = entity.prevY - explosionRange;
        int y2 = entity.prevY + explosionRange;

        for (int i = 0; i < entities.length; ++i)
        {
            Sprite other;

            if (((other = entities[i]).flags & 1) != 0 && (StatePlay.fadeAmount == 0 || i != playerIndex) && (other.flags & flagMask) != 0)
            {
                int halfWidth = entityCollision[other.pivotX + ENTITY_COLLISION_WIDTH];
                int halfHeight = entityCollision[other.pivotX + ENTITY_COLLISION_HEIGHT];

                if (other.prevX + halfWidth >= x1 && other.prevX - halfWidth <= x2 && other.prevY + halfHeight >= y1 && other.prevY - halfHeight <= y2
                        && (!Control.cheatsEnabled || other.depth != ENTITY_TYPE_PLAYER || !invulnerable))
                {
                    other.scale = 0;
                }
            }
        }

        // Then queues an event through Control and calls SoundManager.vibrate.
        Control.queueKey(184550071, false, 1);
        SoundManager.vibrate(1000);
    }

    // bit 2: diagonal, bit 1: vertical axis / mixed signs, bit 0: positive
    private static int directionOf(int distX, int distY, boolean altDirection)
    {
        // Codes: 0 negative x, 1 positive x, 2 negative y, 3 positive y, 4 both negative, 5 both
        // positive, 6 positive x with negative y, 7 negative x with positive y. Without
        // altDirection an axis is dropped when it is under a quarter of the other. With
        // altDirection the smaller axis is dropped, so only exact ties stay diagonal.
        int direction = 0;
        int distXAbs = distX < 0 ? -distX : distX;
        int distYAbs = distY < 0 ? -distY : distY;

        // Example: (10, 3) stays diagonal without altDirection and gives 5. With altDirection, y
        // is dropped and the result is 1.
        if (distXAbs <= distYAbs << 2 && (!altDirection || distXAbs <= distYAbs))
        {
            if (distYAbs > distXAbs << 2 || altDirection && distYAbs > distXAbs)
            {
                distX = 0;
            }
        }
        else
        {
            distY = 0;
        }

        if (distX != 0 && distY != 0)
        {
            direction = 4;
        }

        if (distX == 0 || distY != 0 && (distX ^ distY) < 0)
        {
            direction |= 2;
        }

        if (distY > 0 || distY == 0 && distX > 0)
        {
            direction |= 1;
        }

        return direction;
    }

    /**
     * Direction from one body to another through directionOf, after first dropping an axis that is
     * under a quarter of the other; centered is passed on as altDirection.
     */
    private static int directionBetween(int fromEntityID, int toEntityID, boolean centered)
    {
        Sprite fromEntity = entities[fromEntityID];
        Sprite toEntity;
        int distX = (toEntity = entities[toEntityID]).prevX - fromEntity.prevX;
        int distY = toEntity.prevY - fromEntity.prevY;

        if (distX != 0 && distY != 0)
        {
            int distXAbs = distX < 0 ? -distX : distX;
            int distYAbs = distY < 0 ? -distY : distY;

            if (distXAbs > distYAbs << 2)
            {
                distY = 0;
            }
            else if (distYAbs > distXAbs << 2)
            {
                distX = 0;
            }
        }

        return directionOf(distX, distY, centered);
    }

    /**
     * Switches the followed body and the camera mode; mode 1 also resets the look-ahead offsets.
     * updatePlayerControl calls it with mode 1 and then 0, which recentres the camera and leaves
     * mode 0 set.
     */
    public static void setCameraTarget(int targetIndex, int mode)
    {
        cameraEntity = targetIndex;
        SpriteCamera.mode = mode;

        if (mode == 1)
        {
            cameraOffsetX = 0;
            cameraOffsetY = 0;
        }

        moveCamera(0, 0);
    }

    /**
     * Steps each look-ahead offset once toward the sign of its argument, within plus or minus the
     * maximum, then places the camera at the followed body plus the offsets. Passing the negated
     * current offset steps it back toward zero.
     */
    private static void moveCamera(int directionX, int directionY)
    {
        Sprite entity = entities[cameraEntity];

        // Only signs matter, and the limit is tested before the step, so an offset may pass the
        // maximum by less than one step.
        if (directionX > 0 && cameraOffsetX < cameraMaxX)
        {
            cameraOffsetX += cameraStepX;
        }
        else if (directionX < 0 && cameraOffsetX > -cameraMaxX)
        {
            cameraOffsetX -= cameraStepX;
        }

        if (directionY > 0 && cameraOffsetY < cameraMaxY)
        {
            cameraOffsetY += cameraStepY;
        }
        else if (directionY < 0 && cameraOffsetY > -cameraMaxY)
        {
            cameraOffsetY -= cameraStepY;
        }

        SpriteCamera.setPosition(entity.x + cameraOffsetX, entity.y + cameraOffsetY, 0);
    }

    /**
     * Returns the free cover prop nearest by pixel Manhattan distance, or -1. vertical selects IDs
     * 0, 2, 9 and 12, otherwise IDs 1 and 3, and a negative actionID accepts any group. Free means
     * no body is in it (clipY) and none is heading to it (clipX). Covers at the screen width plus
     * height or farther are never chosen.
     */
    private static int findClosestCover(int x, int y, int actionID, boolean vertical)
    {
        int index = -1;
        int dist = Control.width + Control.height;

        for (int i = 0; i < entities.length; ++i)
        {
            Sprite entity;

            if (((entity = entities[i]).flags & 1) != 0 && entity.depth == ENTITY_TYPE_PROP
                    && (vertical && (entity.bodyIndex == 0 || entity.bodyIndex == 2 || entity.bodyIndex == 9 || entity.bodyIndex == 12)
                    || !vertical && (entity.bodyIndex == 1 || entity.bodyIndex == 3))
                    && (actionID < 0 || entity.group == actionID) && entity.clipY < 0 && entity.clipX < 0)
            {
                int distX = GameData.distance(x, entity.x);
                int distY = GameData.distance(y, entity.y);

                if (dist > distX + distY)
                {
                    index = i;
                    dist = distX + distY;
                }
            }
        }

        return index;
    }

    /**
     * Moves a helper prop by walkStep in the held directions and keeps it inside a fixed-point
     * rectangle. It writes prevX, prevY, x and y directly, without collision or resorting.
     */
    private static void clampEntityToRect(int entityID, int x1, int y1, int x2, int y2)
    {
        Sprite entity = entities[entityID];

        // These masks are the ones updatePlayerControl reads as steps toward negative x, positive
        // x, negative y and positive y.
        if ((SoftKeys.heldMask & 0x92040) != 0)
        {
            entity.prevX -= walkStep;
        }
        else if ((SoftKeys.heldMask & 0x24820) != 0)
        {
            entity.prevX += walkStep;
        }

        if ((SoftKeys.heldMask & 0xE0100) != 0)
        {
            entity.prevY -= walkStep;
        }
        else if ((SoftKeys.heldMask & 0x3880) != 0)
        {
            entity.prevY += walkStep;
        }

        if (entity.prevX < x1)
        {
            entity.prevX = x1;
        }
        else if (entity.prevX > x2)
        {
            entity.prevX = x2;
        }

        if (entity.prevY < y1)
        {
            entity.prevY = y1;
        }
        else if (entity.prevY > y2)
        {
            entity.prevY = y2;
        }

        entity.x = entity.prevX >> 10;
        entity.y = entity.prevY >> 10;
    }

    // extraFlags: remaining shots (high 16 bits), time to the next shot (low 16 bits)
    private static int updateReload(int entityID, int elapsed)
    {
        // Advances the shot clock by elapsed and returns 1 when a shot is due, otherwise -1. While
        // shots remain, each shootTime interval spends one and carries the overshoot. When none
        // remain, hitFlags 0x100 toggles: entering reload loads RELOAD_PERIOD ticks into the same
        // counter, and leaving it restores FIRING_PERIOD shots, so a reload lasts RELOAD_PERIOD
        // times shootTime.
        Sprite entity;
        int weaponTime = (entity = entities[entityID]).extraFlags & 0xFFFF;
        int ammoCount = entity.extraFlags >> 16;
        int result = -1;

        if (ammoCount > 0)
        {
            if ((weaponTime -= elapsed) <= 0)
            {
                result = 1;
                // Example: shootTime 300, 50 left and 80 elapsed give -30, so the next shot is due
                // in 270.
                weaponTime = shootTime + weaponTime;

                if (--ammoCount < 0)
                {
                    ammoCount = 0;
                }
            }

            entity.extraFlags = ammoCount << 16 | weaponTime;
        }
        else
        {
            byte weaponIndex = soldierProfile[entity.pivotY + PROFILE_SOLDIER_WEAPON];

            if ((entity.hitFlags & 0x100) == 0)
            {
                entity.hitFlags |= 0x100;
                // Callers ignore the 1 returned during reload, because firing also needs bit 0x100
                // clear.
                entity.extraFlags = weaponProfile[weaponIndex + PROFILE_WEAPON_RELOAD_PERIOD] << 16 | shootTime;
            }
            else
            {
                entity.hitFlags &= ~0x100;
                entity.extraFlags = weaponProfile[weaponIndex + PROFILE_WEAPON_FIRING_PERIOD] << 16 | shootTime;

                if (entity.depth == ENTITY_TYPE_PLAYER)
                {
                    Control.queueKey(184550067, false, 1);
                }
            }
        }

        return result;
    }

    /**
     * Turns held keys into the player's action for this update: firing, throwing, using items,
     * opening the scope, taking and leaving cover, and walking. Steps go into gravity and speed
     * for updateEntities to apply. Afterwards it refreshes the target, the cursor and health
     * regeneration.
     */
    private static void updatePlayerControl(int entityID, int elapsed)
    {
        Sprite entity = entities[entityID];
        Sprite actor = entities[actorIndex];

        // While bits 0x10 or 0x20 are set, the body is on an automatic move and ignores input.
        if ((entity.flags & 0x30) != 0)
        {
            return;
        }

        entity.gravity = 0;
        entity.speed = 0;
        Sprite coverEntity = null;
        int direction = 0;
        short coverType = -1;
        int coverX = 0;
        int coverY = 0;

        // updateEntities sets clipY to blockSide << 16 | blockIndex after each walking step, so
        // bumping into something is what starts the cover logic. An unblocked move leaves -1,
        // because ORing into -1 changes nothing.
        if (entity.clipY >= 0)
        {
            // Indices at or past entities.length are wall cover, stored as entities.length plus a
            // wallCover offset.
            int coverIndex = entity.clipY & 0xFFFF;
            direction = entity.clipY >> 16;

            if (coverIndex < entities.length)
            {
                coverEntity = entities[coverIndex];
            }
            else
            {
                int wallIndex = coverIndex - entities.length;
                coverType = wallCover[wallIndex + WALL_COVER_TYPE];
                coverX = wallCover[wallIndex + WALL_COVER_X] << 10;
                coverY = wallCover[wallIndex + WALL_COVER_Y] << 10;
            }
        }

        // 36, 40 and 44 are the reload counterparts of 12, 16 and 20. Without reload bit 0x100,
        // the final else branch maps them back.
        if (entity.originX != 36 && entity.originX != 40 && entity.originX != 44 || (entity.hitFlags & 0x100) != 0)
        {
            // Fire key: when the helper prop is visible, its ID decides what the key does.
            if ((SoftKeys.heldMask & 0x8010) != 0)
            {
                if ((actor.flags & 2) == 0)
                {
                    // Helper 55: throw toward it with animation 24; updateEntityState spawns the
                    // thrown prop when that animation ends.
                    if (actor.bodyIndex == 55)
                    {
                        entity.originX = 24;
                        entity.flags &= ~8;
                        entity.originY = directionBetween(entityID, actorIndex, entity.originX >= 0);
                        // The top 16 bits of flags count item uses; this decrements them and keeps
                        // the low bits.
                        entity.flags = (entity.flags >> 16) - 1 << 16 | entity.flags & 0xFFFF;
                        actor.flags |= 2;
                    }
                    else if (actor.bodyIndex == 57)
                    {
                        // Helper 57, the scope: a shot needs the cooldown spent and the scope in
                        // state 1. It sets a kick offset and kills the locked target outright.
                        if (entity.timer <= 0 && actor.extraFlags == 1)
                        {
                            actor.extraFlags = 2;
                            actor.offsetY = -Control.height >> 4;

                            // Cursor flag 8 is the lock that updateScopeTarget sets.
                            if (actor.clipX >= 0 && (entities[cursorIndex].flags & 8) != 0)
                            {
                                entities[actor.clipX].scale = 0;
                                actor.clipX = -1;
                                setPlayerTarget(-1);
                            }

                            Control.queueKey(184550068, false, 1);
                            // weaponProfile[8] is the RELOAD_PERIOD field of the weapon at offset
                            // 7, so the cooldown is that count times shootTime; updateProp's HUD
                            // bar divides by the same product.
                            entity.timer = shootTime * weaponProfile[8];
                        }
                    }
                    else
                    {
                        // Any other helper (56): start lob animation 32 facing the helper; the
                        // thrown prop spawns when the animation ends.
                        entity.originX = 32;
                        entity.flags &= ~8;
                        entity.originY = directionOf(actor.prevX - entity.prevX, actor.prevY - entity.prevY, entity.originX >= 0);
                        actor.flags |= 2;
                    }

                    // Releasing the key makes one press act once.
                    SoftKeys.releaseKey(32784);
                    updateHud();
                }
                else if (entity.clipX >= 0 && (entity.hitFlags & 0x400) != 0)
                {
                    // With no visible helper, a target within melee range is killed outright with
                    // animation 48.
                    entity.originX = 48;
                    entity.flags &= ~8;
                    entity.originY = directionOf(entities[entity.clipX].prevX - entity.prevX, entities[entity.clipX].prevY - entity.prevY, entity.originX >= 0);
                    entities[entity.clipX].scale = 0;
                    SoftKeys.releaseKey(32784);
                }
                else if (entity.originX != 36 && entity.originX != 40 && entity.originX != 44)
                {
                    // While reloading, a reload pose is shown: at wall cover the player first
                    // walks to targetX1/targetY1, in entity cover it uses 40, and out of cover 36.
                    if ((entity.hitFlags & 0x100) != 0)
                    {
                        if ((entity.hitFlags & 0x80) != 0)
                        {
                            if (coverType >= 0)
                            {
                                if (entity.prevX == targetX1 && entity.prevY == targetY1)
                                {
                                    entity.originX = 44;
                                    entity.originY = direction;
                                }
                                else
                                {
                                    moveTowards(entityID, targetX1, targetY1, 3, walkStep);
                                }
                            }
                            else
                            {
                                entity.originX = 40;
                            }
                        }
                        else
                        {
                            entity.originX = 36;
                        }

                        entity.flags |= 8;
                    }
                    else if (entity.originX != 4)
                    {
                        // At wall cover the player steps out to targetX2/targetY2 before taking
                        // the firing pose. fireShot with 0 shots only plays the shot; damage comes
                        // from updateReload in updateEntityState.
                        if (coverType >= 0 && (entity.prevX != targetX2 || entity.prevY != targetY2))
                        {
                            moveTowards(entityID, targetX2, targetY2, 3, walkStep);
                        }
                        else
                        {
                            entity.originX = 4;
                            entity.flags |= 8;

                            // In cover with no target, the shot goes the way the cover faces.
                            if (entity.clipY >= 0 && entity.clipX < 0)
                            {
                                entity.originY = direction;
                            }

                            fireShot(entityID, entity.clipX, 0);
                        }
                    }
                }
            }
            else if ((SoftKeys.heldMask & 0x200) != 0)
            {
                // Use key: hides the throw marker if shown. Otherwise, with uses left, bit 0x1000
                // brings up the marker and bit 0x2000 spawns props 49 and 63 at the player and
                // empties the counter.
                if ((actor.flags & 2) == 0)
                {
                    if (actor.bodyIndex == 55)
                    {
                        actor.flags |= 2;
                    }
                }
                else if (entity.flags >> 16 > 0)
                {
                    if ((entity.flags & 0x1000) != 0)
                    {
                        if ((entity.hitFlags & 0x80) == 0)
                        {
                            entity.originX = 12;
                            entity.flags |= 8;
                        }

                        actor.bodyIndex = 55;
                        actor.originX = 28;
                        actor.originY = 0;
                        actor.setAnimation(actor.originX + actor.originY, 0, (actor.flags & 8) != 0, 0);
                        actor.flags &= ~2;
                        // 30720 is 30 pixels in fixed-point; the marker starts that far ahead in
                        // the facing direction.
                        actor.prevX = entity.prevX;
                        actor.prevY = entity.prevY;

                        if (entity.originY == 0 || entity.originY == 4 || entity.originY == 7)
                        {
                            actor.prevX -= 30720;
                        }
                        else if (entity.originY == 1 || entity.originY == 6 || entity.originY == 5)
                        {
                            actor.prevX += 30720;
                        }

                        if (entity.originY == 2 || entity.originY == 4 || entity.originY == 6)
                        {
                            actor.prevY -= 30720;
                        }
                        else if (entity.originY == 3 || entity.originY == 7 || entity.originY == 5)
                        {
                            actor.prevY += 30720;
                        }

                        actor.x = actor.prevX >> 10;
                        actor.y = actor.prevY >> 10;
                    }
                    else if ((entity.flags & 0x2000) != 0)
                    {
                        spawnEntity(ENTITY_TYPE_PROP, 49, 1, 2, 0, entity.prevX, entity.prevY + 1024, 0, 0, 0, 4);
                        // Prop 63 is spawned on the last row and then moved up by writing prevY
                        // and y directly, without updateEntitySort.
                        int portalIndex = spawnEntity(ENTITY_TYPE_PROP, 63, 1, 2, 0, entity.prevX, GameConstants.pixelHeight - 1 << 10, 0, 0, 0, 10);

                        // Checked because a full pool returns entities.length.
                        if (portalIndex < entities.length)
                        {
                            entities[portalIndex].prevY = entity.prevY + 1024;
                            entities[portalIndex].y = entities[portalIndex].prevY >> 10;
                        }

                        // Clears the use counter.
                        entity.flags &= 0xFFFF;
                    }
                }

                SoftKeys.releaseKey(512);
                updateHud();
            }
            else if ((SoftKeys.heldMask & 0x100000) != 0)
            {
                // Scope key: closes an open scope (state 3) or hides helper 56. Otherwise bit
                // 0x4000 opens the scope and bit 0x8000 shows helper 56 ahead of the player.
                if ((actor.flags & 2) == 0)
                {
                    if (actor.bodyIndex == 57)
                    {
                        actor.clipX = -1;
                        setPlayerTarget(-1);
                        actor.extraFlags = 3;
                    }
                    else if (actor.bodyIndex == 56)
                    {
                        actor.flags |= 2;
                    }
                }
                else if ((entity.flags & 0x4000) != 0)
                {
                    if ((entity.hitFlags & 0x80) == 0)
                    {
                        entity.originX = 16;
                        entity.flags |= 8;
                    }

                    // The scope starts at the screen centre, slid one screen height down through
                    // offsetY, which updateProp then halves toward zero.
                    actor.x = SpriteCamera.cameraX + (Control.width >> 1);
                    actor.y = SpriteCamera.cameraY + (Control.height >> 1);
                    actor.prevX = actor.x << 10;
                    actor.prevY = actor.y << 10;
                    actor.offsetX = 0;
                    actor.offsetY = Control.height;
                    // velocityX/Y and targetX/Y become the rectangle that clampEntityToRect keeps
                    // the scope in: the current screen, stretched one screen further in the facing
                    // direction.
                    actor.velocityX = SpriteCamera.cameraX << 10;
                    actor.velocityY = SpriteCamera.cameraY << 10;
                    actor.targetX = SpriteCamera.cameraX + Control.width << 10;
                    actor.targetY = SpriteCamera.cameraY + Control.height << 10;

                    if (entity.originY == 0 || entity.originY == 4 || entity.originY == 7)
                    {
                        actor.velocityX -= Control.width << 10;
                    }
                    else if (entity.originY == 1 || entity.originY == 6 || entity.originY == 5)
                    {
                        actor.targetX += Control.width << 10;
                    }

                    if (entity.originY == 2 || entity.originY == 4 || entity.originY == 6)
                    {
                        actor.velocityY -= Control.height << 10;
                    }
                    else if (entity.originY == 3 || entity.originY == 7 || entity.originY == 5)
                    {
                        actor.targetY += Control.height << 10;
                    }

                    actor.extraFlags = 0;
                    actor.bodyIndex = 57;
                    actor.originX = 29;
                    actor.originY = 0;
                    actor.setAnimation(actor.originX + actor.originY, 0, (actor.flags & 8) != 0, 0);
                    // Mode 1 resets the look-ahead, then mode 0 is left active with the scope as
                    // camera target.
                    setCameraTarget(actorIndex, 1);
                    setCameraTarget(actorIndex, 0);
                    actor.clipX = -1;
                    setPlayerTarget(-1);
                    entity.timer = 0;
                    actor.flags &= ~2;
                }
                else if ((entity.flags & 0x8000) != 0)
                {
                    entity.originX = 12;
                    entity.flags |= 8;
                    actor.bodyIndex = 56;
                    actor.originX = 27;
                    actor.originY = 0;
                    actor.setAnimation(actor.originX + actor.originY, 0, (actor.flags & 8) != 0, 0);
                    actor.flags &= ~2;
                    actor.prevX = entity.prevX;
                    actor.prevY = entity.prevY;

                    if (entity.originY == 0 || entity.originY == 4 || entity.originY == 7)
                    {
                        actor.prevX -= 30720;
                    }
                    else if (entity.originY == 1 || entity.originY == 6 || entity.originY == 5)
                    {
                        actor.prevX += 30720;
                    }

                    if (entity.originY == 2 || entity.originY == 4 || entity.originY == 6)
                    {
                        actor.prevY -= 30720;
                    }
                    else if (entity.originY == 3 || entity.originY == 7 || entity.originY == 5)
                    {
                        actor.prevY += 30720;
                    }

                    actor.x = actor.prevX >> 10;
                    actor.y = actor.prevY >> 10;
                }

                SoftKeys.releaseKey(1048576);
                updateHud();
            }
            else if ((actor.flags & 2) == 0)
            {
                // Helper visible and no key pressed: a closed scope (state 4) hands the camera
                // back to the player and hides itself; otherwise the scope cooldown runs down.
                if (actor.bodyIndex == 57)
                {
                    if (actor.extraFlags == 4)
                    {
                        actor.offsetX = 0;
                        actor.offsetY = 0;
                        setCameraTarget(playerIndex, 1);
                        setCameraTarget(playerIndex, 0);
                        actor.flags |= 2;
                        entities[cursorIndex].flags &= ~8;
                        entity.originX = 12;
                        entity.flags |= 8;
                        updateHud();
                    }
                    else if (entity.timer > 0)
                    {
                        entity.timer -= elapsed;

                        if (entity.timer < 0)
                        {
                            entity.timer = 0;
                        }
                    }
                }
            }
            else if (entity.originX == 32)
            {
                int[] frames;

                // frameData[0][4] equals frameData[0][11] when the animation has finished; other
                // code reads these as the current frame and the frame count.
                if ((frames = entity.frameData[0])[4] == frames[11])
                {
                    entity.originX = 12;
                    entity.flags |= 8;
                    int dir = directionOf(actor.prevX - entity.prevX, actor.prevY - entity.prevY, entity.originX >= 0);
                    int offsetX = 0;
                    int offsetY = 0;

                    // 15360 is 15 pixels; the thrown prop starts that far from the player toward
                    // the helper.
                    if (dir == 0 || dir == 4 || dir == 7)
                    {
                        offsetX = -15360;
                    }
                    else if (dir == 1 || dir == 6 || dir == 5)
                    {
                        offsetX = 15360;
                    }

                    if (dir == 2 || dir == 4 || dir == 6)
                    {
                        offsetY = -15360;
                    }
                    else if (dir == 3 || dir == 7 || dir == 5)
                    {
                        offsetY = 15360;
                    }

                    int grenadeIndex = spawnEntity(ENTITY_TYPE_PROP, 50, 9, 2, 0, entity.prevX + offsetX, entity.prevY + offsetY, 0, 0, 0, 8);

                    // With the pool full there is no grenade to send.
                    if (grenadeIndex < entities.length)
                    {
                        Sprite grenade = entities[grenadeIndex];
                        // Arcs at twice walking speed. extraFlags packs the flight length in
                        // pixels (high 16 bits), peak height 3 and landing height 18. The landing
                        // height matches the starting offsetY of -18, so the drawn height eases
                        // from -18 to 0.
                        moveTowards(grenadeIndex, actor.prevX, actor.prevY, 4, walkStep << 1);
                        int dist = (GameData.distance(grenade.prevX, grenade.velocityX) + GameData.distance(grenade.prevY, grenade.velocityY) >> 10) + 1;
                        grenade.offsetY = -18;
                        grenade.extraFlags = dist << 16 | 0x300 | 0x12;
                    }
                }
            }
            else if (entity.clipY >= 0 && (entity.originX == 8 || entity.originX == 0 || entity.originX == 12 || entity.originX == 4))
            {
                if (coverEntity != null)
                {
                    // IDs 21, 18 and 20 are collected: they set a flag bit and are removed. Every
                    // other ID is entered as cover.
                    if (coverEntity.bodyIndex != 21 && coverEntity.bodyIndex != 18 && coverEntity.bodyIndex != 20)
                    {
                        // Leaves cover if another body holds it or the push direction does not fit
                        // it. IDs 0, 2, 9 and 12 need direction 2 or 3, and IDs 1 and 3 need 0 or
                        // 1.
                        if (coverEntity.clipY >= 0 && coverEntity.clipY != entityID
                                || (coverEntity.bodyIndex != 0 && coverEntity.bodyIndex != 2 && coverEntity.bodyIndex != 9 && coverEntity.bodyIndex != 12 || direction != 2 && direction != 3)
                                && (coverEntity.bodyIndex != 1 && coverEntity.bodyIndex != 3 || direction != 1 && direction != 0))
                        {
                            entity.clipY = -1;
                            coverEntity.clipY = -1;
                            entity.hitFlags &= ~0x80;
                        }
                        else
                        {
                            if ((entity.hitFlags & 0x100) != 0)
                            {
                                entity.originX = 40;
                            }
                            else
                            {
                                entity.originX = 16;
                            }

                            entity.flags |= 8;
                            entity.originY = direction;
                            entity.timer = 0;
                            entity.velocityY = 0;

                            // For IDs 1 and 3 the body moves to one pixel below the cover's y, and
                            // offsetY shifts the drawing back so the sprite does not jump.
                            // velocityY keeps the shift so it can be undone later.
                            if (coverEntity.bodyIndex == 1 || coverEntity.bodyIndex == 3)
                            {
                                entity.velocityY = entity.prevY - coverEntity.prevY - 1024;
                                entity.offsetY = entity.velocityY >> 10;
                                moveEntity(entityID, 0, -entity.velocityY, 0);
                                entities[markerIndex].offsetY = entity.offsetY;
                                entities[markerIndex].prevX = entity.prevX;
                                entities[markerIndex].prevY = entity.prevY;
                                entities[markerIndex].x = entity.x;
                                entities[markerIndex].y = entity.y;
                            }

                            // Crossing distance: both half sizes plus two pixels, so the body ends
                            // clear on the far side.
                            int reachX = entityCollision[coverEntity.pivotX + ENTITY_COLLISION_WIDTH] + entityCollision[entity.pivotX + ENTITY_COLLISION_WIDTH] + 2048;
                            int reachY = entityCollision[coverEntity.pivotX + ENTITY_COLLISION_HEIGHT] + entityCollision[entity.pivotX + ENTITY_COLLISION_HEIGHT] + 2048;
                            entity.targetX = 0;
                            entity.targetY = 0;

                            if (direction == 1)
                            {
                                entity.targetX = reachX;
                            }
                            else if (direction == 3)
                            {
                                entity.targetY = reachY;
                            }
                            else if (direction == 0)
                            {
                                entity.targetX = -reachX;
                            }
                            else if (direction == 2)
                            {
                                entity.targetY = -reachY;
                            }

                            // Marks the cover as occupied, so findClosestCover and other bodies
                            // skip it.
                            coverEntity.clipY = entityID;
                            entity.hitFlags |= 0x80;
                        }
                    }
                    else
                    {
                        // Sets bit 0x1000 << (originY - 3) of flags, so a collected item's originY
                        // of 3 to 6 gives bits 0x1000 to 0x8000. ID 21 also sets the use counter
                        // to 3.
                        entity.flags |= 4096 * (1 << coverEntity.originY - 3);

                        if (coverEntity.bodyIndex == 21)
                        {
                            entity.flags = 0x30000 | entity.flags & 0xFFFF;
                        }

                        // The collected prop is removed from the pool.
                        removeEntity(entity.clipY & 0xFFFF);
                        entity.clipY = -1;
                        updateHud();
                    }
                }
                else
                {
                    // pick the side of the wall cover to lean out from
                    if (direction == 3)
                    {
                        // Each wall cover type 0 to 3 turns two approach directions into a lean
                        // direction; other combinations keep the direction.
                        if (coverType == 3)
                        {
                            direction = 1;
                        }
                        else if (coverType == 0)
                        {
                            direction = 0;
                        }
                    }
                    else if (direction == 1)
                    {
                        if (coverType == 1)
                        {
                            direction = 3;
                        }
                        else if (coverType == 0)
                        {
                            direction = 2;
                        }
                    }
                    else if (direction == 2)
                    {
                        if (coverType == 2)
                        {
                            direction = 1;
                        }
                        else if (coverType == 1)
                        {
                            direction = 0;
                        }
                    }
                    else if (direction == 0)
                    {
                        if (coverType == 2)
                        {
                            direction = 3;
                        }
                        else if (coverType == 3)
                        {
                            direction = 2;
                        }
                    }

                    // Stores the chosen direction back in clipY's high half.
                    entity.clipY = direction << 16 | entity.clipY & 0xFFFF;

                    // For directions 2 and 3 both spots share the player's y and lie 18 pixels
                    // either side of the cover point in x; for 0 and 1 they share x and differ in
                    // y. The cover type decides which side is the cover spot.
                    if (direction != 1 && direction != 0)
                    {
                        targetY1 = entity.prevY;
                        targetY2 = entity.prevY;

                        if (coverType != 2 && coverType != 3)
                        {
                            targetX1 = coverX - 18432;
                            targetX2 = coverX + 18432;
                        }
                        else
                        {
                            targetX1 = coverX + 18432;
                            targetX2 = coverX - 18432;
                        }
                    }
                    else
                    {
                        targetX1 = entity.prevX;
                        targetX2 = entity.prevX;

                        if (coverType != 2 && coverType != 1)
                        {
                            targetY1 = coverY - 18432;
                            targetY2 = coverY + 18432;
                        }
                        else
                        {
                            targetY1 = coverY + 18432;
                            targetY2 = coverY - 18432;
                        }
                    }

                    // At the cover spot the lean pose is taken and bit 0x80 marks being in cover;
                    // until then the player walks there.
                    if (entity.prevX == targetX1 && entity.prevY == targetY1)
                    {
                        if ((entity.hitFlags & 0x100) != 0)
                        {
                            entity.originX = 44;
                        }
                        else
                        {
                            entity.originX = 20;
                        }

                        entity.flags |= 8;
                        entity.originY = direction;
                        entity.hitFlags |= 0x80;
                    }
                    else
                    {
                        moveTowards(entityID, targetX1, targetY1, 3, walkStep);
                    }
                }
            }
            else if (entity.originX != 16 && entity.originX != 40)
            {
                // Free walking: each held direction key adds a step, using diagonalStep when both
                // axes are held.
                if (entity.originX != 20 && entity.originX != 44)
                {
                    if ((entity.hitFlags & 0x100) != 0)
                    {
                        entity.originX = 36;
                    }
                    else
                    {
                        entity.originX = 12;
                    }

                    entity.flags |= 8;
                    int step = walkStep;

                    if (((SoftKeys.heldMask & 0x92040) != 0 || (SoftKeys.heldMask & 0x24820) != 0) && ((SoftKeys.heldMask & 0xE0100) != 0 || (SoftKeys.heldMask & 0x3880) != 0))
                    {
                        step = diagonalStep;
                    }

                    if ((SoftKeys.heldMask & 0x92040) != 0)
                    {
                        entity.gravity -= step;
                    }
                    else if ((SoftKeys.heldMask & 0x24820) != 0)
                    {
                        entity.gravity += step;
                    }

                    if ((SoftKeys.heldMask & 0xE0100) != 0)
                    {
                        entity.speed -= step;
                    }
                    else if ((SoftKeys.heldMask & 0x3880) != 0)
                    {
                        entity.speed += step;
                    }
                }
                else if ((SoftKeys.heldMask & 0xF79E0) != 0 && (direction == 3 && (SoftKeys.heldMask & 0x3880) == 0 || direction == 1 && (SoftKeys.heldMask & 0x24820) == 0
                        || direction == 2 && (SoftKeys.heldMask & 0xE0100) == 0 || direction == 0 && (SoftKeys.heldMask & 0x92040) == 0))
                {
                    // While leaning at wall cover, any direction key other than the one toward the
                    // wall leaves cover.
                    entity.originX = 12;
                    entity.flags |= 8;
                    entity.clipY = -1;
                    entity.hitFlags &= ~0x80;
                }
            }
            else if (entity.timer >= holdKeyTime)
            {
                // Holding toward the cover for holdKeyTime starts the two-part crossing (56, then
                // 60) and hides the marker.
                entity.timer = 0;
                entity.originX = 56;
                entity.flags &= ~8;
                entity.clipY = -1;
                coverEntity.clipY = -1;
                entity.hitFlags &= ~0x80;
                entities[markerIndex].flags |= 2;
            }
            else if ((SoftKeys.heldMask & 0xE0100) != 0 && direction == 2 || (SoftKeys.heldMask & 0x24820) != 0 && direction == 1
                    || (SoftKeys.heldMask & 0x3880) != 0 && direction == 3 || (SoftKeys.heldMask & 0x92040) != 0 && direction == 0)
            {
                // Pushing toward the cover adds up time; anything else resets it.
                entity.timer += elapsed;
            }
            else
            {
                entity.timer = 0;

                if ((SoftKeys.heldMask & 0xF79E0) != 0)
                {
                    entity.originX = 12;
                    entity.flags |= 8;
                    // Leaving cover undoes the earlier vertical shift and clears the draw offsets
                    // of both the player and the marker.
                    moveEntity(entityID, 0, entity.velocityY, 0);
                    entity.offsetX = 0;
                    entity.offsetY = 0;
                    entities[markerIndex].offsetX = 0;
                    entities[markerIndex].offsetY = 0;
                    entities[markerIndex].prevX = entity.prevX;
                    entities[markerIndex].prevY = entity.prevY;
                    entities[markerIndex].x = entity.x;
                    entities[markerIndex].y = entity.y;
                    entity.clipY = -1;
                    coverEntity.clipY = -1;
                    entity.hitFlags &= ~0x80;
                }
            }
        }
        else
        {
            // Reload finished while in a reload pose: return to the matching normal pose.
            if (entity.originX == 36)
            {
                entity.originX = 12;
            }
            else if (entity.originX == 40)
            {
                entity.originX = 16;
            }
            else
            {
                entity.originX = 20;
            }

            entity.flags |= 8;
        }

        // Any step means walking, facing the step's direction.
        if (entity.gravity != 0 || entity.speed != 0)
        {
            entity.originX = 8;
            entity.originY = directionOf(entity.gravity, entity.speed, entity.originX >= 0);
        }

        // Key 0x400 cycles to the next target with mask 320 (enemies plus flag 256); otherwise the
        // current target is kept with mask 64.
        if ((SoftKeys.heldMask & 0x400) != 0)
        {
            entity.clipX = findTarget(entityID, entity.clipX, targetRangeX, targetRangeY, 320, false);
            SoftKeys.releaseKey(1024);
        }
        else
        {
            entity.clipX = findTarget(entityID, entity.clipX, targetRangeX, targetRangeY, 64, true);
        }

        updateEntityTarget(entityID);

        // The cursor follows the player's target, except while the scope is open, when
        // updateScopeTarget drives it.
        if (entities[cursorIndex].clipX != entity.clipX && ((actor.flags & 2) != 0 || actor.bodyIndex != 57))
        {
            setPlayerTarget(entity.clipX);
        }

        regenTimer -= elapsed;

        if (regenTimer <= 0)
        {
            // Carries the overshoot so heals keep an even rate; health is capped at 256.
            regenTimer = regenPeriod + regenTimer;
            entity.scale += regenAmount;

            if (entity.scale > 256)
            {
                entity.scale = 256;
            }
        }
    }

    /**
     * Per-update logic for soldiers. It finishes special animations (crossing, throwing, melee),
     * runs the player's input or the AI behaviour chosen by FlowManager, then fires when in the
     * firing pose and updateReload says a shot is due. Branches set originX and flags bit 8, and
     * updateEntities restarts the animation when they change.
     */
    private static void updateEntityState(int entityID, int elapsed)
    {
        Sprite entity = entities[entityID];

        // During a fade every body freezes in animation 12 with no pending move, except a camera
        // target that is not the player.
        if (StatePlay.fadeAmount != 0 && (entityID != cameraEntity || entityID == playerIndex))
        {
            entity.originX = 12;
            entity.flags |= 8;
            entity.flags &= ~0x30;
            entity.gravity = 0;
            entity.speed = 0;
            entity.velocityX = entity.prevX;
            entity.velocityY = entity.prevY;
            return;
        }

        // 56 and 60 are the two halves of crossing a cover. During 56 the drawn sprite slides
        // toward targetX/targetY while the body stays put. At its end the body jumps twice that
        // distance, and 60 slides the drawing from behind to the landing point.
        if (entity.originX == 56 || entity.originX == 60)
        {
            int[] frames = entity.frameData[0];
            int frame = frames[4];
            int frameCount = frames[11];

            if (frame == frameCount)
            {
                if (entity.originX == 56)
                {
                    entity.originX = 60;
                    entity.flags &= ~8;
                    entity.offsetX = -entity.offsetX;
                    // velocityY, the vertical shift from entering cover, is added twice because it
                    // was part of the offset being negated.
                    entity.offsetY = -entity.offsetY + (entity.velocityY >> 10 << 1);
                    moveEntity(entityID, entity.targetX << 1, entity.targetY << 1, 0);
                    return;
                }

                entity.originX = 12;
                entity.flags |= 8;
                entity.clipY = -1;
                entity.offsetX = 0;
                entity.offsetY = 0;
                // At the end the cover shift is undone and, for the player, the marker is moved
                // back and shown.
                moveEntity(entityID, 0, entity.velocityY, 0);

                if (entity.depth == ENTITY_TYPE_PLAYER)
                {
                    entities[markerIndex].offsetX = 0;
                    entities[markerIndex].offsetY = 0;
                    entities[markerIndex].prevX = entity.prevX;
                    entities[markerIndex].prevY = entity.prevY;
                    entities[markerIndex].x = entity.x;
                    entities[markerIndex].y = entity.y;
                    entities[markerIndex].flags &= ~2;
                    return;
                }
            }
            else
            {
                if (entity.originX == 56)
                {
                    // Linear slide: offset = target * frame / frameCount, plus the cover shift.
                    entity.offsetX = (entity.targetX >> 10) * frame / frameCount;
                    entity.offsetY = (entity.targetY >> 10) * frame / frameCount + (entity.velocityY >> 10);
                    return;
                }

                // sign nudges the final offset by one pixel; it is negative when both targets are
                // zero or less.
                int sign = entity.targetX <= 0 && entity.targetY <= 0 ? -1 : 1;
                int dx = entity.targetX >> 10;
                int dy = entity.targetY >> 10;
                entity.offsetX = dx * frame / frameCount - dx + sign;
                entity.offsetY = dy * frame / frameCount - dy + sign + (entity.velocityY >> 10);
            }

            return;
        }

        if (entity.originX == 24)
        {
            int[] frames;

            // When throw animation 24 ends, a prop with ID 45 is thrown at walkStep toward the
            // helper for the player, or toward the target for AI.
            if ((frames = entity.frameData[0])[4] == frames[11])
            {
                entity.originX = 28;
                entity.flags &= ~8;
                int grenadeIndex = spawnEntity(ENTITY_TYPE_PROP, 45, 9, 2, 0, entity.prevX, entity.prevY, 0, 0, 0, 11);

                // With the pool full there is no grenade to send.
                if (grenadeIndex < entities.length)
                {
                    Sprite grenade = entities[grenadeIndex];

                    if (entity.depth == ENTITY_TYPE_PLAYER)
                    {
                        moveTowards(grenadeIndex, entities[actorIndex].prevX, entities[actorIndex].prevY, 4, walkStep);
                    }
                    else
                    {
                        moveTowards(grenadeIndex, entities[entity.clipX].prevX, entities[entity.clipX].prevY, 4, walkStep);
                    }

                    int dist = (GameData.distance(grenade.velocityX, grenade.prevX) + GameData.distance(grenade.velocityY, grenade.prevY) >> 10) + 1;
                    // throwRange is a quarter of width plus height. Throws longer than half of it
                    // have their steps scaled by dist / throwRange, slower up to throwRange and
                    // faster beyond it. Example: a 240 by 320 screen gives 140, so a 100-pixel
                    // throw moves at 100/140 of its step.
                    int throwRange = Control.width + Control.height >> 2;

                    if (dist > throwRange >> 1)
                    {
                        grenade.gravity = grenade.gravity * dist / throwRange;
                        grenade.speed = grenade.speed * dist / throwRange;
                    }

                    grenade.offsetY = -36;
                    // Peak height 0x32 and landing height 0x24; the landing height matches the
                    // starting offsetY of -36.
                    grenade.extraFlags = dist << 16 | 0x3200 | 0x24;
                }
                updateHud();
            }

            return;
        }

        if (entity.originX == 28 || entity.originX == 48)
        {
            int[] frames;

            if ((frames = entity.frameData[0])[4] == frames[11])
            {
                entity.originX = 12;
                entity.flags |= 8;
            }

            return;
        }

        Sprite target = null;
        Sprite other = null;
        boolean followingLeader = false;

        if (entity.depth == ENTITY_TYPE_PLAYER)
        {
            updatePlayerControl(entityID, elapsed);
        }
        else
        {
            // Behaviour number in the low half of frameSkip; the high half keeps the previous one.
            int behaviour = entity.frameSkip & 0xFFFF;
            int dirX = 0, dirY = 0, dirXAbs = 0, dirYAbs = 0;

            // Enemies search for flag 128 (the player and allies), allies for flag 64 (enemies).
            if (entity.depth == ENTITY_TYPE_ENEMY)
            {
                entity.clipX = findTarget(entityID, entity.clipX, targetRangeX, targetRangeY, 128, true);
            }
            else
            {
                entity.clipX = findTarget(entityID, entity.clipX, targetRangeX, targetRangeY, 64, true);
            }

            updateEntityTarget(entityID);
            // The high half of hitFlags is rebuilt each update from the target's low half, so a
            // body can read its target's status bits.
            entity.hitFlags &= 0xFFFF;

            if (entity.clipX >= 0)
            {
                if ((target = entities[entity.clipX]).clipX >= 0)
                {
                    other = entities[target.clipX];
                }

                dirX = target.prevX - entity.prevX;
                dirY = target.prevY - entity.prevY;
                dirXAbs = dirX < 0 ? -dirX : dirX;
                dirYAbs = dirY < 0 ? -dirY : dirY;
                entity.hitFlags |= (target.hitFlags & 0xFFFF) << 16;
                // following a squad mate: act on the squad mate's target
                followingLeader = entity.depth == ENTITY_TYPE_ALLY && target.depth == ENTITY_TYPE_PLAYER || entity.depth == ENTITY_TYPE_ENEMY && target.depth == ENTITY_TYPE_ENEMY;
            }

            // Behaviour 12 is never re-chosen here; it ends only through its own timer below.
            // chooseBehavior returns true when it stored a new behaviour, with the old one moved
            // to the high half.
            if (behaviour != 12 && FlowManager.chooseBehavior(entity, elapsed))
            {
                behaviour = entity.frameSkip & 0xFFFF;
                int previous = entity.frameSkip >> 16;
                entity.gravity = 0;
                entity.speed = 0;
                // A new behaviour cancels any move in progress.
                entity.velocityX = entity.prevX;
                entity.velocityY = entity.prevY;
                entity.originX = 12;
                entity.flags |= 8;

                // Exit work for the behaviour being left.
                switch (previous)
                {
                    // Leaving 2 clears the 0x2000 and 0x8000 results and releases the cover claim,
                    // keeping clipY only when moving into 3, which occupies the cover.
                    case 2:
                        entity.hitFlags &= ~0x2000;
                        entity.hitFlags &= ~0x8000;

                        if (entity.clipY >= 0)
                        {
                            entities[entity.clipY].clipX = -1;

                            if (behaviour != 3)
                            {
                                entity.clipY = -1;
                            }
                        }

                        break;

                    // Leaving 3 for anything but 8 or 11 gives up the occupied cover.
                    case 3:
                        if (behaviour != 8 && behaviour != 11)
                        {
                            if (entity.clipY >= 0)
                            {
                                entities[entity.clipY].clipY = -1;
                                entity.clipY = -1;
                            }

                            entity.hitFlags &= ~0x80;
                        }

                        break;

                    default:
                        break;
                }

                // Entry work for the new behaviour.
                switch (behaviour)
                {
                    case 2:
                        entity.clipY = -1;
                        break;

                    case 3:
                    {
                        // Coming from 8 the cover is already held; otherwise it is marked as
                        // occupied by this body.
                        if (previous != 8 && behaviour != 11)
                        {
                            if (entity.clipY >= 0)
                            {
                                entities[entity.clipY].clipY = entityID;
                            }

                            entity.hitFlags |= 0x80;
                        }

                        entity.originX = 16;
                        entity.flags |= 8;
                        int pathIndex = entity.slotIndex & 0xFFFF;
                        // Facing comes from bits 10 and 11 of the path area's data word.
                        entity.originY = PathManager.pathData[pathIndex + GameConstants.PATH_VERTICE_DATA] >> 10 & 3;
                        break;
                    }

                    case 6:
                    {
                        // Looks for a prop with ID 26 in the body's own group; clipY stays -1 if
                        // none exists.
                        int index = 0;
                        entity.clipY = -1;

                        while ((index = findEntityByID(entity.group, index)) >= 0)
                        {
                            if (entities[index].depth == ENTITY_TYPE_PROP && entities[index].bodyIndex == 26)
                            {
                                entity.clipY = index;
                                break;
                            }

                            ++index;
                        }

                        break;
                    }

                    case 7:
                        // When following, take pose 16 if the leader is in cover and face the
                        // leader's target; otherwise face the body's own target.
                        if (followingLeader && (target.hitFlags & 0x80) != 0)
                        {
                            entity.originX = 16;
                            entity.flags |= 8;
                        }

                        if (followingLeader && other != null)
                        {
                            entity.originY = directionOf(other.prevX - entity.prevX, other.prevY - entity.prevY, entity.originX >= 0);
                            break;
                        }

                        entity.originY = directionOf(dirX, dirY, entity.originX >= 0);
                        break;

                    case 8:
                        // Behaviour 8 is replaced by 12 at once, keeping 8's predecessor in the
                        // high half.
                        entity.frameSkip = entity.frameSkip & ~0xFFFF | 0xC;
                        entity.originX = 12;
                        entity.flags |= 8;

                        if (followingLeader && other != null)
                        {
                            entity.originY = directionOf(other.prevX - entity.prevX, other.prevY - entity.prevY, entity.originX >= 0);
                            break;
                        }

                        entity.originY = directionOf(dirX, dirY, entity.originX >= 0);
                        break;

                    case 9:
                        // Melee: pose 52 and one hit at once, with allies dealing double damage.
                        // Later hits come each time the animation ends, in the per-update case 9.
                        entity.originX = 52;
                        entity.flags &= ~8;
                        entity.originY = directionOf(dirX, dirY, entity.originX >= 0);

                        if (Control.cheatsEnabled && target.depth == ENTITY_TYPE_PLAYER && invulnerable)
                        {
                            break;
                        }

                        if (entity.depth == ENTITY_TYPE_ALLY)
                        {
                            target.scale -= meleeDamage << 1;
                        }
                        else
                        {
                            target.scale -= meleeDamage;
                        }

                        if (target.scale < 0)
                        {
                            target.scale = 0;
                        }

                        break;

                    case 10:
                        entity.originX = 24;
                        entity.flags |= 8;
                        break;

                    case 11:
                        entity.originX = 36;
                        entity.flags |= 8;
                        break;

                    default:
                        break;
                }
            }

            // Per-update behaviour work runs only while no step is pending, so a move in progress
            // finishes first.
            if (entity.gravity == 0 && entity.speed == 0)
            {
                switch (behaviour)
                {
                    case 1:
                        // Patrol: pick a connected path area and head for a random point in it at
                        // turnStep.
                        entity.slotIndex = PathManager.pickConnection(entity.slotIndex);
                        moveTowards(entityID, 0, 0, 2, turnStep);
                        break;

                    case 2:
                    {
                        // With a cover claimed, choose which of its two approach areas to use: the
                        // one on the target's side, or for a follower, by the leader's facing (3
                        // or 1 picks the high half).
                        if (entity.clipY >= 0)
                        {
                            int useSecond;

                            if (!followingLeader)
                            {
                                useSecond = dirYAbs > dirXAbs && dirY > 0 || dirYAbs < dirXAbs && dirX > 0 ? 1 : 0;
                            }
                            else
                            {
                                useSecond = target.originY != 3 && target.originY != 1 ? 0 : 1;
                            }

                            int pathIndex;

                            if (useSecond != 0)
                            {
                                pathIndex = entities[entity.clipY].slotIndex >> 16;
                            }
                            else
                            {
                                pathIndex = entities[entity.clipY].slotIndex & 0xFFFF;
                            }

                            // Walks area by area until it reaches the chosen one, then sets
                            // hitFlags 0x2000.
                            if (pathIndex != (entity.slotIndex & 0xFFFF))
                            {
                                entity.slotIndex = PathManager.tryConnect(entity.slotIndex, pathIndex);
                                moveTowards(entityID, PathManager.pathData[pathIndex + GameConstants.PATH_VERTICE_X], PathManager.pathData[pathIndex + GameConstants.PATH_VERTICE_Y], 0, walkStep);
                                break;
                            }

                            entity.hitFlags |= 0x2000;
                            break;
                        }

                        if (target != null)
                        {
                            if (!followingLeader)
                            {
                                // Searches for free cover in the body's group, oriented across the
                                // axis along which the target is farther away. A follower picks
                                // cover of its leader's group and orientation.
                                entity.clipY = findClosestCover(entity.x, entity.y, entity.group, dirYAbs > dirXAbs);
                            }
                            else
                            {
                                int coverIndex;

                                if ((coverIndex = target.clipY & 0xFFFF) < entities.length)
                                {
                                    entity.clipY = findClosestCover(entity.x, entity.y, entities[coverIndex].group,
                                            entities[coverIndex].bodyIndex == 0 || entities[coverIndex].bodyIndex == 2 || entities[coverIndex].bodyIndex == 9 || entities[coverIndex].bodyIndex == 12);
                                }
                            }
                        }

                        // The claim in cover.clipX keeps other bodies from choosing the same
                        // cover; when none is found, 0x8000 is set.
                        if (entity.clipY >= 0)
                        {
                            entities[entity.clipY].clipX = entityID;
                            break;
                        }

                        entity.hitFlags |= 0x8000;
                        break;
                    }

                    case 4:
                        // An ally with no target falls back to following the player, then shares
                        // the follow code with chasing.
                        if (entity.depth == ENTITY_TYPE_ALLY && target == null)
                        {
                            entity.clipX = playerIndex;
                            target = entities[playerIndex];
                        }

                        // fall through

                    case 5:
                    {
                        if (target != null)
                        {
                            int formation = behaviour == 5 ? chaserCount : followerCount;
                            int spacing;
                            int range = (spacing = followDistance + (formation + 1) * followDistance << 10) << 1;
                            int destX = target.prevX;
                            int destY = target.prevY;

                            if (dirX >= range || dirX <= -range || dirY >= range || dirY <= -range)
                            {
                                if (dirXAbs > dirYAbs)
                                {
                                    if (dirX > 0)
                                    {
                                        destX -= spacing;
                                    }
                                    else if (dirX < 0)
                                    {
                                        destX += spacing;
                                    }

                                    if ((formation & 1) != 0)
                                    {
                                        destY += spacing;
                                    }
                                    else
                                    {
                                        destY -= spacing;
                                    }
                                }
                                else
                                {
                                    if (dirY > 0)
                                    {
                                        destY -= spacing;
                                    }
                                    else if (dirY < 0)
                                    {
                                        destY += spacing;
                                    }

                                    if ((formation & 1) != 0)
                                    {
                                        destX += spacing;
                                    }
                                    else
                                    {
                                        destX -= spacing;
                                    }
                                }

                                int tileX = destX >> 10;
                                int tileY = destY >> 10;

                                if (!PathManager.isInside(tileX, tileY, entity.slotIndex))
                                {
                                    int pathIndex = target.slotIndex;

                                    if (!PathManager.isInside(tileX, tileY, target.slotIndex))
                                    {
                                        pathIndex = PathManager.findNearestConnected(tileX, tileY, target.slotIndex);
                                    }

                                    entity.slotIndex = PathManager.tryConnect(entity.slotIndex, pathIndex);
                                }

                                moveTowards(entityID, tileX, tileY, 0, walkStep);
                            }
                        }

                        break;
                    }

                    case 6:
                        if (entity.clipY >= 0)
                        {
                            Sprite mountedEntity;

                            if (!PathManager.isInside((mountedEntity = entities[entity.clipY]).x, mountedEntity.y, entity.slotIndex))
                            {
                                entity.slotIndex = PathManager.tryConnect(entity.slotIndex, mountedEntity.slotIndex);
                            }

                            moveTowards(entityID, mountedEntity.x, mountedEntity.y, 0, walkStep);
                        }

                        break;

                    case 9:
                    {
                        int[] frames;

                        if ((frames = entity.frameData[0])[4] == frames[11])
                        {
                            entity.setAnimation(entity.originX + entity.originY, 0, (entity.flags & 8) != 0, 0);
                            entity.originY = directionOf(dirX, dirY, entity.originX >= 0);

                            if (Control.cheatsEnabled && target.depth == ENTITY_TYPE_PLAYER && invulnerable)
                            {
                                break;
                            }

                            if (entity.depth == ENTITY_TYPE_ALLY)
                            {
                                target.scale -= meleeDamage << 1;
                            }
                            else
                            {
                                target.scale -= meleeDamage;
                            }

                            if (target.scale < 0)
                            {
                                target.scale = 0;
                            }
                        }

                        break;
                    }

                    case 12:
                    {
                        if (entity.timer == 0)
                        {
                            int minDelay = (soldierProfile[entity.pivotY + PROFILE_SOLDIER_PRE_SHOOT_MIN_DELAY] & 0xFF) << 8 | soldierProfile[entity.pivotY + PROFILE_SOLDIER_PRE_SHOOT_MIN_DELAY + 1] & 0xFF;
                            int maxDelay = (soldierProfile[entity.pivotY + PROFILE_SOLDIER_PRE_SHOOT_MAX_DELAY] & 0xFF) << 8 | soldierProfile[entity.pivotY + PROFILE_SOLDIER_PRE_SHOOT_MAX_DELAY + 1] & 0xFF;
                            entity.timer = minDelay + (Control.random.nextInt() & 0xFFFF) % (maxDelay - minDelay);
                            break;
                        }

                        entity.timer -= elapsed;

                        if (target != null && (!followingLeader || (target.hitFlags & 2) == 0))
                        {
                            if (entity.timer <= 0)
                            {
                                entity.timer = 0;
                                entity.frameSkip = entity.frameSkip & ~0xFFFF | 8;
                                entity.originX = 4;
                                entity.flags |= 8;

                                if (followingLeader)
                                {
                                    fireShot(entityID, target.clipX, 0);
                                    break;
                                }

                                fireShot(entityID, entity.clipX, 0);
                            }

                            break;
                        }

                        entity.timer = 0;

                        if (target == null)
                        {
                            entity.frameSkip = 0x80000 | entity.frameSkip >> 16;
                            break;
                        }

                        entity.frameSkip = 524292;
                        break;
                    }

                    default:
                        break;
                }

                if (entity.gravity == 0 && entity.speed == 0)
                {
                    entity.hitFlags |= 0x4000;
                }
                else
                {
                    entity.hitFlags &= ~0x4000;
                }

                int currentPath = entity.slotIndex & 0xFFFF;
                int previousPath = entity.slotIndex >> 16;

                // climbing between two linked path areas
                if (currentPath != previousPath && (PathManager.pathData[previousPath + GameConstants.PATH_VERTICE_DATA] & 0x200) != 0 && (PathManager.pathData[currentPath + GameConstants.PATH_VERTICE_DATA] & 0x200) != 0)
                {
                    entity.velocityY = 0;
                    entity.targetX = 0;
                    entity.targetY = 0;
                    int side;

                    if ((side = PathManager.pathData[previousPath + GameConstants.PATH_VERTICE_DATA] & 0xC00) != 0 && side != 1024)
                    {
                        entity.targetY = (PathManager.pathData[currentPath + GameConstants.PATH_VERTICE_Y] << 10) - entity.prevY >> 1;
                    }
                    else
                    {
                        entity.velocityY = entity.prevY - (PathManager.pathData[previousPath + GameConstants.PATH_VERTICE_Y] << 10) - 1024;
                        entity.offsetY = entity.velocityY >> 10;
                        moveEntity(entityID, 0, -entity.velocityY, 0);
                        entity.targetX = (PathManager.pathData[currentPath + GameConstants.PATH_VERTICE_X] << 10) - entity.prevX >> 1;
                    }

                    entity.originX = 56;
                    entity.flags &= ~8;
                    entity.originY = directionOf(entity.targetX, entity.targetY, entity.originX >= 0);
                    entity.slotIndex = currentPath << 16 | currentPath;
                    entity.gravity = 0;
                    entity.speed = 0;
                    entity.flags &= ~0x30;
                }
            }

            if (entity.gravity == 0 && entity.speed == 0)
            {
                if (entity.originX == 0 || entity.originX == 8)
                {
                    entity.originX = 12;
                    entity.flags |= 8;
                }
            }
            else
            {
                if (behaviour == 1)
                {
                    entity.originX = 0;
                }
                else
                {
                    entity.originX = 8;
                }

                entity.flags |= 8;
                entity.originY = directionOf(entity.gravity, entity.speed, entity.originX >= 0);
            }

            if (behaviour == 5)
            {
                ++chaserCount;
            }
            else if (behaviour == 4)
            {
                ++followerCount;
            }
        }

        if (entity.originX == 4)
        {
            entity.hitFlags |= 4;
        }
        else
        {
            entity.hitFlags &= ~4;
        }

        int shots;

        if ((entity.originX == 4 || entity.originX == 36 || entity.originX == 40 || entity.originX == 44) && (shots = updateReload(entityID, elapsed)) >= 0
                && entity.originX == 4 && (entity.hitFlags & 0x100) == 0 && entity.clipX >= 0)
        {
            Sprite victim = entities[entity.clipX];

            if (entity.depth == ENTITY_TYPE_ALLY && victim.depth == ENTITY_TYPE_PLAYER || entity.depth == ENTITY_TYPE_ENEMY && victim.depth == ENTITY_TYPE_ENEMY)
            {
                fireShot(entityID, victim.clipX, shots);
                return;
            }

            fireShot(entityID, entity.clipX, shots);
        }
    }

    private static void updateProp(int n)
    {
        Sprite entity;

        if ((entity = entities[n]).bodyIndex == 54)
        {
            if (entity.clipX >= 0)
            {
                Sprite target = entities[entity.clipX];
                int height = target.depth == ENTITY_TYPE_PROP ? 10 : 20;
                entity.prevX = target.prevX;
                entity.prevY = target.prevY - (height << 10);
                entity.x = target.x;
                entity.y = target.y - height;
            }
        }
        else if (entity.bodyIndex == 53)
        {
            entity.x = SpriteCamera.cameraX + GameConstants.hudX;
            entity.y = SpriteCamera.cameraY + Control.height - hudOffset;
            entity.prevX = entity.x << 10;
            entity.prevY = entity.y << 10;
            Sprite player = entities[playerIndex];

            if ((entities[actorIndex].flags & 2) == 0 && entities[actorIndex].bodyIndex == 57)
            {
                if (player.timer > 0)
                {
                    int total = shootTime * weaponProfile[8];
                    // Scope cooldown bar on a 0..10 scale. The total must match the cooldown set
                    // in updatePlayerControl.
                    entity.originY = (total - player.timer) * 10 / total;
                    return;
                }

                entity.originY = 10;
                return;
            }

            byte weaponIndex = soldierProfile[player.pivotY + PROFILE_SOLDIER_WEAPON];
            int ammoCount;

            if ((ammoCount = player.extraFlags >> 16) > 0)
            {
                if ((player.hitFlags & 0x100) != 0)
                {
                    short reloadPeriod = weaponProfile[weaponIndex + PROFILE_WEAPON_RELOAD_PERIOD];

                    if (ammoCount <= reloadPeriod)
                    {
                        entity.originY = (reloadPeriod - ammoCount) * 10 / reloadPeriod;
                    }

                    return;
                }

                short firingPeriod = weaponProfile[weaponIndex + PROFILE_WEAPON_FIRING_PERIOD];

                if (ammoCount <= firingPeriod)
                {
                    entity.originY = ammoCount * 10 / firingPeriod;
                }
            }
        }
        else if (entity.bodyIndex == 58 || entity.bodyIndex == 59)
        {
            entity.x = SpriteCamera.cameraX + GameConstants.hudX;
            entity.y = SpriteCamera.cameraY + Control.height - hudOffset;
            entity.prevX = entity.x << 10;
            entity.prevY = entity.y << 10;
        }
        else if (entity.bodyIndex == 52 || entity.bodyIndex == 16)
        {
            Sprite player = entities[playerIndex];
            entity.prevX = player.prevX;
            entity.prevY = player.prevY;
            entity.x = player.x;
            entity.y = player.y;

            if (entity.bodyIndex == 52)
            {
                entity.originY = entities[playerIndex].scale * 14 >> 8;
                return;
            }

            if ((player.hitFlags & 0x400) != 0)
            {
                return;
            }

            removeEntity(n);
        }
        else if (entity.bodyIndex == 24)
        {
            entity.extraFlags += 1000;

            if (entity.extraFlags >= 61440)
            {
                entity.extraFlags = 0;
            }
        }
        else if (entity.bodyIndex == 55 || entity.bodyIndex == 56)
        {
            clampEntityToRect(n, SpriteCamera.cameraX << 10, SpriteCamera.cameraY << 10, SpriteCamera.cameraX + Control.width - 1 << 10,
                    SpriteCamera.cameraY + Control.height - 1 << 10);
        }
        else if (entity.bodyIndex == 57)
        {
            if (entity.extraFlags != 0 && entity.extraFlags != 2)
            {
                if (entity.extraFlags == 3)
                {
                    if (entity.offsetY >= Control.height - 1)
                    {
                        entity.extraFlags = 4;
                        return;
                    }

                    entity.offsetY += Control.height - entity.offsetY >> 1;
                }
                else if (entity.extraFlags == 1)
                {
                    clampEntityToRect(n, entity.velocityX, entity.velocityY, entity.targetX, entity.targetY);
                    updateScopeTarget();
                }

                return;
            }

            if (entity.offsetY == 0)
            {
                entity.extraFlags = 1;
                return;
            }

            entity.offsetY /= 2;
        }
        else if (entity.bodyIndex == 45)
        {
            if ((entity.flags & 0x30) == 0)
            {
                entity.bodyIndex = 15;
                entity.archetypeId = 2;
                entity.characterId = 0;
                entity.originY = 0;
            }
        }
        else if (entity.bodyIndex == 50)
        {
            if ((entity.flags & 0x30) == 0)
            {
                entity.bodyIndex = 46;
                entity.archetypeId = 2;
                entity.characterId = 0;
                entity.originY = 0;
                return;
            }

            spawnEntity(ENTITY_TYPE_PROP, 51, 1, 2, 0, entity.prevX, entity.prevY + (entity.offsetY << 10), 0, 0, 0, 9);
        }
        else if (entity.bodyIndex == 15 || entity.bodyIndex == 46 || entity.bodyIndex == 47)
        {
            if (entity.bodyIndex == 46)
            {
                killEntitiesInRange(n, 1984);
            }
            else
            {
                killEntitiesInRange(n, 192);
            }

            entity.scale = 0;
            spawnEntity(ENTITY_TYPE_PROP, 60, 1, 2, 0, entity.prevX, entity.prevY, 0, 0, 0, 14);
            SpriteCamera.setShaking(15, 15, 500);
        }
        else if (entity.bodyIndex == 48 || entity.bodyIndex == 49 || entity.bodyIndex == 63 || entity.bodyIndex == 51 || entity.bodyIndex == 60)
        {
            int[] frames;

            if ((frames = entity.frameData[0])[4] != frames[11])
            {
                return;
            }

            if (entity.bodyIndex == 49)
            {
                entity.bodyIndex = 46;
                entity.archetypeId = 2;
                entity.characterId = 0;
                entity.originY = 0;
                entities[playerIndex].flags = 0x10000 | entities[playerIndex].flags & 0xFFFF;
                return;
            }

            removeEntity(n);
        }
    }

    public static void updateEntities(int elapsed)
    {
        chaserCount = 0;
        followerCount = 0;

        if (Control.cheatsEnabled)
        {
            if ((SoftKeys.pressedMask & 0x400000) != 0)
            {
                invulnerable = !invulnerable;
            }

            if (invulnerable && (SoftKeys.pressedMask & 0x400) != 0)
            {
                StatePlay.levelEnded = true;
                return;
            }
        }

        for (int n = 0; n < entities.length; ++n)
        {
            Sprite entity;

            if (((entity = entities[n]).flags & 1) == 0)
            {
                continue;
            }

            // dead entities blink before they are removed
            if ((entity.hitFlags & 0x40) != 0 && entity.depth != ENTITY_TYPE_PLAYER && (entity.depth != ENTITY_TYPE_PROP || entity.bodyIndex == 15 || entity.bodyIndex == 46 || entity.bodyIndex == 47))
            {
                entity.timer -= elapsed;

                if (entity.timer <= 0)
                {
                    removeEntity(n);
                    continue;
                }

                if (entity.timer <= 2000)
                {
                    if ((Control.frameCount & 4) != 0)
                    {
                        entity.flags |= 2;
                    }
                    else
                    {
                        entity.flags &= ~2;
                    }
                }
            }

            if ((entity.flags & 2) == 0)
            {
                int originX = entity.originX, originY = entity.originY, oldFlip = entity.flags & 8, oldX = entity.prevX, oldY = entity.prevY;

                if (entity.scale <= 0)
                {
                    boolean deactivated = false, resort = false;

                    if (entity.depth == ENTITY_TYPE_PROP)
                    {
                        if (entity.originX != 1)
                        {
                            entity.originX = 1;
                            entity.flags &= ~8;
                            deactivated = true;
                            resort = true;

                            if (entity.bodyIndex == 10)
                            {
                                spawnEntity(ENTITY_TYPE_PROP, 15, 1, 2, 0, entity.prevX, entity.prevY, 0, 0, 0, 0);
                            }

                            if (entity.bodyIndex == 0 || entity.bodyIndex == 2 || entity.bodyIndex == 9 || entity.bodyIndex == 12 || entity.bodyIndex == 1 || entity.bodyIndex == 3)
                            {
                                int firstPath = entity.slotIndex & 0xFFFF;
                                PathManager.pathData[firstPath + GameConstants.PATH_VERTICE_DATA] &= ~0x200;
                                int secondPath = entity.slotIndex >> 16;
                                PathManager.pathData[secondPath + GameConstants.PATH_VERTICE_DATA] &= ~0x200;
                            }

                            if (entity.bodyIndex != 15 && entity.bodyIndex != 46 && entity.bodyIndex != 47)
                            {
                                StatePlay.pendingScore += 100;
                            }
                        }
                    }
                    else if (entity.originX == 64)
                    {
                        int[] frames;

                        if ((entity.depth == ENTITY_TYPE_PLAYER || entity.depth == ENTITY_TYPE_ALLY && entity.group == StatePlay.focusIndex)
                                && (frames = entity.frameData[0])[4] == frames[11])
                        {
                            FormManager.showForm(23);
                        }
                    }
                    else
                    {
                        entity.originX = 64;
                        entity.flags &= ~8;
                        deactivated = true;
                        resort = true;
                        StatePlay.pendingScore += 100;
                    }

                    if (deactivated)
                    {
                        if (entity.group >= 0)
                        {
                            TriggerManager.activateMatching(24, entity.group);
                        }

                        entity.gravity = 0;
                        entity.speed = 0;

                        if (n == entities[cursorIndex].clipX)
                        {
                            setPlayerTarget(-1);
                        }

                        clearEntityTargets(n);

                        if (StatePlay.itemCnt > 0 && entity.group >= StatePlay.rangeStart && entity.group <= StatePlay.rangeEnd)
                        {
                            ++StatePlay.itemsDone;
                        }

                        entity.hitFlags |= 0x40;
                        entity.timer = 5000;
                    }

                    // dead entities are drawn first
                    if (resort)
                    {
                        int tileY = entity.y;
                        entity.y = 0;
                        updateEntitySort(n, false);
                        entity.y = tileY;
                    }
                }
                else
                {
                    if ((entity.flags & 0x30) != 0)
                    {
                        entity.hitFlags &= ~0x1000;
                        int updateX = entity.velocityX - entity.prevX;
                        int updateY = entity.velocityY - entity.prevY;

                        if (updateX == 0 && updateY == 0)
                        {
                            entity.gravity = 0;
                            entity.speed = 0;
                            entity.flags &= ~0x30;
                            entity.hitFlags |= 0x1000;
                        }
                        else
                        {
                            if (entity.gravity >= 0 && updateX <= entity.gravity || entity.gravity <= 0 && updateX >= entity.gravity)
                            {
                                entity.gravity = updateX;
                            }

                            if (entity.speed >= 0 && updateY <= entity.speed || entity.speed <= 0 && updateY >= entity.speed)
                            {
                                entity.speed = updateY;
                            }
                        }

                        // height of an arcing projectile
                        if ((entity.flags & 0x20) != 0)
                        {
                            int toTargetX = GameData.distance(entity.velocityX, entity.targetX);
                            int toTargetY = GameData.distance(entity.velocityY, entity.targetY);
                            int fromTargetX = GameData.distance(entity.targetX, entity.prevX);
                            int fromTargetY = GameData.distance(entity.targetY, entity.prevY);
                            int remainXAbs = updateX < 0 ? -updateX : updateX;
                            int remainYAbs = updateY < 0 ? -updateY : updateY;
                            int halfFlight = (toTargetX + toTargetY >> 10) + 1;
                            int fromMid = fromTargetX + fromTargetY >> 10;
                            int remaining = remainXAbs + remainYAbs >> 10;
                            int landingHeight = entity.extraFlags & 0xFF;
                            int peakHeight = entity.extraFlags >> 8 & 0xFF;
                            int range = entity.extraFlags >> 16;
                            int peak = peakHeight * range / (Control.width + Control.height >> 2);
                            entity.offsetY = peak * fromMid * fromMid / (halfFlight * halfFlight) - peak - landingHeight * remaining / range;
                        }
                    }

                    if (entity.depth == ENTITY_TYPE_PROP)
                    {
                        updateProp(n);
                    }
                    else
                    {
                        updateEntityState(n, elapsed);
                    }
                }

                int flipSwitch = entity.flags & 8;

                if (entity.originX != originX || entity.originY != originY || (flipSwitch ^ oldFlip) != 0)
                {
                    int direction = entity.originY;

                    if (entity.depth != ENTITY_TYPE_PROP)
                    {
                        if (entity.originX >= 64)
                        {
                            direction = 0;
                        }
                        else if (entity.originX >= 0 && (entity.originY & 4) != 0)
                        {
                            if (entity.originY != 4 && entity.originY != 6)
                            {
                                direction = 3;
                            }
                            else
                            {
                                direction = 2;
                            }
                        }
                    }

                    entity.setAnimation(entity.originX + direction, 0, flipSwitch != 0, 0);
                }

                if (entity.gravity != 0 || entity.speed != 0)
                {
                    if (entity.depth == ENTITY_TYPE_PLAYER && (entity.flags & 0x30) == 0)
                    {
                        moveEntity(n, entity.gravity, entity.speed, 23);
                        entity.clipY = blockSide << 16 | blockIndex;
                    }
                    else
                    {
                        moveEntity(n, entity.gravity, entity.speed, 0);
                    }
                }

                if (n == cameraEntity)
                {
                    if (entity.depth == ENTITY_TYPE_PLAYER)
                    {
                        if (entity.clipY >= 0)
                        {
                            int segment = entity.clipY & 0xFFFF;
                            int edge = entity.clipY >> 16;

                            if (segment < entities.length)
                            {
                                if (edge == 3)
                                {
                                    moveCamera(-cameraOffsetX, cameraMaxY);
                                }
                                else if (edge == 2)
                                {
                                    moveCamera(-cameraOffsetX, -cameraMaxY);
                                }
                                else if (edge == 1)
                                {
                                    moveCamera(cameraMaxX, -cameraOffsetY);
                                }
                                else if (edge == 0)
                                {
                                    moveCamera(-cameraMaxX, -cameraOffsetY);
                                }
                            }
                            else
                            {
                                int wallIndex = segment - entities.length;
                                short coverType = wallCover[wallIndex + WALL_COVER_TYPE];
                                moveCamera(coverType == 3 && edge == 1 || coverType == 2 && edge == 1 || coverType == 1 && edge == 3 || coverType == 0 && edge == 2 ? cameraMaxX : -cameraMaxX,
                                        coverType == 2 && edge == 3 || coverType == 1 && edge == 3 || coverType == 3 && edge == 1 || coverType == 0 && edge == 0 ? cameraMaxY : -cameraMaxY);
                            }
                        }
                        else
                        {
                            moveCamera(entity.gravity, entity.speed);
                        }
                    }
                    else
                    {
                        moveCamera(-cameraOffsetX, -cameraOffsetY);
                    }
                }

                entity.hitFlags &= ~2;

                if (oldX != entity.prevX || oldY != entity.prevY)
                {
                    entity.hitFlags |= 2;
                }

                entity.hitFlags &= ~0x10;
                Animator.update(entity.frameData, elapsed);
            }
        }

        advanceEffect();
        updateBackground();
    }

    public static void drawEntities(Graphics g)
    {
        for (int i = 0; i < entityOrder.length; ++i)
        {
            short n = entityOrder[i];
            Sprite entity;

            if (((entity = entities[n]).flags & 1) == 0)
            {
                break;
            }

            if ((entity.flags & 2) == 0)
            {
                if (entity.depth != ENTITY_TYPE_PROP || entity.bodyIndex < 45)
                {
                    int left = entity.x;
                    int top = entity.y;
                    int right = entity.x;
                    int bottom = entity.y;

                    if (entity.pivotX >= 0)
                    {
                        left -= entityCollision[entity.pivotX + ENTITY_COLLISION_BOUND_X1] >> 16;
                        top -= entityCollision[entity.pivotX + ENTITY_COLLISION_BOUND_X1] & 0xFFFF;
                        right += entityCollision[entity.pivotX + ENTITY_COLLISION_BOUND_X2] >> 16;
                        bottom += entityCollision[entity.pivotX + ENTITY_COLLISION_BOUND_X2] & 0xFFFF;
                    }

                    if (right < SpriteCamera.cameraX || left >= SpriteCamera.cameraX + Control.width || bottom < SpriteCamera.cameraY || top >= SpriteCamera.cameraY + Control.height)
                    {
                        continue;
                    }
                }

                if (entity.depth == ENTITY_TYPE_PROP)
                {
                    if (entity.bodyIndex == 24)
                    {
                        drawSmokeCloud(g, n, entity.prevX, entity.prevY - 30720, entity.extraFlags, 61440);
                    }
                    else if (entity.bodyIndex == 57)
                    {
                        drawSpotlight(g);
                        continue;
                    }
                    else if (entity.bodyIndex == 61)
                    {
                        drawEffect(g);
                        continue;
                    }
                    else if (entity.bodyIndex == 62)
                    {
                        drawBackground(g);
                        continue;
                    }
                }

                entity.draw(g);

                if (n == playerIndex && TriggerManager.activeTrigger >= 0)
                {
                    short left = TriggerManager.triggerData[TriggerManager.activeTrigger + 4];
                    short top = TriggerManager.triggerData[TriggerManager.activeTrigger + 5];
                    int width = TriggerManager.triggerData[TriggerManager.activeTrigger + 6] - left;
                    int height = TriggerManager.triggerData[TriggerManager.activeTrigger + 7] - top;
                    int clipX = left - SpriteCamera.cameraX;
                    int clipY = top - SpriteCamera.cameraY;

                    if (clipX + width > Control.width)
                    {
                        width = Control.width - clipX + GameConstants.tileSize;
                    }

                    if (clipY + height > Control.height)
                    {
                        height = Control.height - clipY + GameConstants.tileSize;
                    }

                    GameConstants.drawTileBlock(g, clipX, clipY, left >> GameConstants.tileShift, top >> GameConstants.tileShift, width >> GameConstants.tileShift, height >> GameConstants.tileShift, 1);
                }
            }
        }

        if (Control.cheatsEnabled && invulnerable)
        {
            g.setColor(0xFF0000);
            g.drawString("invulnerable", Control.width / 2, Log.font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void drawSmokeCloud(Graphics g, int seed, int x, int y, int phase, int height)
    {
        int ax = -SpriteCamera.cameraX;
        int ay = -SpriteCamera.cameraY;
        int halfWidth = effectImages[0].getWidth() >> 1;
        int halfHeight = effectImages[0].getHeight() >> 1;

        if ((x - 16384 >> 10) - halfWidth + ax < Control.width && (x + 16384 >> 10) + halfWidth + ax >= 0
                && (y - height >> 10) - halfHeight + ay < Control.height && (y >> 10) + halfHeight + ay >= 0)
        {
            // same seed every frame, so the puffs keep their places
            Random rand = new Random(seed);
            int remaining = height;
            int stage = height / 4 + 1024;
            int imageIndex;
            int nextStage = ((imageIndex = phase / stage) + 1) * stage;
            int baseX = x + (ax << 10);
            int baseY = y + (ay << 10);

            while (remaining > 0)
            {
                int partX = (rand.nextInt() & 0x3FFF) - 8192;
                int step = (rand.nextInt() & 0x1FFF) + 8192;
                phase += step;
                remaining -= step;

                if (phase >= height)
                {
                    phase -= height;
                    imageIndex = 0;
                    nextStage = stage;
                }
                else if (phase >= nextStage)
                {
                    ++imageIndex;
                    nextStage += stage;
                }

                Image image;

                if (phase < height >> 1)
                {
                    image = effectImages[imageIndex];
                }
                else
                {
                    image = effectImagesAlt[imageIndex];
                }

                int drawX = baseX + partX >> 10;
                int drawY = baseY - phase >> 10;

                if (drawX - halfWidth < Control.width && drawX + halfWidth >= 0 && drawY - halfHeight < Control.height && drawY + halfHeight >= 0)
                {
                    g.drawImage(image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    private static void updateBackground()
    {
        if (backgroundEnabled)
        {
            int backWidth = backgroundImage.getWidth();
            backgroundOffset += 1500;

            if (backgroundOffset >= backWidth << 10)
            {
                backgroundOffset = 0;
            }
        }
    }

    private static void drawBackground(Graphics g)
    {
        if (backgroundEnabled)
        {
            int width = backgroundImage.getWidth();
            int pX = backgroundOffset != 0 ? (backgroundOffset >> 10) - width : 0;
            g.setClip(0, 0, Control.width, Control.height);

            for (; pX < Control.width; pX += width)
            {
                g.drawImage(backgroundImage, pX, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void startEffect(int count, int direction)
    {
        int row = 2;

        if (direction != 1 && direction != 0)
        {
            if (direction == 2 || direction == 3)
            {
                row = 1;
            }
        }
        else
        {
            row = 0;
        }

        int spriteBase = row * 2;
        int frame = 0;

        if (direction == 0 || direction == 4 || direction == 7)
        {
            frame = 2;
        }

        if (direction == 3 || direction == 7 || direction == 5)
        {
            frame |= 1;
        }

        if (direction != 0 && direction != 4 && direction != 7)
        {
            if (direction != 1 && direction != 6 && direction != 5)
            {
                effectX = SpriteCamera.cameraX + (Control.width >> 1) << 10;
            }
            else
            {
                effectX = SpriteCamera.cameraX - 150 << 10;
            }
        }
        else
        {
            effectX = SpriteCamera.cameraX + Control.width + 150 << 10;
        }

        if (direction != 2 && direction != 4 && direction != 6)
        {
            if (direction != 3 && direction != 7 && direction != 5)
            {
                effectY = SpriteCamera.cameraY + (Control.height >> 1) << 10;
            }
            else
            {
                effectY = SpriteCamera.cameraY - 150 << 10;
            }
        }
        else
        {
            effectY = SpriteCamera.cameraY + Control.height + 150 << 10;
        }

        for (int i = 0; i < 2; ++i)
        {
            effectSprites[spriteBase + i].transform = frame;
        }

        effectData = direction << 16 | count;
        effectFrame = spriteBase << 16 | 0;
        Control.queueKey(184550066, false, 2);
    }

    private static void advanceEffect()
    {
        int count;

        if ((count = effectData & 0xFFFF) > 0)
        {
            int direction = effectData >> 16;
            int spriteBase = effectFrame >> 16;
            int frame = effectFrame & 0xFFFF;
            int screenX = (effectX >> 10) - SpriteCamera.cameraX;
            int screenY = (effectY >> 10) - SpriteCamera.cameraY;

            if (screenX > Control.width + 300 || screenX < -300 || screenY > Control.height + 300 || screenY < -300)
            {
                effectData = 0;
                return;
            }

            if (direction == 0 || direction == 4 || direction == 7)
            {
                effectX -= offsetStep;
            }
            else if (direction == 1 || direction == 6 || direction == 5)
            {
                effectX += offsetStep;
            }

            if (direction == 2 || direction == 4 || direction == 6)
            {
                effectY -= offsetStep;
            }
            else if (direction == 3 || direction == 7 || direction == 5)
            {
                effectY += offsetStep;
            }

            if (++frame >= 2)
            {
                frame = 0;
            }

            effectFrame = spriteBase << 16 | frame;
        }
    }

    private static void drawEffect(Graphics g)
    {
        int count;

        if ((count = effectData & 0xFFFF) > 0)
        {
            int spriteBase = effectFrame >> 16;
            int frame = effectFrame & 0xFFFF;
            Frame s = effectSprites[spriteBase + frame];
            int screenX = (effectX >> 10) - SpriteCamera.cameraX;
            int screenY = (effectY >> 10) - SpriteCamera.cameraY;

            for (int i = 0; i < count << 1; i += 2)
            {
                s.draw(g, screenX + effectOffsets[i], screenY + effectOffsets[i + 1], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private static void drawSpotlight(Graphics g)
    {
        Sprite entity;

        if (((entity = entities[actorIndex]).flags & 2) == 0 && entity.bodyIndex == 57)
        {
            int w = scopeSprite.halfWidth;
            int h = scopeSprite.halfHeight;
            int fullHeight = scopeSprite.halfHeight << 1;
            int sX = entity.x + entity.offsetX - SpriteCamera.cameraX;
            int sY = entity.y + entity.offsetY - SpriteCamera.cameraY;

            // black out everything around the scope
            g.setColor(0x000000);
            g.fillRect(0, 0, Control.width, sY - h);
            g.fillRect(0, sY + h, Control.width, Control.height - sY - h);
            g.fillRect(0, sY - h, sX - w, fullHeight);
            g.fillRect(sX + w, sY - h, Control.width - sX - w, fullHeight);

            scopeSprite.transform = 0;
            scopeSprite.draw(g, sX, sY, Graphics.TOP | Graphics.RIGHT);
            scopeSprite.transform = 1;
            scopeSprite.draw(g, sX, sY, Graphics.BOTTOM | Graphics.RIGHT);
            scopeSprite.transform = 2;
            scopeSprite.draw(g, sX, sY, Graphics.TOP | Graphics.LEFT);
            scopeSprite.transform = 3;
            scopeSprite.draw(g, sX, sY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public static void updateHud()
    {
        int flags = entities[playerIndex].flags;
        Sprite actor = entities[actorIndex];
        boolean disabled = (actor.flags & 2) != 0;

        if (!disabled && actor.bodyIndex == 57 && (flags & 0x4000) != 0)
        {
            entities[toolIconIndex].originX = 33;
        }
        else if (!disabled && actor.bodyIndex == 56 && (flags & 0x8000) != 0)
        {
            entities[toolIconIndex].originX = 34;
        }
        else
        {
            entities[toolIconIndex].originX = 30;
        }

        entities[toolIconIndex].setAnimation(entities[toolIconIndex].originX, 0, false, 0);
        entities[pickupIconIndex].flags |= 2;

        if ((flags & 0x3000) != 0)
        {
            if ((flags & 0x1000) == 0)
            {
                entities[pickupIconIndex].originX = 32;
            }
            else
            {
                entities[pickupIconIndex].originX = 31;
                StatePlay.appendHintChar(flags >> 16);
            }

            entities[pickupIconIndex].setAnimation(entities[pickupIconIndex].originX, 0, false, 0);
            entities[pickupIconIndex].flags &= ~2;
        }
    }

    private static void updateScopeTarget()
    {
        Sprite entity = entities[actorIndex];
        int dL = entityCollision[ENTITY_COLLISION_BOUND_X1] >> 16;
        int dT = entityCollision[ENTITY_COLLISION_BOUND_X1] & 0xFFFF;
        int dR = entityCollision[ENTITY_COLLISION_BOUND_X2] >> 16;
        int dB = entityCollision[ENTITY_COLLISION_BOUND_X2] & 0xFFFF;

        if (entity.clipX >= 0)
        {
            Sprite target = entities[entity.clipX];

            if (entity.x >= target.x - dL && entity.x <= target.x + dR && entity.y >= target.y - dT && entity.y <= target.y + dB)
            {
                Sprite cursor;
                int oldLock = (cursor = entities[cursorIndex]).flags & 8;

                if (entity.x >= cursor.x - 4 && entity.x <= cursor.x + 4 && entity.y >= cursor.y - 4 && entity.y <= cursor.y + 4)
                {
                    cursor.flags |= 8;
                }
                else
                {
                    cursor.flags &= ~8;
                }

                if ((cursor.flags & 8) != oldLock)
                {
                    setPlayerTarget(entity.clipX);
                }

                return;
            }
        }

        int n = 0;

        for (; n < entities.length; ++n)
        {
            Sprite other = entities[n];

            if (other.scale > 0 && (other.flags & 2) == 0 && other.depth == ENTITY_TYPE_ENEMY
                    && entity.x >= other.x - dL && entity.x <= other.x + dR && entity.y >= other.y - dT && entity.y <= other.y + dB)
            {
                break;
            }
        }

        if (n < entities.length)
        {
            entity.clipX = n;
            setPlayerTarget(n);
            return;
        }

        entity.clipX = -1;
        setPlayerTarget(-1);
    }

    public static int countActiveAllies()
    {
        int counter = 0;

        for (int i = 0; i < entities.length; ++i)
        {
            Sprite entity;

            if ((entity = entities[i]).depth == ENTITY_TYPE_ALLY && entity.scale > 0)
            {
                ++counter;
            }
        }

        return counter;
    }
}
