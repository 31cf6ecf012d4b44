/*
 * Stand-in for the Mentor Graphics Install Toolkit: a small working replacement of its dialog helper,
 * written from what MSI_Director calls. It keeps the installer's properties and shows each page of the
 * wizard in one Swing frame, laid out from the page's own properties.
 */
package com.mentor.install.toolkit.customdialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

public class DirectorHelper {

	public static final String PROPERTY_TITLE = "title";
	public static final String PROPERTY_HEADER = "header";
	public static final String PROPERTY_WIZARD = "wizard";
	public static final String PROPERTY_UNRESIZABLE = "unresizable";
	public static final String PROPERTY_FORCE_PAGE_REPACKING = "forcePageRepacking";
	public static final String PROPERTY_PREFERRED_WIDTH = "preferredWidth";
	public static final String PROPERTY_PREFERRED_HEIGHT = "preferredHeight";
	public static final String PROPERTY_TIMEOUT = "timeout";
	public static final String PROPERTY_BTN_SET = "buttonSet";
	public static final String PROPERTY_BTN_SET_FOCUS = "buttonSetFocus";

	/* button codes, as returned by showDialog, and their labels */
	private static final int[] BUTTONS = { 2, 4, 32, 64, 256, 1024, 2048 };
	private static final String[] LABELS = { "Back", "Next", "Install", "Cancel", "Finish", "Decline", "Accept" };

	private static final Map<String, String> properties = new ConcurrentHashMap<>();
	private static final List<PropertyChangeListener> pageListeners = new CopyOnWriteArrayList<>();
	private static JFrame frame;
	private static JTextPane messagePane;

	public static void init(boolean reset) {
		if (reset && frame != null) {
			frame.dispose();
			frame = null;
		}
	}

	public static void clearProperties() {
		properties.clear();
	}

	public static void setProperties(Map values) {
		properties.putAll(values);
	}

	public static void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public static String getProperty(String name) {
		return properties.get(name);
	}

	public static void unsetProperties(String[] names) {
		for (String name : names) {
			properties.remove(name);
		}
	}

	public static void handleError(Throwable e) {
		System.err.println("Installer error: " + e);
	}

	public static void interceptError(Throwable e) {
		handleError(e);
	}

	public static void addPagePropertyListener(PropertyChangeListener listener) {
		pageListeners.add(listener);
	}

	public static void removePagePropertyListener(PropertyChangeListener listener) {
		pageListeners.remove(listener);
	}

	/* the wizard frame, made on first need */
	public static Window getWindow(boolean create) {
		if (frame == null && create) {
			frame = new JFrame(properties.get(PROPERTY_TITLE));
			frame.setSize(Integer.parseInt(properties.get(PROPERTY_PREFERRED_WIDTH)), Integer.parseInt(properties.get(PROPERTY_PREFERRED_HEIGHT)));
			frame.setResizable(!"true".equals(properties.get(PROPERTY_UNRESIZABLE)));
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.setLocationRelativeTo(null);
		}
		return frame;
	}

	/* the view of the element with this id in the current page's message pane */
	public static View getView(String id) {
		return messagePane == null ? null : findView(messagePane.getUI().getRootView(messagePane), id);
	}

	private static View findView(View view, String id) {
		if (id.equals(view.getElement().getAttributes().getAttribute(HTML.Attribute.ID))) {
			return view;
		}
		for (int i = 0; i < view.getViewCount(); i++) {
			View found = findView(view.getView(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/* shows an image for its timeout, or a wizard page until one of its buttons is pressed, and returns that button */
	public static int showDialog(String page, Map props) {
		CompletableFuture<Integer> pressed = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> {
			try {
				if (page.matches(".*\\.(png|gif|jpe?g)")) {
					showImage(page, Integer.parseInt((String) props.get(PROPERTY_TIMEOUT)), pressed);
				} else {
					showPage(props, pressed);
				}
			} catch (IOException | RuntimeException e) {
				handleError(e);
				pressed.complete(0);
			}
		});
		return pressed.join();
	}

	private static void showImage(String image, int millis, CompletableFuture<Integer> shown) {
		JWindow window = new JWindow();
		window.add(new JLabel(new ImageIcon(resource(image))));
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
		Timer timer = new Timer(millis, e -> {
			window.dispose();
			shown.complete(0);
		});
		timer.setRepeats(false);
		timer.start();
	}

	private static void showPage(Map props, CompletableFuture<Integer> pressed) throws IOException {
		JFrame window = (JFrame) getWindow(true);
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		messagePane = null;
		if (props.containsKey("messageIcon") || props.containsKey("messagePrompt")) {
			messagePane = new JTextPane();
			messagePane.setContentType("text/html");
			messagePane.setEditable(false);
			messagePane.setAlignmentX(0);
			Object icon = props.get("messageIcon");
			messagePane.setText("<table><tr>"
					+ (icon == null ? "" : "<td valign=top><img id=\"messageIcon\" src=\"" + resource((String) icon) + "\"></td>")
					+ "<td valign=top>" + props.getOrDefault("messagePrompt", "") + "</td></tr></table>");
			content.add(messagePane);
		}
		JTextField field = props.containsKey("inputText") ? new JTextField((String) props.get("inputText")) : null;
		if (field != null) {
			JPanel row = new JPanel(new BorderLayout());
			row.add(field);
			if ("true".equals(props.get("fileBrowser:visible"))) {
				JButton browse = new JButton("Browse...");
				browse.addActionListener(e -> {
					JFileChooser chooser = new JFileChooser(field.getText());
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
						field.setText(chooser.getSelectedFile().getPath());
					}
				});
				row.add(browse, BorderLayout.EAST);
			}
			row.setAlignmentX(0);
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
			content.add(row);
		}
		JCheckBox[] boxes = new JCheckBox[Integer.parseInt((String) props.getOrDefault("checkboxgroup.count", "0"))];
		for (int i = 0; i < boxes.length; i++) {
			boxes[i] = new JCheckBox((String) props.get("checkboxgroup.#" + (i + 1) + ".title"));
			content.add(boxes[i]);
		}
		if (props.containsKey("fileReader:url")) {
			JTextArea text = new JTextArea();
			try (InputStreamReader in = new InputStreamReader(resource((String) props.get("fileReader:url")).openStream())) {
				text.read(in, null);
			}
			text.setEditable(false);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			JScrollPane scroll = new JScrollPane(text);
			scroll.setAlignmentX(0);
			content.add(scroll);
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		window.getRootPane().setDefaultButton(null);
		int set = Integer.parseInt((String) props.getOrDefault(PROPERTY_BTN_SET, "0"));
		for (int i = 0; i < BUTTONS.length; i++) {
			if ((set & BUTTONS[i]) != 0) {
				int code = BUTTONS[i];
				JButton button = new JButton(LABELS[i]);
				button.addActionListener(e -> {
					for (Component other : buttons.getComponents()) {
						other.setEnabled(false);
					}
					if (field != null) {
						properties.put("inputText", field.getText());
					}
					for (int b = 0; b < boxes.length; b++) {
						properties.put("checkboxgroup.#" + (b + 1) + ".checked", Boolean.toString(boxes[b].isSelected()));
					}
					pressed.complete(code);
				});
				buttons.add(button);
				if (Integer.toString(code).equals(props.get(PROPERTY_BTN_SET_FOCUS))) {
					window.getRootPane().setDefaultButton(button);
				}
			}
		}
		JLabel header = new JLabel("<html><h2>" + props.getOrDefault(PROPERTY_HEADER, ""));
		header.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		window.getContentPane().removeAll();
		window.add(header, BorderLayout.NORTH);
		window.add(content);
		window.add(buttons, BorderLayout.SOUTH);
		window.validate();
		window.repaint();
		window.setVisible(true);
		for (PropertyChangeListener listener : pageListeners) {
			listener.propertyChange(new PropertyChangeEvent(window, "page", null, props));
		}
	}

	private static URL resource(String name) {
		return DirectorHelper.class.getClassLoader().getResource(name);
	}
}
