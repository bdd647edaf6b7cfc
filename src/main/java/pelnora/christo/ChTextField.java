/*
 * Text field with a chainable setter for its column count.
 */
package pelnora.christo;

import javax.swing.JTextField;

public class ChTextField extends JTextField {
	public ChTextField(String t) {super(t);}
	public ChTextField cols(int n) {setColumns(n); return this;}
}
