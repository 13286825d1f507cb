/*
 * Loads a table-driven behavior system and chooses sprite behaviors from it. load reads two offset
 * tables and then fills behaviorData and actionData with packed records. chooseBehavior walks the
 * record of one sprite's behavior, updates its timer, and tries each listed action in turn; the
 * first action that passes its probability roll and flag conditions either fires a trigger or
 * switches the behavior. load must run first because both arrays and their offset tables are
 * static and shared.
 */
import java.io.DataInputStream;

public final class FlowManager {
  /**
   * Running sums: entry n is where record n starts and the last entry is the total length.
   */
  public static short[] behaviorOffsets;
  public static short[] actionOffsets;
  /**
   * Each record is a mask byte, four time bytes when bit 0x80 is set, one trigger byte when bit
   * 0x40 is set, and then action indices.
   */
  public static byte[] behaviorData;
  /**
   * Each record is a result byte, one probability byte when bit 0x80 is set, and then condition
   * bytes whose bit 0x80 negates and whose low seven bits pick a hitFlags bit.
   */
  public static byte[] actionData;

  public static void load(DataInputStream dis)
  {
    try
    {
      behaviorOffsets = loadOffsetTable(dis);
      int count = behaviorOffsets.length - 1;
      System.out.println("FlowManager.load() : behavior: behaviorCount = " + count);
      behaviorData = new byte[behaviorOffsets[count]];
      actionOffsets = loadOffsetTable(dis);
      int actionCount = actionOffsets.length - 1;
      actionData = new byte[actionOffsets[actionCount]];

      int index = 0;
      int b;
      for (b = 0; b < count; b++) {
        int setIndex = index;

        behaviorData[(index++)] = dis.readByte();
        System.out.println("FlowManager.load() : behavior: aiStateMask = " + behaviorData[(index - 1)] + ", aiState = " + (behaviorData[setIndex] & 63));

        if ((behaviorData[setIndex] & 0x80) != 0) {
          for (int j = 0; j < 4; j++) {
            behaviorData[(index++)] = dis.readByte();
          }
          System.out.println("FlowManager.load() : behavior: minTime = " + (behaviorData[(index - 4)] << 8 | behaviorData[(index - 3)] & 0xFF) + ", maxTime = " + (behaviorData[(index - 2)] << 8 | behaviorData[(index - 1)] & 0xFF));
        }

        if ((behaviorData[setIndex] & 0x40) != 0)
        {
          behaviorData[(index++)] = dis.readByte();
          System.out.println("FlowManager.load() : behavior: trigger = " + behaviorData[(index - 1)]);
        }

        while (index < behaviorOffsets[(b + 1)])
        {
          behaviorData[(index++)] = dis.readByte();
          System.out.println("FlowManager.load() : behavior: action = " + behaviorData[(index - 1)]);
        }

      }

      System.out.println("FlowManager.load() : action: actionCount = " + actionCount);
      index = 0;

      for (b = 0; b < actionCount; b++) {
        actionData[(index++)] = dis.readByte();
        System.out.println("FlowManager.load() : action : resultID = " + actionData[(index - 1)]);

        if ((actionData[(index - 1)] & 0x80) != 0) {
          actionData[(index++)] = dis.readByte();
          System.out.println("FlowManager.load() : action : probability = " + actionData[(index - 1)]);
        }

        while (index < actionOffsets[(b + 1)])
        {
          actionData[(index++)] = dis.readByte();
          System.out.println("FlowManager.load() : action : conditionID = " + actionData[(index - 1)]);
        }
      }
    }
    catch (Exception ex)
    {
      System.out.println("FlowManager.load() : EXCEPTION");

      ex.printStackTrace();
    }
  }

  /**
   * Reads a count and then one length per record, accumulating them: count 3 with lengths 2, 5 and
   * 1 gives {0, 2, 7, 8}. After a read failure it returns the partly filled table, or null if even
   * the count failed.
   */
  private static short[] loadOffsetTable(DataInputStream dis)
  {
    short[] table = null;
    try
    {
      table = new short[dis.readByte() + 1];
      for (int i = 1; i < table.length; i++) {
        table[i] = ((short)(table[(i - 1)] + dis.readByte()));
      }
    } catch (Exception ex) {
      System.out.println("FlowManager.loadOffsetTable() : EXCEPTION");

      ex.printStackTrace();
    }

    return table;
  }

  public static boolean chooseBehavior(Sprite sp, int deltaTime)
  {
    boolean switched = false;
    // The low 16 bits of frameSkip are the current behavior and the high 16 bits are the previous
    // one.
    int info = sp.frameSkip & 0xFFFF;
    byte i = EntityManager.soldierProfile[(info + sp.pivotY + 10)];
    int index = behaviorOffsets[i];
    short max = behaviorOffsets[(i + 1)];
    byte mask;
    if ((mask = behaviorData[(index++)]) < 0) {
      // timed behavior: when the timer runs out, reload it with a random value between min and max
      if (sp.timer - deltaTime <= 0) {
        // Bit 0 of hitFlags marks that the timer expired this call. The end of this method clears it
        // again, so a condition on bit 0 holds for only one evaluation.
        if (sp.timer > 0) {
          sp.hitFlags |= 1;
        }

        int minTime = behaviorData[(index++)] << 8 | behaviorData[(index++)] & 0xFF;
        int maxTime = behaviorData[(index++)] << 8 | behaviorData[(index++)] & 0xFF;

        // With min 1000 and max 3000, the result is 1000 plus a value from 0 to 1999.
        sp.timer = (minTime + (Control.random.nextInt() & 0xFFFF) % (maxTime - minTime));
      } else {
        sp.timer -= deltaTime;
        index += 4;
      }
    }

    if ((mask & 0x40) != 0) {
      index++;
    }

    while (index < max) {
      int actIndex = behaviorData[(index++)];
      int actPos = actionOffsets[actIndex];
      short actEnd = actionOffsets[(actIndex + 1)];

      actIndex = actionData[(actPos++)];

      int prob = 1;
      if (actIndex < 0) {
        // Passes when the probability byte is at least a roll from 0 to 127, so 64 passes 65 of
        // 128 rolls.
        prob = actionData[(actPos++)] >= (Control.random.nextInt() & 0x7F) ? 1 : 0;
      }

      while (actPos < actEnd) {
        byte cond;
        boolean negated = ((cond = actionData[actPos]) & 0x80) != 0;
        boolean state = (1 << (cond & 0x7F) & sp.hitFlags) != 0;

        // The action fails at the first condition whose flag state does not match its negation
        // bit.
        if (((negated) && (state)) || ((!negated) && (!state))) {
          break;
        }
        actPos++;
      }

      if ((prob == 0) || (actPos < actEnd)) {
        continue;
      }
      // Results from 65 up fire a trigger and the loop goes on to the next action; lower results
      // switch behavior and stop.
      if ((actIndex &= 127) >= 65) {
        TriggerManager.processTrigger((actIndex - 65) * 8);
      } else {
        if (actIndex == 64) {
          // 64 switches back to the previous behavior held in the high half.
          actIndex = sp.frameSkip >> 16;
        }
        // The old behavior moves to the high half: current 3 and new 7 give (3 << 16) | 7.
        sp.frameSkip = (info << 16 | actIndex);
        sp.timer = 0;
        switched = true;
        break;
      }
    }

    // Clears the expiry bit so it is seen by only one evaluation.
    sp.hitFlags &= -2;

    return switched;
  }
}
