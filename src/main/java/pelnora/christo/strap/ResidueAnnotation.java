/*
 * Annotation of a protein with three text slots. Slot 1 is the name and slot 0 holds residue
 * ranges, and toString prints both after the protein.
 */
package pelnora.christo.strap;

public class ResidueAnnotation {
	final Protein _p;
	final String[] _values=new String[3];
	int _style;
	public ResidueAnnotation(Protein p) {_p=p;}
	public void annoAdd(int key, Object value) {_values[key]=value.toString();}
	public String getName() {return _values[1];}
	public void setStyle(int style) {_style=style;}
	public String toString() {return _p+" "+_values[1]+" "+_values[0];}
}
