/*
 * Tests the frame's Swing interface end to end with JUnit. Each test shows a new frame on the
 * event thread, then walks its component tree to find buttons, text fields and the canvas. It
 * clicks a button, waits for the dialog that opens, then checks the fields, the painted preview or
 * the file that was written. Files go in a rule-managed temporary folder that is removed after
 * each test.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainJFrameTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MainJFrame frame;

	@Before
	public void show() throws Exception {
		// invokeAndWait makes sure the frame is built and visible on the event thread before the
		// test reads it.
		EventQueue.invokeAndWait(() -> {
			frame = new MainJFrame();
			frame.setVisible(true);
		});
	}

	@After
	public void close() {
		frame.dispose();
	}

	/**
	 * Collects every descendant of root in depth-first pre-order, leaving out root itself.
	 */
	private static List<Component> all(Container root) {
		List<Component> list = new ArrayList<>();
		for (Component c : root.getComponents()) {
			list.add(c);
			if (c instanceof Container) {
				list.addAll(all((Container) c));
			}
		}
		return list;
	}

	/** Clicks the frame's button and returns the dialog that it shows. */
	private JDialog dialog(String button) throws Exception {
		JButton btn = (JButton) all(frame).stream().filter(c -> c instanceof JButton && ((JButton) c).getText().equals(button)).findFirst().get();
		// invokeLater returns at once, so the test thread can keep polling while the click and any
		// dialog it opens run on the event thread.
		EventQueue.invokeLater(btn::doClick);
		// Checks every 50 ms and has no timeout, so a button that opens no dialog hangs the test;
		// the first showing JDialog found is returned.
		while (true) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
		}
	}

	/** Clicks the frame's button, then gives the file chooser that it opens the file and approves it. */
	private void choose(String button, File file) throws Exception {
		JFileChooser found = (JFileChooser) all(dialog(button)).stream().filter(c -> c instanceof JFileChooser).findFirst().get();
		EventQueue.invokeAndWait(() -> {
			found.setSelectedFile(file);
			found.approveSelection();
		});
		// This empty task runs only after the events queued by the approval have run, so the later
		// checks see their effects.
		EventQueue.invokeAndWait(() -> { });
	}

	private File threeByTwo() throws Exception {
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		// Rows are read with scansize 3, so row 0 is white, red, blue and row 1 is green, black,
		// 0x123456.
		image.setRGB(0, 0, 3, 2, new int[] { 0xFFFFFF, 0xFF0000, 0x0000FF, 0x00FF00, 0x000000, 0x123456 }, 0, 3);
		File file = folder.newFile("in.png");
		ImageIO.write(image, "png", file);
		return file;
	}

	@Test
	public void openFillsWidthAndHeigthAndPaintsThePreview() throws Exception {
		choose("Open", threeByTwo());
		// A file that no image reader decodes leaves the loaded image in place.
		File junk = folder.newFile("junk.png");
		Files.write(junk.toPath(), "not an image".getBytes("UTF-8"));
		choose("Open", junk);
		List<String> fields = all(frame).stream().filter(c -> c instanceof JTextField).map(c -> ((JTextField) c).getText()).collect(Collectors.toList());
		assertEquals(Arrays.asList("3", "2"), fields);
		// A repaint, as after the chooser covered the canvas, draws the image scaled to 200x200.
		Canvas canvas = (Canvas) all(frame).stream().filter(c -> c instanceof Canvas).findFirst().get();
		BufferedImage painted = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		canvas.paint(painted.getGraphics());
		// With a 3x2 image scaled to 200x200, each pixel covers about 67x100, so (10,10) is the
		// white top-left pixel and (190,190) is the bottom-right one.
		assertEquals(0xFFFFFF, painted.getRGB(10, 10) & 0xFFFFFF);
		assertEquals(0x123456, painted.getRGB(190, 190) & 0xFFFFFF);
	}

	@Test
	public void saveAsWritesPackedRowsToDotH() throws Exception {
		choose("Open", threeByTwo());
		choose("Save as", new File(folder.getRoot(), "out"));
		// The pixels are packed as RGB565, two per word with the first in the low half; for
		// example 0x123456 becomes (2<<11)|(13<<5)|10 = 0x11aa. The spare half of each row's last
		// word holds that row's first pixel, and the ".h" suffix is added to the chosen name.
		assertEquals("const uint32_t image565[]={\n"
				+ "0x00000024, 0x00000014, 0x00000003, 0x00000002, 0x00000010,\n"
				+ "0xf800ffff, 0xffff001f, \n"
				+ "0x000007e0, 0x07e011aa\n"
				+ "};\n\n", new String(Files.readAllBytes(new File(folder.getRoot(), "out.h").toPath()), "UTF-8"));
	}

	@Test
	public void saveAsBeforeOpenAsksForAnImage() throws Exception {
		JDialog shown = dialog("Save as");
		boolean asks = all(shown).stream().anyMatch(c -> c instanceof JOptionPane);
		// The dialog is disposed before the assertion, so it closes even when the check fails.
		EventQueue.invokeAndWait(shown::dispose);
		assertTrue(asks);
	}
}
