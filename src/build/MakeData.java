/*
 * Compiles the text sources in the input folder into binary resources in the output folder, all
 * big-endian through DataOutputStream. labels() and sounds() lay out /l and /s first and record
 * where each label and sound lands in the static fields. tables() then reads every i*.txt and
 * resolves references to those positions, so main must keep that call order. Each b<digits>.txt is
 * compiled on its own by block() into a file of the same name without .txt.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Build step: turns the plain-text sources in src/main/data into the game's resources /l, /s, /i and
 * /bN (big-endian, as DataInputStream reads them). Run as
 * {@code java src/build/MakeData.java src/main/data target/classes}.
 */
public class MakeData {

    private static File in;
    /**
     * One slot per label, plus the closing slot written after the last label, which holds the
     * total size of /l; so l.txt can hold at most 166 labels.
     */
    private static int[] labelOffset = new int[167];
    private static TreeMap<Integer, Integer> soundOffset = new TreeMap<>();
    private static TreeMap<Integer, Integer> soundSize = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        write(new File(out, "l"), labels());
        write(new File(out, "s"), sounds());
        write(new File(out, "i"), tables());
        for (File f : in.listFiles()) {
            if (f.getName().matches("b\\d+\\.txt")) {
                write(new File(out, f.getName().replace(".txt", "")), block(f));
            }
        }
    }

    /** Lines without comments and blank lines; a comment starts at " #" or a leading "#". */
    private static List<String> lines(File f) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // Whole lines starting with "#" are dropped here; an inline " #" comment stays in the
            // line until uncomment() removes it, and labels() never calls uncomment().
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    private static String uncomment(String line) {
        // For example "7 0a 0b # note" becomes "7 0a 0b"; a "#" not preceded by a space is kept.
        int hash = line.indexOf(" #");
        return (hash < 0 ? line : line.substring(0, hash)).trim();
    }

    private static byte[] labels() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int next = 0;
        for (String line : lines(new File(in, "l.txt"))) {
            int space = line.indexOf(' ');
            int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            // Label numbers must run 0, 1, 2 with no gap or repeat; next counts the labels read so
            // far.
            if (index != next++) {
                throw new IOException("l.txt: label " + index + " out of order");
            }
            // Offset of the entry's two-byte length prefix: a first label "Play" sits at 0 and
            // takes 2 + 4 bytes, so the next label sits at 6.
            labelOffset[index] = data.size();
            // A number alone gives an empty label; a literal backslash-n in the text becomes a
            // newline.
            data.writeUTF(space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
        }
        labelOffset[next] = data.size();
        return bytes.toByteArray();
    }

    private static byte[] sounds() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : lines(new File(in, "s.txt"))) {
            // After the sound number, each word is a run of hex digit pairs, so "3 0a1b ff" writes
            // 0x0A, 0x1B and 0xFF with size 3; an odd digit count throws.
            String[] words = uncomment(line).split("\\s+");
            int sound = Integer.parseInt(words[0]);
            // A repeated sound number replaces the earlier offset and size, while the earlier
            // bytes stay in /s.
            soundOffset.put(sound, bytes.size());
            for (int k = 1; k < words.length; k++) {
                for (int c = 0; c < words[k].length(); c += 2) {
                    bytes.write(Integer.parseInt(words[k].substring(c, c + 2), 16));
                }
            }
            soundSize.put(sound, bytes.size() - soundOffset.get(sound));
        }
        return bytes.toByteArray();
    }

    private static byte[] tables() throws IOException {
        // The output holds the bytes, then the shorts, then the ints: shorts start at byte 39 and
        // ints at 39 + 678 * 2 = 1395, for 2587 bytes in all.
        int[][] table = {new int[39], new int[678], new int[298]};
        String[] values = new String[298];
        List<int[]> deferred = new ArrayList<>();
        for (File f : in.listFiles()) {
            if (!f.getName().matches("i.*\\.txt")) {
                continue;
            }
            // A section header must come before the first entry of each file; with section -1 the
            // store throws.
            int section = -1;
            for (String line : lines(f)) {
                line = uncomment(line);
                if (line.startsWith("[")) {
                    section = line.startsWith("[bytes") ? 0 : line.startsWith("[shorts") ? 1 : 2;
                    continue;
                }
                String[] words = line.split("\\s+");
                int index = Integer.parseInt(words[0]);
                // A colon after the first character marks a reference such as "s:4", resolved
                // after all files are read. Other values go through Integer.decode, so decimal, 0x
                // hex and leading-zero octal all work.
                if (words[1].indexOf(':') > 0) {
                    values[index] = words[1];
                    deferred.add(new int[] {section, index});
                } else {
                    table[section][index] = Integer.decode(words[1]);
                }
            }
        }
        // offsets into /l and /s are known only once the labels and sounds are laid out
        for (int[] d : deferred) {
            String[] ref = values[d[1]].split(":");
            int n = Integer.parseInt(ref[1]);
            // For "l:n" the label number comes from shorts entry 33 + n. "s:n" gives the sound's
            // offset in /s and any other prefix gives its size. An unknown sound number throws
            // when the null is unboxed.
            table[d[0]][d[1]] = ref[0].equals("l") ? labelOffset[table[1][33 + n]]
                    : ref[0].equals("s") ? soundOffset.get(n) : soundSize.get(n);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int v : table[0]) {
            // writeByte and writeShort keep only the low 8 and 16 bits of each value.
            data.writeByte(v);
        }
        for (int v : table[1]) {
            data.writeShort(v);
        }
        for (int v : table[2]) {
            data.writeInt(v);
        }
        return bytes.toByteArray();
    }

    private static byte[] block(File f) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (String line : lines(f)) {
            line = uncomment(line);
            if (line.startsWith("@")) {
                int offset = Integer.parseInt(line.substring(1));
                if (offset < data.size()) {
                    throw new IOException(f.getName() + ": offset " + offset + " already passed");
                }
                while (data.size() < offset) {
                    data.writeByte(0);
                }
                continue;
            }
            if (line.startsWith("u ")) {
                data.writeUTF(line.substring(2));
                continue;
            }
            // The first word picks the width for every value after it: b for bytes, s for shorts,
            // anything else ints. So "s 1 0x10" writes 00 01 00 10.
            String[] words = line.split("\\s+");
            for (int k = 1; k < words.length; k++) {
                int v = Integer.decode(words[k]);
                if (words[0].equals("b")) {
                    data.writeByte(v);
                } else if (words[0].equals("s")) {
                    data.writeShort(v);
                } else {
                    data.writeInt(v);
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void write(File f, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(f)) {
            stream.write(bytes);
        }
    }
}
