// GenData: writes every data file the game reads into src/main/resources/ as plain placeholders:
// one-colour art, silent audio, short English texts and one shared level layout.
// Run from the repository root with Java 17 (no build step):  java tools/GenData.java
// The layouts follow the readers in src/main/java (Sprite.loadViews, GameUtils.loadTextData,
// LevelScene.init/tick, GameObject.spawn).

import java.io.*;
import java.util.*;
import java.util.zip.*;

public class GenData {
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        writeViews();
        writeImages();
        writeText();
        writeLevels();
        writeAudio();
        System.out.println("Wrote data files to " + OUT);
    }

    // ---------------------------------------------------------------------------------------
    // Colours (all 0xRRGGBB). The global palette is written with view 0; parts index it.

    static final int[] BALL = {0xE03030, 0x30B040, 0x3070E0, 0xF0D020, 0xA040D0, 0xF08020};
    static final int BG = 0x203040;        // level boards; also the "cleared tile" frame
    static final int MAP_BG = 0x4B7A8E;    // map screen background
    static final int TRACK = 0x8A7A5A;
    static final int RAIL = 0xC0C0C0;
    static final int UI = 0x5A4630;        // footer, borders, soft-key strip
    static final int LIGHT = 0xF0F0E0;
    static final int FONT = 0xFFF8D0;      // font and digit strips

    static final List<Integer> palette = new ArrayList<>();

    static int color(int rgb) {
        int i = palette.indexOf(rgb);
        if (i < 0) {
            palette.add(rgb);
            i = palette.size() - 1;
        }
        if (i >= 128) throw new IllegalStateException("palette index must stay below 128");
        return i;
    }

    static int dark(int rgb) {
        return (rgb >> 1) & 0x7F7F7F;
    }

    // ---------------------------------------------------------------------------------------
    // view.dat: 44 views. Each sequence is one frame of one filled rectangle (part type 1),
    // followed by a loop entry (-1), or an end entry (-2) where a caller waits for the end.

    static class View {
        final int slot;
        final List<int[]> seqs = new ArrayList<>(); // {x, y, w, h, colourIndex, ticks, endCode}

        View(int slot) {
            this.slot = slot;
        }

        View add(int x, int y, int w, int h, int rgb) {
            seqs.add(new int[] {x, y, w, h, color(rgb), 0, -1});
            return this;
        }

        View addTimes(int n, int x, int y, int w, int h, int rgb) {
            for (int i = 0; i < n; i++) add(x, y, w, h, rgb);
            return this;
        }
    }

    static View[] buildViews() {
        View[] v = new View[44];
        // Each view uses the image slot of its own number (image.bin maps slots to files).
        for (int i = 0; i < 44; i++) v[i] = new View(i);

        // 0: track pieces, kinds 0-40 and 80-120 (sequence = kind or kind-80). Pieces are 24 px
        // squares on the 6 px grid; balls run 9 px in from the top or left edge.
        for (int s = 0; s <= 40; s++) {
            if (s == 37) v[0].add(1, 0, 16, 24, TRACK);          // vertical straight
            else if (s == 38) v[0].add(0, 1, 24, 16, TRACK);     // horizontal straight
            else if (s == 21) v[0].add(1, 0, 16, 6, TRACK);      // short vertical
            else if (s == 22) v[0].add(0, 1, 6, 16, TRACK);      // short horizontal
            else v[0].add(0, 0, 24, 24, TRACK);                  // curves and the rest
        }
        // 1: track pieces, kinds 41-79 and 121-159 (large curves).
        v[1].addTimes(39, 0, 0, 24, 24, dark(TRACK));
        // 2-7: rolling balls of colours 0-5, 24 rolling frames each. Balls are 16 px, the
        // spacing of neighbours on the track (682 units * 6 / 256).
        for (int c = 0; c < 6; c++) v[2 + c].addTimes(24, 0, 0, 16, 16, BALL[c]);
        // 8, 11, 15: not used by the game code; small spares for the menu.
        v[8].addTimes(8, 0, 0, 16, 16, LIGHT);
        v[11].addTimes(8, 0, 0, 16, 16, LIGHT);
        v[15].addTimes(8, 0, 0, 16, 16, LIGHT);
        // 9: logo (0) and menu logo (1).
        v[9].add(0, 0, 140, 48, 0x9A3020).add(0, 0, 140, 48, 0x305A9A);
        // 10: loading bar, one sequence per load step.
        for (int s = 0; s < 6; s++) v[10].add(0, 0, 20 * (s + 1), 8, 0x40A040);
        // 12: enemies of the bonus stage, kinds 35-50 (35 carries a bomb).
        v[12].add(0, 0, 16, 16, 0x202020).addTimes(15, 0, 0, 16, 16, 0xC03060);
        // 13, 14: map pictures (map 1 is drawn from y -50, map 2 scrolls).
        v[13].add(0, 0, 240, 370, 0x3E6A50);
        v[14].add(0, 0, 240, 560, 0x3E5A6A);
        // 16: shared interface sheet. All parts lie inside 240 x 20, the view's bounds, which
        // the title uses as the border tile size.
        for (int s = 0; s < 45; s++) {
            if (s == 0 || s == 29 || s == 30) v[16].add(0, 0, 240, 20, UI);   // footer, borders
            else if (s == 18) v[16].add(0, 0, 10, 10, 0xE0C040);               // charge icon
            else if (s == 20) v[16].add(7, 0, 3, 17, UI);                      // number, right cap
            else if (s == 21) v[16].add(0, 0, 3, 17, UI);                      // number, left cap
            else if (s == 31 || s == 32) v[16].add(112, 0, 16, 8, LIGHT);      // scroll arrows
            else if (s == 37 || s >= 41) v[16].add(0, 0, 8, 8, 0xE04040);      // map markers
            else if (s >= 36) v[16].add(0, 0, 12, 12, s == 38 ? LIGHT : 0xE0C040); // map nodes
            else v[16].add(0, 0, 8, 8, LIGHT);
        }
        // 17: actors and target tiles. Tiles (0-11, 18-20) are 18 px squares drawn from the
        // top-left; actors are drawn centred on the view's 18 px bounds.
        for (int c = 0; c < 6; c++) v[17].add(0, 0, 18, 18, BALL[c]);          // 0-5 colours
        for (int c = 0; c < 6; c++) v[17].add(0, 0, 18, 18, dark(BALL[c]));    // 6-11 cracked
        v[17].add(1, 1, 16, 16, LIGHT);                                         // 12 lead ball
        v[17].add(1, 1, 16, 16, 0x808080);                                      // 13 tail ball
        v[17].add(1, 1, 16, 16, 0xFFC000);                                      // 14 bonus ball
        v[17].add(1, 1, 16, 16, 0x101010);                                      // 15 bomb
        v[17].add(1, 1, 16, 16, 0xFFFFFF);                                      // 16 wild ball
        v[17].add(1, 1, 16, 16, 0x40E0E0);                                      // 17 laser
        v[17].seqs.add(new int[] {0, 0, 18, 18, color(0xFFFFFF), 3, -2});       // 18 flash, ends
        v[17].add(0, 0, 18, 18, 0x606060);                                      // 19 locked
        v[17].add(0, 0, 18, 18, BG);                                            // 20 cleared
        v[17].addTimes(12, 3, 3, 12, 12, 0xE040A0);                             // 21-32 power-ups
        v[17].add(3, 3, 12, 12, 0xFFD700).add(3, 3, 12, 12, 0xFFB000);          // 33-34 coins
        // 18: the ship. Odd sequences are drawn under the two carried balls, even ones over.
        for (int s = 0; s < 6; s++) {
            if (s % 2 == 1) v[18].add(0, 0, 28, 28, 0x7080A0);
            else v[18].add(11, 11, 6, 6, LIGHT);
        }
        // 19: kinds 160-199. Widths follow the mirror offsets in GameObject.getOppositeIndex.
        for (int s = 0; s < 40; s++) {
            if (s <= 3) v[19].add(0, 0, s % 2 == 0 ? 36 : 30, 36, 0x50C0A0);          // sources
            else if (s <= 7) v[19].add(0, 0, s % 2 == 0 ? 36 : 42, 36, 0x101010);     // exits
            else if (s <= 14) v[19].add(0, 4, 18, 4, RAIL);                           // ship rails
            else if (s >= 34 && s <= 37) v[19].add(0, 0, s % 2 == 0 ? 36 : 30, 36, 0x306050); // closed source
            else v[19].add(0, 0, 18, 18, 0x907050);
        }
        // 20: splash screens.
        v[20].add(0, 0, 120, 60, 0x808080).add(0, 0, 120, 60, 0xC0C0C0);
        // 21-28: backgrounds of levels (21+bg), bonus stage (26), between levels and title (28).
        for (int i = 21; i <= 28; i++) v[i].add(0, 0, 240, 320, BG);
        // 29: map background.
        v[29].add(0, 0, 240, 320, MAP_BG);
        // 30: title art: 1 = menu layout, 2-5 = corners.
        v[30].addTimes(6, 0, 0, 48, 48, 0x7A5A3A);
        // 31-33: not used by the game code.
        for (int i = 31; i <= 33; i++) v[i].add(0, 0, 16, 16, LIGHT);
        // 34-43: chapter pictures 0-9.
        for (int i = 0; i < 10; i++) v[34 + i].add(0, 0, 120, 120, 0x304050 + 0x0A0804 * i);
        return v;
    }

    static void writeViews() throws IOException {
        View[] views = buildViews();
        DataOutputStream out = open("view.dat");
        for (int i = 0; i < 44; i++) {
            View v = views[i];
            int n = v.seqs.size();
            out.writeByte(v.slot);
            out.writeByte(0);                                       // anchor x
            out.writeByte(0);                                       // anchor y
            out.writeShort(n);                                      // sequences
            for (int s = 0; s < n; s++) out.writeShort(2 * s);      // first entry of each
            out.writeShort(2 * n);                                  // entries: frame, then end
            for (int s = 0; s < n; s++) {
                out.writeShort(s);                                  // frame s
                out.writeShort(0);                                  // loop target: sequence start
            }
            for (int[] q : v.seqs) {
                out.writeByte(q[5]);                                // ticks - 1 of the frame
                out.writeByte(q[6]);                                // -1 loop or -2 end
            }
            out.writeShort(n);                                      // frames: one part each
            for (int s = 0; s < n; s++) out.writeShort(s);
            out.writeShort(n);                                      // parts
            for (int s = 0; s < n; s++) out.writeShort(s);          // attribute record
            for (int[] q : v.seqs) out.writeShort(q[0]);            // x
            for (int[] q : v.seqs) out.writeShort(q[1]);            // y
            out.writeShort(n);                                      // attribute records
            for (int s = 0; s < n; s++) out.writeByte(1);           // type 1: filled rectangle
            for (int[] q : v.seqs) out.writeByte(q[4]);             // colour index
            for (int s = 0; s < n; s++) out.writeShort(0);          // source x (unused)
            for (int s = 0; s < n; s++) out.writeShort(0);          // source y (unused)
            for (int[] q : v.seqs) out.writeShort(q[2]);            // width
            for (int[] q : v.seqs) out.writeShort(q[3]);            // height
            List<Integer> cols = i == 0 ? palette : List.of();      // whole palette with view 0
            out.writeShort(cols.size());
            for (int c : cols) out.writeInt(c);
        }
        out.close();
    }

    // ---------------------------------------------------------------------------------------
    // image.bin and PNGs. Slots 0 and 1 (tile sheets of views 0 and 1) load through the palette
    // path with /0.pal-/4.pal and /5.pal-/9.pal, so every PNG here is indexed (colour type 3)
    // with a one-entry PLTE, and each .pal is that entry's 3 bytes. Slot 31 is the font strip,
    // slot 33 the digit strip; every other slot shares /2.png.

    static void writeImages() throws IOException {
        DataOutputStream out = open("image.bin");
        for (int s = 0; s < 44; s++) out.writeByte(s == 0 || s == 1 || s == 31 || s == 33 ? s : 2);
        for (int s = 0; s < 44; s++) out.writeByte(-1);            // no palette file
        for (int s = 0; s < 44; s++) out.writeByte(0);             // no forced palette
        out.close();
        png("0.png", 24, 24, TRACK);
        png("1.png", 24, 24, dark(TRACK));
        png("2.png", 8, 8, LIGHT);
        png("31.png", 1080, 15, FONT);
        png("33.png", 70, 17, FONT);
        for (int p = 0; p < 10; p++) {
            int rgb = p < 5 ? TRACK : dark(TRACK);
            write(p + ".pal", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);                                           // filter: none
            raw.write(new byte[w]);                                 // palette index 0
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream dz = new DeflaterOutputStream(z, new Deflater(9));
        dz.write(raw.toByteArray());
        dz.close();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[] {8, 3, 0, 0, 0});                        // 8 bit, indexed, no interlace
        DataOutputStream out = open(name);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        out.close();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------------------------------
    // e: the text table. Ids not set below stay empty; they are free for menu texts
    // (0, 53-136, 153-162, 164-171, 173-174, 176, 179-182, 193-210, 342); 2-52 are the menu's.

    static final String[] TEXT = new String[344];

    static void t(int id, String s) {
        TEXT[id] = s;
    }

    static void texts() {
        t(1, "Press any key");
        // Power-up names, shown when one is caught (RaceView.applyBonus).
        t(137, "Laser");            // item 31: a shot that cuts through balls and tiles
        t(138, "Bomb");             // item 29: the next shot explodes
        t(139, "Four bombs");       // item 22: four exploding shots at once
        t(140, "Wild ball");        // item 27: the next ball matches any colour
        t(141, "Four wild balls");  // item 30
        t(142, "Aim line");         // item 25: a long aiming line for a while
        t(143, "Fast shots");       // item 23
        t(144, "Reverse");          // item 26: the balls roll back for a while
        t(145, "Slow down");        // item 28
        t(146, "Stop");             // item 24: the balls stop for a while
        t(147, "Color sweep");      // item 21: clears balls and tiles of your colour
        t(148, "Chain sweep");      // item 32: clears every group of three or more
        // Effect labels (EffectSystem 57-59): number + 149/150/151, 152 + number.
        t(149, " coins");
        t(150, " coin");
        t(151, " in a row");
        t(152, "Chain x");
        t(163, "Loading...");
        // Soft-key labels.
        t(172, "OK");
        t(175, "Pause");
        t(177, "Menu");
        t(178, "Info");
        t(183, "Exit");
        // Hints of the first level (LevelScene and Actor say when each one shows).
        t(184, "Clear all the colored tiles to win. Hit each tile twice with a ball of its own color.");
        t(185, "Shoot balls into the chain to make groups of three or more of one color. "
                + "Left and right move, up or fire shoots, down swaps your two balls.");
        t(186, "You cleared a whole chain! Catch the falling coins with your ship.");
        t(187, "Catch falling coins with your ship for extra points.");
        t(188, "All tiles are cleared! Now clear the balls left on the track to finish the level.");
        t(189, "The balls are close to the exit! If one rolls in, the level is lost.");
        t(190, "A ball reached the exit. The level is lost.");
        t(191, "Level clear! A bonus ball rolls back along the track and drops coins. Catch them!");
        t(192, "Well done! The level is complete.");
        // Menu texts (Menu.java names each id).
        String[] menu = {"Continue", "New game", "Practice", "Options", "Help", "About", "Title screen",
                "Yes", "No", "OK", "Select", "Back", "Turn sound on?", "Quit the game?", "Resume",
                "Restart level", "Main menu", "Replay", "Retry", "Paused", "Level complete", "Status",
                "Level lost", "Upgrade shop", "Effects: ", "Music: ", "Vibration: ", "Sound: ", "on", "off",
                "Score: ", "Best score: ", "Longest chain: ", "Best streak: ", "Splits: ", "Bonuses: ",
                "Coins: ", "Speed ", "Aim line ", "Magnet ", "Brake ", "Charge ", "/5 cost ", "/5 max",
                "Level ", "Clear every colored tile before a ball reaches the exit.", "Bonus stage",
                "Shoot every enemy on the board.",
                "Left and right move the ship. Up or fire shoots, down swaps your balls. Three or "
                        + "more of one color clear. Hit each tile with its color to clear it, and clear "
                        + "every tile before a ball reaches the exit. Coins buy upgrades.",
                "Up and down choose", "Menu"};
        for (int i = 0; i < menu.length; i++) t(2 + i, menu[i]);
        // Level names 211-321 (level 0-110).
        for (int k = 0; k < 111; k++) t(211 + k, "Level " + (k + 1));
        // Chapter titles 322-331 and chapter texts 332-341.
        String[] titles = {"The Start", "Woods", "Canyon", "River", "Mine", "Peaks", "Sands", "Lake",
                "Gate", "The End"};
        String[] stories = {
                "Chains of colored balls roll toward the exit. Stop them before they get through. "
                        + "Your ship rides a rail at the bottom and shoots balls up at them.",
                "The track now winds through the woods. Watch the chains closely and keep "
                        + "matching colors.",
                "The canyon tracks are long and the chains are quick. Use every power-up you "
                        + "catch.",
                "The river brings new colors along the track. Plan your shots and swap balls "
                        + "when you need to.",
                "Deep in the mine the chains come faster. Clear tiles early to finish in time.",
                "High in the peaks the track is icy. Slow the chains down when you can.",
                "Sand covers the track, and the chains never stop. Keep your aim steady.",
                "The lake reflects every ball. Match groups quickly and catch the coins.",
                "Only one gate is left before the last track. Stay sharp.",
                "This is the last track. Stop every chain and clear every tile to finish the "
                        + "journey."};
        for (int i = 0; i < 10; i++) {
            t(322 + i, "Chapter " + (i + 1) + ": " + titles[i]);
            t(332 + i, stories[i]);
        }
        // Ending. The game writes the app name over the first 32 bytes and the version over the
        // last 6, so both are padded with spaces here.
        t(343, " ".repeat(32) + "\nThanks for playing!\n\nEvery chain is stopped and every "
                + "track is clear.\n\nSee you on the next track.\n" + " ".repeat(6));
    }

    // GameUtils.charToByte: the glyph code of each character. Codes 139 (space) and 146
    // (new line) are drawn as spacing only.
    static final String SPECIAL = "\n ?@_\u00a1\u00a3\u00a9\u00aa\u00ab\u00ae\u00ba\u00bb\u00bf"
            + "\u00c0\u00c1\u00c2\u00c4\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc"
            + "\u00df\u00e0\u00e1\u00e2\u00e4\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb"
            + "\u00fc\u201c\u201e\u20ac\u2122";
    static final int[] SPECIAL_CODE = {146, 139, 26, 27, 54, 81, 82, 83, 84, 85, 137, 86, 87, 88,
            89, 90, 91, 92, 102, 103, 104, 105, 106, 107, 108, 109, 110,
            111, 112, 113, 114, 115, 125, 126, 127, 128, 129, 130, 131, 132,
            133, 134, 135, 136, 138};

    static int glyph(char c) {
        if (c >= 'a' && c <= 'z') return c - 'a' + 55;
        if (c >= 'A' && c <= 'Z') return c - 'A' + 28;
        if (c >= '+' && c <= ';') return c - '+' + 9;
        if (c >= '!' && c <= ')') return c - '!';
        if (c >= '\u00c7' && c <= '\u00cf') return c - '\u00c7' + 93;
        if (c >= '\u00e7' && c <= '\u00ef') return c - '\u00e7' + 116;
        int i = SPECIAL.indexOf(c);
        if (i < 0) throw new IllegalArgumentException("no glyph for '" + c + "'");
        return SPECIAL_CODE[i];
    }

    static void writeText() throws IOException {
        texts();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream deltas = new ByteArrayOutputStream();
        DataOutputStream dd = new DataOutputStream(deltas);
        for (int id = 0; id < TEXT.length; id++) {
            String s = TEXT[id] == null ? "" : TEXT[id];
            if (s.length() > 255) throw new IllegalArgumentException("text " + id + " is too long");
            for (char c : s.toCharArray()) data.write(glyph(c));
            if (s.length() < 128) dd.writeByte(s.length());
            else dd.writeShort(-s.length());                        // two bytes, first negative
        }
        DataOutputStream out = open("e");
        out.writeInt(data.size());
        out.writeShort(TEXT.length);
        out.write(deltas.toByteArray());
        out.write(data.toByteArray());
        out.close();
    }

    // ---------------------------------------------------------------------------------------
    // Boards. A record is: count, charge step, charge rate, background (view 21+bg), 0, then
    // per tile: kind, column, row, layer, child link, parent link (127 = none). Tiles sit at
    // x = col*6, y = row*6 + 5 (map records: one cell further right and down). Balls roll from
    // the source (kind 160) along parent links to the exit (kind 164); the ship's rail (kind
    // 168, 18 px per piece) runs left to right along parent links.

    static final int NONE = 127;

    static class Board {
        final List<int[]> tiles = new ArrayList<>(); // {kind, col, row, layer, child, parent}

        int add(int kind, int col, int row, int layer, int child, int parent) {
            tiles.add(new int[] {kind, col, row, layer, child, parent});
            return tiles.size() - 1;
        }

        // Pieces added in order, each the parent of the one before.
        void chain(List<int[]> pieces, int layer) {
            int first = tiles.size();
            for (int i = 0; i < pieces.size(); i++) {
                int[] p = pieces.get(i);
                add(p[0], p[1], p[2], layer, i == 0 ? NONE : first + i - 1,
                        i == pieces.size() - 1 ? NONE : first + i + 1);
            }
        }

        byte[] bytes(int bg) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(tiles.size());
            b.write(0);                                             // charge step (kind 187)
            b.write(0);                                             // charge rate (kinds 183-186)
            b.write(bg);
            b.write(0);
            for (int[] t : tiles) for (int x : t) b.write(x);
            return b.toByteArray();
        }
    }

    // A straight run of 24 px pieces along one row, from column `from` to column `to`.
    static void run(List<int[]> t, int kind, int row, int from, int to) {
        int step = from < to ? 4 : -4;
        for (int c = from; c != to + step; c += step) t.add(new int[] {kind, c, row});
    }

    // The ship's rail: 12 straight pieces across row 44 (y 269; the ship rides 6 px lower).
    static void rail(Board b, int layer) {
        List<int[]> r = new ArrayList<>();
        for (int i = 0; i < 12; i++) r.add(new int[] {168, 2 + 3 * i, 44});
        b.chain(r, layer);
    }

    static Board level() {
        // The track snakes down in four runs, 54 px apart, joined by U-turns of two quarter
        // circles (radius 15 px) with a vertical straight between them.
        List<int[]> t = new ArrayList<>();
        t.add(new int[] {160, 0, 0});                               // ball source
        run(t, 38, 3, 1, 29);                                       // run 1, to the right
        t.add(new int[] {2, 33, 3});
        t.add(new int[] {37, 34, 7});
        t.add(new int[] {4, 33, 11});
        run(t, 118, 12, 29, 5);                                     // run 2, to the left
        t.add(new int[] {1, 1, 12});
        t.add(new int[] {37, 1, 16});
        t.add(new int[] {3, 1, 20});
        run(t, 38, 21, 5, 29);                                      // run 3, to the right
        t.add(new int[] {2, 33, 21});
        t.add(new int[] {37, 34, 25});
        t.add(new int[] {4, 33, 29});
        run(t, 118, 30, 29, 1);                                     // run 4, to the left
        t.add(new int[] {164, 0, 28});                              // exit
        Board b = new Board();
        b.chain(t, 0);
        // Seven target tiles between the runs, staggered so that each one can be shot from the
        // rail without another tile in the way. Each row of tiles is linked in a ring (parent
        // links), which Actor.attack walks to reward clearing the whole row.
        int[] rows = {26, 17, 8};
        List<List<Integer>> rings = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (int i = 0; i < 7; i++) {
            rings.get(i % 3).add(b.add(200, 4 + 4 * i, rows[i % 3], 0, NONE, NONE));
        }
        for (List<Integer> ring : rings) {
            for (int i = 0; i < ring.size(); i++) {
                b.tiles.get(ring.get(i))[5] = ring.get((i + 1) % ring.size());
            }
        }
        rail(b, 0);
        return b;
    }

    // Map nodes in a zigzag path: n nodes, `perRow` per row, x from x0 by dx, rows dy apart.
    static Board map(int n, int perRow, int x0, int dx, int y0, int dy) {
        Board b = new Board();
        for (int i = 0; i < n; i++) {
            int r = i / perRow;
            int k = r % 2 == 0 ? i % perRow : perRow - 1 - i % perRow;
            int x = x0 + dx * k;
            int y = y0 + dy * r;
            // Kind 199 spawns an unused view-19 sprite and has no other effect.
            b.add(199, x / 6 - 1, (y - 5) / 6 - 1, 0, NONE, NONE);
        }
        return b;
    }

    static void writeLevels() throws IOException {
        // levels: a text header (count, then one offset per line) and the records. All 29 data
        // indices share one record.
        byte[] rec = level().bytes(0);
        StringBuilder head = new StringBuilder("29\n");
        for (int i = 0; i < 29; i++) head.append("0\n");
        DataOutputStream out = open("levels");
        out.writeBytes(head.toString());
        out.write(rec);
        out.close();
        // b: bonus stage and between-levels board: the rail alone, drawn as a layer-1 tile
        // because these modes do not bake tiles into the background.
        Board bonus = new Board();
        rail(bonus, 1);
        write("b", bonus.bytes(5));
        // m1, m2: map nodes (bg 8 = view 29, the map background).
        write("m1", map(20, 5, 24, 42, 53, 60).bytes(8));
        write("m2", map(93, 6, 24, 36, 29, 30).bytes(8));
    }

    // ---------------------------------------------------------------------------------------
    // Audio: silent MIDI tracks 0-3 and silent WAV effects 10-19.

    static void writeAudio() throws IOException {
        for (int i = 0; i < 4; i++) {
            DataOutputStream out = open(i + ".mid");
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);                                      // format 0
            out.writeShort(1);                                      // one track
            out.writeShort(96);                                     // ticks per quarter note
            byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, // tempo 120 bpm
                    (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0};       // 384 ticks later: end
            out.writeBytes("MTrk");
            out.writeInt(track.length);
            out.write(track);
            out.close();
        }
        int samples = 800;                                          // 0.1 s at 8 kHz
        for (int i = 10; i < 20; i++) {
            DataOutputStream out = open(i + ".wav");
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));          // PCM
            out.writeShort(Short.reverseBytes((short) 1));          // mono
            out.writeInt(Integer.reverseBytes(8000));               // sample rate
            out.writeInt(Integer.reverseBytes(8000));               // bytes per second
            out.writeShort(Short.reverseBytes((short) 1));          // block align
            out.writeShort(Short.reverseBytes((short) 8));          // bits per sample
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples));
            byte[] silence = new byte[samples];
            Arrays.fill(silence, (byte) 0x80);                      // 8-bit PCM midpoint
            out.write(silence);
            out.close();
        }
    }

    // ---------------------------------------------------------------------------------------

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(OUT + name)));
    }

    static void write(String name, byte[] data) throws IOException {
        DataOutputStream out = open(name);
        out.write(data);
        out.close();
    }
}
