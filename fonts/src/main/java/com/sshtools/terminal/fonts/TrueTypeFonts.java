package com.sshtools.terminal.fonts;

import com.sshtools.terminal.emulation.UIToolkit;
import com.sshtools.terminal.emulation.fonts.FontManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.NoSuchFileException;
import java.util.Properties;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads true type fonts into a {@link FontManager}. The native font is loaded via the
 * {@link UIToolkit}, and the Apache FontBox library is used to parse its meta data.
 */
public class TrueTypeFonts<F> {

	static Logger LOG = LoggerFactory.getLogger(TrueTypeFonts.class);
	private final FontManager<F> manager;
	private final UIToolkit<F, ?> toolkit;

	public TrueTypeFonts(FontManager<F> manager, UIToolkit<F, ?> toolkit) {
		this.manager = manager;
		this.toolkit = toolkit;

		/*
		 * The "fonts.properties" resource, if present, lists the fonts to load.
		 */
		Properties fontProperties = new Properties();
		URL fontProps = TrueTypeFonts.class.getResource("fonts.properties");
		if (fontProps != null) {
			try (InputStreamReader in = new InputStreamReader(fontProps.openStream())) {
				fontProperties.load(in);
			} catch (IOException ioe) {
				throw new IllegalStateException("Failed to load font list.", ioe);
			}
		}

		// With no properties resource this defaults to 0, so nothing loads. A non-integer value
		// throws NumberFormatException.
		int numberFonts = Integer.parseInt(fontProperties.getProperty("fonts", "0"));
		for (int i = 0; i < numberFonts; i++) {
			String name = fontProperties.getProperty("font." + i + ".name");
			// Indices without a name are skipped, and their other keys are ignored.
			if (name != null) {
				int size = Integer.parseInt(fontProperties.getProperty("font." + i + ".size", String.valueOf(16)));
				// The resource is a URL, resolved against the properties resource, so the default
				// is a file beside it. A malformed one throws an IOException that is logged below.
				String resource = fontProperties.getProperty("font." + i + ".resource", name + ".ttf");

				try {
					addFontResource(name, new URL(fontProps, resource).toString(), size,
							"true".equalsIgnoreCase(fontProperties.getProperty("font." + i + ".supplemental")));
				} catch (IOException ioe) {
					// One failing font does not stop the remaining fonts from loading.
					LOG.warn("Failed to load font.", ioe);
				}
			}
		}
	}

	public TerminalTrueTypeFont<F> addFont(F font, OpenTypeFont metaData, boolean supplemental) {
		var mfnt = new TerminalTrueTypeFont<>(toolkit, font, metaData, supplemental);
		manager.addFont(mfnt);
		return mfnt;
	}

	public TerminalTrueTypeFont<F> addFontResource(String name, String resource, int defaultPointSize,
			boolean supplemental) throws IOException {
		LOG.info("Loading font resource {} as {}", resource, name == null ? "<unnamed>" : name);
		URL res = new URL(resource);
		InputStream stream = res.openStream();
		if (stream == null)
			throw new NoSuchFileException(resource);

		OpenTypeFont font;
		try (var is = stream) {
			OTFParser parser = new OTFParser();
			// Metadata is parsed before the toolkit loads the font, so a parse failure leaves the
			// manager unchanged.
			font = parser.parse(new RandomAccessReadBuffer(is));
		}

		var fnt = toolkit.loadFont(name, resource, defaultPointSize);
		return addFont(fnt, font, supplemental);
	}
}
