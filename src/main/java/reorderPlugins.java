/*
 * A modal Swing dialog that lists the files ending in .esp in a data folder, ordered oldest first
 * by last-modified time, and lets the user move the selected entry up or down. On OK it rewrites
 * those files' modification times so that the time order on disk matches the list. The constructor
 * builds the widgets and then tries the "Data Files" subfolder of the path returned by the native
 * getMWInstallPath. Pressing Enter in the text field or using the browse button reloads from
 * another folder. The esmFiles and espFiles arrays are shared state: loadEsps fills and sorts
 * them, the move buttons swap entries in espFiles, and OK reads both.
 */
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
	 * Matches on the name suffix only and is case-sensitive, so a name ending in .ESM is not
	 * listed; dir is not consulted.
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
	 * Sorts oldest first. The raw Comparator casts both arguments, so it only works on arrays of
	 * File.
	 */
	public class sortByTime implements Comparator {
		public int compare(Object o1, Object o2) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			return Long.compare(f1.lastModified(), f2.lastModified());
		}
	}
	public class listFile extends File {
		public listFile(File source) {
			super(source, "");
		}

		/**
		 * The list's default renderer shows toString, so each entry shows only the file name
		 * rather than the full path.
		 */
		public String toString() {
			return getName();
		}
	}
	public reorderPlugins(Frame parent, boolean modal) {
		super(parent, modal);
		// Must come before loadEsps, which writes to espList and dataDirField; those fields are
		// null until initComponents creates them.
		initComponents();
		loadEsps();
	}

	private void initComponents() {
		espScrollPane = new JScrollPane();
		espList = new JList();
		dataDirField = new JTextField();
		browseButton = new JButton();
		buttonsPanel = new JPanel();
		moveButtonsPanel = new JPanel();
		moveUpButton = new JButton();
		moveDownButton = new JButton();
		okCancelPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		getContentPane().setLayout(new GridBagLayout());

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Test");
		// Forces the dialog to be modal whatever modal value was passed to the constructor.
		setModal(true);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		espScrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		espScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		espScrollPane.setMaximumSize(new Dimension(1024, 768));
		espScrollPane.setMinimumSize(new Dimension(274, 300));
		espScrollPane.setPreferredSize(new Dimension(274, 300));
		espList.setBorder(new EtchedBorder());
		espList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		espScrollPane.setViewportView(espList);

		// The list sits in column 0 of row 1 with both weights at 1, so it takes the extra space
		// when the dialog is resized.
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
		getContentPane().add(espScrollPane, gridBagConstraints);

		dataDirField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				dataDirFieldKeyReleased(evt);
			}
		});

		// The path field spans both columns of row 0, above the list and the button column.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 366;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 10, 0, 47);
		getContentPane().add(dataDirField, gridBagConstraints);

		browseButton.setText("...");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				browseButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		// The negative internal padding shrinks the "..." button below its preferred size.
		gridBagConstraints.ipadx = -23;
		gridBagConstraints.ipady = -6;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new Insets(10, 97, 0, 17);
		getContentPane().add(browseButton, gridBagConstraints);

		buttonsPanel.setLayout(new GridBagLayout());
		buttonsPanel.setBorder(new LineBorder((Color) UIManager.getDefaults().get(
				"Button.background")));
		buttonsPanel.setMaximumSize(new Dimension(101, 768));
		buttonsPanel.setMinimumSize(new Dimension(101, 300));
		buttonsPanel.setPreferredSize(new Dimension(101, 300));
		// With a null layout the two buttons are placed only by their setBounds calls, at y 0 and
		// y 30.
		moveButtonsPanel.setLayout(null);
		moveButtonsPanel.setMaximumSize(new Dimension(100, 55));
		moveButtonsPanel.setMinimumSize(new Dimension(100, 55));

		moveUpButton.setText("Move up");
		moveUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				moveUpButtonActionPerformed(evt);
			}
		});
		moveButtonsPanel.add(moveUpButton);
		moveUpButton.setBounds(0, 0, 100, 26);
		moveDownButton.setText("Move down");
		moveDownButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				moveDownButtonActionPerformed(evt);
			}
		});
		moveButtonsPanel.add(moveDownButton);
		moveDownButton.setBounds(0, 30, 100, 26);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 99;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		buttonsPanel.add(moveButtonsPanel, gridBagConstraints);
		okCancelPanel.setLayout(null);
		okCancelPanel.setMaximumSize(new Dimension(100, 55));
		okCancelPanel.setMinimumSize(new Dimension(100, 55));
		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		okCancelPanel.add(okButton);
		okButton.setBounds(0, 0, 100, 25);
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		okCancelPanel.add(cancelButton);
		cancelButton.setBounds(0, 30, 100, 25);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.ipadx = 99;
		// SOUTHWEST pins OK/Cancel to the bottom of buttonsPanel, while the move panel is anchored
		// NORTHWEST at the top.
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		buttonsPanel.add(okCancelPanel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 17, 14, 17);
		getContentPane().add(buttonsPanel, gridBagConstraints);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres a 427x354 dialog. On a 1920x1080 screen x is (1920-427)/2 = 746 after integer
		// division and y is (1080-354)/2 = 363.
		setBounds((screenSize.width - 427) / 2,
				(screenSize.height - 354) / 2, 427, 354);
	}

	/**
	 * Acts only when Enter is released. A path that is not a directory, a plain file among them,
	 * is reported and the previous list is kept.
	 */
	final void dataDirFieldKeyReleased(KeyEvent evt) {
		if (evt.getKeyChar() == '\n') {
			File dataDir = new File(dataDirField.getText());
			if (dataDir.isDirectory()) {
				// loadEsps runs on this thread before returning, so the wait cursor shows only for
				// the length of that call.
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

	private void browseButtonActionPerformed(ActionEvent evt) {
		// One chooser is reused across clicks, and it opens at whatever path is currently in the
		// text field.
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setCurrentDirectory(new File(dataDirField.getText()));
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			repaint();
			loadEsps(chooser.getSelectedFile());
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			repaint();
		}
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		// Starts at 0, so with no .esm files the base time is 0.
		long newestEsmTime = 0;
		for (int i = 0; i < esmFiles.length; i++) {
			if (esmFiles[i].lastModified() > newestEsmTime) {
				newestEsmTime = esmFiles[i].lastModified();
			}
		}
		boolean reordered = true;
		for (int i = 0; i < espFiles.length; i++) {
			// Each file gets base plus (i+1)*2000 ms. With newest .esm time T, list index 0 gets
			// T+2000 and index 1 gets T+4000, so every .esp is newer than every .esm and the times
			// follow the list order. The &= keeps false once any restamp fails, but the loop still
			// restamps the rest.
			reordered &= espFiles[i].setLastModified(newestEsmTime + (i + 1) * 2000);
		}
		JOptionPane.showMessageDialog(this, reordered ? "Files reordered"
				: "Some files could not be restamped");
		// The dialog closes after either message, whether or not every restamp succeeded.
		closeDialog(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		closeDialog(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	private void moveUpButtonActionPerformed(ActionEvent evt) {
		// Skips a click that arrives while a move is already updating the list.
		if (espList.getValueIsAdjusting()) {
			return;
		}
		espList.setValueIsAdjusting(true);
		int selected = espList.getSelectedIndex();
		// -1 means nothing is selected; 0 is already at the top.
		if ((selected == -1) || (selected == 0)) {
			espList.setValueIsAdjusting(false);
			return;
		}
		int newSelected = selected - 1;
		listFile temp = espFiles[newSelected];
		espFiles[newSelected] = espFiles[selected];
		espFiles[selected] = temp;
		// setListData rebuilds the list from the swapped array, so the selection is set again and
		// scrolled into view.
		espList.setListData(espFiles);
		espList.setSelectedIndex(newSelected);
		espList.ensureIndexIsVisible(newSelected);
		espList.setValueIsAdjusting(false);
	}

	private void moveDownButtonActionPerformed(ActionEvent evt) {
		if (espList.getValueIsAdjusting()) {
			return;
		}
		espList.setValueIsAdjusting(true);
		int selected = espList.getSelectedIndex();
		// The last index cannot move down; an empty array can only reach here with no selection,
		// -1.
		if ((selected == -1) || (selected == espFiles.length - 1)) {
			espList.setValueIsAdjusting(false);
			return;
		}
		int newSelected = selected + 1;
		listFile temp = espFiles[newSelected];
		espFiles[newSelected] = espFiles[selected];
		espFiles[selected] = temp;
		espList.setListData(espFiles);
		espList.setSelectedIndex(newSelected);
		espList.ensureIndexIsVisible(newSelected);
		espList.setValueIsAdjusting(false);
	}

	/**
	 * evt is ignored, so the window close, OK and Cancel all end the same way.
	 */
	final void closeDialog(WindowEvent evt) {
		setVisible(false);
		dispose();
	}

	private boolean loadEsps() {
		String path = getMWInstallPath();
		// Each failed check returns false and leaves the list empty, since both arrays start with
		// length 0.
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
		// The two listings are taken separately, so one can succeed while the other returns null.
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
		// The .esm files are never shown; they only supply the base time used by OK.
		if (esmFiles.length > 1) {
			Arrays.sort(esmFiles, new sortByTime());
		}
		if (espFiles.length > 1) {
			Arrays.sort(espFiles, new sortByTime());
		}
		espList.setListData(espFiles);
		// Puts the path that was actually loaded into the field, including one picked through the
		// chooser.
		dataDirField.setText(dataDir.getPath());
		return true;
	}

	public static void main(String args[]) {
		// show blocks until the modal dialog closes, so "done" prints afterwards. System.exit then
		// ends the program even though the parent JFrame is never disposed.
		new reorderPlugins(new JFrame(), true).show();
		System.out.println("done");
		System.exit(0);
	}

	/**
	 * Bound to the library loaded in the static block below; loadEsps() handles a null result.
	 */
	private native String getMWInstallPath();
	// Empty until a folder is loaded, so OK with nothing listed restamps nothing.
	private listFile[] esmFiles = new listFile[0];
	private listFile[] espFiles = new listFile[0];
	private JButton moveUpButton;
	private JButton moveDownButton;
	private JButton okButton;
	private JButton cancelButton;
	private JButton browseButton;
	private JList espList;
	private JPanel okCancelPanel;
	private JPanel moveButtonsPanel;
	private JPanel buttonsPanel;
	private JScrollPane espScrollPane;
	private JTextField dataDirField;
	JFileChooser chooser = new JFileChooser();

	static {
		try {
			// Prepends the canonical current directory to the property. If getCanonicalPath
			// throws, the property is left unchanged.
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
			// loadLibrary searches the library path and throws UnsatisfiedLinkError if the library
			// is absent, which fails initialisation of this class.
			System.loadLibrary("getmwinstall");
		}
	}
}
