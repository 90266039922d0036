/*
 * Loads an image from disk, previews it stretched into a 200 by 200 canvas with its width and
 * height shown, and saves it as a C header holding a uint32_t array of packed RGB565 pixels. The
 * image field is shared state: Open replaces it and calls update, the canvas paint override
 * redraws from it, and Save as reads it through convertTo. Save as refuses to run until an image
 * has been loaded.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MainJFrame extends JFrame {

	private static final long serialVersionUID = 5643355201885713548L;
	private JPanel contentPane;
	private Canvas cns_input;
	/**
	 * Null until a file decodes; then read by the preview, the size fields and the conversion.
	 */
	private BufferedImage image;
	private JTextField txt_width;
	private JTextField txt_heigth;

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				new MainJFrame().setVisible(true);
			}
		});
	}

	/**
	 * Needs a non-null image. It draws the whole image scaled to 200 by 200 whatever its aspect
	 * ratio, on a temporary Graphics that is disposed afterwards.
	 */
	private void update() {
		txt_width.setText(Integer.toString(image.getWidth()));
		txt_heigth.setText(Integer.toString(image.getHeight()));
		Graphics g = cns_input.getGraphics();
		g.clearRect(0, 0, cns_input.getWidth(), cns_input.getHeight());
		g.drawImage(image, 0, 0, 200, 200, 0, 0, image.getWidth(), image.getHeight(), null);
		g.dispose();
	}

	private void convertTo(File file) {
		StringBuilder builder = new StringBuilder();
		builder.append("const uint32_t image565[]={\n");
		// Header of five words: total size in bytes of the header and the packed rows, header size, width, height, bits per pixel
		builder.append(String.format("0x%08x, 0x%08x, 0x%08x, 0x%08x, 0x%08x,\n", (image.getWidth() + 1) / 2 * 4 * image.getHeight() + 5 * 4, 5 * 4, image.getWidth(), image.getHeight(), 16));
		// Each row takes (width + 1) / 2 words, so for a 3 by 2 image the first header word is 2 *
		// 4 * 2 + 20 = 36 bytes.
		for (int i = 0; i < image.getHeight(); i++) {
			for (int j = 0; j < image.getWidth(); j += 2) {
				int colour0 = image.getRGB(j, i);
				// With an odd width the last pair wraps to column 0. For width 3, j = 2 reads
				// columns 2 and 0.
				int colour1 = image.getRGB((j + 1) % image.getWidth(), i);
				
				// Keeps the top five bits of each channel and six of green, and drops alpha. Red
				// 0xFF becomes 0xF8 and then 31, and green 0xFF becomes 63.
				long red0 = ((colour0 >> 16) & 0b11111000) >> 3;
				long green0 = ((colour0 >> 8) & 0b11111100) >> 2;
				long blue0 = (colour0 & 0b11111000) >> 3;
				
				long red1 = ((colour1 >> 16) & 0b11111000) >> 3;
				long green1 = ((colour1 >> 8) & 0b11111100) >> 2;
				long blue1 = (colour1 & 0b11111000) >> 3;
				
				// Two RGB565 pixels per word, the second pixel in the upper half
				long colourConverted = red1 << 27 | green1 << 21 | blue1 << 16 | red0 << 11 | green0 << 5 | blue0;
				// The packed value fits in 32 bits, so it always prints as exactly eight hex
				// digits.
				builder.append(String.format("0x%08x", colourConverted) + ", ");
			}
			builder.append("\n");
		}
		// The text ends with ", \n" here, and this removes the comma and space but keeps the final
		// newline.
		builder.delete(builder.length() - 3, builder.length() - 1);
		builder.append("};\n");
		try {
			// Creates or truncates the file. println adds one more newline after the closing
			// brace.
			PrintWriter writer = new PrintWriter(file, "UTF-8");
			writer.println(builder.toString());
			writer.close();
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.getMessage(), "Save as", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void btnOpenEvent() {
		JFileChooser fileChooser = new JFileChooser();
		// Index 0 is the chooser's default accept-all filter, so only the image filter is offered.
		fileChooser.removeChoosableFileFilter(fileChooser.getChoosableFileFilters()[0]);
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Image", "bmp", "png", "jpg", "jpeg"));
		if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			try {
				// ImageIO gives null for content that no reader decodes; the loaded image then stays.
				BufferedImage read = ImageIO.read(file);
				if (read != null) {
					image = read;
					update();
				}
			} catch (IOException e) {
				// A read failure is only printed, and any earlier image stays loaded.
				e.printStackTrace();
			} 
		}
	}

	private void btnSaveAsEvent() {
		// convertTo dereferences image, so a save needs a loaded image.
		if (image == null) {
			JOptionPane.showMessageDialog(this, "Open an image first.", "Save as", JOptionPane.ERROR_MESSAGE);
			return;
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.removeChoosableFileFilter(fileChooser.getChoosableFileFilters()[0]);
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Header file", "h"));
		if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			// The check is case-sensitive: "out" becomes "out.h", and "out.H" becomes "out.H.h".
			if (!file.getName().endsWith(".h")) {
				file = new File(file.getPath() + ".h");
			}
			convertTo(file);
		}
	}

	/**
	 * Builds a fixed-size window. No image exists yet, so the canvas paints nothing until Open
	 * succeeds.
	 */
	public MainJFrame() {
		setResizable(false);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 299);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		contentPane.add(panel, BorderLayout.NORTH);
		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		JButton btnOpen = new JButton("Open");
		btnOpen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				btnOpenEvent();
			}
		});
		panel.add(btnOpen);

		JButton btnSaveAs = new JButton("Save as");
		btnSaveAs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				btnSaveAsEvent();
			}
		});
		panel.add(btnSaveAs);

		JPanel panel_1 = new JPanel();
		contentPane.add(panel_1, BorderLayout.CENTER);
		// With no layout manager, the setBounds calls below place each child directly.
		panel_1.setLayout(null);

		cns_input = new Canvas() {
			private static final long serialVersionUID = 1L;

			// Draws the loaded image again whenever the canvas is repainted, e.g. once a dialog has covered it.
			@Override
			public void paint(Graphics g) {
				// Repaints can come before any file is opened.
				if (image != null) {
					g.drawImage(image, 0, 0, 200, 200, 0, 0, image.getWidth(), image.getHeight(), null);
				}
			}
		};
		cns_input.setBounds(10, 10, 200, 200);
		panel_1.add(cns_input);

		Panel panel_2 = new Panel();
		panel_2.setBounds(216, 10, 200, 200);
		panel_1.add(panel_2);
		panel_2.setLayout(null);

		JLabel lblWidth = new JLabel("Width");
		lblWidth.setBounds(27, 11, 46, 14);
		panel_2.add(lblWidth);

		JLabel lblHeigth = new JLabel("Heigth");
		lblHeigth.setBounds(27, 36, 46, 14);
		panel_2.add(lblHeigth);

		txt_width = new JTextField();
		// Read-only, and filled only by update.
		txt_width.setEditable(false);
		txt_width.setBounds(83, 8, 86, 20);
		panel_2.add(txt_width);
		txt_width.setColumns(10);

		txt_heigth = new JTextField();
		txt_heigth.setEditable(false);
		txt_heigth.setBounds(83, 33, 86, 20);
		panel_2.add(txt_heigth);
		txt_heigth.setColumns(10);
	}
}
