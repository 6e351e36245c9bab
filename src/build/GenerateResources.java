import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: writes the game's resources into the class output folder from the readable sources
 * in src/build/resources. Every image is a blank placeholder, one flat colour, of the size the
 * layout needs; packs follow SpriteGroup's format (key byte 0, count, offsets, frames).
 * Usage: java GenerateResources.java SOURCE_DIR OUTPUT_DIR
 */
public class GenerateResources {

    static Path source;
    static File out;

    public static void main(String[] args) throws Exception {
        source = Path.of(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // rsr: frames 0-16 unused, entry 17 the seven help and about texts
        byte[][] rsr = new byte[18][];
        rsr[17] = itemLists(read("help.txt"), "----");
        pack("rsr", rsr);
        // dt: entry 0 the levels and puzzles, entry 1 the dialogue
        byte[][] dt = new byte[2][];
        dt[0] = gameData(read("data.txt"));
        dt[1] = itemLists(read("dialogue.txt"), null);
        pack("dt", dt);
        pack("sml", images(121, new int[][] {
            {3, 16, 10}, {7, 10, 16}, {10, 40, 40}, {33, 120, 60}, {39, 120, 140}, {41, 120, 24},
            {60, 64, 24}, {61, 80, 100}, {65, 80, 32}, {66, 60, 160}, {69, 80, 100}, {70, 120, 60},
            {71, 60, 100}, {78, 120, 48}, {85, 48, 16}, {86, 48, 16}, {88, 112, 28}, {89, 80, 24},
            {90, 80, 24}, {91, 80, 24}, {92, 80, 24}, {93, 12, 12}, {94, 160, 12}, {95, 12, 20},
            {101, 60, 72}, {103, 90, 24}, {115, 220, 90}, {119, 24, 24}, {120, 60, 24}}));
        pack("mp", images(49, new int[][] {{40, 240, 66}}));
        pack("ee", images(49, new int[][] {}));
        pack("rl", images(15, new int[][] {{14, 130, 10}}));
        byte[][] cv = images(43, new int[][] {
            {0, 240, 320}, {5, 32, 48}, {6, 32, 48}, {7, 32, 48}, {8, 32, 48}, {9, 32, 48},
            {10, 32, 48}, {11, 32, 48}, {12, 32, 48}, {13, 32, 48}, {14, 32, 48}, {16, 120, 120},
            {17, 120, 16}, {18, 192, 144}, {31, 240, 100}, {38, 200, 22}, {39, 16, 16},
            {40, 100, 80}, {41, 100, 80}, {42, 240, 20}});
        cv[4] = titleAnimation();
        pack("cv", cv);
        png("shouji.png", 80, 140);
        png("shoujilizi1.png", 20, 20);
        png("shoujilizi2.png", 20, 20);
        png("shoujilizi3.png", 20, 20);
        png("last.png", 200, 120);
        write("s_a.b", silentClip());
    }

    static String read(String name) throws IOException {
        return Files.readString(source.resolve(name), StandardCharsets.UTF_8);
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /** A pack: key byte 0, frame count + 1, the count's offsets (the last one the end), the frames. */
    static void pack(String name, byte[][] frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(0);
        o.writeShort(frames.length + 1);
        int offset = 0;
        for (byte[] f : frames) {
            o.writeInt(offset);
            offset += f == null ? 0 : f.length;
        }
        o.writeInt(offset);
        for (byte[] f : frames) {
            if (f != null) {
                o.write(f);
            }
        }
        write(name, bytes.toByteArray());
    }

    /** count frames, the listed ones {index, width, height} flat PNGs, the others empty. */
    static byte[][] images(int count, int[][] sizes) throws IOException {
        byte[][] frames = new byte[count][];
        for (int[] s : sizes) {
            frames[s[0]] = flat(s[1], s[2], 0xff000000 | (0x607080 + s[0] * 0x030507 & 0xffffff));
        }
        return frames;
    }

    static byte[] flat(int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void png(String name, int width, int height) throws IOException {
        write(name, flat(width, height, 0xff8090a0));
    }

    /**
     * ItemList records: with a separator line, each section between separators is one list;
     * without, the whole text is one list. Every non-empty line is an item.
     */
    static byte[] itemLists(String text, String separator) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        List<List<String>> lists = new ArrayList<>();
        lists.add(new ArrayList<>());
        for (String line : text.split("\n")) {
            line = line.strip();
            if (line.equals(separator)) {
                lists.add(new ArrayList<>());
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                lists.get(lists.size() - 1).add(line);
            }
        }
        for (List<String> list : lists) {
            o.writeShort(list.size());
            for (String item : list) {
                o.writeUTF(item);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * data.txt: "level NAME DEPTH" lines, then "puzzle NAME SIDE" lines each followed by
     * "FILE RANK PIECE" rows until "end". Written as the level count, each level (UTF name, byte
     * depth), the puzzle count, each puzzle (UTF name, byte side, byte piece count, pieces as
     * bytes file, rank, piece).
     */
    static byte[] gameData(String text) throws IOException {
        List<String[]> levels = new ArrayList<>();
        List<List<String[]>> puzzles = new ArrayList<>();
        List<String[]> current = null;
        for (String line : text.split("\n")) {
            String[] f = line.strip().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            if (f[0].equals("level")) {
                levels.add(f);
            } else if (f[0].equals("puzzle")) {
                current = new ArrayList<>();
                current.add(f);
                puzzles.add(current);
            } else if (!f[0].equals("end")) {
                current.add(f);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(levels.size());
        for (String[] l : levels) {
            o.writeUTF(l[1]);
            o.writeByte(Integer.parseInt(l[2]));
        }
        o.writeShort(puzzles.size());
        for (List<String[]> p : puzzles) {
            o.writeUTF(p.get(0)[1]);
            o.writeByte(Integer.parseInt(p.get(0)[2]));
            o.writeByte(p.size() - 1);
            for (String[] piece : p.subList(1, p.size())) {
                for (String v : piece) {
                    o.writeByte(Integer.parseInt(v));
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The title character for SpriteAnimation.load: parts 0-9 are the whole frames 5-14 (32x48),
     * sequence i draws part i with its feet at the anchor, and six actions: 0 walk left, 1 turn,
     * 2 after the turn, 3 walk right, 4 turn back, 5 after the turn back.
     */
    static byte[] titleAnimation() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(0);
        o.writeShort(10);
        for (int i = 0; i < 10; i++) {
            short[] part = {(short) i, 0, 0, 32, 48};
            for (short v : part) {
                o.writeShort(v);
            }
        }
        o.writeShort(0);
        o.writeShort(10);
        for (int i = 0; i < 10; i++) {
            o.writeShort(0);
            o.writeShort(0);
            o.writeShort(1);
            short[] placed = {(short) i, -16, 48, 0};
            for (short v : placed) {
                o.writeShort(v);
            }
        }
        int[][] actions = {{0, 1, 2, 3}, {4, 5}, {5, 4}, {6, 7, 8, 9}, {9, 4}, {4, 0}};
        o.writeShort(actions.length);
        for (int[] action : actions) {
            for (int i = 0; i < 5; i++) {
                o.writeShort(0);
            }
            o.writeShort(action.length);
            for (int seq : action) {
                o.writeShort(seq);
                o.writeShort(3);
            }
        }
        return bytes.toByteArray();
    }

    /** One leading byte, then a MIDI file of one track holding one silent beat. */
    static byte[] silentClip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(0);
        o.writeBytes("MThd");
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        byte[] track = {0, (byte) 0xC0, 0, 0x60, (byte) 0xFF, 0x2F, 0};
        o.writeBytes("MTrk");
        o.writeInt(track.length);
        o.write(track);
        return bytes.toByteArray();
    }
}
