/*
 * Integration tests that drive DialogBlast through its private fields via reflection. Setup builds
 * five BLAST databases from sample.fasta under BLASTDB and points the temp directory at target so
 * cache files land there. It then starts the application and waits for the first tab. Swing
 * interactions run on the event thread through invokeAndWait. waitFor polls for about a minute
 * before asserting, so slow BLAST runs have time to finish.
 */
package pelnora.christo.strap;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import org.junit.BeforeClass;
import org.junit.Test;
import pelnora.christo.BA;
import pelnora.christo.CacheResult;

public class DialogBlastTest {
	static DialogBlast d;
	static final String P1="MMFPCDVENWCTHCDQQDIDVQCWEIWCWWPCICVFLQFVEWLVGEWWHNEVDWCYHSVQ";
	/**
	 * Day count in the same unit BlastResult uses for its first-seen record.
	 */
	static final int TODAY=(int)(System.currentTimeMillis()/86400000L);

	@BeforeClass public static void start() throws Exception {
		final String db=System.getenv("BLASTDB");
		// Each entry gives a name and a type. The nested more/extra database is expected only
		// after the full listing.
		for(String n : new String[]{"pdb prot", "uniprotkb prot", "uniref90 prot", "nt nucl", "more/extra prot"}) {
			final String[] nt=n.split(" ");
			assertEquals(0, new ProcessBuilder("makeblastdb", "-in", "sample.fasta", "-dbtype", nt[1], "-parse_seqids", "-out", db+"/"+nt[0]).start().waitFor());
		}
		// Set before main so cache and temp files go under target.
		System.setProperty("java.io.tmpdir", new File("target").getAbsolutePath());
		Strap.main(new String[]{"sample.fasta"});
		waitFor(()->Strap.TABS.getTabCount()>0);
		d=(DialogBlast)Strap.TABS.getComponentAt(0);
	}
	/**
	 * Reads a field declared in o's own class, private ones included.
	 */
	static Object f(Object o, String name) {
		try {
			final java.lang.reflect.Field f=o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch(ReflectiveOperationException e) { throw new RuntimeException(e); }
	}
	static void waitFor(Callable<Boolean> c) throws Exception {
		// Up to 6000 polls 10 ms apart. The empty invokeAndWait then flushes pending event-thread
		// work before the final check.
		for(int i=0; i<6000 && !c.call(); i++) Thread.sleep(10);
		edt(()->{});
		assertTrue(c.call());
	}
	static void edt(Runnable r) throws Exception {SwingUtilities.invokeAndWait(r);}
	static void click(Object b) throws Exception {edt(((AbstractButton)b)::doClick);}
	static void select(int... ii) throws Exception {edt(()->((JList)f(d, "_pList")).setSelectedIndices(ii));}
	/**
	 * Depth-first search for a button by exact text.
	 */
	static AbstractButton find(Container c, String text) {
		for(Component x : c.getComponents()) {
			final AbstractButton b=x instanceof AbstractButton && text.equals(((AbstractButton)x).getText()) ? (AbstractButton)x : x instanceof Container ? find((Container)x, text) : null;
			if (b!=null) return b;
		}
		return null;
	}
	/**
	 * Clicks Go, takes the newly selected result tab, and waits until its title no longer ends
	 * with dots.
	 */
	static Component go() throws Exception {
		click(f(d, "_butGo"));
		final Component r=d.getSelectedComponent();
		waitFor(()->!d.getTitleAt(d.indexOfComponent(r)).endsWith("..."));
		return r;
	}

	@Test public void databasesByTypeAndFromTo() throws Exception {
		edt(()->((JComboBox)f(d, "_comboClass")).setSelectedIndex(0));
		// _vDB groups the database names by type: index 0 holds nucleotide databases and index 1
		// protein ones.
		assertEquals("[nt]", ((Object[])f(d, "_vDB"))[0].toString());
		assertEquals("[pdb, uniprotkb, uniref90]", ((Object[])f(d, "_vDB"))[1].toString());
		select(0);
		assertTrue(((Component)f(d, "_tfFrom")).isEnabled());
		select(0, 1);
		assertFalse(((Component)f(d, "_tfTo")).isEnabled());
	}
	@Test public void fullListOfDatabases() throws Exception {
		final JLabel lab=(JLabel)f(d, "_labDB");
		click(f(d, "_butDB"));
		waitFor(()->"Done".equals(lab.getText()));
		// The label is expected to turn pure green once the full list has loaded.
		assertEquals(0x00ff00, lab.getForeground().getRGB()&0xffffff);
		assertTrue(((Object[])f(d, "_vDB"))[1].toString().contains("more/extra"));
		assertFalse(((Component)f(d, "_butDB")).isEnabled());
	}
	@Test public void goShowsNovelHitsHighlightsAndReformats() throws Exception {
		// Preloads the first-seen record with pdb:1ABC_A dated yesterday, so that hit prints
		// without NEW while the other hit is marked new.
		final String k="/day/"+new SequenceBlaster(0, 0, P1, "pdb", null).cacheK();
		CacheResult.putValue(0, SequenceBlaster.class, k, new BA(9).a("pdb:1ABC_A ").aln(TODAY-1));
		select(0);
		final Component r=go();
		assertEquals("pdb|1ABC|A #3*", d.getTitleAt(d.indexOfComponent(r)));
		final JTextComponent tp=(JTextComponent)f(r, "_tp");
		assertTrue(tp.getText().matches("(?s).*\n  1> pdb:1ABC_A Kinase domain fragment E=\\S+\nQ      1 "+P1+"\n.*\n  2> sp:P11111_KIN2/11-70 Kinase-like protein E=\\S+ \\(NEW\\)\n.*"));
		final Container count=(Container)f(r, "_pnlCount");
		assertEquals("2 Novel Blast hits.", ((JLabel)((Container)count.getComponent(0)).getComponent(0)).getText());
		final AbstractButton hl=find(count, "Highlight");
		click(hl);
		assertEquals(2, tp.getHighlighter().getHighlights().length);
		click(hl);
		assertEquals(0, tp.getHighlighter().getHighlights().length);
		// An unseen id such as pdb:2DEF_B is appended to the cached record with today's date.
		assertTrue(CacheResult.getValue(SequenceBlaster.class, k, null).toString().contains("\npdb:2DEF_B "+TODAY+"\n"));
		// Firing the format field's action reformats the alignment; the expected text has ten
		// residues per row.
		edt(()->{((JTextField)f(r, "_tfFormat")).setText("5"); ((JTextField)f(r, "_tfFormat")).postActionEvent();});
		waitFor(()->tp.getText().contains("\nQ      1 MMFPCDVENW\nH      1 MMFPCDVENW\nQ     11 CTHCDQQDID\n"));
		click(find((Container)r, "Close"));
		assertEquals(-1, d.indexOfComponent(r));
		select(0, 1);
		click(f(d, "_butGo"));
		final int n=d.getTabCount();
		edt(()->{
			// Busy-waits on the event thread, for up to 60 s, until the last tab's search process
			// exists. It then closes the tab before it while a search may still run.
			for(long t=System.nanoTime(); f(f(d.getComponentAt(n-1), "_b"), "_proc")==null && System.nanoTime()-t<60e9; );
			find((Container)d.getComponentAt(n-2), "Close").doClick();
		});
		// Further clicks start overlapping searches. Every result tab must then finish and show
		// exactly one count component.
		click(f(d, "_butGo"));
		click(f(d, "_butGo"));
		go();
		for(int i=d.getTabCount(); --i>0; ) {
			final int j=i;
			waitFor(()->!d.getTitleAt(j).endsWith("..."));
			assertEquals(1, ((Container)f(d.getComponentAt(j), "_pnlCount")).getComponentCount());
		}
	}
	@Test public void goErrorPaths() throws Exception {
		final PrintStream err=System.err;
		final ByteArrayOutputStream bo=new ByteArrayOutputStream();
		// Error messages are written to System.err, which is captured here to check their text.
		System.setErr(new PrintStream(bo, true));
		try {
			select();
			click(f(d, "_butGo"));
			assertTrue(bo.toString().contains("Select a sequence!"));
			// With index 2 of the nucleotide combo, the protein query runs blastx and a warning
			// about non-nucleotide letters is expected.
			edt(()->((JComboBox)f(d, "_comboNT")).setSelectedIndex(2));
			select(0, 3);
			assertTrue(f(go(), "_b").toString().startsWith("blastx -db pdb"));
			assertTrue(bo.toString().contains("letters other than A, C, T, G, U or N. \npdb|1ABC|A"));
		} finally {
			System.setErr(err);
			// Restored in finally so later tests see the default setting.
			edt(()->((JComboBox)f(d, "_comboNT")).setSelectedIndex(0));
		}
	}
	@Test public void residueSelectionFromResult() throws Exception {
		select(0);
		final AbstractButton b=find((Container)go(), "Create residue selection of matched regions");
		select();
		// Two clicks still leave one annotation on the third protein, and the unmatched fourth
		// protein gets none.
		click(b);
		click(b);
		final Protein[] pp=Strap.strapVisibleProteins();
		assertEquals("pdb|1ABC|A blast_match 1-60", pp[0].residueAnnotations()[0].toString());
		assertEquals(1, pp[2].residueAnnotations().length);
		assertEquals("sp|P11111|KIN2/11-70 blast_match 11-56", pp[2].residueAnnotations()[0].toString());
		assertEquals(0, pp[3].residueAnnotations().length);
	}
	@Test public void realignTwoMatchedParts() throws Exception {
		select(0);
		final Component r=go();
		select(0, 2);
		click(find((Container)r, "Create residue selection of matched regions"));
		click(find((Container)Strap.TABS.getSelectedComponent(), "Realign ..."));
		final String aln=((JTextComponent)f(Strap.TABS.getSelectedComponent(), "_tv")).getText();
		// Realigned fragments are headed by protein name plus annotated range, as resSelListFromTo
		// writes them.
		assertTrue(aln, aln.startsWith("CLUSTAL") && aln.contains("pdb|1ABC|A/1-60") && aln.contains("sp|P11111|KIN2/11-70/11-56"));
	}
}
