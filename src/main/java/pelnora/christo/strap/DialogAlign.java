/*
 * On command 67206, writes the argument to a temporary FASTA file and runs clustalo on it. Clustal
 * output and stderr go together into a second temp file, which is shown once the process ends.
 * Failures are logged, and the view then shows whatever the file holds or the read error.
 */
package pelnora.christo.strap;

import java.io.File;
import java.nio.file.Files;
import pelnora.christo.ChPanel;
import pelnora.christo.ChTextView;
import pelnora.christo.ChUtils;

public class DialogAlign extends ChPanel {
	private final ChTextView _tv=new ChTextView(null);
	public DialogAlign() {ChUtils.pnl(this, "CNSEW", ChUtils.scrllpn(0, _tv));}
	public Object run(int id, Object arg) {
		if (id==67206) {
			final File in=ChUtils.newTmpFile(".fa"), out=ChUtils.newTmpFile(".aln");
			try {
				Files.write(in.toPath(), arg.toString().getBytes());
				new ProcessBuilder("clustalo", "-i", in.getPath(), "--outfmt=clu").redirectErrorStream(true).redirectOutput(out).start().waitFor();
			} catch(Exception e) { ChUtils.errorEx(e, "DialogAlign", in); }
			_tv.setFile(out);
		}
		return null;
	}
}
