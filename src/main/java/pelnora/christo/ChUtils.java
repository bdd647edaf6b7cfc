/*
 * Static helpers shared by the Swing dialogs: panel and button builders, casts from Object to
 * Swing types, string and array utilities, thread launching, file helpers and text highlighting.
 * Two maps hold shared state. PROPS attaches key-value properties to any object without keeping it
 * alive, and BAS keeps one log buffer per channel number. Listener wiring sends actions to
 * ChRunnable.run with id 67181, and dispos sends 67195, so a component's run method branches on
 * these ids.
 */
package pelnora.christo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.WeakHashMap;
import java.util.regex.Pattern;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.JTextComponent;

public class ChUtils {
	/**
	 * Weak keys let a component be collected once nothing else refers to it. The synchronized
	 * wrapper lets pcp and gcp be called from any thread.
	 */
	private static final Map<Object,Map<Object,Object>> PROPS=Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Only accessed inside the synchronized baLog, which serializes creation of per-channel
	 * buffers.
	 */
	private static final Map<Integer,BA> BAS=new HashMap<>();

	/**
	 * Text containing '<' gets an html prefix so JLabel renders it as HTML.
	 */
	private static JLabel lab(String s) {return new JLabel(s.indexOf('<')>=0 ? "<html>"+s : s);}
	/**
	 * Flattens nested Object arrays depth first into v and keeps nulls as entries, so they still
	 * occupy a position.
	 */
	private static void flat(Object o, List<Object> v) {
		if (o instanceof Object[]) for(Object x : (Object[])o) flat(x, v); else v.add(o);
	}
	/**
	 * After flattening, the arguments are: an optional leading JPanel to fill, an optional layout
	 * code (a String without spaces) or LayoutManager, then the children. For example, pnl(this,
	 * "CNSEW", a, null, b) sets BorderLayout, puts a in Center and b in South, and the null leaves
	 * North empty.
	 */
	public static JPanel pnl(Object... aa) {
		final List<Object> v=new ArrayList<>();
		flat(aa, v);
		final JPanel p=v.size()>0 && v.get(0) instanceof JPanel ? (JPanel)v.remove(0) : new JPanel();
		final Object o=v.size()>0 ? v.get(0) : null;
		// A String containing a space is treated as a label child, not as a layout code.
		final String code=o instanceof String && ((String)o).indexOf(' ')<0 ? (String)v.remove(0) : "";
		if (o instanceof LayoutManager) p.setLayout((LayoutManager)v.remove(0));
		final boolean border=code.contains("CNSEW");
		// A code starting with v or h, in either case, gives a vertical or horizontal BoxLayout.
		// Any other code leaves the panel's existing layout.
		if (border) p.setLayout(new BorderLayout());
		else if (code.matches("(?i)[vh].*")) p.setLayout(new BoxLayout(p, code.matches("(?i)v.*") ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
		for(int i=0; i<v.size(); i++) {
			final Object c=v.get(i);
			final Component comp=c instanceof Component ? (Component)c : c instanceof String ? lab((String)c) : null;
			// Border mode places children by position in the order Center, North, South, East,
			// West, so it takes at most five. Entries that are neither Component nor String keep
			// their slot empty.
			if (comp!=null) p.add(comp, border ? new String[]{"Center","North","South","East","West"}[i] : null);
		}
		return p;
	}
	/**
	 * A String is wrapped in a label first; anything else must be a Component.
	 */
	public static JScrollPane scrllpn(int opt, Object o) {return new JScrollPane(o instanceof String ? lab((String)o) : (Component)o);}
	public static JLabel labl() {return new JLabel();}
	public static JLabel dialogHead(Object dialog) {return new JLabel(shrtClasNam(dialog));}
	/**
	 * Flag 2048 makes this a toggle button that shows the panel while selected and hides it
	 * otherwise.
	 */
	public static ChButton pnlTogglOpts(String text, Object panel) {return newButtn(2048, text, null).doCollapse2(panel, null);}
	public static ChButton smallHelpBut(Object o) {
		// For a Class, the help text is the resource named after the class's simple name plus
		// .html, read whole via the \A delimiter. Any other object is shown as given.
		final Object t=o instanceof Class ? new Scanner(((Class)o).getResourceAsStream(((Class)o).getSimpleName()+".html")).useDelimiter("\\A").next() : o;
		return ChButton.doView(t).t("?");
	}
	public static ChButton buttn(int id) {return new ChButton(null);}
	public static Object pcpKey(int id) {return id;}
	public static void adMainTab(Container content, JTabbedPane dialog, Class c) {dialog.addTab(shrtClasNam(c), content);}
	public static void adTab(int opt, String title, Component c, JTabbedPane tp) {tp.addTab(title, c); tp.setSelectedComponent(c);}
	/**
	 * Does nothing when c is not a tab of tp.
	 */
	public static void setTtleAt(Component c, String title, JTabbedPane tp) {
		final int i=tp.indexOfComponent(c);
		if (i>=0) tp.setTitleAt(i, title);
	}
	public static void adC(Component c, Object parent) {((Container)parent).add(c);}
	public static void rmAllC(Object c) {((Container)c).removeAll();}
	public static void repaintC(Object c) {((Component)c).repaint();}
	public static void revalAndRepaintCs(Object c) {((JComponent)c).revalidate(); repaintC(c);}
	public static Object setTxt(Object text, Object c) {
		final String s=text==null ? null : text.toString();
		// Any target that is not a label must be a text component. A null text is passed on as
		// null.
		if (c instanceof JLabel) ((JLabel)c).setText(s); else ((JTextComponent)c).setText(s);
		return c;
	}
	public static Object setFG(int rgb, Object c) {((Component)c).setForeground(C(rgb)); return c;}
	public static void setEnbld(boolean b, Object c) {((Component)c).setEnabled(b);}
	public static Object setTip(String tip, Object c) {((JComponent)c).setToolTipText(tip); return c;}
	public static Color C(int rgb) {return new Color(rgb);}

	/**
	 * Flag 2048 installs a toggle model and flag 0x80000 creates the button disabled. The whole
	 * opt is kept in _opt so evtBid can report it from an event source.
	 */
	public static ChButton newButtn(int opt, String text, ChRunnable li) {
		final ChButton b=new ChButton(text);
		if ((opt&2048)!=0) b.setModel(new javax.swing.JToggleButton.ToggleButtonModel());
		b.setEnabled((opt&0x80000)==0);
		b._opt=opt;
		return li==null ? b : addActLi(li, b);
	}
	/**
	 * One radio button per name, in a shared group so at most one is selected. A selected index of
	 * -1 or out of range starts with none selected.
	 */
	public static Object[] radioGrp(String[] names, int selected, ChRunnable li) {
		final ButtonGroup g=new ButtonGroup();
		final Object[] rr=new Object[names.length];
		for(int i=0; i<names.length; i++) {
			final JRadioButton b=new JRadioButton(names[i], i==selected);
			g.add(b);
			rr[i]=addActLi(li, b);
		}
		return rr;
	}
	/**
	 * Index of the first selected button, or -1 when none is selected.
	 */
	public static int radioGrpIdx(Object[] rr) {
		for(int i=0; i<rr.length; i++) if (isSlct(rr[i])) return i;
		return -1;
	}
	/**
	 * Each supported kind routes its event to li.run with id 67181 and the event as argument.
	 * Lists use a selection listener, so they report every selection change. Anything that is not
	 * a list, button or combo must be a JTextField.
	 */
	public static <T> T addActLi(ChRunnable li, T c) {
		final ActionListener l=e->li.run(67181, e);
		if (c instanceof JList) ((JList)c).addListSelectionListener(e->li.run(67181, e));
		else if (c instanceof AbstractButton) ((AbstractButton)c).addActionListener(l);
		else if (c instanceof JComboBox) ((JComboBox)c).addActionListener(l);
		else ((JTextField)c).addActionListener(l);
		return c;
	}
	public static <T> T setSelIdx(int i, T combo) {
		// An out-of-range index is ignored and the current selection stays.
		if (i>=0 && i<((JComboBox)combo).getItemCount()) ((JComboBox)combo).setSelectedIndex(i);
		return combo;
	}
	public static int getSlctIdx(Object combo) {return ((JComboBox)combo).getSelectedIndex();}
	public static boolean isSlct(Object b) {return ((AbstractButton)b).isSelected();}
	public static Object evtSrc(Object ev) {return ((EventObject)ev).getSource();}
	/**
	 * Text fields report 714. Any other source must be a ChButton and reports the opt it was
	 * created with.
	 */
	public static int evtBid(Object ev) {
		final Object s=evtSrc(ev);
		return s instanceof JTextField ? 714 : ((ChButton)s)._opt;
	}
	public static String[] constArry(int id) {return new String[]{"NCBI BLAST+"};}
	public static String iThConst(int i, int id) {return constArry(id)[i];}
	/**
	 * Cuts s at the markers "=0", "=1" and so on, in order. For example, s="a=0bc=1" with n=2
	 * gives {"a","bc"}. Every marker must be present, and text after the last one is dropped.
	 */
	public static String[] newStrgArry(String s, int n) {
		final String[] ss=new String[n];
		for(int i=0, from=0; i<n; i++) {
			final int e=s.indexOf("="+i, from);
			ss[i]=s.substring(from, e);
			from=e+1+(""+i).length();
		}
		return ss;
	}
	/**
	 * Quoting makes c literal, so regex characters such as '|' split as plain text.
	 */
	public static String[] splitTkns(char c, String s) {return s.split(Pattern.quote(""+c));}
	/**
	 * Combo boxes yield their selected item's text, text components their content, and null stays
	 * null.
	 */
	public static String toStrg(Object o) {
		return o instanceof JComboBox ? toStrg(((JComboBox)o).getSelectedItem()) : o instanceof JTextComponent ? ((JTextComponent)o).getText() : o==null ? null : o.toString();
	}
	/**
	 * Reads only the leading decimal digits. "42abc" gives 42, while "-5", an empty string and
	 * null all give 0.
	 */
	public static int xatoi(Object o) {
		final String s=toStrg(o);
		int n=0;
		for(int i=0; s!=null && i<s.length() && Character.isDigit(s.charAt(i)); i++) n=10*n+s.charAt(i)-'0';
		return n;
	}

	/**
	 * Empties collections and BA buffers in place and returns the same object. Other types pass
	 * through unchanged.
	 */
	public static <T> T clr(T o) {
		if (o instanceof Collection) ((Collection)o).clear();
		if (o instanceof BA) ((BA)o).set(null, 0, 0);
		return o;
	}
	public static void adAll(Object[] aa, Collection v) {Collections.addAll(v, aa);}
	public static int sze(Object o) {
		// Size by kind: 0 for null, element count for collections and arrays, otherwise the length
		// of toString().
		return o==null ? 0 : o instanceof Collection ? ((Collection)o).size() : o.getClass().isArray() ? Array.getLength(o) : o.toString().length();
	}
	/**
	 * A null array or out-of-range index gives null instead of throwing.
	 */
	public static Object xiThEl(int i, Object[] aa) {return aa!=null && i>=0 && i<aa.length ? aa[i] : null;}
	public static <T> T[] toArry(Collection v, Class<T> c) {return (T[])v.toArray((T[])Array.newInstance(c, 0));}
	public static int idxOfStrg(String s, String[] ss) {return Arrays.asList(ss).indexOf(s);}
	/**
	 * Text after the last space, or the whole string when it has no space.
	 */
	public static String lstTkn(String s) {return s==null ? null : s.substring(s.lastIndexOf(' ')+1);}
	public static boolean strEquAt(int opt, String a, String b, int maxA, int maxB) {return Objects.equals(a, b);}
	public static String addPfx(String pfx, Object o) {return pfx+o;}
	/**
	 * Clamps both ends into the array. For length 10, from -2 and to 15 give bytes 0 to 9. An
	 * empty or inverted range gives an empty string.
	 */
	public static String substrg(byte[] b, int from, int to) {
		final int f=maxi(0, from), t=mini(b.length, to);
		return f<t ? new String(b, f, t-f) : "";
	}
	public static int strLen(byte[] b) {return sze(b);}
	public static int maxi(int a, int b) {return Math.max(a, b);}
	public static int mini(int a, int b) {return Math.min(a, b);}
	/**
	 * First true index in the range from to min(to, length), exclusive, or -1.
	 */
	public static int nxtTrue(boolean[] bb, int from, int to) {
		for(int i=from; i<mini(to, bb.length); i++) if (bb[i]) return i;
		return -1;
	}

	/**
	 * Bit 0x8000000 runs the task on a new thread and bit 0x10000000 queues it on the Swing event
	 * thread. Both bits are cleared from the id passed to r, and the Runnable is returned so the
	 * caller can also run it directly.
	 */
	public static Runnable thrdCR1(int id, ChRunnable r, Object arg) {
		final Runnable t=()->r.run(id&~0x18000000, arg);
		if ((id&0x8000000)!=0) startThrd(t);
		if ((id&0x10000000)!=0) SwingUtilities.invokeLater(t);
		return t;
	}
	public static Runnable thrdCR(int id, ChRunnable r) {return thrdCR1(id, r, null);}
	public static Object runCR1(int id, Object r, Object arg) {return ((ChRunnable)r).run(id, arg);}
	public static void runR(Runnable r) {if (r!=null) r.run();}
	public static void startThrd(Runnable r) {new Thread(r).start();}
	/**
	 * Calls every public method of c with that name as a static call. A failure is logged per
	 * method and does not stop the loop.
	 */
	public static Runnable thrdM(String method, Class c, Object... args) {
		return ()->{
			for(Method m : c.getMethods()) {
				if (m.getName().equals(method)) try { m.invoke(null, args); } catch(Exception e) { errorEx(e, method, c); }
			}
		};
	}
	/**
	 * Objects that are not ChRunnable are ignored.
	 */
	public static void dispos(Object o) {if (o instanceof ChRunnable) ((ChRunnable)o).run(67195, null);}
	public static int timeOn() {return (int)System.currentTimeMillis();}
	public static void speak(int opt, String text) {
		// Starts the speech process without waiting. If it cannot start, the text is simply not
		// spoken.
		try { new ProcessBuilder("espeak-ng", text).start(); } catch(IOException notInstalled) {}
	}
	/**
	 * True only when the system property prprty followed by id is set to true.
	 */
	public static boolean isPrprty(int id) {return Boolean.getBoolean("prprty"+id);}
	/**
	 * Returns o so calls can be chained.
	 */
	public static Object pcp(Object key, Object value, Object o) {PROPS.computeIfAbsent(o, k->new HashMap<>()).put(key, value); return o;}
	public static Object gcp(Object key, Object o) {
		final Map m=PROPS.get(o);
		return m==null ? null : m.get(key);
	}
	/**
	 * Creates a channel's buffer on first use and returns the same instance afterwards.
	 */
	public static synchronized BA baLog(int channel) {return BAS.computeIfAbsent(channel, k->new BA(999));}
	public static BA baClr(int id) {return clr(baLog(id));}
	/**
	 * The name combines a nanoTime stamp with the suffix. The file is not created here, only
	 * registered for deletion when the JVM exits.
	 */
	public static File newTmpFile(String suffix) {
		final File f=new File(System.getProperty("java.io.tmpdir"), "ch"+System.nanoTime()+suffix);
		f.deleteOnExit();
		return f;
	}
	public static OutputStream fOutStrm(int opt, File f) throws IOException {return new FileOutputStream(f);}
	public static void closeStrm(Object s) {
		// Any failure is ignored, including s not being Closeable.
		try { ((Closeable)s).close(); } catch(Exception e) {}
	}
	public static void errorEx(Exception e, String where, Object o) {System.err.println(where+": "+e);}
	public static void error(String msg) {JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);}
	public static void dlgShowMsg(String msg) {JOptionPane.showMessageDialog(null, msg);}
	public static String shrtClasNam(Object o) {return (o instanceof Class ? (Class)o : o.getClass()).getSimpleName();}
	public static String niceShrtClssNam(Object o) {return shrtClasNam(o);}

	/**
	 * Highlights every occurrence of s, overlapping ones included, because the search restarts one
	 * character after each hit; "aa" in "aaa" gives 2. The handles are collected so
	 * tcRemoveHighlight can undo exactly these.
	 */
	public static TextMatches tcHighlightOccurrence(String s, Object o1, Object o2, int opt, Color c, Object tc) {
		final JTextComponent t=(JTextComponent)tc;
		final String txt=t.getText();
		final TextMatches m=new TextMatches();
		for(int i=txt.indexOf(s); i>=0; i=txt.indexOf(s, i+1)) {
			try { m.add(t.getHighlighter().addHighlight(i, i+s.length(), new DefaultHighlighter.DefaultHighlightPainter(c))); } catch(BadLocationException e) {}
		}
		return m;
	}
	public static void tcRemoveHighlight(TextMatches m, Object tc) {
		for(Object h : m) ((JTextComponent)tc).getHighlighter().removeHighlight(h);
	}
}
