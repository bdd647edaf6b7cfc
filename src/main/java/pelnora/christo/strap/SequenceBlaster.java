/*
 * Runs NCBI BLAST+ programs as child processes and logs each command line and its stderr; toString
 * returns that log. compute picks the program from the query and database nucleotide flags, feeds
 * the query on stdin and keeps the XML output. getAvailableDatabases lists databases of the wanted
 * type under BLASTDB. The running process is kept in _proc, so run with id 67195 can destroy it
 * from another thread.
 */
package pelnora.christo.strap;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import pelnora.christo.BA;
import pelnora.christo.ChRunnable;
import pelnora.christo.ChUtils;

public class SequenceBlaster implements ChRunnable {
	public int _type;
	private final int _flags;
	private final String _query, _db;
	private final BA _log=new BA(999);
	private volatile Process _proc;
	private BA _xml;
	public SequenceBlaster(int flags, int type, String query, String db, String name) {_flags=flags; _type=type; _query=query; _db=db;}

	private String exec(String in, List<String> cmd) throws Exception {
		final File err=ChUtils.newTmpFile(".err");
		_log.aln(String.join(" ", cmd));
		// Sending stderr to a file keeps an unread error pipe from blocking the child while stdout
		// is read.
		final Process p=_proc=new ProcessBuilder(cmd).redirectError(err).start();
		// Closing stdin after writing signals end of input to the program.
		try(OutputStream os=p.getOutputStream()) { if (in!=null) os.write(in.getBytes()); }
		final String out=new String(p.getInputStream().readAllBytes());
		final int rc=p.waitFor();
		_log.aln(new String(Files.readAllBytes(err.toPath())));
		// A non-zero exit code yields null; stderr is logged either way.
		return rc==0 ? out : null;
	}
	public void compute() {
		final boolean ntQuery=(_flags&4)!=0, ntDb=(_flags&2)!=0;
		try {
			// Flag 4 marks a nucleotide query and flag 2 a nucleotide database. Both give blastn,
			// query only gives blastx, database only gives tblastn, neither gives blastp. outfmt 5
			// requests XML.
			final String xml=exec(_query, List.of(ntQuery ? (ntDb ? "blastn" : "blastx") : (ntDb ? "tblastn" : "blastp"), "-db", _db, "-outfmt", "5"));
			if (xml!=null) _xml=new BA(xml.length()).a(xml);
		} catch(Exception e) { _log.aln(e); }
	}
	public BA getResultXml() {return _xml==null ? null : new BA(999).a(_xml);}
	public String[] getAvailableDatabases(int flags) {
		final List<String> v=new ArrayList<>();
		final String dir=System.getenv("BLASTDB");
		try {
			final List<String> cmd=new ArrayList<>(List.of("blastdbcmd", "-list", dir, "-list_outfmt", "%f %p"));
			if ((flags&8)!=0) cmd.add("-recursive");
			for(String line : exec(null, cmd).split("\n")) {
				final int i=line.lastIndexOf(' ');
				// Keeps lines whose type column matches the request and stores paths relative to
				// BLASTDB, so a database at BLASTDB/more/extra is listed as more/extra.
				if (line.endsWith((flags&2)!=0 ? " Nucleotide" : " Protein")) v.add(Paths.get(dir).relativize(Paths.get(line.substring(0, i))).toString());
			}
		} catch(Exception e) { _log.aln(e); }
		return v.toArray(new String[0]);
	}
	/**
	 * Joins the database with the hex hash of the query, so the same query against the same
	 * database maps to one cache entry.
	 */
	public String cacheK() {return _db+"/"+Integer.toHexString(_query.hashCode());}
	public Object run(int id, Object arg) {
		if (id==67195 && _proc!=null) _proc.destroy();
		return null;
	}
	public String toString() {return _log.toString();}
}
