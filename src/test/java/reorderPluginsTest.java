/*
 * Tests the plugin reordering dialog end to end by building folders of empty .esm and .esp files
 * with chosen modification times, opening the dialog without showing it, and driving its text
 * field, list and buttons directly. Components are found by walking the container tree. Modal
 * message boxes and the folder chooser are answered from a helper that runs the blocking action on
 * a second thread. Each test then checks the listed names, the path field, the rewritten file
 * times or whether the dialog was disposed.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the dialog as main builds it, with the native library and the stand-in registry that
 * WINREG_ROOT names (both set by the build).
 */
public class reorderPluginsTest {
	/** The newest .esm time; the .esp files below list as c, a, b by time, not by name. */
	private static final long ESM_TIME = 1600000005000L;
	/**
	 * Times from dataFolder: c.esp at ESM_TIME-8000, a.esp at +2000 and b.esp at +4000, so oldest
	 * first gives c, a, b.
	 */
	private static final List<String> BY_TIME = asList("c.esp", "a.esp", "b.esp");

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The first test shows the dialog reads this file's text as the game folder and loads its
	 * "Data Files" subfolder.
	 */
	private final File installedPath = new File(System.getenv("WINREG_ROOT"),
			"HKEY_LOCAL_MACHINE/SOFTWARE/Bethesda Softworks/Morrowind/Installed Path");

	/**
	 * Removing the file before each test keeps one test's game path from preloading the list in
	 * the next.
	 */
	@Before
	public void clearRegistry() {
		installedPath.delete();
	}

	/**
	 * Disposes every window, including the hidden JFrame owners that open() creates.
	 */
	@After
	public void closeWindows() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	private static File dataFolder(File dir) throws Exception {
		dir.mkdirs();
		String[] names = { "a.esm", "b.esm", "b.esp", "c.esp", "a.esp" };
		// The newest .esm (b.esm) is exactly ESM_TIME; the .esm files themselves never appear in
		// the list.
		long[] times = { ESM_TIME - 4000, ESM_TIME, ESM_TIME + 4000, ESM_TIME - 8000, ESM_TIME + 2000 };
		for (int i = 0; i < names.length; i++) {
			File file = new File(dir, names[i]);
			file.createNewFile();
			file.setLastModified(times[i]);
		}
		return dir;
	}

	private static reorderPlugins open() {
		reorderPlugins dialog = new reorderPlugins(new JFrame(), true);
		// addNotify makes the dialog displayable without the blocking modal setVisible, so the
		// test thread keeps running; isDisplayable later turns false once the dialog disposes
		// itself.
		dialog.addNotify();
		return dialog;
	}

	/**
	 * Depth-first search in component order, so get(0) in the helpers below returns the first
	 * match in that order.
	 */
	private static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	private static JButton button(reorderPlugins dialog, String text) {
		for (JButton button : find(dialog, JButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static JList list(reorderPlugins dialog) {
		return find(dialog, JList.class).get(0);
	}

	private static List<String> listed(reorderPlugins dialog) {
		ListModel model = list(dialog).getModel();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < model.getSize(); i++) {
			names.add(model.getElementAt(i).toString());
		}
		return names;
	}

	private static JTextField field(reorderPlugins dialog) {
		return find(dialog, JTextField.class).get(0);
	}

	/** Types a path into the text field and releases Enter there. */
	private static void enter(reorderPlugins dialog, String path) {
		JTextField field = field(dialog);
		field.setText(path);
		// The listeners are called directly on the test thread rather than through the event
		// queue, so the load happens before enter returns.
		KeyEvent release = new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n');
		for (KeyListener listener : field.getKeyListeners()) {
			listener.keyReleased(release);
		}
	}

	/**
	 * Runs an action that opens a modal window, and closes that window from this thread: a message
	 * box, whose message it hands back, or the folder chooser, where it approves the given folder.
	 */
	private static String answer(Runnable action, File folder) throws Exception {
		// The action runs on its own thread because a modal window blocks its caller until closed.
		Thread shower = new Thread(action);
		shower.start();
		// A one-element array lets the lambda, which may only capture effectively final locals,
		// pass the message out.
		String[] message = new String[1];
		// Polls every 50 ms for at most 200 tries (about 10 seconds), searching the windows on the
		// event dispatch thread.
		for (int tries = 0; shower.isAlive() && (tries < 200); tries++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows()) {
					if (window.isShowing()) {
						for (JOptionPane pane : find(window, JOptionPane.class)) {
							message[0] = String.valueOf(pane.getMessage());
							window.dispose();
						}
						for (JFileChooser chooser : find(window, JFileChooser.class)) {
							// Message-box tests pass null here, since no chooser is expected then.
							chooser.setSelectedFile(folder);
							chooser.approveSelection();
						}
					}
				}
			});
		}
		shower.join();
		// Stays null if no message box was seen.
		return message[0];
	}

	@Test
	public void startListsInstalledEspFilesOldestFirst() throws Exception {
		File game = temp.newFolder("game");
		File data = dataFolder(new File(game, "Data Files"));
		installedPath.getParentFile().mkdirs();
		Files.write(installedPath.toPath(), game.getPath().getBytes());
		reorderPlugins dialog = open();
		assertEquals(BY_TIME, listed(dialog));
		assertEquals(data.getPath(), field(dialog).getText());

		// With the data folder itself as the game path, the dialog looks for "Data Files" inside
		// it and lists nothing.
		Files.write(installedPath.toPath(), data.getPath().getBytes());
		assertEquals(Collections.emptyList(), listed(open()));
		installedPath.delete();
		assertEquals(Collections.emptyList(), listed(open()));
	}

	@Test
	public void enterLoadsTypedFolder() throws Exception {
		File data = dataFolder(temp.newFolder("typed"));
		reorderPlugins dialog = open();
		enter(dialog, data.getPath());
		assertEquals(BY_TIME, listed(dialog));

		String missing = new File(data, "missing").getPath();
		// A missing folder produces a message box and leaves the earlier list in place.
		assertEquals("Directory does not exist", answer(() -> enter(dialog, missing), null));
		assertEquals(BY_TIME, listed(dialog));
	}

	@Test
	public void chooserLoadsChosenFolder() throws Exception {
		File data = dataFolder(temp.newFolder("chosen"));
		reorderPlugins dialog = open();
		answer(() -> button(dialog, "...").doClick(), data);
		assertEquals(BY_TIME, listed(dialog));
		assertEquals(data.getPath(), field(dialog).getText());
	}

	@Test
	public void moveButtonsSwapSelectedEntryWithNeighbour() throws Exception {
		reorderPlugins dialog = open();
		enter(dialog, dataFolder(temp.newFolder("moves")).getPath());
		JList list = list(dialog);
		// Selecting a.esp and moving it up gives a, c, b, and the selection follows it to index 0;
		// a second move up at the top changes nothing.
		list.setSelectedIndex(1);
		button(dialog, "Move up").doClick();
		assertEquals(asList("a.esp", "c.esp", "b.esp"), listed(dialog));
		assertEquals(0, list.getSelectedIndex());
		button(dialog, "Move up").doClick();
		assertEquals(asList("a.esp", "c.esp", "b.esp"), listed(dialog));

		button(dialog, "Move down").doClick();
		assertEquals(BY_TIME, listed(dialog));
		assertEquals(1, list.getSelectedIndex());
		list.setSelectedIndex(2);
		button(dialog, "Move down").doClick();
		assertEquals(BY_TIME, listed(dialog));
		assertEquals(2, list.getSelectedIndex());

		// With no selection, neither button changes the order.
		list.clearSelection();
		button(dialog, "Move up").doClick();
		button(dialog, "Move down").doClick();
		assertEquals(BY_TIME, listed(dialog));
	}

	/** Opens the dialog on the folder and moves the last entry up, giving c, b, a. */
	private static reorderPlugins openMovingLastUp(File data) {
		reorderPlugins dialog = open();
		enter(dialog, data.getPath());
		// Moving b.esp up from the end turns c, a, b into c, b, a.
		list(dialog).setSelectedIndex(2);
		button(dialog, "Move up").doClick();
		return dialog;
	}

	@Test
	public void okRestampsInListOrderAfterNewestEsm() throws Exception {
		// OK still reports success when no folder was loaded.
		reorderPlugins nothingLoaded = open();
		assertEquals("Files reordered", answer(() -> button(nothingLoaded, "OK").doClick(), null));

		File data = dataFolder(temp.newFolder("ok"));
		reorderPlugins dialog = openMovingLastUp(data);
		assertEquals("Files reordered", answer(() -> button(dialog, "OK").doClick(), null));

		List<String> order = asList("c.esp", "b.esp", "a.esp");
		for (int i = 0; i < order.size(); i++) {
			// Each plugin is stamped 2000 ms after the one before it, starting after the newest
			// .esm: c at ESM_TIME+2000, b at +4000, a at +6000.
			assertEquals(ESM_TIME + (i + 1) * 2000, new File(data, order.get(i)).lastModified());
		}
		assertFalse(dialog.isDisplayable());
		reorderPlugins again = open();
		enter(again, data.getPath());
		// Reloading lists the new order because the list is sorted by file time.
		assertEquals(order, listed(again));
	}

	@Test
	public void cancelKeepsTimesAndCloses() throws Exception {
		File data = dataFolder(temp.newFolder("cancel"));
		reorderPlugins dialog = openMovingLastUp(data);
		button(dialog, "Cancel").doClick();

		// After Cancel every .esp keeps the time dataFolder gave it.
		assertEquals(ESM_TIME - 8000, new File(data, "c.esp").lastModified());
		assertEquals(ESM_TIME + 2000, new File(data, "a.esp").lastModified());
		assertEquals(ESM_TIME + 4000, new File(data, "b.esp").lastModified());
		assertFalse(dialog.isDisplayable());
	}
}
