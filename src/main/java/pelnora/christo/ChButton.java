/*
 * Button with a default model, so it acts as a plain push button unless newButtn installs a toggle
 * model. Builder methods return the button for chaining. doCollapse2 ties the selected state to
 * component visibility. doView and doCtrl open a disposable 700x400 frame with scrolled content.
 * doClose removes a panel from its parent and sends it the dispose id.
 */
package pelnora.christo;

import java.awt.Component;
import javax.swing.DefaultButtonModel;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

public class ChButton extends JToggleButton {
	int _opt;
	public ChButton(String text) {super(text); setModel(new DefaultButtonModel());}
	public ChButton t(String text) {setText(text); return this;}
	public ChButton doCollapse2(Object shownWhenSelected, Object shownWhenNot) {
		final Runnable r=()->{ vis(shownWhenSelected, isSelected()); vis(shownWhenNot, !isSelected()); };
		addItemListener(e->r.run());
		// Applied once immediately, so visibility matches the current state before any click.
		r.run();
		return this;
	}
	private static void vis(Object o, boolean v) {
		// Arrays are walked recursively and null entries are skipped. Any other element must be a
		// Component.
		if (o instanceof Object[]) for(Object x : (Object[])o) vis(x, v);
		else if (o!=null) ((Component)o).setVisible(v);
	}
	private static void window(Component c) {
		final JFrame f=new JFrame();
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.add(c);
		f.setSize(700, 400);
		f.setVisible(true);
	}
	public static ChButton doView(Object htmlOrComponent) {
		final ChButton b=new ChButton(null);
		b.addActionListener(e->window(ChUtils.scrllpn(0, htmlOrComponent)));
		return b;
	}
	public static ChButton doCtrl(Object o) {
		// The label text is the property stored for o under key 0x67 through pcp.
		final ChButton b=new ChButton(ChUtils.toStrg(ChUtils.gcp(0x67, o)));
		b.addActionListener(e->window(ChUtils.scrllpn(0, new JTextArea(o.toString()))));
		return b;
	}
	public ChButton doClose(int opt, ChPanel target) {
		// Removes the panel from its container, then lets dispos send it id 67195.
		addActionListener(e->{ target.getParent().remove(target); ChUtils.dispos(target); });
		return t("Close");
	}
}
