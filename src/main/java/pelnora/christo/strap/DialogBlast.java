/*
 * Provides a tabbed dialog that runs a Blast similarity search for each protein selected in its
 * list and shows each result in its own tab. compute picks a query sequence and flags for each
 * protein, creates a Result panel around a SequenceBlaster, and queues one Runnable per result.
 * run with id 67288 then runs the queued Runnables one after another. Each Result computes its
 * search, or reuses a cached one, and then parses the output into a temporary file that its text
 * view shows. The two database collections in _vDB are refilled by updateDatabases and by the
 * static setAvailableDB, which a background thread calls by name.
 */
package pelnora.christo.strap;

import pelnora.christo.BA;
import pelnora.christo.CacheResult;
import pelnora.christo.ChButton;
import pelnora.christo.ChCombo;
import pelnora.christo.ChPanel;
import pelnora.christo.ChRunnable;
import pelnora.christo.ChTextField;
import pelnora.christo.ChTextView;
import pelnora.christo.ChUtils;
import pelnora.christo.TextMatches;

import java.awt.Container;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JTabbedPane;

/**
	 This dialog starts Blast to search for similar sequences.
*/
public class DialogBlast extends JTabbedPane implements ChRunnable {
	/**
	 * Index 0 backs the nucleotide database combo (queried with flag 2) and index 1 the protein
	 * one. compute picks between them by the same index.
	 */
	private final Collection _vDB[]={new ArrayList(999), new ArrayList(22000) };
	
	/**
	 * compute reads the _comboNT selection as a case: index 0 detects the query type, 1 prefers
	 * codon triplets and any other index prefers the stored nucleotides.
	 */
	private final Object 
		_togDetail=ChUtils.newButtn(2048, null, null),
		_togAmino=ChUtils.newButtn(268437504, "Database of Amino acid sequences",this),
		_butDB=ChUtils.newButtn(0, "Download full list of databases",this),
		_butGo=ChUtils.setTip("Invokes BLAST computation.",ChUtils.newButtn(301, null, this)),
		_labDB=ChUtils.labl(),
		_labFst=ChUtils.labl(),_labLst=ChUtils.labl(),
		_comboClass=ChUtils.addActLi(this, ChUtils.setSelIdx(5, new ChCombo(ChUtils.constArry(954)))),
		_comboNT=ChUtils.addActLi(this, new ChCombo(ChUtils.newStrgArry("Aminos or nucleotides: detect automatically=0"
		                                                               +"Query is nucl sequ with introns=1"
		                                                               +"Query is the coding nucleotide sequence=2",3))),
		_comboDB[]={new ChCombo(0, _vDB[0]),new ChCombo(0, _vDB[1])};
	private SequenceBlaster _lastRunning;
	/**
	 * Its selection supplies the proteins that compute searches, and each change also re-enables
	 * or disables the range fields.
	 */
	private final Object _pList=ChUtils.addActLi(this, Strap.newProteinJlist(0));
	/**
	 * These hold 1-based residue positions; compute subtracts the protein's first residue index
	 * before cutting the query.
	 */
	private final Object _tfFrom=new ChTextField("1").cols(6), _tfTo=new ChTextField("9999").cols(6);
	
	/**
	 * Read only while the detail toggle is off: index 0 searches "pdb", 1 searches "uniprotkb" and
	 * 2 searches "uniref90".
	 */
	private final Object _radioDB[]=ChUtils.radioGrp(ChUtils.splitTkns('|',"Proteins with 3D-structure|All sequences|Non-redundant set of sequences"), 0, this);
	
	/**
	 * Has one slot per selected protein and is filled from slot 0. Proteins skipped for an empty
	 * sequence leave null slots at the end, which run 67288 passes over.
	 */
	private Runnable _todo[];
	
	public DialogBlast() {
		// The database lists are filled before the panels are built, so the database combos
		// already have entries when they first appear.
		updateDatabases(0);
		Container pBlparam=ChUtils.pnl("vB", _radioDB);
		Container pRad=ChUtils.pnl("vBhB","Searching for similar sequences in:",
				                   ChUtils.pnl("HBL"," "," ",pBlparam),
				                   " ", ChUtils.buttn(318), " ");
		Container pFromTo=ChUtils.pnl("HBL",_labFst, _tfFrom,
						  _labLst, _tfTo);
		
		Container pOpt=ChUtils.pnl("vBhB", 
				pFromTo, " "
				,ChUtils.pnl("HBL","Database:  ",((ChButton)_togAmino).doCollapse2(_comboDB[1], _comboDB[0]))
				,_comboDB[1]
				,_comboDB[0]
				,ChUtils.pnl("HBL",_butDB," ",_labDB)
				," ","Blast service:"
					,ChUtils.pnl("HBL"," ", _comboClass," ", ChUtils.smallHelpBut(SequenceBlaster.class))
					,ChUtils.pnl("HBL"," ", _comboNT));
		Container p=ChUtils.pnl("VBPNL",
			ChUtils.pcpKey(161),
			pOpt,
			pRad,
			ChUtils.pnl("HBL","Options ",((ChButton)_togDetail).doCollapse2(new Object[]{pOpt,pFromTo}, pRad),"#",ChUtils.pnl(_butGo))
		);
		
		ChUtils.adMainTab(ChUtils.pnl("CNSEW", ChUtils.pnl(new GridLayout(1,2), ChUtils.scrllpn(4,_pList),ChUtils.pnl("CNSEW", null,p)),
			ChUtils.dialogHead(this),
			ChUtils.pnl("CU$$RVS1")
			), this, DialogBlast.class);}
	
	
	/**
	 * ii runs 1 then 0. The protein list is queried with flags unchanged and the nucleotide list
	 * with flag 2 added. Each list is cleared first, so it stays empty when the service returns
	 * nothing.
	 */
	private void updateDatabases(int flags)  {
		int ii=2;
		while (--ii>=0) {
			ChUtils.clr(_vDB[ii]);
			final SequenceBlaster b=new SequenceBlaster(0,ChUtils.getSlctIdx(_comboClass),null,null,null);
			final String db[]=b.getAvailableDatabases(flags | (ii==1 ? 0 : 2));
			if (db!=null && db.length!=0) {
				ChUtils.adAll(db,_vDB[ii]);
				// Keeps the entry that was shown before if it is still offered. A negative index
				// from the search is raised to 0, which selects the first entry.
				ChUtils.setSelIdx(ChUtils.maxi(0,ChUtils.idxOfStrg(ChUtils.toStrg(_comboDB[ii]), db)),_comboDB[ii]);
			}
		}
		// The range labels say "residue" for auto-detect mode and "nucleotide" for the two
		// nucleotide modes.
		final String aa=ChUtils.getSlctIdx(_comboNT)==0 ? " residue " : " nucleotide ";
		ChUtils.setTxt(ChUtils.addPfx("First ",aa),_labFst);
		ChUtils.setTxt(ChUtils.addPfx(" Last ",aa),_labLst);
		ChUtils.repaintC(_pList);
	}
	/**
	 * Does nothing but show an error when no protein is selected. Otherwise it queues one search
	 * per protein whose chosen sequence is non-empty.
	 */
	private void compute() {
		final Protein sp[]=Strap.spp(_pList);
		if (sp.length==0) {
			new BA(99).a("\u001b[41mError\u001b[0m ").aln("Select a sequence!").special(5);
			return;
		}
		final Collection vHasNoCDNA=new ArrayList();
		int todoIdx=0;
		_todo=new Runnable[sp.length];
		final int nt=ChUtils.getSlctIdx(_comboNT);
		for(Protein p: sp) {
			// Flag 4 marks a nucleotide query. Each branch clears it to 0 when the query must be
			// searched as amino acids.
			int sbFlags=4;
			byte seq[]=p.getResType();
			if (nt==0) {
				// In auto mode, a sequence with only nucleotide letters but fewer than 50 residues
				// is searched as amino acids and listed in the error message.
				if (!p.onlyActgn()) sbFlags=0;
				else if (p.countRes()<50) {
					vHasNoCDNA.add(p);
					sbFlags=0;
				}
			} else if (nt==1) {
				if (null!=p.triplets()) seq=p.triplets(); else  if (!p.onlyActgn())  {
					sbFlags=0;
					vHasNoCDNA.add(p);
				}
				// When there are no triplets and the sequence has other letters, seq becomes null,
				// so the check below skips this protein.
				seq=p.triplets()!=null ? p.triplets() : p.onlyActgn() ? seq : null;
			} else {
				// Coding mode prefers the stored nucleotide sequence. Without one, a
				// nucleotide-only residue sequence is still sent with flag 4.
				if (p.getNucleotides()!=null) {
					seq=p.getNucleotides();
				} else if (!p.onlyActgn()) {
					sbFlags=0;
					vHasNoCDNA.add(p);
				}
			}
			if (ChUtils.sze(seq)==0) continue;
			// The nucleotide database combo is used only when the detail options are shown and the
			// amino toggle is off.
			final boolean isNucleotideDB=ChUtils.isSlct(_togDetail) && !ChUtils.isSlct(_togAmino);
			// For example, with a first residue index of 0, From 1, To 9999 and a 300-letter
			// sequence, the bounds are 0 and min(300, 9999) = 300, which gives the whole sequence.
			// The To bound is capped at the sequence length.
			final String 	query=ChUtils.substrg(seq,  ChUtils.xatoi(_tfFrom)-Strap.firstResIdx(p)-1, ChUtils.mini(ChUtils.strLen(seq), ChUtils.xatoi(_tfTo)-Strap.firstResIdx(p)))
						,db=ChUtils.isSlct(_togDetail) ? ChUtils.toStrg(_comboDB[isNucleotideDB ? 0 : 1]) : ChUtils.radioGrpIdx(_radioDB)==0 ? "pdb" : (ChUtils.radioGrpIdx(_radioDB)==1 ? "uniprotkb" : "uniref90");
			// Flag 2 is the same flag updateDatabases uses for the nucleotide list. _lastRunning
			// always refers to the blaster created most recently.
			final Result r=new Result(_lastRunning=new SequenceBlaster(sbFlags|(isNucleotideDB ? 2 : 0), ChUtils.getSlctIdx(_comboClass), query,db,ChUtils.toStrg(p)), p, query, db);
			_todo[todoIdx++]=ChUtils.thrdCR1(67288, r,null);
			// The tab label is the protein text without its last dot-separated part, followed by "
			// ...".
			ChUtils.adTab(12, ChUtils.toStrg(new BA(99).aWithoutLstCmpnt('.',r._p).a(" ...")), r, this);
		}
		if (ChUtils.sze(vHasNoCDNA)>0)
			new BA(99).a("\u001b[41mError\u001b[0m ").aln("Sequence contains letters other than A, C, T, G, U or N. ").joinSpc(vHasNoCDNA).special(5);
		// The whole Runnable array is handed over in one call, so the searches run in sequence and
		// not in parallel.
		ChUtils.thrdCR1(134285016, this,_todo);
	}
	
	
	
	public Object run (int id, Object arg) {
		switch (id) {
		
		case 67288: {
			for (int ii=0; ii<ChUtils.sze(arg); ii++) {
				final Runnable r=((Runnable[])arg)[ii];
				// Every remaining Runnable is skipped once client property 130 of the dialog is
				// non-null.
				if (r!=null && ChUtils.gcp(130, this)==null) {
					final int tStart=ChUtils.timeOn();
					r.run();
					// Only searches that run longer than 4444 by ChUtils.timeOn are announced.
					if (ChUtils.timeOn()-tStart>4444) ChUtils.speak(1, "Blast finished");
				}
			}
			break;
		}
		case 67181: {
			final Object src=ChUtils.evtSrc(arg);
			// A new service can offer different databases, so the download button is enabled again
			// and the list is rebuilt.
			if (src==_comboClass) {
				ChUtils.setEnbld(true, _butDB);
				ChUtils.setTxt(null, _labDB);
				updateDatabases(0);
			}
			if (src==_butDB) {
				ChUtils.setEnbld(false, src);
				// setAvailableDB is started on a thread by its name, so renaming that method
				// breaks this button. The button stays disabled until the service combo changes.
				ChUtils.startThrd(ChUtils.thrdM("setAvailableDB",DialogBlast.class, new SequenceBlaster(0,ChUtils.getSlctIdx(_comboClass),null,null,null),_vDB, _comboDB, ChUtils.thrdCR(67287,this)));
				ChUtils.revalAndRepaintCs(ChUtils.setFG(0, ChUtils.setTxt("Loading ...", _labDB)));
			}

			final int nProt=Strap.spp(_pList).length;
			if (nProt>0) ChUtils.baLog(18).send();
			if (src==_butGo) compute();
			if (src==_pList) {
				// One range applies to the one selected protein, so the range fields are enabled
				// only when exactly one protein is selected.
				ChUtils.setEnbld(nProt==1,_tfFrom);ChUtils.setEnbld(nProt==1,_tfTo);
			}
			break;}
		// Runs through the ifDone callback built with this id, after setAvailableDB has refilled
		// the lists.
		case 67287:
			ChUtils.setFG(0x00ff00, ChUtils.setTxt("Done", _labDB));
			break;
		}
		return null;
	}
	
	/**
	 * Refills both database lists with flag 8 added to the query. Where possible it keeps the
	 * entry that was shown before, and it then runs ifDone.
	 */
	public static void setAvailableDB(final SequenceBlaster b,final Collection vDB[], final Object combo[], Runnable ifDone)  {
		int ii=2;
		while (--ii>=0) {
			final String db[]=b.getAvailableDatabases((ii!=0 ? 0 : 2)|8);
			if (db!=null && db.length!=0) {
				// A null collection slot leaves that combo unchanged.
				if (ChUtils.xiThEl(ii, vDB)==null) continue;
				// Only the last token of the shown entry is compared with the new names.
				final String currDB=ChUtils.lstTkn(ChUtils.toStrg(combo[ii]));
				ChUtils.adAll(db, ChUtils.clr(vDB[ii]));
				int idx=-1, max=Integer.MAX_VALUE;
				// The loop scans from the end, so when several names match, the lowest index is
				// the one selected.
				for(int idb=ChUtils.sze(db); --idb>=0; ) {
					if (ChUtils.strEquAt(536832, currDB, db[idb], max,max)) idx=idb;
				}
				// When nothing matches, the combo keeps its index and is only revalidated and
				// repainted.
				if (idx>=0) ChUtils.setSelIdx(idx, combo[ii]);
				else ChUtils.revalAndRepaintCs(combo[ii]);
			}
		}
		ChUtils.runR(ifDone);
	}
	
	
	/**
	 * Holds one search for one protein. It runs or reuses the search, shows the parsed output and
	 * can turn hits into residue selections.
	 */
	private class Result extends ChPanel {
		final Collection<ResidueAnnotation> _vSelections=new Vector(999);
		TextMatches _highlightNew;
		final SequenceBlaster _b;
		final Protein _p;
		boolean _fromCache, _computed;
		Object _cbNew;
		final Object _tp=new ChTextView(null), _tfFormat=ChUtils.addActLi(this,new ChTextField("999999").cols(7)), _butFormat=ChUtils.newButtn(524288, "Apply", this), _pnlCount=ChUtils.pnl();
		final String _q, _db;
		Result(SequenceBlaster b,Protein p,final String q, final String db) {
			_q=q;_p=p;_db=db;
			_b=b;ChUtils.pcp(0x67, new BA(99).a(ChUtils.niceShrtClssNam(b)).a(' ').a(p), b);
			
			// This placeholder text stays until the parsed output replaces it.
			ChUtils.setTxt(new BA(222).a("Query=").a(q).a("\nProgram=").a(_b.getClass().getName()).and("/",ChUtils.iThConst(_b._type, 954)).a("\nDatabase=").a(_db).a("\nComputing ...\n")
			, ChUtils.pcp(126, "",ChUtils.pcp(114, ChUtils.addPfx("Blast ", p), _tp)));
			
			final Container pFormat=ChUtils.pnl("vBhB",
					"The maximum width of the Blast output can be specified.<br>Longer Blast alignments will be folded.<br>Note that sequence searching with Ctrl+F will not work at line breaks.<br>"
					, ChUtils.pnl("hB","Max output width ", _tfFormat),_butFormat);
			final Container 
			pTools=ChUtils.pnl("vBhB",
					ChButton.doView("<H2>Downloading sequences from the Blast result</H2>Entries in the blast-result start with a greater than sign followed by a database and a sequence identifier.<br>"
					  +"Consider the the following example and watch the mouse cursor while moving over the identifiers:<PRE>\n  71&gt; UNIPROTKB:P56817\n</PRE>"
					  +"Clicking before the colon, the respective Web page is opened in the browser"
					 +" while on clicking after the colon, the sequence is loaded into Strap.<br><br><i>18:DialogFetchSRS</i><i>18:DialogFetchPdb</i>").t("Download sequences..."),
					ChUtils.pnl("HBL",ChUtils.newButtn(2, "Create residue selection of matched regions", this),
							ChUtils.smallHelpBut("The selected sequence (I.e. the sequence marked in alignment row header) are analyzed.<br>The sequences of the blast hits are considered (I. e. the lines starting with the letter \"H\").<br>"+
									"If a hit sequence is identical or part of a sequence in the alignment,<br>then a residue selection is created.")),		
					ChButton.doView(pFormat).t("Change Output format"),
					ChButton.doCtrl(b), " "
					,
					ChUtils.pnl("HBL","Options for result-text ", ChUtils.scrllpn(0, "F1 Help   Ctrl-key actions:   C Copy   V Paste   F Find   P Print  +/- Zoom   * Font quality   R shell script")));
			ChUtils.pnl(this,"CNSEW", ChUtils.scrllpn(0, _tp)//center
				,ChUtils.pnl("CNSEW", ChUtils.pnl("vB",ChUtils.pnl("HBL", ChUtils.pnlTogglOpts("Tools ", pTools), _pnlCount) , pTools)//north
				, null
				, null
				, new ChButton(null).doClose(32, this))
			);
		}
		public Object run (int id, Object arg) {
			switch (id) {
			// Frees the blaster.
			case 67195: {
				ChUtils.dispos(_b);
				return "";}
			case 67288: {
				// The cached result is used when property 23 is set or an argument is passed.
				// Apply passes "Cached", so changing the output width re-parses without searching
				// again.
				BA result=ChUtils.isPrprty(23) || arg!=null ? _b.getResultXml() : null;
				if (result==null) {
					_b.compute();
					_computed=true;
					result=_b.getResultXml();
				} else _fromCache=true;
				// Only a non-empty result is passed on for parsing.
				if (ChUtils.sze(result)>0) ChUtils.thrdCR1(268502745, this, result);
				break;}
			// Writes a header to a new temporary .blast file and parses the result into it. It
			// then updates the tab title, the cache entry and the hit counter.
			case 67289: {
				final File ff=ChUtils.newTmpFile(".blast");
				final String key=ChUtils.addPfx("/day/", _b.cacheK());
				final BlastResult r=new BlastResult(null);
				// The hit history is cached per blaster class under "/day/" plus the blaster's
				// cache key. A missing entry starts an empty buffer.
				r._baWhen=CacheResult.getValue(_b.getClass(), key, null);
				if (r._baWhen==null) r._baWhen=new BA(999);
				OutputStream os=null;
				try {
					ChUtils.baClr(96).aln(ff).a(ChUtils.shrtClasNam(_b)).a(' ').aln(_db).a("Query=").aln(_q).write(os=ChUtils.fOutStrm(0, ff));
				} catch(IOException e){ChUtils.errorEx(e, "DialogBlast",os);}
				r._writeNew=_computed;
				// The width is at least 10: an entry of 5 gives 10, while 999999 is kept.
				BlastResult.parseBlastOutput((BA)arg,ChUtils.maxi(10, ChUtils.xatoi(_tfFormat)), r, os);
				ChUtils.closeStrm(os);
				((BA)arg).set(null,0,0);
				ChUtils.setTtleAt(this,ChUtils.toStrg(ChUtils.baClr(96).a(_p).a(" #").a(r._countHits).a(r._countNovelHits>0 ? "*" : "")),DialogBlast.this);
				// Only freshly computed results are written back to the cache.
				if (!_fromCache) CacheResult.putValue(0,_b.getClass(), key, r._baWhen);
				((ChTextView)ChUtils.pcp(156, "",_tp)).setFile(ff);
				ChUtils.rmAllC(_pnlCount);
				// The highlight toggle appears only when some, but not all, hits are novel.
				// Otherwise only the total count is shown.
				if (r._countNovelHits>0 && r._countNovelHits<r._countHits) {
					ChUtils.adC(ChUtils.pnl(ChUtils.toStrg(new BA(99).aPlrl(r._countNovelHits,"%N Novel Blast hits.")),_cbNew=ChUtils.newButtn(2048, "Highlight", this)), _pnlCount);
				} else {
					ChUtils.adC(ChUtils.pnl(ChUtils.toStrg(new BA(99).aPlrl(r._countHits, "#hits = %N"))), _pnlCount);
				}
				ChUtils.setEnbld(true, _butFormat);
				ChUtils.revalAndRepaintCs(_tp);
				break;}
			case 67181: {
				final Object src=ChUtils.evtSrc(arg);
				// Pressing Apply, or an event of type 714 from the width field, re-parses the
				// cached result.
				if (src==_butFormat || src==_tfFormat && ChUtils.evtBid(arg)==714) ChUtils.runCR1(67288, this, "Cached");
				// The highlight of "(NEW)" text is created once while the toggle is on and removed
				// when it is switched off.
				if (src==_cbNew) {
					if (ChUtils.isSlct(src)) {
						if (_highlightNew==null) _highlightNew=ChUtils.tcHighlightOccurrence("(NEW)",null,null,4096,ChUtils.C(0xffafaf),_tp);
					} else {
						ChUtils.tcRemoveHighlight(_highlightNew,_tp);
						_highlightNew=null;
						ChUtils.repaintC(_tp);
					}
				}
				// 1 is the number given to the "Realign ..." button. It sends this run's
				// selections to the alignment dialog.
				if (ChUtils.evtBid(arg)==1) {
					ChUtils.runCR1(67206, Strap.addDialogC(0, "pelnora.christo.strap.DialogAlign"), Strap.resSelListFromTo(ChUtils.toArry(_vSelections,ResidueAnnotation.class), 4, new BA(999)));
				}

				// 2 is the number given to the create-selection button. The proteins selected in
				// the alignment are used, or all visible ones when none are selected.
				if (ChUtils.evtBid(arg)==2) {
					Protein sp[]=Strap.selectedProteins();
					if (sp==null || sp.length==0) sp=Strap.strapVisibleProteins();
					
					final BA blastOutAsXml=_b.getResultXml();
					if (ChUtils.sze(blastOutAsXml)==0) {ChUtils.error("Blast not finished yet"); } else {
						final BlastResult blastResult=new BlastResult(blastOutAsXml);
						// The list is cleared, so Realign uses only the selections made by this
						// press.
						final Collection vNew=ChUtils.clr(_vSelections);
						final BA resSelBuff=new BA(99);
						for(Protein p : sp) {
							final boolean match[]=blastResult.getMatchingAminoacids(p.getResType());
							if (ChUtils.nxtTrue(match, 0, Integer.MAX_VALUE)>=0) {
								ResidueAnnotation sel=null;
								// An existing "blast_match" annotation is reused, so repeated
								// presses update one selection per protein and do not add new
								// ones.
								for(ResidueAnnotation s : p.residueAnnotations()) if ("blast_match".equals(s.getName())) sel=s;
								if (sel==null) sel=new ResidueAnnotation(p);
								// The positions are shifted by 1 plus the first residue index, so
								// they match the protein's residue numbering.
								sel.annoAdd(0, ChUtils.clr(resSelBuff).boolToText(match, 1+Strap.firstResIdx(p), ",", "-"));
								sel.annoAdd(1, "blast_match");
								sel.annoAdd(2, "Blast-match");
								sel.setStyle(5);
								Strap.addToProt(sel, p);
								vNew.add(sel);
							}
						}
						if (ChUtils.sze(vNew)>0) {
							Strap.showInJList(131072,null, vNew.toArray(), "Residue selections created by Blast"
								,ChUtils.pnl("VBPNL"
									, "CC$$TB Apply created residue selections"
									,ChUtils.pnl("HBL","Compute multiple sequence alignment using only these matching parts "
									, ChUtils.newButtn(1, "Realign ...",this))
								));
							// Notifies the rest of the program after the new selections are added.
							Strap.strapEvtDispatch(2332);
						} else ChUtils.dlgShowMsg(ChUtils.toStrg(new BA(99).aPlrl(sp.length, "I analyzed %N sequence%S but could not create residue selections from blast result")));
					}
				}
				break;}
			}
			return null;
		}
		
	}
	
	
}
