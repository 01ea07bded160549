import com.sshtools.terminal.emulation.ResizeStrategy;
import com.sshtools.terminal.emulation.fonts.FontManager;
import com.sshtools.terminal.fonts.TrueTypeFonts;
import com.sshtools.terminal.screen.input.ConsoleReader;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.VirtualTerminalAdapter;
import com.sshtools.terminal.vt.javafx.JavaFXScrollBar;
import com.sshtools.terminal.vt.javafx.JavaFXTerminalPanel;
import com.sshtools.terminal.vt.javafx.JavaFXVirtualTerminal;
import com.sshtools.virtualsession.VirtualSession;

import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * A short JavaFX example: a window holding a {@link JavaFXVirtualTerminal} and a
 * {@link JavaFXScrollBar}. Type a URI (e.g. <code>native:</code> for a local shell) or press
 * RETURN for the default. A <code>fonts.properties</code> on the class path (beside
 * {@link TrueTypeFonts}) adds its fonts.
 */
public class JavaFXExample {

	public static void main(final String[] args) throws Exception {
		// Make sure Profiles are initialised in the example project
		ExampleUtils.init();
		Platform.startup(() -> start(new Stage(), args));
	}

	@SuppressWarnings("unchecked")
	static JavaFXVirtualTerminal start(Stage stage, String[] args) {
		var vt = new JavaFXVirtualTerminal();
		var panel = (JavaFXTerminalPanel) vt.getDisplay();
		new TrueTypeFonts<>((FontManager<Font>) panel.getFontManager(), panel.getUIToolkit());
		panel.setResizeStrategy(ResizeStrategy.SCREEN);
		vt.setRight(new JavaFXScrollBar(panel).getNativeComponent());
		vt.addVirtualSessionListener(new VirtualTerminalAdapter() {
			@Override
			public void titleChanged(VirtualSession session, String title) {
				Platform.runLater(() -> stage.setTitle(title));
			}
		});
		stage.setScene(new Scene(vt));
		stage.setOnCloseRequest(e -> System.exit(0));
		stage.show();
		panel.focusTerminal();
		startConnector(args, vt);
		return vt;
	}

	private static void startConnector(final String[] args, final JavaFXVirtualTerminal vt) {
		new URIConnector(args, vt.getEmulation(), new URIConnector.Callback() {

			@Override
			public void connectionFailed(Throwable error) {
				try {
					ConsoleReader reader = new ConsoleReader(vt.getEmulation());
					reader.printNewline();
					reader.printStringNewline("Failed to connect. " + error.getMessage());
					reader.readLine("Press RETURN to try again.");
					vt.getEmulation().clearScreen();
					startConnector(args, vt);
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			}

			@Override
			public void connect(TerminalProtocolTranport transport) {
				vt.connect(transport);
			}
		}).start();
	}
}
