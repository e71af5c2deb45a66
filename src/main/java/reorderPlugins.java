import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

public class reorderPlugins extends JDialog {
	/**
	 * The suffix match is case-sensitive, so a name ending in ".ESM" is not listed.
	 */
	public class esmFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return name.endsWith(".esm");
		}
	}
	public class espFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return name.endsWith(".esp");
		}
	}
	/**
	 * Orders files oldest first by modification time in milliseconds. Arrays.sort on objects is
	 * stable, so files with equal times keep their listing order.
	 */
	public class sortByTime implements Comparator {
		public int compare(Object o1, Object o2) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			return Long.compare(f1.lastModified(), f2.lastModified());
		}
	}
	/**
	 * Wraps a File so the list shows only the file name through toString.
	 */
	public class listFile extends File {
		public listFile(File source) {
			super(source, "");
		}

		public String toString() {
			return getName();
		}
	}
	public reorderPlugins(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		loadEsps();
	}

	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		jList1 = new JList();
		jTextField1 = new JTextField();
		jButton5 = new JButton();
		jPanel3 = new JPanel();
		jPanel2 = new JPanel();
		jButton1 = new JButton();
		jButton2 = new JButton();
		jPanel1 = new JPanel();
		jButton3 = new JButton();
		jButton4 = new JButton();
		getContentPane().setLayout(new GridBagLayout());

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Test");
		// This overrides the modal flag passed to the constructor, so the dialog is always modal.
		setModal(true);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		jScrollPane1
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPane1
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane1.setMaximumSize(new Dimension(1024, 768));
		jScrollPane1.setMinimumSize(new Dimension(274, 300));
		jScrollPane1.setPreferredSize(new Dimension(274, 300));
		jList1.setBorder(new EtchedBorder());
		jList1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jScrollPane1.setViewportView(jList1);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 169;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(13, 13, 11, 0);
		getContentPane().add(jScrollPane1, gridBagConstraints);

		jTextField1.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				jTextField1KeyReleased(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 366;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 10, 0, 47);
		getContentPane().add(jTextField1, gridBagConstraints);

		jButton5.setText("...");
		jButton5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton5ActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		// A negative internal padding shrinks the button below its preferred size.
		gridBagConstraints.ipadx = -23;
		gridBagConstraints.ipady = -6;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new Insets(10, 97, 0, 17);
		getContentPane().add(jButton5, gridBagConstraints);

		jPanel3.setLayout(new GridBagLayout());
		jPanel3.setBorder(new LineBorder((Color) UIManager.getDefaults().get(
				"Button.background")));
		jPanel3.setMaximumSize(new Dimension(101, 768));
		jPanel3.setMinimumSize(new Dimension(101, 300));
		jPanel3.setPreferredSize(new Dimension(101, 300));
		// With a null layout the buttons are placed only by setBounds, 30 pixels apart vertically.
		jPanel2.setLayout(null);
		jPanel2.setMaximumSize(new Dimension(100, 55));
		jPanel2.setMinimumSize(new Dimension(100, 55));

		jButton1.setText("Move up");
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});
		jPanel2.add(jButton1);
		jButton1.setBounds(0, 0, 100, 26);
		jButton2.setText("Move down");
		jButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton2ActionPerformed(evt);
			}
		});
		jPanel2.add(jButton2);
		jButton2.setBounds(0, 30, 100, 26);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 99;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		jPanel3.add(jPanel2, gridBagConstraints);
		jPanel1.setLayout(null);
		jPanel1.setMaximumSize(new Dimension(100, 55));
		jPanel1.setMinimumSize(new Dimension(100, 55));
		jButton3.setText("OK");
		jButton3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton3ActionPerformed(evt);
			}
		});
		jPanel1.add(jButton3);
		jButton3.setBounds(0, 0, 100, 25);
		jButton4.setText("Cancel");
		jButton4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton4ActionPerformed(evt);
			}
		});
		jPanel1.add(jButton4);
		jButton4.setBounds(0, 30, 100, 25);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.ipadx = 99;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		jPanel3.add(jPanel1, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 17, 14, 17);
		getContentPane().add(jPanel3, gridBagConstraints);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the 427x354 dialog on the screen. On a 1024x768 screen the origin is (298, 207).
		setBounds((screenSize.width - 427) / 2,
				(screenSize.height - 354) / 2, 427, 354);
	}

	/**
	 * Acts only when Enter is released. A path that is not a directory, a plain file among them,
	 * is reported and the previous list is kept.
	 */
	final void jTextField1KeyReleased(KeyEvent evt) {
		if (evt.getKeyChar() == '\n') {
			File dataDir = new File(jTextField1.getText());
			if (dataDir.isDirectory()) {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				repaint();
				loadEsps(dataDir);
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				repaint();
			} else {
				JOptionPane
						.showMessageDialog(this, "Directory does not exist");
			}
		}
	}

	private void jButton5ActionPerformed(ActionEvent evt) {
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setCurrentDirectory(new File(jTextField1.getText()));
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			repaint();
			loadEsps(chooser.getSelectedFile());
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			repaint();
		}
	}

	private void jButton3ActionPerformed(ActionEvent evt) {
		// Holds the latest modification time among the .esm files, or 0 when there are none.
		long newestEsmTime = 0;
		for (int i = 0; i < esmFiles.length; i++) {
			if (esmFiles[i].lastModified() > newestEsmTime) {
				newestEsmTime = esmFiles[i].lastModified();
			}
		}
		// Restamps the .esp files in their current list order, 2 seconds apart, starting after the
		// latest .esm time. For example, if that time is T ms, index 0 gets T+2000 and index 1
		// gets T+4000. Reloading and sorting by time then gives the same order.
		boolean reordered = true;
		for (int i = 0; i < espFiles.length; i++) {
			reordered &= espFiles[i].setLastModified(newestEsmTime + (i + 1) * 2000);
		}
		JOptionPane.showMessageDialog(this, reordered ? "Files reordered"
				: "Some files could not be restamped");
		closeDialog(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	private void jButton4ActionPerformed(ActionEvent evt) {
		closeDialog(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * The adjusting flag makes a reentrant call return at once. Index -1 means nothing is
	 * selected, and index 0 cannot move up.
	 */
	private void jButton1ActionPerformed(ActionEvent evt) {
		if (jList1.getValueIsAdjusting()) {
			return;
		}
		jList1.setValueIsAdjusting(true);
		int selected = jList1.getSelectedIndex();
		if ((selected == -1) || (selected == 0)) {
			jList1.setValueIsAdjusting(false);
			return;
		}
		// Swaps the entry with the one above it, then reloads the list and keeps the moved entry
		// selected and visible.
		int newSelected = selected - 1;
		listFile temp = espFiles[newSelected];
		espFiles[newSelected] = espFiles[selected];
		espFiles[selected] = temp;
		jList1.setListData(espFiles);
		jList1.setSelectedIndex(newSelected);
		jList1.ensureIndexIsVisible(newSelected);
		jList1.setValueIsAdjusting(false);
	}

	/**
	 * Same as moving up, but the last index cannot move down.
	 */
	private void jButton2ActionPerformed(ActionEvent evt) {
		if (jList1.getValueIsAdjusting()) {
			return;
		}
		jList1.setValueIsAdjusting(true);
		int selected = jList1.getSelectedIndex();
		if ((selected == -1) || (selected == espFiles.length - 1)) {
			jList1.setValueIsAdjusting(false);
			return;
		}
		int newSelected = selected + 1;
		listFile temp = espFiles[newSelected];
		espFiles[newSelected] = espFiles[selected];
		espFiles[selected] = temp;
		jList1.setListData(espFiles);
		jList1.setSelectedIndex(newSelected);
		jList1.ensureIndexIsVisible(newSelected);
		jList1.setValueIsAdjusting(false);
	}

	final void closeDialog(WindowEvent evt) {
		setVisible(false);
		dispose();
	}

	/**
	 * Returns false, leaving the list empty, when the native lookup gives null, the path is not a
	 * directory, or it has no "Data Files" subdirectory.
	 */
	private boolean loadEsps() {
		String path = getMWInstallPath();
		if (path == null) {
			return false;
		}
		File mwDir = new File(path);
		if (!mwDir.isDirectory()) {
			return false;
		}
		File dataDir = new File(path, "Data Files");
		if (!dataDir.isDirectory()) {
			return false;
		}
		return loadEsps(dataDir);
	}

	/**
	 * Returns false for a path that is not a directory. If listFiles returns null because the
	 * directory cannot be read, the arrays from the previous load are kept and shown again.
	 */
	private boolean loadEsps(File dataDir) {
		if (!dataDir.isDirectory()) {
			return false;
		}
		File[] tempFiles = dataDir.listFiles(new esmFilter());
		if (tempFiles != null) {
			esmFiles = new listFile[tempFiles.length];
			for (int i = 0; i < tempFiles.length; i++) {
				esmFiles[i] = new listFile(tempFiles[i]);
			}
		}
		tempFiles = dataDir.listFiles(new espFilter());
		if (tempFiles != null) {
			espFiles = new listFile[tempFiles.length];
			for (int i = 0; i < tempFiles.length; i++) {
				espFiles[i] = new listFile(tempFiles[i]);
			}
		}
		if ((esmFiles != null) && (esmFiles.length > 1)) {
			Arrays.sort(esmFiles, new sortByTime());
		}
		if ((espFiles != null) && (espFiles.length > 1)) {
			Arrays.sort(espFiles, new sortByTime());
		}
		// The list shows the espFiles array itself, so its order is the order the move buttons
		// change and OK writes.
		jList1.setListData(espFiles);
		jTextField1.setText(dataDir.getPath());
		return true;
	}

	public static void main(String args[]) {
		// show() blocks because the dialog is modal, so the exit runs only after the dialog is
		// closed.
		new reorderPlugins(new JFrame(), true).show();
		System.out.println("done");
		System.exit(0);
	}

	private native String getMWInstallPath();
	// Empty until a folder is loaded, so OK with nothing listed restamps nothing.
	private listFile[] esmFiles = new listFile[0];
	private listFile[] espFiles = new listFile[0];
	private JButton jButton1;
	private JButton jButton2;
	private JButton jButton3;
	private JButton jButton4;
	private JButton jButton5;
	private JList jList1;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JScrollPane jScrollPane1;
	private JTextField jTextField1;
	JFileChooser chooser = new JFileChooser();

	static {
		try {
			String libpath = System.getProperty("java.library.path");
			File curdir = new File(".");
			libpath = curdir.getCanonicalPath() + File.pathSeparatorChar + libpath;
			System.setProperty("java.library.path", libpath);
		} catch (IOException err) {
		}
		// java.library.path is read once when the JVM starts, so the setting above does not reach
		// loadLibrary; a library in the working directory is loaded by its own path instead.
		File local = new File(System.mapLibraryName("getmwinstall"));
		if (local.isFile()) {
			System.load(local.getAbsolutePath());
		} else {
			System.loadLibrary("getmwinstall");
		}
	}
}
