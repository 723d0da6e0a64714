/*
 * Wraps a native handwriting-recognition library, loaded when an instance is built, and adds Java
 * logic that picks one result among the one-line recognition candidates by comparing each with a
 * hint string. A hint whose default-charset bytes contain a Shift_JIS lead byte takes a private
 * path: half-width and full-width spaces are stripped, candidates are scored by character matches
 * counted from both ends (eva), and spaces are put back with decSpace. Other hints lose only ASCII
 * spaces, are scored on UTF-16LE bytes position by position (evaluate), and get their spaces back
 * with decodeSpace. Both paths keep the space positions in a map keyed by index in the hint, pick
 * the first candidate with the highest positive score, and return null when the recognizer reports
 * no candidates. ErrorDef and ModeDef hold result codes and character-kind flags.
 */
package com.selletor.lib.tfr;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class TfrLib {
	public String TfrJLibVersion(){return "4.2.0.2";}
	
	public TfrLib()
	{
		// Must succeed before any native method can run; if the library cannot be found,
		// UnsatisfiedLinkError propagates out of the constructor.
		System.loadLibrary("tfr");
	}
	
	/**
	 * Scores _cmp against _org by counting equal characters aligned from the start and from the
	 * end, each over the shorter length. The last two loops repeat those counts with the operands
	 * swapped, so the result is twice the sum. Example: "abc" vs "abd" has 2 start matches (a, b)
	 * and 2 end matches (c≠d, then b, a), giving 8.
	 */
	private int eva(String _org, String _cmp){
		int res = 0;
		int cmpSize = _cmp.length();
		int orgSize = _org.length();
		StringBuffer __orgstr = new StringBuffer();
		StringBuffer __cmpstr = new StringBuffer();
		byte[] ___org = new byte[_org.length() * 3];
		byte[] ___cmp = new byte[_cmp.length() * 3];
		try {
			___org = _org.getBytes();
			___cmp = _cmp.getBytes();
		}catch(Exception ex){
		};
		for (int i = 0; i < ___org.length; i++) {
			__orgstr.append(String.format(" %02x", ___org[i]));
		}
		for (int i = 0; i < ___cmp.length; i++) {
			__cmpstr.append(String.format(" %02x", ___cmp[i]));
		}
		
		for (int i = 0; i < orgSize && i < cmpSize; i++) {
			if(_org.substring(i, i + 1).equals(_cmp.substring(i, i + 1))) res++;
		}
		
		int cmpcnt = cmpSize - 1;
		int orgcnt = orgSize - 1;
		for (int i = orgcnt, j = cmpcnt; i >= 0 && j >= 0; i--, j--) {
			if(_org.substring(i, i + 1).equals(
					_cmp.substring(j, j + 1)
			)) res++;
		}
		
		for (int i = 0; i < cmpSize && i < orgSize; i++) {
			if(_cmp.substring(i, i + 1).equals(_org.substring(i, i + 1))) res++;
		}
		
		// Reuses cmpcnt and orgcnt, which still hold the last indices because the previous loop
		// stepped its own copies i and j.
		for (; cmpcnt >= 0 && orgcnt >= 0; orgcnt--, cmpcnt--) {
			if(_cmp.substring(cmpcnt, cmpcnt + 1).equals(
					_org.substring(orgcnt, orgcnt + 1)
			)) res++;
		}
		return res;
	}
	/**
	 * Counts bytes that are equal at the same offset over the shorter UTF-16LE array, so a fully
	 * matching char adds 2. Example: "AB" vs "AC" gives 41 00 42 00 against 41 00 43 00, a score
	 * of 3.
	 */
	private int evaluate(byte[] _org, byte[] _cmp, HashMap<Integer, String> _spmap){
		int res = 0;
		
		// decodeSpace runs first; if a recorded space index is past the candidate's length, its
		// insert throws, the exception leaves this method, and the caller skips that candidate.
		byte[] tgt = decodeSpace(_org, _spmap).getBytes();
		for (int i = 0, j = 0; i < _org.length && j < _cmp.length; i++, j++) {
			if(_org[i] == _cmp[j]) res++;
		}
		
		for (int i = tgt.length, j = _cmp.length; i < 0 && j < 0; j--, i--) {
			if(_org[i] == _cmp[j]) res++;
		}
		
		return res;
	}
	/**
	 * Round-trips through UTF-16LE, then trims leading and trailing chars at or below U+0020; trim
	 * leaves the full-width space U+3000 in place. An encoding exception leaves the result empty.
	 */
	private String getUTFString(String orgstr){
		byte[] rtn = new byte[orgstr.length() * 2];
		String utfstr = "";
		
		try {
			rtn = orgstr.getBytes("UTF-16LE");
			utfstr = new String(rtn, "UTF-16LE");
			utfstr = utfstr.trim();
		}catch(Exception ex) {
		}
		return utfstr;
	}

	/**
	 * Puts each recorded space back at its original index unless that position already holds it.
	 * An index equal to the current length appends the space; an index past it throws
	 * StringIndexOutOfBoundsException, and the caller's catch then skips that candidate.
	 */
	private String decSpace(String fnd, HashMap<Integer, String> map){
		StringBuffer sb = new StringBuffer(fnd.length());
		Iterator<Integer> iter = new TreeMap<Integer,String>(map).keySet().iterator();
		
		try {
			sb.append(fnd);
		}catch(Exception ex) {
		}
		
		while(iter.hasNext()) {
			Integer cnt = iter.next();
			
			if(cnt == sb.length() || !(sb.substring(
					cnt, cnt + 1).equals(
						map.get(cnt)
				))) {
				sb.insert(cnt, map.get(cnt));
			}
		}
		
		return sb.toString();
	}
	/**
	 * Decodes the candidate as UTF-16LE, then inserts every recorded space at its index in
	 * ascending TreeMap order, so each index already counts the spaces placed before it: "abc"
	 * with spaces at 1 and 3 becomes "a bc", then "a b c". Unlike decSpace, it never checks
	 * whether a space is already there.
	 */
	private String decodeSpace(byte[] fnd, HashMap<Integer, String> map){
		StringBuffer sb = new StringBuffer(fnd.length);
		Iterator<Integer> iter = new TreeMap<Integer,String>(map).keySet().iterator();
		
		try {
			sb.append(new String(fnd, "UTF-16LE"));
		}catch(Exception ex) {
		}
		
		while(iter.hasNext()) {
			Integer cnt = iter.next();
			
			sb.insert(cnt, map.get(cnt));
		}
		
		return sb.toString();
	}
	
	public String TfrOneLineRecogWithHint(ByteBuffer wkmem,ArrayList<ArrayList<TfrInkPoint>> stroke,TfrCand pRecResult,String info){
		int len = info.length();
		HashMap<Integer,String> spmap = new HashMap<Integer,String>();
		StringBuffer infostr = new StringBuffer();
		StringBuffer orgstr = new StringBuffer();
		byte[] raw = info.getBytes();
		int ret = 0;
		
		int end;
		// end stops at the first zero byte, so bytes after a NUL are never tested; the bytes come
		// from the platform default charset, so which hints go to the multibyte path depends on
		// it.
		for(end = 0; end < raw.length && raw[end] != 0; end++){}
		for(int n = 0; n < end; n++){
			byte b = raw[n];
			// a Shift_JIS lead byte sends the hint to the multibyte path
			if(129 <= (b & 0xff) && 159 >= (b & 0xff) || 224 <= (b & 0xff) && 252 >= (b & 0xff)){
				return TfrOneLineRecogWithHint(wkmem,stroke,pRecResult,info,true);
			}
		}
		
		byte[] unfnd = new byte[info.length() * 2];
		String utfstr = "";
		try {
			byte[] tmp = info.getBytes("UTF-16LE");
			utfstr = new String(tmp, "UTF-16LE");
			infostr.append(utfstr);
		}catch(Exception ex){
		}
		
		// Only the ASCII space (32) is handled on this path; without one, spmap stays empty and
		// the hint is compared unchanged.
		if(utfstr.indexOf(32) == -1){
			orgstr.append(utfstr);
		}else{
			for(int t=0; t<len; t++){
				char ch = infostr.charAt(t);
				if((short)ch == 32){
					spmap.put(t, String.valueOf(ch));
				}
			}
			// Deletes from the end backward so the recorded indices of earlier spaces stay valid.
			// Index 0 is visited too, so a leading space is removed as well.
			for(int j=len-1; j>=0; j--){
				if(spmap.containsKey(j)){
					infostr.deleteCharAt(j);
				}
			}
			orgstr.append(infostr);
		}
		
		byte[] org16 = null;
		try {
			org16 = orgstr.toString().getBytes("UTF-16LE");
		}catch(Exception ex){
		}
		
		// A result above 0 is taken as the number of candidates to fetch; 0 or less means null is
		// returned.
		int recRet = TfrOneLineRecogWithSpace(wkmem,stroke,pRecResult);
		if(recRet > 0){
			TfrCand newCand = new TfrCand();
			int segment[] = new int[1024];
			int segmentCount[] = new int[1024];
			String retstr = "";
			
			// chkval holds the best score so far, and ret is reset to it unless candidate k scores
			// strictly higher. Ties therefore keep the earlier candidate, a candidate that throws
			// is ignored, and retstr stays empty if no candidate scores above 0.
			for(int k=1;k<=recRet;k++){
				int chkval = ret;
				// Start and index are fixed at 0 and k is passed as wGetCand; the one reused
				// newCand is read right after each call.
				TfrCandGet(wkmem,(short)0,(short)0,(short)k,newCand,segment,segmentCount);
				try{
					byte[] cand16buf = new byte[newCand.getUNIString(2).length() * 2];
					byte[] cand16 = newCand.getUNIString(2).getBytes("UTF-16LE");
					ret = evaluate(cand16, org16, spmap);
					if(ret > chkval) {
						// trim() drops spaces restored at either end, so a leading or trailing
						// space from the hint does not appear in the result.
						retstr = decodeSpace(cand16, spmap).trim();
						continue;
					}
				}catch(Exception ex){
				}
				ret = chkval;
			}
			return retstr;
		}
		return null;
	}
	/**
	 * Records both half-width and full-width spaces by their index in the untrimmed hint, removes
	 * them to get noSpInfo, runs the plain one-line recognizer, scores each candidate's
	 * getUNIString(0) text against noSpInfo with eva, and rebuilds the winner's spaces with
	 * decSpace.
	 */
	private String TfrOneLineRecogWithHint(ByteBuffer wkmem,ArrayList<ArrayList<TfrInkPoint>> stroke,TfrCand pRecResult,String info,boolean retry){
		int recRet = 0;
		String retstr = "";
		
		int len = info.length();
		
		HashMap<Integer,String> spmap = new HashMap<Integer,String>();
		
		StringBuffer infostr = new StringBuffer();
		StringBuffer orgstr = new StringBuffer();
		StringBuffer __orgstr = new StringBuffer();
		
		byte[] unfnd = new byte[info.length() * 2];
		
		try {
			String rtn = getUTFString(info);
			byte[] tmp = rtn.getBytes();
			
			infostr.append(rtn);
			
			__orgstr.delete(0, __orgstr.length());
			for (int i = 0; i < tmp.length; i++) {
				__orgstr.append(String.format(" %02x", tmp[i]));
			}
		}catch(Exception ex){
		}
		
		// remember where half-width and full-width spaces were
		for(int t=0; t<len; t++) {
			try {
				if(info.substring(t,t+1).equals(" ")
				|| info.substring(t,t+1).equals("　")){
					spmap.put(t, info.substring(t,t+1));
				}
			}catch(Exception ex){
				
			}
		}
		
		__orgstr.delete(0, __orgstr.length());
		__orgstr.append(info);
		
		// Same backward deletion as the public overload, so a space at index 0 is also removed
		// from noSpInfo.
		for(int j=len-1; j>=0; j--){
			if(spmap.containsKey(j)){
				__orgstr.deleteCharAt(j);
			}
		}
     	String noSpInfo = __orgstr.toString();
		orgstr.append(noSpInfo);
		
		recRet = TfrOneLineRecog(wkmem,stroke,pRecResult);
		if(recRet > 0){
			TfrCand newCand = new TfrCand();
			int segment[] = new int[1024];
			int segmentCount[] = new int[1024];
			
			int ret = 0;
			
			// Same best-score selection as the public overload, but the rebuilt string is not
			// trimmed, so restored edge spaces remain.
			for(int k=1;k<=recRet;k++){
				int chkval = ret;
				TfrCandGet(wkmem,(short)0,(short)0,(short)k,newCand,segment,segmentCount);
				try{
					String uni = newCand.getUNIString(0);
					ret = eva(noSpInfo, uni);
					if(ret > chkval) {
						retstr = decSpace(uni, spmap);
						continue;
					}
				}catch(Exception ex){
					
				}
				ret = chkval;
			}
		}else{
			retstr = null;
		}
		
		return retstr;
	}
	/**
	 * Overloads the native three-argument TfrOneLineRecog with a hint and returns the chosen text
	 * instead of a candidate count.
	 */
	public String TfrOneLineRecog(ByteBuffer wkmem, ArrayList<ArrayList<TfrInkPoint>> stroke, TfrCand pRecResult, String hint){
		return TfrOneLineRecogWithHint(wkmem,stroke,pRecResult,hint);
	}

	/**
	 * Implemented in the library loaded by the constructor. The Java code above calls only
	 * TfrOneLineRecog, TfrOneLineRecogWithSpace and TfrCandGet, passing the caller's wkmem through
	 * unchanged.
	 */
	public native String TfrRecogVersion();
	public native int TfrInitRecogCodeList(ByteBuffer pWkMem);
	public native int TfrAddRecogCodeList(ByteBuffer pWkMem,int[] EvaCode,int wEvaCodeNum);
	public native int TfrInitUnrecogCodeList(ByteBuffer pWkMem);
	public native int TfrAddUnrecogCodeList(ByteBuffer pWkMem,int[] EvaCode,int wEvaCodeNum);
	public native int TfrUserDicLoad(ByteBuffer pWkMem,String name);
	public native int TfrUserDicSave(ByteBuffer pWkMem,String name);
	public native int TfrUserDicUnload(ByteBuffer pWkMem);
	public native int TfrCandGet(ByteBuffer pWkMem,short wCandStart,short wCandIndex,short wGetCand,TfrCand pCand,int[] pPointcodes,int[] pPointtypes);
	public native int TfrFreeRecog(ByteBuffer pWkMem,ArrayList<ArrayList<TfrInkPoint>> pPointdata,TfrCand pCand);
	public native int TfrFreeStart(ByteBuffer pWkMem);
	public native char TfrGetGestureCode(ByteBuffer pWkMem,ArrayList<ArrayList<TfrInkPoint>> pPointdata);
	public native int TfrFreeEnd(ByteBuffer pWkMem);
	public native int TfrSegmentGet(ByteBuffer pWkMem,int[] pPointcodes,int[] pPointtypes);
	public native int TfrWordDicLoad(ByteBuffer pWkMem, TfrDictionary dicptr);
	public native int TfrWordDicUnload(ByteBuffer pWkMem, TfrDictionary dicptr);
	public native int TfrMultiCharRecog(ByteBuffer pWkMem,ArrayList<ArrayList<ArrayList<TfrInkPoint>>> pPointdata, ArrayList<TfrRecParameter> PrevData,char prevchar , TfrCand pRec);
	public native int TfrOneLineRecog(ByteBuffer pWkMem,ArrayList<ArrayList<TfrInkPoint>> pPointdata,TfrCand pRec);
	public native int TfrOneLineRecogWithFrame(ByteBuffer pWkMem,ArrayList<ArrayList<TfrInkPoint>> pPointdata, short wFrameStartX, short wFrameY,short wFrameSize,char pRec_Char_Num, TfrCand pRec);
	public native int TfrOneCharRecog(ByteBuffer pWkMem, ArrayList<ArrayList<TfrInkPoint>> _stroke, TfrRecParameter rec_par, TfrCand pRec);
	public native int TfrRecDicLoad(ByteBuffer pWkMem,TfrDictionary dicptr);
	public native int TfrOneVerticalLineRecog(ByteBuffer pWkMem,ArrayList<ArrayList<TfrInkPoint>> pPointdata,TfrCand pRec);
	public native int TfrOneCharUserRegist(ByteBuffer pWkMem, ArrayList<ArrayList<TfrInkPoint>> stroke, TfrRecParameter rec_par, char getID);
	public native int TfrRecDicUnload(ByteBuffer pWkMem, TfrDictionary dicptr);
	public native int TfrLangDicLoad(ByteBuffer pWkMem, TfrDictionary dicptr);
	public native int TfrLangDicUnload(ByteBuffer pWkMem, TfrDictionary dicptr);
	public native int TfrCharSizeSet(ByteBuffer pWkMem,int n_set);
	public native int TfrRecCharKindSet(ByteBuffer pWkMem,int Get_Mode);
	public native int TfrGetMemArraySize(int LowMem, int HiMem);
	public native int TfrGetMaxSegment();
	public native int TfrOneLineRecogWithSpace(ByteBuffer pWkMem,ArrayList<ArrayList<TfrInkPoint>> pPointdata,TfrCand pRecResult);	
	
	/*
	 * エラー番号
	 */
	 public class ErrorDef {
		 /*
		  * 処理成功
		  */
		 public static final int TFR_SUCCESS=0;
		 /*
		  * 致命的なエラー
		  */
		 public static final int TFR_ERROR_FATAL=(-1);
		 /*
		  * メモリ不足
		  */
		 public static final int TFR_ERROR_MEM=(-2);
		 /*
		  * NULL引数
		  */
		 public static final int TFR_ERROR_NULL=(-3);
		 /*
		  * 不正引数
		  */
		 public static final int TFR_ERROR_INVALID_ARG=(-4);
		 
		 /*
		  * アクセサ無し
		  */
		 private ErrorDef(){}
	 }
	 
	 /**
	  * Every flag except ALL_MOJISHU is a distinct single bit, so kinds can be OR-ed into one int;
	  * ALL_MOJISHU is -1, which has every bit set.
	  */
	 public class ModeDef {
		 /*
		  * 記号検出(1次候補)
		  */
		 public static final int T_SYMBOL1=1;
		 /*
		  * アラビア数字検出
		  */
		 public static final int T_NUM=2;
		 /*
		  * 大文字検出
		  */
		 public static final int T_UPPER=4;
		 /*
		  * 小文字検出
		  */
		 public static final int T_LOWER=8;
		 /*
		  * ひらがな検出
		  */
		 public static final int T_HIRA=16;
		 /*
		  * カタカナ検出
		  */
		 public static final int T_KATA=32;
		 /*
		  * ギリシア文字検出
		  */
		 public static final int T_GREEK=64;
		 /*
		  * 記号検出(第一水準)
		  */
		 public static final int T_SYMBOL2=256;
		 /*
		  * 漢字検出(第一水準)
		  */
		 public static final int T_JIS1_KANJI=512;
		 /*
		  * 漢字検出(第二水準)
		  */
		 public static final int T_JIS2_KANJI=1024;
		 /*
		  * ASCII記号
		  */
		 public static final int T_ASCII_SYM=4096;

		 /*
		  * 全文字種
		  */
		 public static final int ALL_MOJISHU = (-1);
		 /*
		  * アクセサ無し
		  */
		 private ModeDef(){}
	 }
}
