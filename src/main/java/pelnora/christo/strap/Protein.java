/*
 * Holds a named residue sequence as bytes plus the residue annotations attached to it. onlyActgn
 * is true when every residue is A, C, G, T, U or N in any case; an empty sequence also passes.
 */
package pelnora.christo.strap;

import java.util.ArrayList;
import java.util.List;

public class Protein {
	private final String _name;
	private final byte[] _res;
	final List<ResidueAnnotation> _annotations=new ArrayList<>();
	Protein(String name, String residues) {_name=name; _res=residues.getBytes();}
	public String toString() {return _name;}
	public byte[] getResType() {return _res;}
	public int countRes() {return _res.length;}
	public boolean onlyActgn() {return new String(_res).matches("(?i)[ACGTUN]*");}
	public byte[] getNucleotides() {return null;}
	public byte[] triplets() {return null;}
	public ResidueAnnotation[] residueAnnotations() {return _annotations.toArray(new ResidueAnnotation[0]);}
}
