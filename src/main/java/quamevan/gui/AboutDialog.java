package quamevan.gui;

import general.DoubletCalcApplicationInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

import tno.geoenergy.ApplicationInfo;

public class AboutDialog extends JDialog {
	private JLabel productLbl;
	private JLabel versionLbl;
	private JLabel copyRight;
	private JLabel iconLine;
	private JTextArea helpText;
	private JTextArea authors;
	private JButton quitButton;
	private ImageIcon tnoLogo;

	/**
	 * Constructor
	 * 
	 * @param applicationInfo The information shown in the dialog.
	 */
	public AboutDialog(ApplicationInfo applicationInfo) {
		// Initialize the dialog's components.
		init(applicationInfo);
	}

	/**
	 * Initialize the components, listeners etc.
	 */
	private void init(ApplicationInfo applicationInfo) {
		// Being modal, setVisible(true) blocks the caller until OK disposes the dialog.
		setModal(true);
		setResizable(false);
		setTitle("About " + applicationInfo.getProductName());
		JPanel about = new JPanel();
		about.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		BoxLayout layout = new BoxLayout(about, BoxLayout.Y_AXIS);
		about.setLayout(layout);
		productLbl = new JLabel(applicationInfo.getName());
		versionLbl = new JLabel("Version " + applicationInfo.getVersion());
		copyRight = new JLabel(applicationInfo.getCopyright());
		helpText = new JTextArea(applicationInfo.getAboutText());
		// Labels are left-aligned by default, so the text areas are set to match them in the
		// BoxLayout. Making them non-opaque lets the panel background show through.
		helpText.setAlignmentX(LEFT_ALIGNMENT);
		helpText.setOpaque(false);
		helpText.setLineWrap(true);
		helpText.setWrapStyleWord(true);
		helpText.setEditable(false);
		authors = new JTextArea(applicationInfo.getAuthors());
		authors.setAlignmentX(LEFT_ALIGNMENT);
		authors.setOpaque(false);
		authors.setEditable(false);

		// The icon path must name a resource reachable from this class. A path without a leading
		// slash is resolved against this class's package.
		URL iconURL = getClass().getResource(applicationInfo.getIconSloganPath());
		tnoLogo = new ImageIcon(iconURL);
		iconLine = new JLabel();
		iconLine.setIcon(tnoLogo);

		about.add(productLbl);
		// The blank labels act as vertical spacers between the stacked rows.
		about.add(new JLabel("  "));
		about.add(versionLbl);
		about.add(new JLabel("  "));
		about.add(helpText);
		about.add(new JLabel("  "));
		about.add(authors);
		about.add(new JLabel("  "));
		about.add(iconLine);
		about.add(new JLabel("  "));
		about.add(copyRight);
		about.add(new JLabel("  "));
		quitButton = new JButton("OK");
		quitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				doExit();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(quitButton);

		// position the panels in the frame
		setSize(400, 400);
		setLayout(new BorderLayout());
		// The info panel sits at the top and the OK button at the bottom of the fixed 400 by 400
		// window.
		getContentPane().add(about, BorderLayout.NORTH);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Closes the dialog.
	 */
	private void doExit() {
		// Disposing releases the window and ends the modal wait in the caller.
		dispose();
	}

	public static void main(String[] argv) {
		ApplicationInfo applicationInfo = new DoubletCalcApplicationInfo();
		AboutDialog dlg = new AboutDialog(applicationInfo);
		dlg.setVisible(true);
	}


}
