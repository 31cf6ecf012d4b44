/*
 * Drives MSI_Director end to end against install media built in a temporary folder. The batch and
 * start-up tests run main in a separate JVM and check its exit code and output. The wizard test
 * runs the constructor on its own thread and answers each page by pressing buttons by label. Each
 * press call waits for its button, so the calls must follow the order in which the pages appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSI_DirectorTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so media and targets never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The output holds stdout and stderr together, because run merges the two streams.
	 */
	private record Run(int exit, String output) {
	}

	/* install media holding products A, B and C; install.mib names the given products, or is missing for null */
	private File media(String products) throws Exception {
		// Every media folder holds A, B and C whatever install.mib lists. A null argument leaves
		// out install.mib, and "" writes it with an empty products line.
		File media = tmp.newFolder();
		if (products != null) {
			Files.writeString(new File(media, "install.mib").toPath(), "release=Test 1.0\nvco=ixl\nproducts=" + products + "\n");
		}
		for (String product : new String[] { "A", "B", "C" }) {
			new File(media, product + "/bin").mkdirs();
			Files.writeString(new File(media, product + "/bin/" + product + ".txt").toPath(), product);
		}
		return media;
	}

	/* runs MSI_Director.main in its own java process, as it ends in System.exit */
	private static Run run(String... args) throws Exception {
		// The child uses this test's own java, and the relative classpath target/classes resolves
		// against the inherited working directory, so tests must run from the project root.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "MSI_Director"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so a child that fills the pipe cannot block while the
		// test waits on it.
		String output = new String(process.getInputStream().readAllBytes());
		return new Run(process.waitFor(), output);
	}

	@Test
	public void batchInstallsTheProductsTheBatchFileNames() throws Exception {
		// The target folder is not created here, so the install has to create it.
		File media = media("A, B, C"), target = new File(tmp.getRoot(), "target"), batch = tmp.newFile();
		Files.writeString(batch.toPath(), "target=" + target + "\nproducts=A, C\n");

		Run run = run("-src", media.getPath(), "-batch", batch.getPath());
		assertEquals(0, run.exit());
		assertTrue(run.output(), run.output().contains("Installed A") && run.output().contains("Installed C"));
		assertTrue(new File(target, "A/bin/A.txt").isFile() && new File(target, "C/bin/C.txt").isFile());
		// B is on the media and in install.mib, but the batch does not name it, so it must not be
		// copied.
		assertFalse(new File(target, "B").exists());

		// The silent run must print nothing at all, not even to stderr, since both streams are
		// captured.
		assertEquals("", run("-src", media.getPath(), "-batch", batch.getPath(), "-silent").output());

		// D has no folder on the media, so the batch run is expected to fail with exit code 1.
		Files.writeString(batch.toPath(), "target=" + target + "\nproducts=D, B\n");
		assertEquals(1, run("-src", media.getPath(), "-batch", batch.getPath()).exit());
	}

	@Test
	public void startUpChecksRefuseMissingSourceMediaAndProducts() throws Exception {
		Run noSource = run();
		assertEquals(1, noSource.exit());
		assertTrue(noSource.output().contains("Error initializing installer"));

		Run noMib = run("-src", media(null).getPath());
		assertEquals(1, noMib.exit());
		assertTrue(noMib.output().contains("Error reading install media"));

		Run noProducts = run("-src", media("").getPath());
		assertEquals(1, noProducts.exit());
		assertTrue(noProducts.output().contains("Error reading product information"));
	}

	@Test
	public void nativePathUsesThisPlatformsSeparator() {
		// For example, on a '/' system the input is "a\b/c" and the expected result is "a/b/c", so
		// both separators must end up native.
		char other = File.separatorChar == '/' ? '\\' : '/';
		assertEquals("a" + File.separator + "b" + File.separator + "c", MSI_Director.nativePath("a" + other + "b" + File.separator + "c"));
		assertNull(MSI_Director.nativePath(null));
	}

	/**
	 * The timeout stops the test if a press call keeps waiting for a button that never appears.
	 */
	@Test(timeout = 120000)
	public void wizardInstallsTheChosenProducts() throws Exception {
		// The target is two levels deep and does not exist yet. The log is deleted first, so a
		// file left by an earlier run cannot satisfy the last assertion.
		File media = media("A, B, C"), target = new File(tmp.getRoot(), "new/target"), log = new File("cmd.exe.log");
		log.delete();
		// The constructor blocks until the wizard ends, so it runs here while this thread plays
		// the user, and join waits for it.
		Thread wizard = new Thread(() -> new MSI_Director(media.getPath()));
		wizard.start();

		press("Next", window -> {
			JTextPane welcome = find(window, JTextPane.class).get(0);
			try {
				String text = welcome.getDocument().getText(0, welcome.getDocument().getLength());
				// The offset is one character into the link text, and y + 2 is just inside the
				// line, so the click lands on the link and not on its edge.
				Rectangle link = welcome.modelToView2D(text.indexOf("Vendor.example") + 1).getBounds();
				welcome.dispatchEvent(new MouseEvent(welcome, MouseEvent.MOUSE_CLICKED, 0, 0, link.x, link.y + 2, 1, false, MouseEvent.BUTTON1));
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
		});
		press("Accept", window -> { });
		// A path with a space is expected to bring up a dialog answered with OK, after which the
		// same page takes a valid target.
		press("Next", window -> find(window, JTextField.class).get(0).setText(new File(tmp.getRoot(), "with space").getPath()));
		press("OK", window -> { });
		press("Next", window -> find(window, JTextField.class).get(0).setText(target.getPath()));
		// The test expects a Yes question here, since the chosen target does not exist yet.
		press("Yes", window -> { });
		press("Next", window -> {
			// The first and third boxes are taken to be A and C, following their order in
			// install.mib, which the final assertions check.
			find(window, JCheckBox.class).get(0).setSelected(true);
			find(window, JCheckBox.class).get(2).setSelected(true);
		});
		press("Install", window -> { });
		press("Finish", window -> { });
		wizard.join();

		assertTrue(new File(target, "A/bin/A.txt").isFile() && new File(target, "C/bin/C.txt").isFile());
		assertFalse(new File(target, "B").exists());
		assertTrue(Files.readString(log.toPath()).contains("start www.vendor.example"));
	}

	/* waits for an enabled button, then, once its page has settled, does what the user does in its window and presses it */
	private static void press(String label, Consumer<Window> inWindow) throws Exception {
		// One-element arrays let the lambda below set results that this method reads after it
		// returns.
		JButton[] button = { null };
		Window[] window = { null };
		while (button[0] == null) {
			Thread.sleep(100);
			// The search runs on the event thread, since Swing components may only be read there.
			// If several buttons match, the last one found is used.
			SwingUtilities.invokeAndWait(() -> {
				for (Window shown : Window.getWindows()) {
					for (JButton candidate : find(shown, JButton.class)) {
						// Hidden or disabled buttons are skipped, so a label that also appears on
						// the page just left is not pressed before the new page is up.
						if (candidate.isShowing() && candidate.isEnabled() && label.equals(candidate.getText())) {
							button[0] = candidate;
							window[0] = shown;
						}
					}
				}
			});
		}
		// The user's input and the click run as one event-thread task, so no other event can
		// change the page between them.
		SwingUtilities.invokeAndWait(() -> {
			inWindow.accept(window[0]);
			button[0].doClick();
		});
	}

	/**
	 * The search is depth-first in component order, so the index-based lookups in the wizard test
	 * depend on the page's layout order.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
