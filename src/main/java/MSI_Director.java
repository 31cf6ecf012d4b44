/*
 * Runs an installer from the command line. main reads the source, batch and silent switches into
 * static fields, and the constructor loads release and product data from the install source. It
 * then either hands a batch file to the toolkit, or shows a splash and walks the user through a
 * fixed sequence of DirectorHelper dialogs. The wizard pages share instance state: curTarget is
 * edited on the target page and selectedProduct is filled on the products page, and both are read
 * later by the confirmation page and by installProducts. runWizard moves between pages by passing
 * each dialog's returned button code through nextWizardStep.
 */
import com.mentor.install.toolkit.MSITK_DirectorProxy;
import com.mentor.install.toolkit.customdialogs.DirectorHelper;
import com.mentor.install.toolkit.customdialogs.templates.basic_templates.BasicDialogsCodelet;

import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.View;

public class MSI_Director {

	/**
	 * Static so that main can set it before construction; the constructor reads it to choose
	 * between the batch run and the wizard.
	 */
	private static boolean isBatchMode = false;
	/**
	 * Set from the value after -batch in main and passed unchanged, together with isSilentMode, to
	 * the batch install call.
	 */
	private static String batchFileName = null;
	private static boolean isSilentMode = false;
	
	/**
	 * Taken from the first release of the install source; shown in page texts and added to the
	 * rebuilt install set by installProducts.
	 */
	private String releaseName = null;

	/**
	 * Product names of that release in install-set order; index i is shown as checkbox number i+1.
	 */
	private String[] prodNames = null;

	/**
	 * This default is replaced in initializeInstaller by a path built from the release name, then
	 * overwritten with whatever the target page's input field holds.
	 */
	private String curTarget = "C:\\MentorGraphics";

	private String title = "Mentor Graphics Install";

	private final String leftBar = "HDS/images/side.png";

	/**
	 * Null until the products page has run; installProducts iterates over it, so it depends on the
	 * wizard having passed step 3.
	 */
	private Vector selectedProduct = null;

	/**
	 * Registered only while the welcome page is shown; invokeLater defers the lookup of the
	 * messageIcon view until the events being handled now have been processed.
	 */
	private static PropertyChangeListener pagePropertyChangeListener = new PropertyChangeListener() {
		public void propertyChange(final PropertyChangeEvent e) {
			 SwingUtilities.invokeLater(new Runnable() {
		         public void run() {
				/* Add message icon listener to handle hypertext links */
				View messageIcon = DirectorHelper.getView("messageIcon");
				if (messageIcon != null) {
					Container comp = messageIcon.getContainer();
					if (comp instanceof JTextPane) {
						((JTextPane) comp).addHyperlinkListener(new HyperlinkListener() {
							public void hyperlinkUpdate(HyperlinkEvent e) {
								if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
									displayDocument(e.getDescription());
								}
							}
						});
					}

				}
			}
		  });			
		}
	};

	/**
	 * Construction performs the whole install and returns only if neither path has already called
	 * System.exit.
	 */
	public MSI_Director(String srcPath) {
		initializeInstaller(srcPath);
		if (isBatchMode) {
			runBatch();
		} else {
			// splash screen
			showSplash("HDS/images/splash.png", 3);
	
			// start installer
			runWizard();
		}

	}

	private void initializeInstaller(String srcPath) {
		// make sure installer is the correct version
		if (!MSITK_DirectorProxy.getInterface().isVersionSupported(3, 3)) {
			System.out.println("An incompatable version of the Mentor Graphics Installer exists on this system.");
			System.out.println("Please re-execute this installer with the \"-force\" command line argument.");
			System.out.flush();
			System.exit(1);
		}

		// initialize installation source
		MSITK_DirectorProxy.getInterface26().createInstallSet(srcPath);
		MSITK_DirectorProxy.getInterface26().installSetParseMIBFile(srcPath);

		// get release information from installation source
		if (MSITK_DirectorProxy.getInterface26().installSetGetReleaseCount() < 1) {
			System.out.println("Error reading install media");
			System.out.flush();
			System.exit(1);
		}
		// The product count and product name queries that follow take no release argument, so they
		// rely on this selection of release 0 being made first.
		MSITK_DirectorProxy.getInterface26().installSetGetRelease(0);

		int numProduct = MSITK_DirectorProxy.getInterface26().installSetGetProductCountForRelease();
		if (numProduct < 1) {
			System.out.println("Error reading product information");
			System.out.flush();
			System.exit(1);
		}

		// get names of release and the products it contains
		releaseName = MSITK_DirectorProxy.getInterface26().installSetGetReleaseName();
		if (isWindows()) {
			// Whitespace becomes underscores, e.g. "Demo Release" gives "Demo_Release", so the
			// default passes the target page's no-spaces check.
			curTarget = "C:\\MentorGraphics\\" + releaseName.replaceAll("\\s", "_");
		} else {
			curTarget = "/usr/opt/" + releaseName.replaceAll("\\s", "_");
		}

		prodNames = new String[numProduct];
		for (int index=0; index < numProduct; index++) {
			// Each product is selected before its name is read, mirroring the release selection
			// above.
			MSITK_DirectorProxy.getInterface26().installSetGetProduct(index);
			prodNames[index] = MSITK_DirectorProxy.getInterface26().installSetGetProductName();
		}

		// initialize/clear installer dialogs
		DirectorHelper.init(true);
		// Clearing after init means only the defaults set below, plus each page's own map, reach
		// the dialogs.
		DirectorHelper.clearProperties();
		
		// set up default dialog values
		DirectorHelper.setProperties(new HashMap(){{
			put(DirectorHelper.PROPERTY_TITLE, title);
		}});
		DirectorHelper.setProperty(DirectorHelper.PROPERTY_WIZARD, "true");
		DirectorHelper.setProperty(DirectorHelper.PROPERTY_UNRESIZABLE, "true");
		DirectorHelper.setProperty(DirectorHelper.PROPERTY_FORCE_PAGE_REPACKING, "false");		
		DirectorHelper.setProperty(DirectorHelper.PROPERTY_PREFERRED_WIDTH, "740");
		DirectorHelper.setProperty(DirectorHelper.PROPERTY_PREFERRED_HEIGHT, "580");
	}


	private void runWizard() {
		int step = 0;
		boolean completed = false;
		int installStatus = 0;

		// The loop ends once step reaches 7, which happens when a page at step 6 returns a code
		// that advances.
		while (!completed && step < 7) {
			switch (step) {
				case 0:
					step = nextWizardStep(step, showWelcome());
					break;
				case 1:
					step = nextWizardStep(step, showEULA());
					break;
				case 2:
					step = nextWizardStep(step, showTargetSelection());
					break;
				case 3:
					step = nextWizardStep(step, showProducts());
					break;
				case 4:
					step = nextWizardStep(step, showConfirmation());
					break;
				case 5:
					// Step 5 shows no dialog of its own; it runs the install and moves on
					// unconditionally.
					installStatus = installProducts();
					step += 1;
					break;
				case 6:
					// 128 is the status returned for a completed install
					if (installStatus == 128) {
						step = nextWizardStep(step, showCompletion());
					} else {
						step = nextWizardStep(step, showFailure());
					}
					break;
				// Only a negative step lands here, e.g. a back code (2) returned by the welcome
				// page makes step -1.
				default:
					System.out.println("Wizard error...");
					System.exit(1);
					break;
			}
		}
		// A confirmed cancel has already exited with 0 inside cancelSelected, so this check only
		// sees runs that passed step 6.
		if (installStatus != 128) {
			System.exit(1);
		}
	}
	
	private int installProducts() {
		int status = -1;

		String dir = MSITK_DirectorProxy.getInterface26().installSetGetSource();
		String vco = MSITK_DirectorProxy.getInterface26().installSetGetVCO();

		// Reset the install source set
		MSITK_DirectorProxy.getInterface26().createInstallSet(dir, curTarget, vco, false, false, true);

		MSITK_DirectorProxy.getInterface26().installSetAddRelease(releaseName);

		// next we need to add the chosen products to a new installSet
		for (int i=0; i < selectedProduct.size(); i++) {
			// Each ticked product name is added by name; the list comes from the last visit to the
			// products page.
			MSITK_DirectorProxy.getInterface26().installSetAddProduct((String)selectedProduct.elementAt(i));
		}
		
		// Makes sure the target directory exists before the install starts.
		createTargetIfNeeded(curTarget);

		// start installation
		JFrame installWindow = (JFrame) DirectorHelper.getWindow(true);
		MSITK_DirectorProxy.getInterface30().createAndStartInstall(installWindow);

		// determine status code to return
		if (MSITK_DirectorProxy.getInterface26().isInstallComplete()) {
			status = 128;
		} else if (MSITK_DirectorProxy.getInterface26().isInstallCancelled()) {
			status = 64;
		} else {
			status = -1;
			System.out.println("Error getting install status ...");
		}

		return status;
	}

	private void runBatch() {
		// No splash or dialogs in batch mode; success is judged only by isInstallComplete once the
		// call returns.
		MSITK_DirectorProxy.getInterface31().createAndStartBatchInstall(batchFileName, isSilentMode);
		if (!MSITK_DirectorProxy.getInterface26().isInstallComplete()) {
			System.exit(1);
		}
	}

	private void showSplash(String filename_bg, final int seconds) {
		/* Splash panel */
		DirectorHelper.showDialog(filename_bg, new java.util.HashMap() {
			{
				// The timeout is given in milliseconds as a string, e.g. 3 seconds becomes "3000".
				put(DirectorHelper.PROPERTY_TIMEOUT, Integer.toString(seconds*1000));
			}
		});
	}

	private int showWelcome() {
		int result = 0;
		
		/* Register event listener */
		DirectorHelper.addPagePropertyListener(pagePropertyChangeListener);
		/* Page Template */
		result = DirectorHelper.showDialog("basic_templates/outputDialog.html", new java.util.HashMap() {
			{
				put(DirectorHelper.PROPERTY_TITLE, title);
				put(DirectorHelper.PROPERTY_HEADER, "Welcome to " + releaseName +  " setup wizard");
				put("messageIcon", leftBar);
				put("messagePrompt", 
						"This wizard will guide you through the"
						+ " installation of " + releaseName	+ ".<br><br>" 
						+ "It is recommended that you close all other applications before starting Setup. Click Next to continue.\t\t\t\t\t\t<br><br>"
						+ "WARNING: This program is protected by copyright laws and international treaties.\t\t\t\t\t\t" 
						+ "Unauthorized reproduction or distribution of this program, or any portion of it, may result in severe civil and criminal penalties, "
						+ "and will be prosecuted to the maximum extent possible under law." 
						+ "<br><br><a href=www.vendor.example>Vendor.example</a>");
				put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(68));
				put(DirectorHelper.PROPERTY_BTN_SET_FOCUS, Integer.toString(4));
			}
		});
		/* Remove event listener */
		DirectorHelper.removePagePropertyListener(pagePropertyChangeListener);
		return result;
	}

	private int showEULA() {
		return DirectorHelper.showDialog("basic_templates/EULADialog.html", new java.util.HashMap() {
			{
				put(DirectorHelper.PROPERTY_TITLE, title);
				put(DirectorHelper.PROPERTY_HEADER, "End User License Agreement");
				put("messageIcon", leftBar);
				put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(3072));
				put(DirectorHelper.PROPERTY_BTN_SET_FOCUS, Integer.toString(1024));
				// The license text is shown by a "fileReader" view; getWindow falls back to that
				// view when no messageIcon view is found.
				put("fileReader:url", "HDS/images/eula.txt");
			}
		});
	}

	private int showTargetSelection() {
		int result = DirectorHelper.showDialog("basic_templates/inputDialog.html", new java.util.HashMap() {
			{
				put(DirectorHelper.PROPERTY_HEADER, "Target Location Selection");
				put(DirectorHelper.PROPERTY_TITLE, title);
				put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(70));
				put(DirectorHelper.PROPERTY_BTN_SET_FOCUS, Integer.toString(4));
				put("messageIcon", leftBar);
				put("messagePrompt", "Please specify the target directory for the installation:");
				put("fileBrowser:visible",  "true");
				put("inputText", curTarget);
			}
		});
		// Read whatever button was pressed, so going back or cancelling still keeps the typed
		// path.
		curTarget = DirectorHelper.getProperty("inputText");
		// Validation runs only for the forward code 4; e.g. "C:\My Apps" is rejected for its
		// space.
		if (result == 4)
		{
			if (curTarget == null || curTarget.length() < 1 || curTarget.contains("(") || curTarget.contains(")") || curTarget.contains(" ")) {
				showPopupDialogOK("Invalid Target Specification",
						"<HTML>Invalid target specified.<br> <br>Please provide a valid target location "
								+ "for the installation of your software.<br>The target path cannot contain spaces or parentheses for proper operation.</HTML>");
				// Re-shows the page recursively; the nested call's button code replaces result, so
				// the wizard acts on the last dialog the user closed.
				result = showTargetSelection();
			} else {
				File f = new File(curTarget);
				if (!f.exists()) {
					if (showPopupDialogYesNo("Directory does not exist",
							"The target directory does not exist.  Would you like to create it now?")) {
						f.mkdirs();
					} else {
						// Declining to create the directory re-prompts for a path in the same
						// recursive way.
						result = showTargetSelection();
					}
				}
			}
		}
		return result;
	}

	private int showProducts() {
		// select which providers to install
		int result = DirectorHelper.showDialog("basic_templates/checkboxDialog.html", new HashMap() {
			{
				put(DirectorHelper.PROPERTY_TITLE, title);
				put("messagePrompt", "Please select the product(s) you would like to install:");
				put("messageIcon", leftBar);
				put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(70));
				put(DirectorHelper.PROPERTY_BTN_SET_FOCUS, Integer.toString(4));
				// The count and the titles must agree; with three products the titles are #1, #2
				// and #3, each prefixed with two spaces.
				put("checkboxgroup.count",  Integer.toString(prodNames.length));
				for(int i = 0; i < prodNames.length; i++) {
					put("checkboxgroup.#" + (i+1) + ".title", "  " + prodNames[i]);
				}
			}
		});
		// Rebuilt on every visit, so after going back only the latest ticks count.
		selectedProduct = new Vector();
		for (int i = 0; i < prodNames.length; i++) {
			if (DirectorHelper.getProperty("checkboxgroup.#" + (i+1) + ".checked").equalsIgnoreCase("true")) {
				selectedProduct.add(prodNames[i]);
			}
		}

		// Moving forward with nothing ticked shows a message and re-shows the page recursively.
		if (result == 4 && selectedProduct.size() == 0) {
			showPopupDialogOK("No products selected",
					"Please select at least 1 product to install.");
			result = showProducts();
		}

		return result;
	}

	private int showConfirmation() {
		return DirectorHelper.showDialog("basic_templates/outputDialog.html", new java.util.HashMap() {
			{
				put(DirectorHelper.PROPERTY_TITLE, title);
				put(DirectorHelper.PROPERTY_HEADER, "Confirm Settings");
				// The Vector is printed through its toString, e.g. "[A, B]".
				put("messagePrompt",
						"<b>Release to install: </b>" + "<br>&nbsp;&nbsp;&nbsp;" + releaseName + "<br><br>" +
						"<b>Product(s) to install: </b>" + "<br>&nbsp;&nbsp;&nbsp;" + selectedProduct + "<br><br>" +
						"<b>Install in: </b>" + "<br>&nbsp;&nbsp;&nbsp;" + curTarget.replaceAll("\\\\", "\\\\ ") + "<br><br>"
						);
				put("messageIcon", leftBar);
				put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(98));
				put(DirectorHelper.PROPERTY_BTN_SET_FOCUS, Integer.toString(2));
			}
		});
	}


	private int showCompletion() {
		// This selections property is unset before the final page is shown.
		DirectorHelper.unsetProperties(new String[]{ BasicDialogsCodelet.TK_ITERATIONS_SELECTIONS });		
		return DirectorHelper.showDialog("basic_templates/outputDialog.html", new java.util.HashMap() {
			{
				put(DirectorHelper.PROPERTY_TITLE, title);
				put(DirectorHelper.PROPERTY_HEADER, "Setup Completed Successfully");
				put("messagePrompt", "Setup has completed " + releaseName + " Installation.");
				put("messageIcon", leftBar);
				put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(256));
			}
		});
	}

	private int showFailure() {
		return DirectorHelper.showDialog("basic_templates/outputDialog.html", new java.util.HashMap() {
			{
				put(DirectorHelper.PROPERTY_TITLE, title);
				put(DirectorHelper.PROPERTY_HEADER, "Setup Exiting.");
				put("messagePrompt", "Setup did not complete. " + releaseName + " was not installed.");
				put("messageIcon", leftBar);
				put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(256));
			}
		});
	}

	private boolean showPopupDialogYesNo(String title, String message) {
		// The parent comes from the current page's views; when none is found it is null and
		// JOptionPane uses its default frame.
		Window frame = getWindow();
		return JOptionPane.showConfirmDialog(frame, message, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	private boolean showPopupDialogOK(String title, String message) {
		Window frame = getWindow();
		JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
		return true;
	}

	/**
	 * Yes exits the process with 0 at once; No returns, and because nextWizardStep leaves the step
	 * unchanged the same page is shown again.
	 */
	private void cancelSelected() {
		if (showPopupDialogYesNo("Cancelling the Setup Process",
				"Are you sure you want to cancel the setup process?")) {
			System.exit(0);
		}
	}

	// maps the button code returned by a dialog to the next wizard step
	private int nextWizardStep(int step, int dialogState) {
		// Code 2 steps back, 16 stays, 64 and 1024 ask to cancel, everything else advances, e.g.
		// step 2 with code 4 becomes 3 and with code 2 becomes 1.
		int newstep = step;

		switch (dialogState) {
			case 2:
				newstep = step - 1;
				break;
			case 4:
			case 32:
			case 128:
			case 256:
			case 2048:
				newstep = step + 1;
				break;
			case 16:
				newstep = step;
				break;
			case 64:
			case 1024:
				cancelSelected();
				break;
			default:
				newstep = step + 1;
				break;
		}
		return newstep;
	}

	private Window getWindow() {
		try {
			View v;
			// The messageIcon view is looked up first and the fileReader view used only when
			// messageIcon is absent; the window is the Swing ancestor of that view's container.
			v = DirectorHelper.getView("messageIcon");
			if (v == null) {
				v = DirectorHelper.getView("fileReader");
			}
			if (v == null) {
				return null;
			} else {
				return SwingUtilities.getWindowAncestor(v.getContainer());
			}
		} catch (Exception e) {
			try {
				// Any failure while reporting the error is swallowed, and the caller gets null
				// either way.
				DirectorHelper.interceptError(e);
			} catch (Throwable ignore) {
			// ignore this exception;
			}
			return null;
		}
	}
	
	private void createTargetIfNeeded(String path) {
		File target = new File(path);
		if (target.exists()) {
			if (!target.isDirectory()) {
			}
		} else {
			// mkdirs also creates any missing parent directories.
			if (!target.mkdirs()) {
			}
		}
	}

	private String execute(String[] cmdarray, boolean fullOutputExpectation) {
		String line = null;

		try {
			// With fullOutputExpectation false the process is started and null is returned without
			// waiting for it.
			Process p = Runtime.getRuntime().exec(cmdarray);
			if (fullOutputExpectation) {
				p.waitFor();

				BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				try {
					// Only the first line of standard output is returned; it is null on empty
					// output or on any error.
					line = in.readLine();
				} finally {
					in.close();
				}
			}
		} catch (Throwable e) {
			try {
				DirectorHelper.interceptError(e);
			} catch (Throwable ignore) {
			}
		}
		return line;
	}

	private String execute(String command, boolean fullOutputExpectation) {
		// Wrapping the command in a one-element array keeps the whole string as a single program
		// name instead of splitting it on spaces.
		return execute(new String[]{command}, fullOutputExpectation);
	}


	private String getBase() {
		String base = "";
		// Without the resource the base is "."; with it, the parent of the resource's folder is
		// used, e.g. a URL file of "/C:/kit/data/installData.xml.gz" gives "/C:/kit/".
		URL url = ClassLoader.getSystemResource("installData.xml.gz");
		if (url == null) {
			base = new File(".").toString();
		} else {
			try {
				// Only %20 is decoded back to a space; no other percent escapes are handled.
				base = new URL(url, "../").getFile().replaceAll("%20", " ");
				// On Windows leading slashes are stripped, turning "/C:/kit/" into "C:/kit/".
				while (base.length() > 0 && base.charAt(0) == '/' && isWindows()) {
					base = base.substring(1);
				}
			} catch (Exception e) {
				DirectorHelper.handleError(e);
			}
		}
		return base;
	}

	private String getTmpFolder() {
		String pid = System.getenv("MG_INSTALL_PID");
		// With MG_INSTALL_PID set to 42 this yields base + "/tmp/42"; when it is unset, base +
		// "/tmp/".
		return getBase() + "/" + "tmp/" + (pid==null?"":pid);
	}

	private static void displayDocument(String url) {
		try {
			// Uses the Windows cmd "start" command to open the link with the shell's handler.
			String[] commands = { "cmd.exe", "/c", "start", url };
			Runtime.getRuntime().exec(commands);
		} catch (IOException e) {
			System.out.println("Error executing hyperlink...");
			DirectorHelper.handleError(e);
		}
	}

	private boolean isWindows() {
		// Matches any os.name containing "Windows", case-sensitively.
		return (System.getProperty("os.name").indexOf("Windows") > -1);
	}

	public static String nativePath(final String apath) {
		if (apath == null) {
			return null;
		}
		// The other separator is swapped for the platform one, e.g. on Unix "a\b" becomes "a/b"
		// and on Windows "a/b" becomes "a\b".
		return apath.replace(File.separatorChar == '/' ? '\\' : '/', File.separatorChar);
	}

	public static void main(String[] args) {
		boolean isSourceSet = false;
		String source = null;

		// check for command line directions
		for (int i=0; i < args.length; i++) {
			// The three tests run in turn on the same index, so after -src or -batch consumes the
			// next argument, that value is also checked against the later switches.
			if (args[i].compareToIgnoreCase("-src") == 0) {
				isSourceSet = true;
				i++;
				source = args[i];
			}
			if (args[i].compareToIgnoreCase("-batch") == 0) {
				i++;
				batchFileName = args[i];
				isBatchMode = true;
				// Headless is set before any AWT use, since batch mode shows no window.
				System.setProperty("java.awt.headless", "true");
			}
			if (args[i].compareToIgnoreCase("-silent") == 0) {
				isSilentMode = true;
			}
		}

		// make sure we received an installation source
		if (isSourceSet) {
			// The constructor returns only after the whole install, after which the process exits
			// with 0.
			new MSI_Director(source);
		} else {
			System.out.println("Error initializing installer");
			System.out.flush();
			System.exit(1);
		}

		System.exit(0);
	}
}
