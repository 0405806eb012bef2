/*
 * Builds the app's binary resources from text descriptions in res-src: PNG images drawn with
 * Java2D, a string table, one sprite data file per sprite line, a tile map and silent WAV files.
 * main runs the five makers in turn. Each maker reads its source through lines and writes under
 * src/main/res, creating folders as needed. The paths are relative, so the working directory
 * decides where files are read and written.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Makes the binary resources from the plain text beside this file. Run from the project folder:
 * java res-src/MakeRes.java
 *
 * art.txt      -> src/main/res/drawable-nodpi/<name>.png
 * game.txt     -> src/main/res/raw/game.res (StringTable)
 * sprites.txt  -> src/main/res/raw/<name>.bin (AnimatedSprite)
 * map1.txt     -> src/main/res/raw/map1.map (GameState.loadMap)
 * the raw entries of src/main/res/values/public.xml -> src/main/res/raw/<name>.wav (silence)
 */
public class MakeRes {
	static final File SRC = new File("res-src");
	static final File RES = new File("src/main/res");

	public static void main(String[] args) throws IOException {
		// AWT reads this property once, so it must be set before the first image or font is made;
		// it lets the drawing run without a display.
		System.setProperty("java.awt.headless", "true");
		makeArt();
		makeStrings();
		makeSprites();
		makeMap("map1");
		makeSounds();
	}

	/** The lines of a text file without comments and blank lines. */
	static List<String> lines(String name) throws IOException {
		List<String> out = new ArrayList<>();
		for (String line : Files.readAllLines(new File(SRC, name).toPath(), StandardCharsets.UTF_8)) {
			// The '#' test runs before trimming, so only a '#' in the first column makes a
			// comment; an indented "# x" is kept as "# x".
			if (!line.isBlank() && !line.startsWith("#")) {
				out.add(line.trim());
			}
		}
		return out;
	}

	static void write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	// ---- art ----

	static void makeArt() throws IOException {
		// image and name hold the image being drawn. Each "image" line saves the previous one
		// (saveImage skips the null before the first), and the last is saved after the loop. Every
		// drawing line must therefore follow an "image" line.
		BufferedImage image = null;
		String name = null;
		for (String line : lines("art.txt")) {
			String[] f = line.split(" +");
			if (f[0].equals("image")) {
				saveImage(image, name);
				name = f[1];
				image = new BufferedImage(Integer.parseInt(f[2]), Integer.parseInt(f[3]),
						BufferedImage.TYPE_INT_ARGB);
				continue;
			}
			// Each drawing line gets its own Graphics, disposed below; the "image" branch
			// continues before this line and so makes none.
			Graphics2D g = image.createGraphics();
			if (f[0].equals("grid")) {
				// Fields are x, y, cols, rows, cell width, cell height and shape.
				int cols = num(f[3]), rows = num(f[4]), cw = num(f[5]), ch = num(f[6]);
				for (int i = 0; i < cols * rows; i++) {
					// Colours go round the hue circle by the golden ratio, darker on odd rows,
					// so that neighbouring cells differ.
					int row = i / cols;
					g.setColor(Color.getHSBColor(i * 0.618f % 1f, 0.7f, row % 2 == 0 ? 0.95f : 0.7f));
					// Each cell is inset 1 px on every side, leaving a 2 px gap between
					// neighbours. With cols 4, cw 16 and i 5: row 1, x = x0 + 16 + 1, y = y0 + ch
					// + 1.
					fill(g, f[7], num(f[1]) + i % cols * cw + 1, num(f[2]) + row * ch + 1, cw - 2, ch - 2);
				}
			} else if (f[0].equals("chars")) {
				// i counts characters across all ranges, so cells carry on from one range to the
				// next. With cols 4 and "65-67,97-98", 97 lands at column 3 of row 0 and 98 at
				// column 0 of row 1. Each range needs both ends, so a single character is written
				// as "65-65".
				int cols = num(f[3]), cw = num(f[4]), ch = num(f[5]), i = 0;
				for (String range : f[7].split(",")) {
					String[] r = range.split("-");
					for (int c = num(r[0]); c <= num(r[1]); c++, i++) {
						word(g, color(f[6]), String.valueOf((char) c), num(f[1]) + i % cols * cw,
								num(f[2]) + i / cols * ch, cw, ch);
					}
				}
			} else {
				int x = num(f[1]), y = num(f[2]), w = num(f[3]), h = num(f[4]);
				// The line is split again with a limit of 7, so the text keeps its inner spaces:
				// "rect 0 0 40 16 #FF0000 Go on" gives "Go on".
				String text = f.length > 6 ? line.split(" +", 7)[6] : null;
				if (f[0].equals("text")) {
					word(g, color(f[5]), text, x, y, w, h);
				} else {
					Color c = color(f[5]);
					g.setColor(c);
					fill(g, f[0], x, y, w, h);
					if (text != null) {
						// Black on light shapes, white on dark ones.
						int light = c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114;
						word(g, light > 128000 ? Color.BLACK : Color.WHITE, text, x, y, w, h);
					}
				}
			}
			g.dispose();
		}
		saveImage(image, name);
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	static Color color(String s) {
		// The hex is parsed as a long because eight digits overflow an int. "#RRGGBB" (length 7)
		// is made opaque, for example "#FF0000" becomes 0xFFFF0000; "#AARRGGBB" keeps its own
		// alpha.
		long v = Long.parseLong(s.substring(1), 16);
		return new Color((int) (s.length() == 7 ? v | 0xFF000000L : v), true);
	}

	static void fill(Graphics2D g, String shape, int x, int y, int w, int h) {
		Polygon p = new Polygon();
		// rect and oval return at once. The triangles are named by the side their point faces. Any
		// other shape throws, which stops the whole run.
		switch (shape) {
		case "rect": g.fillRect(x, y, w, h); return;
		case "oval": g.fillOval(x, y, w, h); return;
		case "left": p.addPoint(x, y + h / 2); p.addPoint(x + w, y); p.addPoint(x + w, y + h); break;
		case "right": p.addPoint(x + w, y + h / 2); p.addPoint(x, y); p.addPoint(x, y + h); break;
		case "up": p.addPoint(x + w / 2, y); p.addPoint(x, y + h); p.addPoint(x + w, y + h); break;
		case "down": p.addPoint(x + w / 2, y + h); p.addPoint(x, y); p.addPoint(x + w, y); break;
		default: throw new IllegalArgumentException("shape " + shape);
		}
		g.fillPolygon(p);
	}

	/** text centred in the box, in the default font, as large as fits (at most 12). */
	static void word(Graphics2D g, Color c, String text, int x, int y, int w, int h) {
		int size = 12;
		FontMetrics m;
		// size is decremented after each font is set. If nothing fits, the last font tried is 7
		// (size reaches 6 and the loop ends), and the text may still overflow the box.
		do {
			g.setFont(new Font(Font.DIALOG, Font.PLAIN, size--));
			m = g.getFontMetrics();
		} while (size > 6 && (m.stringWidth(text) > w || m.getAscent() > h));
		g.setColor(c);
		// The baseline sits at y + (h + ascent - descent) / 2, which centres the glyph body. With
		// h 16, ascent 11 and descent 3, it is y + 12.
		g.drawString(text, x + (w - m.stringWidth(text)) / 2, y + (h + m.getAscent() - m.getDescent()) / 2);
	}

	static void saveImage(BufferedImage image, String name) throws IOException {
		if (image != null) {
			File file = new File(RES, "drawable-nodpi/" + name + ".png");
			file.getParentFile().mkdirs();
			ImageIO.write(indexed(image), "png", file);
		}
	}

	/** The same pixels with a palette (smaller files), when they have at most 256 colours. */
	static BufferedImage indexed(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		// getRGB fills the array row by row with scansize w, so pixel i lies at (i % w, i / w), as
		// used below.
		int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
		List<Integer> palette = new ArrayList<>();
		for (int p : argb) {
			if (!palette.contains(p)) {
				// The palette is full, so this is a 257th distinct colour; the image is then
				// written unchanged as ARGB.
				if (palette.size() == 256) {
					return image;
				}
				palette.add(p);
			}
		}
		int[] cmap = palette.stream().mapToInt(Integer::intValue).toArray();
		// The 8-bit palette carries alpha (hasAlpha true), and -1 marks no transparent index.
		// Palette order is the order in which colours were first seen.
		IndexColorModel model = new IndexColorModel(8, cmap.length, cmap, 0, true, -1,
				DataBuffer.TYPE_BYTE);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, model);
		WritableRaster raster = out.getRaster();
		for (int i = 0; i < argb.length; i++) {
			raster.setSample(i % w, i / w, 0, palette.indexOf(argb[i]));
		}
		return out;
	}

	// ---- string table ----

	/**
	 * int magic, int headerSize = 8 * (n + 1), n x {int key, int offset}, int 0, int end offset,
	 * then the entries as modified UTF-8 without length; offsets count from the file start.
	 */
	static void makeStrings() throws IOException {
		List<String> lines = lines("game.txt");
		int n = lines.size();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] keys = new int[n];
		int[] offsets = new int[n + 1];
		// start counts the magic and header-size ints (8 bytes) and then one 8-byte pair per entry
		// plus the closing pair. For n = 2, start = 32.
		int start = 8 + 8 * (n + 1);
		for (int i = 0; i < n; i++) {
			// Each line is the key, one space, then the text; a line without a space fails at
			// f[1]. Entries stay in file order and are not sorted by key.
			String[] f = lines.get(i).split(" ", 2);
			keys[i] = num(f[0]);
			offsets[i] = start + data.size();
			ByteArrayOutputStream utf = new ByteArrayOutputStream();
			new DataOutputStream(utf).writeUTF(f[1]);
			// The two-byte length writeUTF puts first is skipped. An entry's length therefore
			// comes only from the next offset, which is why the end offset below is written.
			data.write(utf.toByteArray(), 2, utf.size() - 2);
		}
		offsets[n] = start + data.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeInt(0xEE4D4910);
		out.writeInt(8 * (n + 1));
		for (int i = 0; i < n; i++) {
			out.writeInt(keys[i]);
			out.writeInt(offsets[i]);
		}
		out.writeInt(0);
		out.writeInt(offsets[n]);
		data.writeTo(out);
		write(new File(RES, "raw/game.res"), file.toByteArray());
	}

	// ---- sprite data ----

	/**
	 * u8 slot count, the slot ids (short), short byte length of the shorts that follow: one part
	 * {srcX, srcY, w, h, 0, slot}, one frame {0, 1, part 0, x + 300, y + 320, transform 0}, one
	 * sequence {0, 1, frame 0}.
	 */
	static void makeSprites() throws IOException {
		for (String line : lines("sprites.txt")) {
			String[] f = line.split(" +");
			// Fields are name, comma-separated slot ids, part as srcX,srcY,w,h,slot, and position
			// as x,y.
			String[] slots = f[1].split(",");
			String[] part = f[2].split(",");
			String[] at = f[3].split(",");
			short[] s = {1, (short) num(part[0]), (short) num(part[1]), (short) num(part[2]),
					(short) num(part[3]), 0, (short) num(part[4]),
					1, 0, 1, 0, (short) (num(at[0]) + 300), (short) (num(at[1]) + 320), 0,
					1, 0, 1, 0};
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(file);
			// writeByte keeps only the low 8 bits, so the slot count must stay below 256.
			out.writeByte(slots.length);
			for (String id : slots) {
				out.writeShort(num(id));
			}
			// The array holds 18 shorts, so the length written is 36.
			out.writeShort(s.length * 2);
			for (short v : s) {
				out.writeShort(v);
			}
			write(new File(RES, "raw/" + f[0] + ".bin"), file.toByteArray());
		}
	}

	// ---- map ----

	static void makeMap(String name) throws IOException {
		List<String> lines = lines(name + ".txt");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		List<String[]> sets = new ArrayList<>();
		String[] size = null, tile = null, walk = null;
		int bg = 0, row = 0;
		int[] cells = null, walkCells = null;
		for (String line : lines) {
			String[] f = line.split(" +");
			// After the "map" line every line is read as a row of cells, even one that starts with
			// a keyword.
			if (cells != null) {
				// Cells beyond a short row stay 0. lines trims each row, so a row's leading spaces
				// are lost; open ground needs a visible character. Any character other than '#'
				// counts as open.
				for (int col = 0; col < line.length(); col++) {
					int i = row * num(size[1]) + col;
					boolean rock = line.charAt(col) == '#';
					// ground set 1; a rock adds object set 2 (bits 13-18) and walk type 1
					cells[i] = 1 | (rock ? 2 << 13 : 0);
					walkCells[i] = rock ? 1 : 0;
				}
				row++;
			} else if (f[0].equals("size")) {
				size = f;
			} else if (f[0].equals("tile")) {
				tile = f;
			} else if (f[0].equals("bg")) {
				// The colour is hex without '#'; eight digits with the top bit set overflow
				// parseInt and throw.
				bg = Integer.parseInt(f[1], 16);
			} else if (f[0].equals("set")) {
				sets.add(f);
			} else if (f[0].equals("walk")) {
				walk = f;
			} else if (f[0].equals("map")) {
				cells = new int[num(size[1]) * num(size[2])];
				walkCells = new int[cells.length];
			}
		}
		// size, tile and walk lines are all required; a missing one fails here or below. Cells are
		// written row by row, each row size[1] wide.
		out.writeShort(num(size[1]));
		out.writeShort(num(size[2]));
		out.writeByte(num(tile[1]));
		out.writeByte(num(tile[2]));
		out.writeByte(num(tile[3]));
		out.writeInt(bg);
		out.writeByte(sets.size());
		for (String[] f : sets) {
			out.writeByte(num(f[1]));
			out.writeByte(num(f[2]));
			out.writeByte(num(f[3]));
			out.writeByte(f.length - 4);
			for (int i = 4; i < f.length; i++) {
				out.writeUTF(f[i]);
			}
		}
		for (int c : cells) {
			out.writeInt(c);
		}
		out.writeByte(walk.length - 1);
		for (int i = 1; i < walk.length; i++) {
			out.writeByte(num(walk[i]));
		}
		for (int c : walkCells) {
			out.writeInt(c);
		}
		out.writeShort(0); // labels
		out.writeShort(0); // blocking boxes
		write(new File(RES, "raw/" + name + ".map"), file.toByteArray());
	}

	// ---- sounds ----

	/** 0.1 s of silence, 8 kHz mono 8-bit PCM, for each raw name pinned in public.xml. */
	static void makeSounds() throws IOException {
		String xml = new String(Files.readAllBytes(new File(RES, "values/public.xml").toPath()),
				StandardCharsets.UTF_8);
		// Only attributes in exactly this order and spacing match; each match gives one file.
		Matcher m = Pattern.compile("type=\"raw\" name=\"(\\w+)\"").matcher(xml);
		while (m.find()) {
			int samples = 800;
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			file.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
			// The RIFF size is the file length minus 8: 36 + 800 = 836, in an 844-byte file.
			le(file, 36 + samples, 4);
			file.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
			le(file, 16, 4);
			le(file, 1, 2); // PCM
			le(file, 1, 2); // mono
			le(file, 8000, 4);
			le(file, 8000, 4); // bytes per second
			le(file, 1, 2); // block align
			le(file, 8, 2); // bits
			file.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
			le(file, samples, 4);
			for (int i = 0; i < samples; i++) {
				// 0x80 is the midpoint of unsigned 8-bit PCM, which is silence.
				file.write(0x80);
			}
			write(new File(RES, "raw/" + m.group(1) + ".wav"), file.toByteArray());
		}
	}

	static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) {
			// The low byte is written first (little-endian), and write keeps only 8 bits: 836
			// gives 0x44, 0x03, 0, 0.
			out.write(v >> (8 * i));
		}
	}
}
