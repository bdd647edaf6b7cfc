/*
 * Read-only monospaced text area that shows a file's contents, or the exception text when reading
 * fails. It moves the caret back to the top after each load.
 */
package pelnora.christo;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.swing.JTextArea;

public class ChTextView extends JTextArea {
	public ChTextView(File f) {
		setEditable(false);
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	}
	public void setFile(File f) {
		try { setText(new String(Files.readAllBytes(f.toPath()))); } catch(IOException e) { setText(e.toString()); }
		setCaretPosition(0);
	}
}
