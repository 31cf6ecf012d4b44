/*
 * Stand-in for the Mentor Graphics Install Toolkit: a small working replacement written from what
 * MSI_Director calls. One object serves every interface version. An install set is read from the
 * media's install.mib (a Properties file: release=, vco=, products= comma separated); installing it
 * copies each product's folder src/P/ to target/P/.
 */
package com.mentor.install.toolkit;

import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.ProgressMonitor;

public class MSITK_DirectorProxy {

	private static final MSITK_DirectorProxy INSTANCE = new MSITK_DirectorProxy();

	private static final int MAJOR = 3, MINOR = 3;

	private File source, target;
	private String vco = "";
	private final List<String> releases = new ArrayList<>(), products = new ArrayList<>();
	private int release, product;
	private boolean complete, cancelled;

	public static MSITK_DirectorProxy getInterface() {
		return INSTANCE;
	}

	public static MSITK_DirectorProxy getInterface26() {
		return INSTANCE;
	}

	public static MSITK_DirectorProxy getInterface30() {
		return INSTANCE;
	}

	public static MSITK_DirectorProxy getInterface31() {
		return INSTANCE;
	}

	public boolean isVersionSupported(int major, int minor) {
		return major < MAJOR || (major == MAJOR && minor <= MINOR);
	}

	public void createInstallSet(String src) {
		createInstallSet(src, null, "", false, false, false);
	}

	public void createInstallSet(String src, String target, String vco, boolean b1, boolean b2, boolean b3) {
		this.source = new File(src);
		this.target = target == null ? null : new File(target);
		this.vco = vco;
		releases.clear();
		products.clear();
	}

	public void installSetParseMIBFile(String src) {
		Properties mib = load(new File(src, "install.mib"));
		if (mib.getProperty("release") != null) {
			releases.add(mib.getProperty("release"));
		}
		vco = mib.getProperty("vco", "");
		products.addAll(names(mib.getProperty("products")));
	}

	public int installSetGetReleaseCount() {
		return releases.size();
	}

	public void installSetGetRelease(int index) {
		release = index;
	}

	public String installSetGetReleaseName() {
		return releases.get(release);
	}

	public int installSetGetProductCountForRelease() {
		return products.size();
	}

	public void installSetGetProduct(int index) {
		product = index;
	}

	public String installSetGetProductName() {
		return products.get(product);
	}

	public String installSetGetSource() {
		return source.getPath();
	}

	public String installSetGetVCO() {
		return vco;
	}

	public void installSetAddRelease(String name) {
		releases.add(name);
	}

	public void installSetAddProduct(String name) {
		products.add(name);
	}

	public boolean isInstallComplete() {
		return complete;
	}

	public boolean isInstallCancelled() {
		return cancelled;
	}

	/* installs the set, showing its progress in the given window */
	public void createAndStartInstall(Window window) {
		ProgressMonitor monitor = new ProgressMonitor(window, "Installing " + String.join(", ", releases), null, 0, products.size());
		monitor.setMillisToDecideToPopup(0);
		monitor.setMillisToPopup(0);
		install(products, monitor, true);
		monitor.close();
	}

	/* installs the products that the batch file names, from the media of the current set */
	public void createAndStartBatchInstall(String batchFile, boolean silent) {
		Properties batch = load(new File(batchFile));
		target = new File(batch.getProperty("target", ""));
		install(names(batch.getProperty("products")), null, !silent);
		complete = complete && !batch.isEmpty();
	}

	private void install(List<String> names, ProgressMonitor monitor, boolean print) {
		complete = true;
		cancelled = false;
		for (int i = 0; i < names.size(); i++) {
			if (monitor != null && monitor.isCanceled()) {
				cancelled = true;
				complete = false;
				break;
			}
			Path from = new File(source, names.get(i)).toPath(), to = new File(target, names.get(i)).toPath();
			try (Stream<Path> files = Files.walk(from)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Path copy = to.resolve(from.relativize(file).toString());
					if (Files.isDirectory(file)) {
						Files.createDirectories(copy);
					} else {
						Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
					}
				}
				if (print) {
					System.out.println("Installed " + names.get(i) + " into " + target);
				}
			} catch (IOException | UncheckedIOException e) {
				System.err.println("Cannot install " + names.get(i) + ": " + e);
				complete = false;
			}
			if (monitor != null) {
				monitor.setProgress(i + 1);
			}
		}
	}

	private static List<String> names(String list) {
		return list == null || list.isBlank() ? List.of() : Arrays.asList(list.trim().split("\\s*,\\s*"));
	}

	private static Properties load(File file) {
		Properties properties = new Properties();
		try (Reader in = new FileReader(file)) {
			properties.load(in);
		} catch (IOException e) {
			System.err.println("Cannot read " + file + ": " + e);
		}
		return properties;
	}
}
