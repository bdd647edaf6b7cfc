/*
 * main reads FASTA files into a shared protein list, then builds the frame on the Swing event
 * thread and adds DialogBlast as the first tab by reflection. Static methods give dialogs the
 * shared state: the protein list, the JList whose selection defines the selected proteins, and the
 * tab pane. They also turn residue annotations into FASTA text of their ranges.
 */
package pelnora.christo.strap;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import pelnora.christo.BA;
import pelnora.christo.ChUtils;

public class Strap {
	private static final List<Protein> PROTEINS=new ArrayList<>();
	static final JTabbedPane TABS=new JTabbedPane();
	private static JList _list;

	public static void main(String[] files) throws IOException {
		for(String f : files) {
			// Splitting on '>' gives one record per header. The text before the first header has a
			// blank first line and is skipped.
			for(String rec : new String(Files.readAllBytes(Paths.get(f))).split(">")) {
				final String[] hs=(rec+"\n").split("\n", 2);
				// The name is the header's first word; the residues are the remaining lines with
				// all whitespace removed.
				if (!hs[0].isBlank()) PROTEINS.add(new Protein(hs[0].trim().split("\\s")[0], hs[1].replaceAll("\\s", "")));
			}
		}
		SwingUtilities.invokeLater(()->{
			final JFrame f=new JFrame("Strap");
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			f.add(TABS);
			addDialogC(0, "pelnora.christo.strap.DialogBlast");
			f.setSize(1000, 700);
			f.setVisible(true);
		});
	}
	/**
	 * Keeps the list so selectedProteins reads its selection. The list shows a snapshot of the
	 * proteins at creation.
	 */
	public static JList newProteinJlist(int opt) {return _list=new JList(PROTEINS.toArray());}
	public static Protein[] spp(Object list) {return (Protein[])((JList)list).getSelectedValuesList().toArray(new Protein[0]);}
	public static Protein[] selectedProteins() {return spp(_list);}
	public static Protein[] strapVisibleProteins() {return PROTEINS.toArray(new Protein[0]);}
	public static int firstResIdx(Protein p) {
		// A name ending in /from-to gives from-1 as the index of its first residue, so KIN2/11-70
		// gives 10. Other names give 0.
		final Matcher m=Pattern.compile("/(\\d+)-\\d+$").matcher(p.toString());
		return m.find() ? Integer.parseInt(m.group(1))-1 : 0;
	}
	public static Object addDialogC(int opt, String className) {
		try {
			final Component c=(Component)Class.forName(className).getDeclaredConstructor().newInstance();
			ChUtils.adTab(0, ChUtils.shrtClasNam(c), c, TABS);
			return c;
		} catch(ReflectiveOperationException e) { throw new RuntimeException(e); }
	}
	public static void addToProt(ResidueAnnotation a, Protein p) {if (!p._annotations.contains(a)) p._annotations.add(a);}
	public static BA resSelListFromTo(ResidueAnnotation[] aa, int opt, BA ba) {
		for(ResidueAnnotation a : aa) {
			for(String run : a._values[0].split(",")) {
				// Appending "-"+run lets a single number n act as the range n-n, while a range a-b
				// keeps a and b as its first two fields.
				final String[] ft=(run+"-"+run).split("-");
				final int f=Integer.parseInt(ft[0]), t=Integer.parseInt(ft[1]), o=firstResIdx(a._p);
				// Positions use the protein's own numbering, and subtracting the offset maps them
				// to array indices. A name ending /11-70 with range 11-56 takes bytes 0 to 45
				// under the header name/11-56.
				ba.a('>').a(a._p).a('/').a(f).a('-').aln(t).aln(ChUtils.substrg(a._p.getResType(), f-1-o, t-o));
			}
		}
		return ba;
	}
	public static void showInJList(int opt, Object o, Object[] items, String title, Container south) {
		ChUtils.adTab(0, title, ChUtils.pnl("CNSEW", ChUtils.scrllpn(0, new JList(items)), null, south), TABS);
	}
	public static void strapEvtDispatch(int id) {TABS.repaint();}
}
