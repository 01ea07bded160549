/*
 * Decodes APC G image commands, possibly split over several chunks, into stored native images and
 * placements, and writes replies through a callback. process splits off control keys and a base64
 * payload, gathers chunks until one arrives without m=1, then passes the first chunk's keys and
 * the joined bytes to command. command creates the image through the subclass hooks, stores it,
 * and adds a Placement when the action displays it.
 */
package com.sshtools.terminal.emulation.images;

import com.sshtools.terminal.emulation.placements.Placement;
import com.sshtools.terminal.emulation.placements.Placements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the APC <code>G</code> image protocol: control keys <code>a</code> (t transmit, T
 * transmit and display, p display, q query), <code>f</code> (24, 32, 100), <code>t</code>
 * (d direct), <code>s</code>, <code>v</code> (pixel size of raw data), <code>i</code>,
 * <code>p</code> (image and placement ids), <code>m</code> (1 when more chunks follow),
 * <code>x</code>, <code>y</code>, <code>w</code>, <code>h</code> (source rectangle),
 * <code>X</code>, <code>Y</code> (pixel offset in the cell), <code>c</code>, <code>r</code>
 * (size in cells), <code>z</code>, <code>C</code> (1 leaves the cursor) and <code>q</code>
 * (1 suppresses OK replies, 2 all replies). Subclasses create the native images.
 *
 * @param <I> native image type
 */
public abstract class AbstractImageSupport<I> implements ImageSupport<I> {

	static Logger LOG = LoggerFactory.getLogger(AbstractImageSupport.class);

	/**
	 * Total size of stored images beyond which the oldest are dropped.
	 */
	private final static long MAX_STORAGE = 320L * 1024 * 1024;

	/**
	 * Insertion order is age order: store removes before putting, so a replaced image moves to the
	 * end, and eviction walks from the front.
	 */
	private final Map<Integer, I> images = new LinkedHashMap<>();
	private long storage;
	private int nextId = 0x7f000000;
	/**
	 * Keys of the first chunk while a chunked transfer is in progress, null otherwise; chunkData
	 * collects the decoded bytes of its chunks.
	 */
	private Map<String, String> chunked;
	private ByteArrayOutputStream chunkData;

	@Override
	public synchronized I getImage(int imageId) {
		return images.get(imageId);
	}

	@Override
	public synchronized Placement process(String command, Placements placements, int row, int col, int charWidth,
			int charHeight, Consumer<String> reply) {
		// Everything before the first ';' is control keys and everything after it is the base64
		// payload; without a ';' the payload is empty.
		int idx = command.indexOf(';');
		var keys = new HashMap<String, String>();
		// Pairs lacking '=' are ignored, and a repeated key keeps its last value.
		for (var kv : (idx == -1 ? command : command.substring(0, idx)).split(",")) {
			int eq = kv.indexOf('=');
			if (eq != -1)
				keys.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		var more = "1".equals(keys.get("m"));
		/* Later chunks carry only m, the keys of the first chunk apply */
		var control = chunked == null ? keys : chunked;
		byte[] data;
		try {
			data = Base64.getDecoder().decode(idx == -1 ? "" : command.substring(idx + 1));
		} catch (IllegalArgumentException iae) {
			// A bad chunk abandons any transfer in progress.
			chunked = null;
			return fail(control, reply, "EINVAL:Bad base64 data");
		}
		// A first chunk with m=1 opens a transfer; for example m=1, m=1, then m=0 gives three
		// appends and one command with all the bytes.
		if (chunked == null && more) {
			chunked = keys;
			chunkData = new ByteArrayOutputStream();
		}
		if (chunked != null) {
			chunkData.writeBytes(data);
			if (more)
				return null;
			data = chunkData.toByteArray();
			chunked = null;
		}
		try {
			return command(control, data, placements, row, col, reply);
		} catch (IOException | IllegalArgumentException e) {
			return fail(control, reply, "EINVAL:" + e.getMessage());
		}
	}

	protected abstract int getImageSize(I image);

	protected abstract I createImage(TransmissionMedia media, ImageType type, int width, int height, ByteBuffer data)
			throws IOException;

	protected abstract int getImageWidth(I image);

	protected abstract int getImageHeight(I image);

	private Placement command(Map<String, String> keys, byte[] data, Placements placements, int row, int col,
			Consumer<String> reply) throws IOException {
		// Without a, the image is only transmitted; an absent i reads as 0, meaning no id was
		// given.
		var action = keys.getOrDefault("a", "t");
		int id = num(keys, "i");
		I image;
		switch (action) {
		case "p":
			image = images.get(id);
			if (image == null)
				return fail(keys, reply, "ENOENT:No such image");
			break;
		case "t":
		case "T":
		case "q":
			var type = ImageType.fromCode(num(keys, "f", 32));
			var media = TransmissionMedia.fromCode(keys.getOrDefault("t", "d").charAt(0));
			int width = num(keys, "s"), height = num(keys, "v");
			var buf = ByteBuffer.wrap(data);
			if (type != ImageType.PNG) {
				// Raw pixels need s*v*3 bytes for RGB and s*v*4 otherwise, e.g. s=2, v=3, f=24
				// needs 18 bytes; the limit cuts off any extra bytes.
				int need = width * height * (type == ImageType.RGB ? 3 : 4);
				if (data.length < need)
					return fail(keys, reply, "ENODATA:Insufficient image data");
				buf.limit(need);
			}
			image = createImage(media, type, width, height, buf);
			if (image == null || getImageWidth(image) <= 0 || getImageHeight(image) <= 0)
				return fail(keys, reply, "EINVAL:Image could not be decoded");
			// A query checks that the image decodes but stores nothing.
			if (action.equals("q")) {
				reply(keys, reply, "OK", false);
				return null;
			}
			// An image sent without an id takes the next value of an internal counter.
			if (id == 0)
				id = nextId++;
			store(id, image);
			// Transmit alone ends here; T falls through to place the image.
			if (action.equals("t")) {
				reply(keys, reply, "OK", false);
				return null;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown action " + action + ".");
		}
		// The placement moves the cursor unless C=1.
		var placement = new Placement(id, num(keys, "p"), row, col, num(keys, "x"), num(keys, "y"), num(keys, "w"),
				num(keys, "h"), num(keys, "X"), num(keys, "Y"), num(keys, "c"), num(keys, "r"), num(keys, "z"),
				num(keys, "C") != 1, getImageWidth(image), getImageHeight(image));
		placements.add(placement);
		reply(keys, reply, "OK", false);
		return placement;
	}

	private void store(int id, I image) {
		// Replacing an id first subtracts the old image's size, so storage stays the sum over the
		// map.
		var was = images.remove(id);
		if (was != null)
			storage -= getImageSize(was);
		images.put(id, image);
		storage += getImageSize(image);
		/* Drop the oldest images while over the limit */
		var it = images.values().iterator();
		// The just-stored image is last in order and the size guard keeps it, so a single image
		// larger than the limit is still stored.
		while (storage > MAX_STORAGE && images.size() > 1) {
			storage -= getImageSize(it.next());
			it.remove();
		}
	}

	private Placement fail(Map<String, String> keys, Consumer<String> reply, String error) {
		LOG.warn("Image command failed. {}", error);
		reply(keys, reply, error, true);
		return null;
	}

	private static void reply(Map<String, String> keys, Consumer<String> reply, String message, boolean error) {
		// q=1 silences OK replies and q=2 silences errors too; a reply goes out only when the
		// command named an image id.
		int quiet = keys.containsKey("q") ? Integer.parseInt(keys.get("q")) : 0;
		if (reply != null && keys.containsKey("i") && quiet < (error ? 2 : 1))
			reply.accept("\033_Gi=" + keys.get("i") + (keys.containsKey("p") ? ",p=" + keys.get("p") : "") + ";"
					+ message + "\033\\");
	}

	private static int num(Map<String, String> keys, String key) {
		return num(keys, key, 0);
	}

	private static int num(Map<String, String> keys, String key, int defaultValue) {
		var val = keys.get(key);
		return val == null ? defaultValue : Integer.parseInt(val);
	}
}
