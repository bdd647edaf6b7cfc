/*
 * Mutable text buffer around a StringBuilder whose appenders return the same instance, so calls
 * chain. Other classes build logs, XML copies and reports in it, then write it to a stream or
 * print it.
 */
package pelnora.christo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

public class BA {
	private final StringBuilder _sb;
	public BA(int capacity) {_sb=new StringBuilder(capacity);}
	/**
	 * Null is skipped, so a(null) appends nothing rather than the word null.
	 */
	public BA a(Object o) {if (o!=null) _sb.append(o); return this;}
	public BA a(char c) {_sb.append(c); return this;}
	public BA a(int i) {_sb.append(i); return this;}
	public BA aln(Object o) {return a(o).a('\n');}
	public BA and(String sep, Object o) {return o==null ? this : a(sep).a(o);}
	/**
	 * Appends o's text up to but not including the last c. For example, c='/' and o="a/b/c" give
	 * "a/b", and text without c is appended whole.
	 */
	public BA aWithoutLstCmpnt(char c, Object o) {
		final String s=String.valueOf(o);
		final int i=s.lastIndexOf(c);
		return a(i<0 ? s : s.substring(0, i));
	}
	public BA joinSpc(Collection v) {
		int n=0;
		// The test n++>0 puts a space before every element except the first.
		for(Object o : v) (n++>0 ? a(' ') : this).a(o);
		return this;
	}
	public BA aPlrl(int n, String t) {return a(t.replace("%N", ""+n).replace("%S", n==1 ? "" : "s"));}
	/**
	 * Writes each run of true indices as a range shifted by first. For example, {F,T,T,T,F,T} with
	 * first=1, sep="," and dash="-" gives "2-4,6", and a lone true index is written without a
	 * dash.
	 */
	public BA boolToText(boolean[] b, int first, String sep, String dash) {
		String s="";
		for(int i=0; i<b.length; i++) {
			if (!b[i]) continue;
			final int from=i;
			while(i+1<b.length && b[i+1]) i++;
			a(s).a(from+first);
			if (i>from) a(dash).a(i+first);
			s=sep;
		}
		return this;
	}
	public BA set(byte[] b, int from, int to) {
		_sb.setLength(0);
		if (b!=null) _sb.append(new String(b, from, to-from));
		return this;
	}
	/**
	 * Encodes the text with the platform's default charset.
	 */
	public void write(OutputStream os) throws IOException {os.write(toString().getBytes());}
	public void special(int opt) {System.err.print(this);}
	/**
	 * Clearing after printing makes the next send start from an empty buffer.
	 */
	public void send() {System.out.print(this); set(null, 0, 0);}
	public String toString() {return _sb.toString();}
}
