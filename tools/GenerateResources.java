import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game's loaders read into the directory given as the only argument
 * (target/classes in the build), in its plainest working form: flat placeholder art, two small
 * levels. All numbers are big-endian (the loaders use DataInputStream). Each block names the loader
 * that reads it and writes its fields in that loader's order.
 *
 * Ids: type = id & 0x1F000000; with bit 0x20000000 the id is entry (id & 0x7FFF) of the aggregate
 * file "/" + hex(id >> 16 & 0xFF) + ".glu" (0xFF = the locale's bundle), else the whole file
 * "/" + hex(id & 0x7FFF) + ".glu"; MIDI sounds are "/" + last three hex digits + ".mid".
 */
public class GenerateResources
{
    static Path dir;

    public static void main(String[] args) throws IOException
    {
        // args[0] is required. createDirectories accepts a directory that already exists.
        dir = Files.createDirectories(Path.of(args[0]));
        startup();
        sprites();
        effects();
        levels();
    }

    // ------------------------------------------------------------------ helpers

    /** Big-endian writer: b() bytes, s() shorts, i() ints. */
    static class Out extends DataOutputStream
    {
        Out() { super(new ByteArrayOutputStream()); }
        /**
         * writeByte keeps the low 8 bits and writeShort the low 16, so -1 and 0xFF write the same
         * byte. An IOException is rethrown unchecked so the writes fit in lambdas.
         */
        Out b(int... v) { for (int x : v) io(() -> writeByte(x)); return this; }
        Out s(int... v) { for (int x : v) io(() -> writeShort(x)); return this; }
        Out i(int... v) { for (int x : v) io(() -> writeInt(x)); return this; }
        Out raw(byte[] d) { io(() -> write(d)); return this; }
        Out utf(String t) { io(() -> writeUTF(t)); return this; }
        /**
         * out is the ByteArrayOutputStream handed to super in the constructor.
         */
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    interface IO { void run() throws IOException; }

    static void io(IO r) { try { r.run(); } catch (IOException e) { throw new UncheckedIOException(e); } }

    /**
     * Files.write replaces an existing file of the same name.
     */
    static void save(String name, byte[] data) { io(() -> Files.write(dir.resolve(name), data)); }

    /**
     * Aggregate file (ResourceManager.openStream / getRawResourceStream): u16 flags (0x4000 = int32
     * offsets), u16 count, u16 baseId, count offsets, one more int32 (the end), then the data;
     * entry k = [off[k], off[k+1]) is resource baseId + k.
     */
    static void agg(int file, int baseId, List<byte[]> entries)
    {
        // Count and baseId are u16, so more than 65535 entries or a base above 0xFFFF would wrap.
        Out o = new Out().s(0x4000, entries.size(), baseId);
        int off = 0;
        // Offsets are running totals from the start of the data. Entries of 3 and 5 bytes give 0,
        // 3 and the end 8.
        for (byte[] e : entries) { o.i(off); off += e.length; }
        o.i(off);
        entries.forEach(o::raw);
        save(Integer.toHexString(file) + ".glu", o.bytes());
    }

    /** Texts are raw bytes, one a character (= its code point = its glyph index), no length. */
    static byte[] txt(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    /**
     * Alpha is dropped, so the colour is always opaque.
     */
    static Color c(int rgb) { return new Color(rgb & 0xFFFFFF); }

    /** Palette of ARGB entries: entry 0 transparent, then the given opaque colours. */
    static int[] pal(int... rgb)
    {
        // Entry 0 stays 0, which is transparent black.
        int[] p = new int[rgb.length + 1];
        for (int i = 0; i < rgb.length; i++) p[i + 1] = 0xFF000000 | rgb[i];
        return p;
    }

    /**
     * Indexed-colour PNG (PLTE, plus tRNS when an entry is not opaque; ByteMixer replaces the PLTE
     * data). art draws with Java2D (no anti-aliasing) in palette colours; each pixel then takes the
     * nearest entry, unpainted pixels the transparent one (or entry 0 when all are opaque).
     */
    static byte[] png(int w, int h, int[] pal, Consumer<Graphics2D> art)
    {
        BufferedImage src = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = src.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        art.accept(g);
        g.dispose();
        // The rows are red, green, blue and alpha. 0xFF38A038 splits into 0x38, 0xA0, 0x38 and
        // 0xFF.
        byte[][] ch = new byte[4][pal.length];
        for (int i = 0; i < pal.length; i++)
            for (int k = 0; k < 4; k++) ch[k][i] = (byte) (pal[i] >>> (k == 3 ? 24 : 16 - 8 * k));
        // An 8-bit index model holds at most 256 entries.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, pal.length, ch[0], ch[1], ch[2], ch[3]));
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.getRaster().setSample(x, y, 0, nearest(pal, src.getRGB(x, y)));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        io(() -> ImageIO.write(img, "png", o));
        return o.toByteArray();
    }

    static int nearest(int[] pal, int argb)
    {
        int best = 0, bd = Integer.MAX_VALUE;
        for (int i = 0; i < pal.length; i++)
        {
            // A pixel with alpha below 128 matches only fully transparent entries, and any other
            // pixel only the rest. With no match, best stays 0.
            if ((pal[i] >>> 24 == 0) != (argb >>> 24 < 128)) continue;
            int d = 0;
            // This is the squared distance over the blue, green and red bytes. Alpha is not
            // weighed.
            for (int s = 0; s < 24; s += 8) { int e = (pal[i] >> s & 255) - (argb >> s & 255); d += e * e; }
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    interface Art { void draw(Graphics2D g, Color second); }

    /** Image in one or two colours (second 0 = none): art starts with the first colour set. */
    static byte[] art(int w, int h, int first, int second, Art art)
    {
        // Black cannot be a second colour, since 0 means none here.
        return png(w, h, second == 0 ? pal(first) : pal(first, second), g -> { g.setColor(c(first)); art.draw(g, c(second)); });
    }

    /** A filled shape in one colour: 0 rectangle, 1 oval, 2 triangle pointing down. */
    static byte[] blob(int w, int h, int rgb, int shape)
    {
        return art(w, h, rgb, 0, (g, b) -> {
            if (shape == 0) g.fillRect(0, 0, w, h);
            else if (shape == 1) g.fillOval(0, 0, w, h);
            else g.fillPolygon(new int[] { 0, w, w / 2 }, new int[] { 0, 0, h }, 3);
        });
    }

    /** Format-0 MIDI file with one track: a program change, then each note on for 48 ticks. */
    static byte[] midi(int program, int... notes)
    {
        // Delta 0, then a program change on MIDI channel 0 (status 0xC0).
        Out t = new Out().b(0, 0xC0, program);
        // Each note is on at velocity 100 and off 48 ticks later. 48 fits in one variable-length
        // byte, so a delta must stay below 128.
        for (int n : notes) t.b(0, 0x90, n, 100, 48, 0x80, n, 0);
        // End-of-track meta event.
        byte[] tr = t.b(0, 0xFF, 0x2F, 0).bytes();
        // The header gives length 6, format 0, one track and 96 ticks a quarter note, so each
        // 48-tick note is an eighth.
        return new Out().raw(txt("MThd")).i(6).s(0, 1, 96).raw(txt("MTrk")).i(tr.length).raw(tr).bytes();
    }

    // ------------------------------------------------------------------ start-up

    /** Locale bundle entries 491..516 (null = an entry nothing reads, left empty). */
    static final String[] LABELS = {
        ":", "/", "x", "LOADING...",                                   // 491 clock separator, 492 counter prefix, 493 hint label, 494 loading line
        "Placeholder data. Move 2 4 6 8, fire 5, grenade *, next target #, tool 0.", // 495 about
        "SOUND OFF", "SOUND ON", null, null, null, null, null, null,     // 496, 497 title choices (GameData.soundChoices = {497, 496})
        "ENABLE SOUND?", "PLAY", "EXIT", "RESUME", "MAIN MENU", "RETRY", // 504 title header, 505.. form labels
        "NEXT LEVEL", "OK", "PAUSED", "MISSION FAILED", "MISSION COMPLETE", "SCORE ", "TIME " };

    /** Dialog texts t (bundle entry 562 + t, id 570360370 + t), named by the levels' text lists. */
    static final String[] DIALOG = {
        "BRIEFING",                                                             // 0
        "Clear the area of all hostiles before the clock runs out. Your squad mate follows you.", // 1
        "TARGETS",                                                              // 2 destroy counter label
        "Enemy patrol ahead!",                                                  // 3
        "OBJECTIVE",                                                            // 4
        "Hostiles remain in the area.",                                         // 5
        "MISSION COMPLETE",                                                     // 6
        "All hostiles down. Area secured.",                                     // 7
        "Grenades: * to aim, 5 to throw",                                       // 8
        "Two enemy squads hold the compound. Wipe them out.",                   // 9
        "Watch the fuel barrels!",                                              // 10
        "One squad down, one to go.",                                           // 11
        "Compound cleared." };                                                  // 12

    static void startup()
    {
        // ResourceManager.loadLocales (0x201502AD = /15.glu entry 685): s32 n, n metaData ints (none:
        // nothing asks for type 0x06); u8 locale count; each: UTF name, u16 length + display text,
        // s32 bundle file number (the locale's aggregate file, /20.glu and /21.glu).
        String[][] locales = { { "en", "ENGLISH (US)" }, { "en-gb", "ENGLISH (UK)" } };
        // No metadata ints, then the locale count as one byte.
        Out loc = new Out().i(0).b(locales.length);
        // The length written is the character count. It equals the byte count because txt gives
        // one byte a character. The bundle files are 0x20 and 0x21.
        for (int i = 0; i < locales.length; i++)
            loc.utf(locales[i][0]).s(locales[i][1].length()).raw(txt(locales[i][1])).i(0x20 + i);
        agg(0x15, 685, List.of(loc.bytes()));

        // Locale bundles (ids 0x21FF0000 | N): entries 491.., both in plain English.
        List<byte[]> bundle = new ArrayList<>();
        // This covers entries 491..574: LABELS fills 491..517, 518..561 stay empty and DIALOG
        // fills 562..574.
        for (int n = 491; n < 562 + DIALOG.length; n++)
        {
            String s = n - 491 < LABELS.length ? LABELS[n - 491] : n >= 562 ? DIALOG[n - 562] : null;
            bundle.add(s == null ? new byte[0] : txt(s));
        }
        // Both locales get the same bundle.
        agg(0x20, 491, bundle);
        agg(0x21, 491, bundle);

        // /8.glu, entries 285..292.
        List<byte[]> e8 = new ArrayList<>();
        // TextManager.loadFont, table 587727133 (285): u16 controlCount, u16 charCount, UTF chars in
        // code order (chars[i] == i), so the glyph index of a code point is the code point.
        char[] chars = new char[127];
        // Codes 0..126, each char equal to its index.
        for (int i = 0; i < chars.length; i++) chars[i] = (char) i;
        // 10 control codes and 117 more. writeUTF encodes code 0 as two bytes, so the UTF length
        // is 128 for 127 chars.
        e8.add(new Out().s(10, chars.length - 10).utf(new String(chars)).bytes());
        // Font 587727134 (286): s8 offsetX, s8 height, s8 spacing; codes 0..9 {?, advance}; the rest
        // {s16 srcX, s16 srcY, w, h, dx, dy, advance} into the font image (287). Printable codes
        // 32..126 sit 16 to a row of cells; other codes are empty with no advance.
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        // A cell is as wide as 'W' plus one and as tall as ascent plus descent.
        int gh = fm.getAscent() + fm.getDescent(), cw = fm.charWidth('W') + 1;
        Out fd = new Out().b(0, gh, 0);
        for (int i = 0; i < chars.length; i++)
        {
            int adv = i < 32 ? 0 : fm.charWidth(i);
            // Codes 0..9 take only two bytes. Code 65 is 33 past 32, so it goes to column 1, row
            // 2, giving srcX = cw and srcY = 2 * gh.
            if (i < 10) fd.b(0, 0);
            else fd.s((i - 32 & 15) * cw, (i - 32 >> 4) * gh).b(adv, gh, 0, 0, adv);
        }
        e8.add(fd.bytes());
        // 95 printable codes at 16 a row fill rows 0..5.
        e8.add(png(16 * cw, 6 * gh, pal(0xFFFFFF), g -> {
            g.setFont(font);
            g.setColor(Color.WHITE);
            // Each glyph is drawn at ascent below its cell top, so it starts at the cell.
            for (int i = 32; i < 127; i++) g.drawString("" + (char) i, (i - 32 & 15) * cw, (i - 32 >> 4) * gh + fm.getAscent());
        }));
        // SoftKeys.initImages 570949920..922 (288..290): 0 select (tick), 1 back (arrow), 2 pause menu (bars).
        for (int k = 0; k < 3; k++)
        {
            // This copies k because the lambda needs an effectively final value.
            int kind = k;
            e8.add(art(16, 10, 0x304050, 0xFFFFFF, (g, b) -> {
                g.fillRect(0, 0, 16, 10);
                g.setColor(b);
                if (kind == 0) g.drawPolyline(new int[] { 4, 7, 12 }, new int[] { 5, 8, 2 }, 3);
                else if (kind == 1) g.fillPolygon(new int[] { 3, 9, 9 }, new int[] { 5, 1, 9 }, 3);
                else { g.fillRect(5, 2, 2, 6); g.fillRect(9, 2, 2, 6); }
            }));
        }
        // FormManager.loadForms 570949923 (291): the header image over each form; 570949924 (292):
        // the tile the form's background is filled with.
        e8.add(png(164, 18, pal(0x405070, 0x607898, 0xA0A0A0), g -> {
            g.setColor(c(0x405070)); g.fillRect(0, 0, 164, 18);
            g.setColor(c(0x607898)); g.fillRect(2, 2, 160, 6);
            g.setColor(c(0xA0A0A0)); g.drawRect(0, 0, 163, 17);
        }));
        // Both entries are opaque, so unpainted pixels take entry 0 (0x101820). Only pixel (0, 0)
        // gets 0x182430.
        e8.add(png(8, 8, new int[] { 0xFF101820, 0xFF182430 }, g -> { g.setColor(c(0x182430)); g.fillRect(0, 0, 1, 1); }));
        agg(0x08, 285, e8);

        // SplashScreen.loadLogo 571015850 / 851 (/9.glu 682, 683). Logo 1 is also GameScreen's menu
        // background: ByteMixer.replacePalette copies the palette 604570284 (684, raw RGB triplets, as many as
        // the logo's PLTE has) over its PLTE, turning the grey logo into the coloured menu.
        byte[] logo0 = art(112, 48, 0x101010, 0xFFFFFF, (g, b) -> {
            g.fillRoundRect(0, 0, 112, 48, 12, 12);
            g.setColor(b);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16)); g.drawString("PLACEHOLDER", 6, 30);
        });
        int[] grey = new int[8], menu = { 0x1A2410, 0x2C3A1C, 0x3E4E28, 0x5A6A38, 0x7A8A50, 0xA0A870, 0xD8D0A0, 0x000000 };
        // grey[i] = 0x101010 + 0x1F1F1F * i runs from 0x101010 to 0xE9E9E9, with no channel
        // carrying over. That makes eight opaque entries and no transparent one, so menu must also
        // hold eight.
        for (int i = 0; i < 8; i++) grey[i] = 0xFF000000 | 0x1F1F1F * i + 0x101010;
        byte[] logo1 = png(176, 220, grey, g -> {
            // Six 37 px bands reach 222 px and cover the 220 px height.
            for (int i = 0; i < 6; i++) { g.setColor(c(grey[i])); g.fillRect(0, i * 37, 176, 37); }
            g.setStroke(new BasicStroke(3));
            g.setColor(c(grey[6])); g.drawOval(48, 70, 80, 80); g.drawLine(88, 56, 88, 164); g.drawLine(34, 110, 142, 110);
            g.setColor(c(grey[7])); g.fillOval(84, 106, 8, 8);
        });
        Out mp = new Out();
        // writeByte keeps the low byte, so the shifts give red, green and blue.
        for (int rgb : menu) mp.b(rgb >> 16, rgb >> 8, rgb);
        agg(0x09, 682, List.of(logo0, logo1, mp.bytes()));

        // SoundManager: "/" + last three hex digits + ".mid". 184550063 = /2af.mid (menu), 184550066..071 =
        // /2b2.mid (helicopters), 2b3 (reloaded), 2b4 (scope shot), 2b5 (level start), 2b6 (shot), 2b7 (explosion).
        save("2af.mid", midi(56, 60, 64, 67, 72));
        save("2b2.mid", midi(125, 36, 36));
        save("2b3.mid", midi(115, 76));
        save("2b4.mid", midi(127, 50));
        save("2b5.mid", midi(56, 67, 72));
        save("2b6.mid", midi(127, 60));
        save("2b7.mid", midi(127, 30, 28));
    }

    // ------------------------------------------------------------------ sprites

    /** Images of /10.glu (entry 712 + k) and the 573 frame records {image k, key index, transform, range info}. */
    static final List<byte[]> IMAGES = new ArrayList<>();
    static final List<int[]> FRAMES = new ArrayList<>();

    /**
     * Returns the new image's index. Its aggregate entry is 712 + index.
     */
    static int image(byte[] png) { IMAGES.add(png); return IMAGES.size() - 1; }

    /**
     * Returns the frame number that the parts lists use.
     */
    static int frame(int img, int key, int trans, int range) { FRAMES.add(new int[] { img, key, trans, range }); return FRAMES.size() - 1; }

    /** A frame of its own image, untransformed, not recoloured. */
    static int one(byte[] png) { return frame(image(png), -1, 0, 0); }

    /** Parts of a pose: x, y, frame triples. */
    static int[] p(int... xyf) { return xyf; }

    /**
     * Archetype file 50332345 + a (/2b9.glu + a, ArchetypeData.loadArchetypeCharacter): s16 pose count,
     * each {s8 n, n x {s16 x, s16 y, s16 frame}} (parts drawn top-left at the sprite position plus
     * x, y); s16 animation count, each {s8 m, m x {s16 pose, s16 ms / 10}}; s8 character count, each
     * {18 x s32 bitmask of the frames it decodes (frame f = bit f & 31 of word f >> 5), s8 skin}.
     */
    static void archetype(int a, List<int[]> poses, List<int[]> anims, int[][] chars, int[] skins)
    {
        Out o = new Out().s(poses.size());
        for (int[] q : poses) { o.b(q.length / 3); o.s(q); }
        o.s(anims.size());
        for (int[] q : anims) { o.b(q.length / 2); for (int k = 0; k < q.length; k += 2) o.s(q[k], q[k + 1] / 10); }
        o.b(chars.length);
        for (int k = 0; k < chars.length; k++)
        {
            int[] mask = new int[18];
            for (int f : chars[k]) mask[f >> 5] |= 1 << (f & 31);
            o.i(mask).b(skins[k]);
        }
        save(Integer.toHexString(0x2B9 + a) + ".glu", o.bytes());
    }

    /** n parts of one frame in a row: x0, x0 + dx, ... at y. */
    static int[] row(int n, int x0, int dx, int y, int frame)
    {
        int[] r = new int[3 * n];
        for (int i = 0; i < n; i++) { r[3 * i] = x0 + i * dx; r[3 * i + 1] = y; r[3 * i + 2] = frame; }
        return r;
    }

    static int[] concat(int[]... parts) { return Arrays.stream(parts).flatMapToInt(Arrays::stream).toArray(); }

    static int[] range(int from, int n) { int[] r = new int[n]; Arrays.setAll(r, k -> from + k); return r; }

    /** Soldier image palette (entry 0 transparent, body, gun, head) and the three key blocks that recolour it. */
    static final int[] SOLDIER = { 0x00FF00FF, 0xFFB8A070, 0xFF302818, 0xFFE8D0A8 };
    static final int[][] KEYS = { { 0xFF00FF, 0x38A038, 0x102010, 0xA8E8A8 },   // 0 green: the player
                                  { 0xFF00FF, 0x3868E0, 0x101830, 0xA8C8FF },   // 1 blue: allies
                                  { 0xFF00FF, 0xD03828, 0x300808, 0xFFB8A8 } }; // 2 red: enemies

    /** Soldier of size s (12 standing, 10 crouched) facing right: torso, head, gun. */
    static byte[] soldier(int s)
    {
        return png(s, s, SOLDIER, g -> {
            g.setColor(c(SOLDIER[1])); g.fillRect(2, 3, s - 5, s - 4);
            g.setColor(c(SOLDIER[3])); g.fillRect(s / 2 - 2, 0, 4, 4);
            g.setColor(c(SOLDIER[2])); g.fillRect(s / 2, s / 2, s / 2, 2);
        });
    }

    static void sprites()
    {
        // Frames 0..31: soldier body (0..15) and crouched body (16..31) in four colourings of one image
        // each (key -1 khaki, 0 green, 1 blue, 2 red) and four directions d (anim index base + d:
        // 0 left = TRANS_MIRROR, 1 right = none, 2 up = TRANS_ROT270, 3 down = TRANS_ROT90). Frames
        // d > 0 reuse the decoded d = 0 frame of their colour (range info: length 1, d back).
        int[] dirTrans = { 2, 0, 6, 5 };
        for (int size : new int[] { 12, 10 })
        {
            // One image serves all 16 frames of this size: keys -1..2 times directions 0..3. Size
            // 12 makes frames 0..15 and size 10 frames 16..31, four per key with khaki first.
            int img = image(soldier(size));
            // Only d 0 decodes. d 1..3 carry 0x10 | d, so frame 5 (green, facing right) reads
            // 0x11.
            for (int k = -1; k < 3; k++)
                for (int d = 0; d < 4; d++) frame(img, k, dirTrans[d], d == 0 ? 0 : 0x10 | d);
        }
        // Frames from 32 on are single-image and untransformed.
        int flash = one(blob(4, 4, 0xFFE040, 1)), gren = one(blob(3, 4, 0x485828, 1)),
            mag = one(blob(2, 4, 0x909090, 0)), blood = one(blob(6, 3, 0x801010, 1));
        // HUD (archetype 1)
        int pip = one(blob(1, 3, 0x30E030, 0)), pipBg = one(blob(16, 5, 0x101010, 0)), ammo = one(blob(2, 5, 0xF0D040, 0)),
            cursor = one(blob(7, 4, 0xFFE040, 2)), grenIcon = one(blob(6, 8, 0x6A8038, 1)), strike = one(blob(8, 8, 0xE03020, 2)),
            aim = one(art(9, 9, 0xFF9020, 0, (g, b) -> { g.drawOval(0, 0, 8, 8); g.fillRect(4, 4, 1, 1); })),
            mark = one(art(9, 9, 0x40E0E0, 0, (g, b) -> { g.drawRect(0, 0, 8, 8); g.fillRect(4, 4, 1, 1); })),
            rifle = one(art(16, 6, 0xB0B0B0, 0, (g, b) -> { g.fillRect(0, 1, 16, 2); g.fillRect(2, 3, 4, 3); g.fillRect(9, 3, 2, 2); })),
            scope = one(art(8, 8, 0xE0E0E0, 0, (g, b) -> { g.drawOval(0, 0, 7, 7); g.drawLine(4, 1, 4, 6); })),
            binoc = one(art(8, 8, 0xE0E0E0, 0, (g, b) -> { g.fillOval(0, 2, 4, 6); g.fillOval(4, 2, 4, 6); }));
        // Effects and projectiles (archetype 2)
        int expBig = one(art(20, 20, 0xFF7010, 0xFFE060, (g, b) -> { g.fillOval(0, 0, 20, 20); g.setColor(b); g.fillOval(5, 5, 10, 10); })),
            expSmall = one(blob(12, 12, 0xFFD040, 1)), scorch = one(blob(12, 8, 0x303030, 1)),
            spark = one(blob(3, 3, 0xFFFFFF, 0)), smoke = one(blob(5, 5, 0xB8B8B8, 1)), flare = one(blob(6, 6, 0xFF2020, 1));
        // Level props (archetype 3)
        int cover = one(art(40, 10, 0x8A7048, 0x5A4828, (g, b) -> {
                g.fillRect(0, 0, 40, 10);
                g.setColor(b);
                for (int x = 0; x < 40; x += 8) { g.drawRect(x, 0, 7, 4); g.drawRect(x + 4, 5, 7, 4); }
            })),
            coverBroken = one(blob(40, 6, 0x5A4828, 1)),
            crate = one(art(10, 8, 0x407030, 0xFFFFFF, (g, b) -> { g.fillRect(0, 0, 10, 8); g.setColor(b); g.fillRect(4, 1, 2, 6); g.fillRect(2, 3, 6, 2); })),
            barrel = one(art(10, 12, 0xC02818, 0x501008, (g, b) -> { g.fillRect(0, 0, 10, 12); g.setColor(b); g.fillRect(0, 3, 10, 1); g.fillRect(0, 8, 10, 1); })),
            barrelBroken = one(blob(12, 6, 0x181818, 1)),
            scopeCase = one(art(12, 6, 0x303848, 0xE0E0E0, (g, b) -> { g.fillRect(0, 0, 12, 6); g.setColor(b); g.drawOval(4, 1, 3, 3); }));

        // ArchetypeData.initialize (50332344 = whole file /2b8.glu): 3 key blocks {s16 length, RGB
        // triplets} (ByteMixer copies them over a frame's PLTE when its key index is not -1); 573 frame
        // records {s8 hi, s8 lo, s8 key index, s8 transform (Sprite.TRANS_*), s8 range info}: refs start
        // at 0x221002C8 (/10.glu entry 712), a new lo byte moves to the next entry, hi stays 0 (one
        // file); frames past the last used one repeat its record and are never decoded. Then the
        // terminator {s32 ref, s16 w, s16 h}, then 4 skin groups {s16 T, T x {s16 key frame (ascending),
        // s16 replacing frame, s8 flags, s16 dx, s16 dy}}: skin k recolours the khaki bodies (frames
        // 0..3, 16..19) with key block k; group 3 is empty.
        Out h = new Out();
        // The length is in bytes: 4 colours x 3 = 12. Slot 0 keeps 0xFF00FF, the RGB of SOLDIER's
        // transparent entry, so the slots line up with the PNG's PLTE.
        for (int[] k : KEYS) { h.s(k.length * 3); for (int rgb : k) h.b(rgb >> 16, rgb >> 8, rgb); }
        for (int f = 0; f < 573; f++)
        {
            // Frames past the last one made repeat its record.
            int[] r = FRAMES.get(Math.min(f, FRAMES.size() - 1));
            // hi is 0, and lo is the image index written as one byte.
            h.b(0, r[0], r[1], r[2], r[3]);
        }
        // The terminator is ref 0 with size 0 x 0.
        h.i(0).s(0, 0);
        for (int skin = 0; skin < 4; skin++)
        {
            // Skins 0..2 have 8 entries each, and group 3 has none.
            h.s(skin < 3 ? 8 : 0);
            for (int k = 0; skin < 3 && k < 8; k++)
            {
                // k 0..3 give bases 0..3 and k 4..7 give 16..19, ascending as the loader needs.
                // For skin 2, k 5, base 17 is replaced by 17 + 4 + 8 = 29, the red crouched frame
                // facing right.
                int base = (k & 3) + (k >> 2) * 16;
                h.s(base, base + 4 + 4 * skin).b(0).s(0, 0);
            }
        }
        save("2b8.glu", h.bytes());
        // IMAGES is complete only here, after every frame above has been made.
        agg(0x10, 712, IMAGES);

        // Archetype 0, soldiers. Pose type t, direction d is pose 4t + d; body 12x12 at (-6, -12) so
        // the feet are at the sprite position, crouched 10x10 at (-5, -10). The parts list names the
        // khaki frames; skins swap them for the character's colour.
        List<int[]> poses = new ArrayList<>(), anims = new ArrayList<>();
        // tip holds the muzzle flash offset per direction (left, right, up, down). step holds the
        // lunge direction.
        int[][] tip = { { -10, -8 }, { 6, -8 }, { -2, -16 }, { -4, 0 } }, step = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
        for (int t = 0; t < 9; t++)
            for (int d = 0; d < 4; d++)
            {
                // These are khaki frames d and 16 + d, which the skins swap per character.
                int b = d, cr = 16 + d;
                poses.add(switch (t) {
                    case 0 -> p(-6, -12, b);                                  // stand
                    case 1 -> p(-6, -13, b);                                  // step (bob)
                    case 2 -> p(tip[d][0], tip[d][1], flash, -6, -12, b);     // shoot: muzzle flash on top
                    case 3 -> p(-5, -10, cr);                                 // crouch
                    case 4 -> p(-1, -16, mag, -6, -12, b);                    // reload standing
                    case 5 -> p(-1, -14, mag, -5, -10, cr);                   // reload crouched
                    case 6 -> p(-1, -16, gren, -6, -12, b);                   // grenade in hand
                    // The lunge moves the body 2 px along its facing.
                    case 7 -> p(-6 + 2 * step[d][0], -12 + 2 * step[d][1], b); // melee lunge
                    default -> p(-6, -16, b);                                 // hop, raised
                });
            }
        // Frame 19 is the khaki crouched body facing down.
        poses.add(p(-3, -3, blood, -5, -10, 19));                             // 36: dead
        // Animation base + d (EntityManager.originX + direction) as {pose type, ms}...: 0 patrol,
        // 4 shoot, 8 walk, 12 idle, 16 crouch in cover, 20 wall cover, 24 throw, 28 after throw,
        // 32 place marker, 36 / 40 / 44 reload (standing, crouched, wall cover), 48 / 52 melee,
        // 56 / 60 hop over cover; 64 death (direction ignored).
        int[][] bases = { { 0, 150, 1, 150 }, { 2, 100, 0, 100 }, { 1, 100, 0, 100 }, { 0, 500 }, { 3, 500 }, { 3, 500 },
                { 6, 200, 0, 150 }, { 0, 150 }, { 6, 200, 0, 100 }, { 4, 300, 0, 100 }, { 5, 300, 3, 100 }, { 5, 300, 3, 100 },
                { 7, 150, 0, 100 }, { 7, 150, 0, 100 }, { 8, 120, 8, 120 }, { 8, 120, 0, 120 } };
        // 16 bases x 4 directions give animations 0..63, so death lands at 64.
        for (int[] bs : bases)
            for (int d = 0; d < 4; d++)
            {
                int[] an = bs.clone();
                // Pose type t becomes pose 4t + d. Walk {1, 100, 0, 100} facing up (d 2) becomes
                // poses 6 and 2.
                for (int k = 0; k < an.length; k += 2) an[k] = an[k] * 4 + d;
                anims.add(an);
            }
        // Pose 15 is type 3 (crouch) facing down, and 36 is the dead pose.
        anims.add(new int[] { 15, 200, 36, 400 });                         // 64: crouch (facing down), then dead
        // These are the frames every soldier character decodes besides its own standing and
        // crouched blocks of four.
        int[] common = { flash, gren, mag, blood };
        // Characters: 0 player (skin 0 green), 1 ally (1 blue), 2 enemy (2 red), 3 enemy officer (no skin, khaki).
        archetype(0, poses, anims, new int[][] { concat(range(4, 4), range(20, 4), common), concat(range(8, 4), range(24, 4), common),
                concat(range(12, 4), range(28, 4), common), concat(range(0, 4), range(16, 4), common) }, new int[] { 0, 1, 2, -1 });

        // Archetype 1, HUD (EntityManager.addToEntityPool(0) and updateProp). Animation k shows
        // pose k: 0..14 health bar under the player (k of 14 pips), 15..25 ammo (k - 15 pips), 26 target
        // cursor, 27 marker cursor, 28 grenade aim, 29 nothing (scope, effect and overlay pieces draw
        // themselves), 30 rifle, 31 grenade, 32 air strike, 33 scope, 34 marker. HUD parts sit right
        // of and above the anchor (hudX, hudY - hudOffset), laid out for hudX = 0 on a 176-wide screen.
        poses.clear();
        anims.clear();
        // There are 35 poses and 35 one-pose animations, with animation k showing pose k.
        for (int k = 0; k < 35; k++)
        {
            // Health pose k has k 1 px pips from x -7 and a 16 px background at -8, so 14 pips
            // reach x 6. Ammo pose k has k - 15 clips 3 px apart from x 20, up to 10.
            poses.add(k < 15 ? concat(row(k, -7, 1, 2, pip), p(-8, 1, pipBg)) : k < 26 ? row(k - 15, 20, 3, -9, ammo) : switch (k) {
                case 26 -> p(-3, -4, cursor);
                case 27 -> p(-4, -4, mark);
                case 28 -> p(-4, -4, aim);
                case 29 -> p();
                case 30 -> p(2, -9, rifle);
                case 31 -> p(136, -10, grenIcon);
                case 32 -> p(136, -10, strike);
                case 33 -> p(2, -10, scope);
                default -> p(2, -10, binoc);
            });
            anims.add(new int[] { k, 1000 });
        }
        archetype(1, poses, anims, new int[][] { { pip, pipBg, ammo, cursor, mark, aim, rifle, grenIcon, strike, scope, binoc } }, new int[] { -1 });

        // Archetype 2, effects and projectiles, animation = EntityManager's direction argument:
        // 0 grenade about to blow (bodies 15, 46), 1 scorch mark (their dead state), 4 planted charge
        // (49), blinking through a 2.4 s fuse so the player can get clear, 7 bullet impact (48),
        // 8 thrown grenade (50), 9 smoke trail (51), 10 flare (63), 11 thrown grenade (45), 13 melee
        // mark (16), 14 explosion (60); 2, 3, 5, 6, 12 unused (empty).
        poses.clear();
        anims.clear();
        int[] fuse = new int[32];
        // 16 steps alternate pose 3 (flare) and pose 2 (empty) at 150 ms each, 2400 ms in total.
        for (int k = 0; k < 32; k += 2) { fuse[k] = 3 - (k >> 1 & 1); fuse[k + 1] = 150; }
        // The poses are 0 grenade, 1 scorch, 2 empty, 3 flare, 4 spark, 5 smoke, 6 big and 7 small
        // explosion, and 8 spark 22 px up.
        poses.addAll(List.of(p(-1, -2, gren), p(-6, -4, scorch), p(), p(-3, -3, flare), p(-1, -1, spark),
                p(-2, -2, smoke), p(-10, -14, expBig), p(-6, -10, expSmall), p(-1, -22, spark)));
        // 15 animations, indexed by direction 0..14.
        anims.addAll(List.of(new int[] { 0, 1000 }, new int[] { 1, 1000 }, new int[] { 2, 1000 }, new int[] { 2, 1000 },
                fuse, new int[] { 2, 1000 }, new int[] { 2, 1000 }, new int[] { 4, 80, 2, 40 },
                new int[] { 0, 1000 }, new int[] { 5, 200 }, new int[] { 3, 200, 2, 100 }, new int[] { 0, 1000 }, new int[] { 2, 1000 },
                new int[] { 8, 200, 2, 200 }, new int[] { 7, 80, 6, 160, 7, 100 }));
        archetype(2, poses, anims, new int[][] { { gren, scorch, flare, spark, smoke, expBig, expSmall } }, new int[] { -1 });

        // Archetype 3, level props (prop profiles name it; animation = profile character, + 1 when
        // destroyed): 0 / 1 sandbag cover, 2 spare (= 0), 3 / 4 grenade crate (pickup code 3) and taken,
        // 5 / 6 scope case (pickup code 5) and taken, 7 / 8 fuel barrel and wreck.
        poses.clear();
        anims.clear();
        // The poses are 0 cover, 1 broken cover, 2 crate, 3 barrel, 4 wreck, 5 empty and 6 scope
        // case.
        poses.addAll(List.of(p(-20, -7, cover), p(-20, -3, coverBroken), p(-5, -6, crate), p(-5, -10, barrel), p(-6, -3, barrelBroken), p(),
                p(-6, -6, scopeCase)));
        // Animation i shows pose q[i]. Taken pickups (4 and 6) show the empty pose 5.
        for (int q : new int[] { 0, 1, 0, 2, 5, 6, 5, 3, 4 }) anims.add(new int[] { q, 1000 });
        archetype(3, poses, anims, new int[][] { { cover, coverBroken, crate, barrel, barrelBroken, scopeCase } }, new int[] { -1 });
    }

    // ------------------------------------------------------------------ effects

    static void effects()
    {
        // EntityManager.loadEntityEffect, /7.glu entries 663..678:
        List<byte[]> e = new ArrayList<>();
        // 570884759 (663) scope: one quarter of a ring, centre at the top-right corner; drawSpotlight
        // draws it four times with transforms 0..3 and blacks out everything beyond its half size.
        e.add(art(40, 40, 0x000000, 0, (g, b) -> {
            // Pixel centres lie at (x + 0.5, y + 0.5), and the centre point is (40, 0). Pixels
            // within 20 of it stay transparent, but the last column and first row are filled
            // anyway. For example, (25, 10) is 17.9 away and stays clear.
            for (int y = 0; y < 40; y++)
                for (int x = 0; x < 40; x++)
                    if (Math.hypot(39.5 - x, y + 0.5) > 20 || x == 39 || y == 0) g.fillRect(x, y, 1, 1);
        }));
        // 570884760 (664) background overlay shown by trigger type 9: translucent rain streaks, tiled
        // across the view from its top.
        e.add(png(64, 220, new int[] { 0, 0x60C0D0E0 }, g -> {
            // The second entry has alpha 0x60, which nearest still counts as non-transparent, so
            // the opaque streaks map to it.
            g.setColor(c(0xC0D0E0));
            // 24 streaks are spread by steps of 37 and 53 modulo the size. Those starting at x < 3
            // are clipped at the left edge.
            for (int k = 0; k < 24; k++) { int x = k * 37 % 64, y = k * 53 % 220; g.drawLine(x, y, x - 3, y + 9); }
        }));
        // 570884761..768 (665..672): smoke puffs, four growing light ones, then four dark ones.
        for (int k = 0; k < 8; k++) e.add(blob(6 + 2 * (k & 3), 6 + 2 * (k & 3), k < 4 ? 0xC8C8C8 : 0x707070, 1));
        // 570884769..774 (673..678): helicopter pairs (rotor frames) for startEffect: horizontal facing
        // right, vertical facing up, diagonal facing up-right; the transform turns them.
        for (int k = 0; k < 6; k++)
        {
            // k >> 1 picks the shape: 0 is 24x12, 1 is 12x24 and 2 is 20x20. k & 1 flips the rotor
            // line between the two diagonals.
            int row = k >> 1, w = row == 1 ? 12 : row == 0 ? 24 : 20, hh = row == 0 ? 12 : row == 1 ? 24 : 20, rotor = k & 1;
            e.add(art(w, hh, 0x2C3C20, 0x101010, (g, b) -> {
                if (row == 0) { g.fillOval(8, 3, 16, 8); g.fillRect(0, 6, 10, 2); }
                else if (row == 1) { g.fillOval(2, 0, 8, 16); g.fillRect(5, 14, 2, 10); }
                else { g.fillOval(6, 2, 12, 12); g.drawLine(0, 19, 9, 10); }
                g.setColor(b);
                if (rotor == 0) g.drawLine(0, 0, w - 1, hh - 1); else g.drawLine(w - 1, 0, 0, hh - 1);
            }));
        }
        agg(0x07, 663, e);
    }

    // ------------------------------------------------------------------ levels

    static final int W = 24, H = 30;   // map size in 16-pixel tiles (384 x 480 pixels)

    /**
     * One level. The map has a wall border and the building rectangles (tiles {x, y, w, h}); the path
     * grid is cut by colBands / rowBands (tile boundaries) into cells, 'n' = path node, '.' = none.
     * ids = the four profile id lists (player, ally, enemy, prop), spawns {type, pick, group, x, y},
     * covers {type, x, y} and node positions in pixels; triggers {type, action, activator, delay,
     * param1, param2, x, y, w, h} (tiles); texts = dialog text ids (trigger params index this list).
     */
    record Level(int tileset, int[] colBands, int[] rowBands, String grid, int[][] buildings, int[][] ids,
                 int[][] spawns, int[][] covers, int[][] triggers, int[] texts) {}

    static final int[][] IDS = { { 0 }, { 0 }, { 0, 1 }, { 0, 10, 20, 21 } };
    static final int PLAYER = 0, ALLY = 1, ENEMY = 2, PROP = 3;

    static final Level[] LEVELS = {
        // Level 1: one building in the middle; squad of three hostiles (group 1) to the north; two
        // sandbag covers (the squad mate takes the one the player is not behind), a grenade crate and
        // a scope case.
        new Level(0, new int[] { 1, 8, 16, 23 }, new int[] { 1, 9, 15, 21, 29 }, "nnn" + "n.n" + "n.n" + "nnn",
            new int[][] { { 9, 10, 6, 10 } }, IDS,
            new int[][] { { PLAYER, 0, 0, 192, 440 }, { ALLY, 0, 0, 220, 444 }, { PROP, 0, 0, 192, 376 }, { PROP, 0, 0, 100, 376 },
                          { PROP, 3, 0, 60, 420 }, { PROP, 2, 0, 320, 420 },
                          { ENEMY, 0, 1, 192, 72 }, { ENEMY, 1, 1, 72, 200 }, { ENEMY, 1, 1, 312, 280 } },
            new int[][] { { 3, 148, 326 }, { 0, 236, 326 } },
            new int[][] {
                { 2, 0, 1, 0, 0, 1, 8, 21, 8, 8 },       // 0 start: briefing dialog (title 0, body 1)
                { 13, 0, 1, 0, 3, 0, 8, 21, 8, 8 },      // 1 start: mission clock, 3 minutes
                { 15, 1, 1, 0, 1, 2, 8, 21, 8, 8 },      // 2 start: destroy groups 1..1, label 2
                { 4, 0, 1, 0, 3, 0, 1, 9, 22, 12 },      // 3 walking up beside the building: scrolling text 3
                { 4, 0, 1, 0, 8, 0, 1, 21, 7, 8 },       // 4 near the crate: scrolling text 8
                { 24, 1, 0, 0, 7, 16, 0, 0, 0, 0 },      // 5 a group 1 death: when all are down, arm type 16 action 7
                { 16, 7, 0, 0, 4, 5, 0, 0, 0, 0 },       // 6 count complete: arm type 17 (else dialog 4 / 5)
                { 17, 0, 0, 0, 6, 7, 0, 0, 0, 0 } },     // 7 level complete dialog (6 / 7)
            new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 }),
        // Level 2: two buildings; squads in groups 1 (middle) and 2 (north, called in at the start and
        // shown in a cut scene), a fuel barrel, a grenade crate, a charge and the strike marker from
        // the start, rain overlay, a helicopter fly-by.
        new Level(1, new int[] { 1, 8, 16, 23 }, new int[] { 1, 7, 12, 17, 23, 29 }, "nnn" + "n.n" + "nnn" + "n.n" + "nnn",
            new int[][] { { 9, 8, 6, 3 }, { 9, 18, 6, 4 } }, IDS,
            new int[][] { { PLAYER, 0, 0, 192, 430 }, { ALLY, 0, 0, 164, 440 }, { PROP, 0, 0, 192, 250 }, { PROP, 1, 0, 300, 236 },
                          { PROP, 3, 0, 60, 440 }, { ENEMY, 0, 1, 72, 310 }, { ENEMY, 1, 1, 312, 320 }, { ENEMY, 0, 1, 320, 228 },
                          { ENEMY, 1, 2, 72, 56 }, { ENEMY, 0, 2, 192, 56 }, { ENEMY, 0, 2, 312, 56 } },
            new int[][] { { 3, 148, 358 }, { 0, 236, 358 } },
            new int[][] {
                { 2, 0, 1, 0, 0, 1, 8, 23, 8, 6 },       // 0 start: briefing dialog (0 / 1)
                { 0, 2, 1, 0, 0, 0, 8, 23, 8, 6 },       // 1 start: bring in group 2
                { 13, 0, 1, 0, 4, 0, 8, 23, 8, 6 },      // 2 start: mission clock, 4 minutes
                { 15, 1, 1, 0, 2, 2, 8, 23, 8, 6 },      // 3 start: destroy groups 1..2, label 2
                { 9, 0, 1, 0, 1, 0, 8, 23, 8, 6 },       // 4 start: rain overlay on
                { 10, 0, 1, 2500, 0, 2, 8, 23, 8, 6 },   // 5 2.5 s in: two helicopters fly left
                { 4, 0, 1, 0, 3, 0, 1, 17, 22, 6 },      // 6 walking up beside the south building: scrolling text 3
                { 4, 0, 1, 0, 8, 0, 1, 23, 7, 6 },       // 7 near the crate: scrolling text 8
                { 24, 1, 0, 0, 7, 16, 0, 0, 0, 0 },      // 8 group 1 all down: arm type 16 action 7
                { 24, 2, 0, 0, 7, 16, 0, 0, 0, 0 },      // 9 group 2 all down: the same
                { 16, 7, 0, 0, 4, 5, 0, 0, 0, 0 },       // 10 one squad left: dialog 4 / 5; both: arm type 17
                { 17, 0, 0, 0, 6, 7, 0, 0, 0, 0 },       // 11 level complete dialog (6 / 7)
                { 11, 0, 1, 0, 1, 0, 8, 23, 8, 6 },      // 12 start: group 0 gets a charge (weapon 1)
                { 11, 0, 1, 0, 3, 0, 8, 23, 8, 6 },      // 13 start: and the strike marker (weapon 3)
                { 20, 0, 1, 0, 0, 0, 8, 23, 8, 6 },      // 14 start: cut-scene bars close in
                { 23, 2, 1, 100, 0, 0, 8, 23, 8, 6 },    // 15 0.1 s in (the start puts it on the player): the camera shows group 2
                { 23, 0, 1, 2000, 0, 0, 8, 23, 8, 6 },   // 16 2 s in: the camera goes back to the player
                { 21, 0, 1, 2000, 0, 0, 8, 23, 8, 6 } }, // 17 2 s in: the bars open
            new int[] { 0, 9, 2, 10, 4, 11, 6, 12, 8 }) };

    static boolean wall(Level lv, int x, int y)
    {
        // The outermost tiles are always wall.
        if (x == 0 || y == 0 || x == W - 1 || y == H - 1) return true;
        // Building rectangles are {x, y, w, h} in tiles, with the end exclusive.
        for (int[] b : lv.buildings) if (x >= b[0] && y >= b[1] && x < b[0] + b[2] && y < b[1] + b[3]) return true;
        return false;
    }

    /** Tileset: 1 floor, 2 wall, 3 floor variant, 4 overlay marks (layer 1); colours floor, variant, wall, mortar, marks. */
    static List<byte[]> tiles(int floor, int floor2, int wall, int mortar, int mark)
    {
        List<byte[]> t = new ArrayList<>();
        for (int f : new int[] { floor, -1, floor2 })
            t.add(art(16, 16, f < 0 ? wall : f, mortar, (g, b) -> {
                g.fillRect(0, 0, 16, 16);
                g.setColor(b);
                if (f >= 0) for (int k = 0; k < 5; k++) g.fillRect(k * 7 % 16, k * 11 % 16, 1, 1);  // floor speckles
                else for (int y = 0; y < 16; y += 4)                                               // wall bricks
                {
                    g.drawLine(0, y, 15, y);
                    for (int x = (y & 4) * 2; x < 16; x += 8) g.drawLine(x, y, x, y + 3);
                }
            }));
        t.add(art(16, 16, mark, 0, (g, b) -> { g.fillOval(3, 4, 5, 4); g.fillOval(9, 9, 4, 3); }));
        return t;
    }

    static void levels()
    {
        // GameConstants.loadTileset(GameData.tilesets[t]): aggregate files /a.glu, /f.glu, /e.glu whose
        // baseId is the id's entry, so entry k is tile k + 1.
        int[] sets = { 0x220a0145, 0x220f01aa, 0x220e0125 };
        int[][] colours = { { 0x5A7A3A, 0x527034, 0x707070, 0x505050, 0x2E5A1E },
                            { 0x3A3F4A, 0x353A44, 0x6A4A32, 0x4A3222, 0x22262E },
                            { 0xC8B070, 0xBFA766, 0x9A9A90, 0x77776E, 0x8A7A50 } };
        for (int t = 0; t < 3; t++)
        {
            int[] k = colours[t];
            // Per the id rule, 0x220a0145 is file 0x0a with baseId 0x145.
            agg(sets[t] >> 16 & 0xFF, sets[t] & 0x7FFF, tiles(k[0], k[1], k[2], k[3], k[4]));
        }
        List<byte[]> maps = new ArrayList<>(), instances = new ArrayList<>();
        for (Level lv : LEVELS)
        {
            // GameConstants.loadMap (587923714 + 2 map = /b.glu 258 + 2 map; odd entries are empty):
            // u8 tileSize, u8 tileShift, u8 tileset, u8 pair count, pairs {layer 0, layer 1} (0 none,
            // v = tile v - 1), u16 columns, u16 rows, one u8 pair index a cell, row by row.
            // Pairs: 0 floor, 1 wall, 2 floor variant, 3 floor with marks.
            if (!maps.isEmpty()) maps.add(new byte[0]);
            // An empty entry goes before each map after the first, so level n's map is entry 258 +
            // 2n. The header gives tile size 16, shift 4, the tileset and 4 pairs: {1, 0} floor,
            // {2, 0} wall, {3, 0} variant, and {1, 4} floor under the marks.
            Out m = new Out().b(16, 4, lv.tileset, 4).b(1, 0, 2, 0, 3, 0, 1, 4).s(W, H);
            // Wall comes first. Otherwise a cell gets pair 2 where (7x + 5y) % 13 == 0, pair 3
            // where (3x + 11y) % 17 == 0, and floor elsewhere. At (13, 26), 91 + 130 = 221 = 17 x
            // 13, so the cell is the variant.
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++) m.b(wall(lv, x, y) ? 1 : (x * 7 + y * 5) % 13 == 0 ? 2 : (x * 3 + y * 11) % 17 == 0 ? 3 : 0);
            maps.add(m.bytes());
            instances.add(instance(lv));
        }
        agg(0x0b, 258, maps);
        // Instance n is entry 276 + n, with no gaps.
        agg(0x0d, 276, instances);
        // StatePlay.loadLevelList (587989248 = /c.glu 256): u8 level count; 5 bytes a level: map,
        // palette (unused), tileset (index into GameData.tilesets), instance, entity pool size.
        Out list = new Out().b(LEVELS.length);
        // Each level entry holds map n, palette 0, the tileset, instance n and a pool of 64
        // entities.
        for (int n = 0; n < LEVELS.length; n++) list.b(n, 0, LEVELS[n].tileset, n, 64);
        // Entry 256 is the level list and 257 the entity data.
        agg(0x0c, 256, List.of(list.bytes(), entityData()));
    }

    /**
     * EntityManager.loadEntityInstance (588054804 + n = /d.glu 276 + n). File positions are pixels
     * here (1/16 tile with 16-pixel tiles: v << tileShift >> 4 = v).
     */
    static byte[] instance(Level lv)
    {
        Out o = new Out();
        // 4 profile id lists {u8 n, n x s8 id}, ascending; a spawn's pick indexes its type's list and
        // the picked id is the entity's body id.
        for (int[] l : lv.ids) { o.b(l.length); o.b(l); }
        // spawns {u8 type << 6 | pick, u8 group (addToEntityPool(group) spawns it), s16 x, s16 y}
        o.b(lv.spawns.length);
        // The type goes in the top two bits and the pick in the low six, so ENEMY pick 1 is 0x81.
        // A pick must stay below 64.
        for (int[] s : lv.spawns) o.b(s[0] << 6 | s[1], s[2]).s(s[3], s[4]);
        // wall covers {u8 type, s16 x, s16 y}: an 8x8 block the player can take cover at; the type
        // names the wall corner it sits under (3 bottom-left, 0 bottom-right): the player hides
        // beside the wall and leans out past the corner
        o.b(lv.covers.length);
        for (int[] c : lv.covers) o.b(c[0]).s(c[1], c[2]);
        // collision: s16 vertices, s16 lines; vertex {s16 x, s16 y, u8 k, k x u8 end vertex}: the
        // outline of each wall rectangle (the border's four sides and the buildings).
        List<int[]> rects = new ArrayList<>(List.of(new int[] { 0, 0, W, 1 }, new int[] { 0, H - 1, W, 1 },
                new int[] { 0, 0, 1, H }, new int[] { W - 1, 0, 1, H }));
        // The four border rects come first, so building r is rect 4 + r.
        rects.addAll(List.of(lv.buildings));
        // Each rect has four corners and four lines, so both counts are 4 x rects.
        o.s(4 * rects.size(), 4 * rects.size());
        for (int r = 0; r < rects.size(); r++)
        {
            int[] b = rects.get(r);
            int[][] corner = { { b[0], b[1] }, { b[0] + b[2], b[1] }, { b[0] + b[2], b[1] + b[3] }, { b[0], b[1] + b[3] } };
            // Corners go clockwise in pixels. Corner k of rect r is vertex 4r + k and links to the
            // next corner, the last back to the first, for example vertex 7 to 4.
            for (int k = 0; k < 4; k++) o.s(corner[k][0] * 16, corner[k][1] * 16).b(1, 4 * r + (k + 1) % 4);
        }
        // PathManager.load: s16 nodes, s16 links; node {s16 x, s16 y, s8 half width, s8 half height,
        // s8 flags, s8 k, k x s16 node}. One node per 'n' cell (flag 1: patrols may pick it), linked to
        // its 'n' neighbours in the row and the column; then the two sides of each sandbag cover
        // (profile 0) for its findNearest, each linked with the cell node around it so soldiers can
        // walk there: flags 0x0A below (facing up, side 2), 0x0E above (facing down, side 3).
        int cols = lv.colBands.length - 1, rows = lv.rowBands.length - 1;
        List<int[]> nodes = new ArrayList<>();
        List<List<Integer>> links = new ArrayList<>();
        int[] index = new int[cols * rows];
        // The grid string holds cols x rows cells, row by row. Level 1 has 3 x 4 = 12.
        for (int k = 0; k < cols * rows; k++)
        {
            index[k] = -1;
            if (lv.grid.charAt(k) != 'n') continue;
            // For level 1's first cell, columns 1..8 and rows 1..9 give x 16..128 and y 16..144,
            // so the centre is (72, 80) and the half size 56 x 64. Half sizes go out as s8, so a
            // band must stay under 16 tiles.
            int i = k % cols, j = k / cols, x0 = lv.colBands[i] * 16, x1 = lv.colBands[i + 1] * 16, y0 = lv.rowBands[j] * 16, y1 = lv.rowBands[j + 1] * 16;
            index[k] = nodes.size();
            nodes.add(new int[] { x0 + x1 >> 1, y0 + y1 >> 1, x1 - x0 >> 1, y1 - y0 >> 1, 1 });
            links.add(new ArrayList<>());
            // Only the left and upper neighbours are checked, and each link is added at both ends,
            // so no pair is linked twice. i > 0 keeps a first-column cell from linking to the
            // previous row's last cell. k - cols is negative on the first row.
            for (int prev : new int[] { i > 0 ? k - 1 : -1, k - cols })
                if (prev >= 0 && index[prev] >= 0) { links.get(index[prev]).add(index[k]); links.get(index[k]).add(index[prev]); }
        }
        // Cover nodes come after all cell nodes.
        int cells = nodes.size();
        // A sandbag cover is a prop whose picked id is 0.
        for (int[] s : lv.spawns)
            if (s[0] == PROP && lv.ids[PROP][s[1]] == 0)
                for (int side = 0; side < 2; side++)
                {
                    // Side 0 sits 14 px below the prop and side 1 14 px above it, each with half
                    // size 20 x 6. A cover at (192, 376) gives (192, 390) with flag 0x0A and (192,
                    // 362) with flag 0x0E.
                    int[] v = { s[3], s[4] + 14 - 28 * side, 20, 6, 0x0A | side << 2 };
                    links.add(new ArrayList<>());
                    // Each cover node is linked to every cell node whose box strictly holds the
                    // point.
                    for (int c = 0; c < cells; c++)
                        if (Math.abs(v[0] - nodes.get(c)[0]) < nodes.get(c)[2] && Math.abs(v[1] - nodes.get(c)[1]) < nodes.get(c)[3])
                        {
                            links.get(c).add(nodes.size());
                            links.get(nodes.size()).add(c);
                        }
                    nodes.add(v);
                }
        // Each link is counted at both ends.
        o.s(nodes.size(), links.stream().mapToInt(List::size).sum());
        for (int n = 0; n < nodes.size(); n++)
        {
            int[] v = nodes.get(n);
            o.s(v[0], v[1]).b(v[2], v[3], v[4], links.get(n).size());
            links.get(n).forEach(o::s);
        }
        // TriggerManager.load: s8 count, {s8 type, u8 action, s8 activator (entity type bits: 1 player),
        // s16 delay ms, u8 param1, s8 param2, u16 x, u16 y, u8 w, u8 h (tiles)}; s8 n, n x s8 text id.
        o.b(lv.triggers.length);
        // The trigger fields go in TriggerManager.load order, 13 bytes each.
        for (int[] t : lv.triggers) o.b(t[0], t[1], t[2]).s(t[3]).b(t[4], t[5]).s(t[6], t[7]).b(t[8], t[9]);
        o.b(lv.texts.length);
        o.b(lv.texts);
        return o.bytes();
    }

    /** EntityManager.loadEntityData (587989249 = /c.glu 257), read in this order, then FlowManager.load. */
    static byte[] entityData()
    {
        Out o = new Out();
        // soldier box: u8 half width, half height; draw bounds left, top, right, bottom (the top reaches
        // the target cursor 20 above the feet, where a scope locks on)
        o.b(4, 3, 7, 20, 7, 3);
        o.b(6, 4);                      // u8 run, walk speed (pixels a frame, at 10 frames a second)
        o.b(110, 8, 20, 10);            // s8 target range (/256 screen), melee range (/128 screen), melee damage (/128), follow distance (/128)
        o.s(600);                       // u16 ms to hold a direction before hopping over cover
        o.b(32).s(250, 1000).b(2);      // s8 low health (/128); s16 ms between shots, s16 regeneration period; s8 amount (/128)
        o.s(192).b(0);                  // s16 explosion range (/128 tile); s8 HUD height (/128 of hudY; at least the soft key bar)
        // Profiles per type {s8 count, s8 record size, records}; the level's id lists pick from them.
        // Player: character (archetype 0), armor (/255), weapon, grenades, accuracy (/127).
        o.b(1, 5).b(0, 127, 0, 0, 120);
        // Ally / enemy (22 bytes): those five, u16 min and max pre-shot delay (ms, max > min), start
        // behaviour, then the FlowManager behaviour record used in behaviours 0..11.
        // Behaviours: 0 idle, 1 patrol, 2 seek cover, 3 in cover, 4 follow the leader, 5 chase, 8 shoot,
        // 11 reload.
        int[] allyFlow = { 4, 4, 7, 8, 4, 4, 4, 4, 5, 4, 4, 6 }, enemyFlow = { 0, 1, 0, 0, 0, 2, 0, 0, 3, 0, 0, 6 };
        // Count 1 at 22 bytes: 5 basic bytes, two shorts, the start behaviour and 12
        // behaviour-table bytes.
        o.b(1, 22).b(1, 100, 0, 0, 70).s(300, 800).b(4).b(allyFlow);
        o.b(2, 22).b(2, 64, 1, 0, 40).s(400, 1200).b(0).b(enemyFlow)    // 0 rifleman (red), starts idle
                  .b(3, 64, 1, 0, 40).s(400, 1200).b(1).b(enemyFlow);   // 1 officer (khaki), starts on patrol
        // Props 0..21 {archetype, character (= animation), u8 width, height, draw bounds left, top,
        // right, bottom}: 10 fuel barrel, 20 scope case (character 5 = the scope pickup), 21 grenade
        // crate (character 3 = the grenade pickup), the rest sandbag cover.
        o.b(22, 8);
        // 22 records of 8 bytes, matching the header b(22, 8).
        for (int id = 0; id < 22; id++)
            o.b(id == 10 ? new int[] { 3, 7, 10, 6, 5, 11, 5, 3 } : id == 20 ? new int[] { 3, 5, 12, 6, 6, 7, 6, 2 }
                    : id == 21 ? new int[] { 3, 3, 10, 6, 5, 7, 5, 2 } : new int[] { 3, 0, 40, 8, 20, 8, 20, 4 });
        // Weapons {s16 shots a clip, reload (x shot interval), range (/128 screen), damage (/128), radius, speed}:
        // 0 rifle (player, ally), 1 carbine (enemies; its reload also times the scope).
        o.b(2).s(6, 6, 60, 24, 0, 0).s(4, 8, 50, 10, 0, 0);
        // FlowManager.load: behaviour and action offset tables {s8 count, count x s8 size}, then the
        // records. Behaviour {mask (0x80: s16 min, max timer ms follow), action indices}; action
        // {result behaviour, condition bits of the soldier's status (bit 0 timer ran out, 8
        // reloading, 9 has target, 11 target in weapon range, 13 reached its cover, 15 found no
        // cover; 16 and up its target's: 23 the leader is in cover, 25 the leader has a target);
        // 0x80 = bit clear}.
        byte[][] beh = { timed(1500, 3000, 0, 1, 2),   // 0 enemy idle: shoot / chase / patrol
                         timed(3000, 6000, 0, 1, 3),   // 1 enemy patrol: shoot / chase / idle
                         { 0, 0, 4 },                  // 2 enemy chase: shoot when in range / idle when the target is gone
                         timed(1200, 2400, 9, 4, 5, 6), // 3 enemy shoot: reload / idle / chase / aim again
                         { 0, 7, 11 },                 // 4 ally follow: shoot when the leader has a target / seek cover
                                                       //   when it takes cover
                         timed(1200, 2400, 9, 8, 6),   // 5 ally shoot: reload / back in cover / aim again
                         { 0, 10 },                    // 6 reload: shoot again when reloaded
                         { 0, 12, 13, 14 },            // 7 ally seek cover: in cover when there / follow when none is
                                                       //   free or the leader left cover
                         { 0, 7, 14 } };               // 8 ally in cover: shoot when the leader has a target / follow
                                                       //   when it left cover
        byte[][] act = { { 8, 9, 11 }, { 5, 9 }, { 1, 0 }, { 0, 0 }, { 0, (byte) 0x89 }, { 5, (byte) 0x8B }, { 8, 0 }, { 8, 25 },
                         { 3, (byte) 0x99 }, { 11, 8 }, { 8, (byte) 0x88 }, { 2, 23 }, { 3, 13 }, { 4, 15 }, { 4, (byte) 0x97 } };
        // Both headers come before both record tables, behaviours first. An action record is its
        // result then its condition bytes, and 0x80 | bit asks for the bit clear. 0x89 means no
        // target, so action 4 goes to behaviour 0. The (byte) casts are needed for values above
        // 127.
        for (byte[][] table : new byte[][][] { beh, act }) { o.b(table.length); for (byte[] r : table) o.b(r.length); }
        for (byte[][] table : new byte[][][] { beh, act }) for (byte[] r : table) o.raw(r);
        return o.bytes();
    }

    static byte[] timed(int min, int max, int... actions)
    {
        // Mask 0x80 means a min and a max timer follow, as two shorts.
        Out o = new Out().b(0x80).s(min, max);
        for (int a : actions) o.b(a);
        return o.bytes();
    }
}
