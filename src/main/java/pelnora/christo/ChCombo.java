/*
 * Combo box whose second constructor reads a live list through a model that asks for size and
 * elements on every call. The shown items follow later changes to the list, and an index that
 * became invalid reads as null.
 */
package pelnora.christo;

import java.util.Collection;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ChCombo extends JComboBox {
	public ChCombo(String[] items) {super(items);}
	public ChCombo(int opt, Collection live) {
		super(new DefaultComboBoxModel() {
			public int getSize() {return live.size();}
			public Object getElementAt(int i) {
				try { return ((List)live).get(i); } catch(RuntimeException changedMeanwhile) { return null; }
			}
		});
	}
}
