/*
 * Reads BLAST XML output with plain string searches. parseBlastOutput writes each hit as a
 * numbered line and each HSP as wrapped query and hit rows with residue positions. It counts hits
 * and marks a hit NEW when its id is absent from _baWhen or was first recorded today. With
 * _writeNew set, unseen ids are appended to _baWhen. getMatchingAminoacids marks where gap-free
 * hit sequences occur in a sequence.
 */
package pelnora.christo.strap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import pelnora.christo.BA;
import pelnora.christo.ChUtils;

public class BlastResult {
	public BA _baWhen;
	public boolean _writeNew;
	public int _countHits, _countNovelHits;
	private final String _xml;
	public BlastResult(BA xml) {_xml=ChUtils.toStrg(xml);}

	private static String tag(String s, String t, int from) {
		// Text between the first <t> at or after from and the following </t>; the tag must be
		// present.
		final int i=s.indexOf("<"+t+">", from)+t.length()+2;
		return s.substring(i, s.indexOf("</"+t+">", i));
	}
	public static void parseBlastOutput(BA xml, int width, BlastResult r, OutputStream os) {
		final String x=xml.toString();
		final BA out=new BA(x.length());
		// Whole days since the epoch in UTC, the unit stored in _baWhen.
		final int today=(int)(System.currentTimeMillis()/86400000L);
		for(int i=x.indexOf("<Hit>"); i>=0; i=x.indexOf("<Hit>", i+1)) {
			// For example, pdb|1ABC|A becomes pdb:1ABC_A: the first bar becomes a colon and the
			// rest become underscores.
			final String id=tag(x, "Hit_id", i).replaceFirst("\\|", ":").replace('|', '_');
			final String when="\n"+r._baWhen;
			final int w=when.indexOf("\n"+id+" ");
			// The leading newline restricts matches to line starts. The number after id and a
			// space is the day the id was first seen, so an id recorded today still counts as new.
			final boolean novel=w<0 || ChUtils.xatoi(when.substring(w+id.length()+2))==today;
			if (w<0 && r._writeNew) r._baWhen.a(id).a(' ').aln(today);
			if (novel) r._countNovelHits++;
			out.a(String.format("%3d> %s %s E=%s", ++r._countHits, id, tag(x, "Hit_def", i), tag(x, "Hsp_evalue", i))).aln(novel ? " (NEW)" : "");
			final int end=x.indexOf("</Hit>", i);
			for(int h=x.indexOf("<Hsp>", i); h>=0 && h<end; h=x.indexOf("<Hsp>", h+1)) {
				final String q=tag(x, "Hsp_qseq", h), hs=tag(x, "Hsp_hseq", h);
				final int qFrom=ChUtils.xatoi(tag(x, "Hsp_query-from", h)), hFrom=ChUtils.xatoi(tag(x, "Hsp_hit-from", h));
				for(int o=0; o<q.length(); o+=width) {
					final int e=Math.min(q.length(), o+width);
					// Start positions add the non-gap letters before offset o. With qFrom 1, width
					// 10 and no gaps, the second row starts at 11.
					out.a(String.format("Q %6d %s\nH %6d %s\n", qFrom+letters(q, o), q.substring(o, e), hFrom+letters(hs, o), hs.substring(o, e)));
				}
				out.a('\n');
			}
		}
		try { out.write(os); } catch(IOException e) { ChUtils.errorEx(e, "BlastResult", os); }
	}
	private static int letters(String seq, int to) {return seq.substring(0, to).replace("-", "").length();}
	public boolean[] getMatchingAminoacids(byte[] seq) {
		final boolean[] m=new boolean[seq.length];
		final String s=new String(seq);
		// Each HSP's hit sequence, with gaps removed, marks every exact occurrence in seq,
		// overlapping ones included.
		for(int h=_xml.indexOf("<Hsp_hseq>"); h>=0; h=_xml.indexOf("<Hsp_hseq>", h+1)) {
			final String hs=tag(_xml, "Hsp_hseq", h).replace("-", "");
			for(int i=s.indexOf(hs); i>=0; i=s.indexOf(hs, i+1)) Arrays.fill(m, i, i+hs.length(), true);
		}
		return m;
	}
}
