package secu.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class StringUtil {

  /**
   * Line width used by insertNewLine and so by convCertificate.
   */
  private static final int REC_LINE_LEN = 64;
  private static final String LT = "&lt;";
  private static final String GT = "&gt;";
  private static final String QUOT = "&quot;";
  private static final String AMP = "&amp;";
  /**
   * Element 0 goes before the link target and element 1 closes the href attribute and opens the
   * link text; E_ANC then closes the element.
   */
  private static final String []S_ANC = {"<a href=\"", "\">"};
  private static final String E_ANC = "</a>";
  private static final String RN = "\r\n";
  private static final String N = "\n";
  private static final String NULLS = "";
  private static final String SPACE = " ";
  private static final String HTML_SPACE = "&nbsp;";

  private static final String CERT_HEADER = "-----BEGIN CERTIFICATE-----";
  private static final String CERT_FOOTER = "-----END CERTIFICATE-----";

  public static String insertNewLine(String strOrg){
    if(strOrg == null || NULLS.equals(strOrg)){
      return NULLS;
    }
    // A newline follows every 64th character, and a last one closes a partial final line. Length
    // 130 gives breaks after 64, 128 and 130 (three lines), while length 64 gives a single
    // trailing newline.
    int iLen = strOrg.length();
    StringBuffer strBuf = new StringBuffer();

    int i = 1;
    for(i=1; i<=iLen; i++){
      strBuf.append(strOrg.charAt(i-1));
      if(i % REC_LINE_LEN == 0){
        strBuf.append(N);
      }
    }
    if(iLen % REC_LINE_LEN != 0){
      strBuf.append(N);
    }
    return strBuf.toString();
  }

  public static String convCertificate(String strCert){
    try{
      // Header and footer are cut by length alone, with no check that the text really starts or
      // ends with them, so the input must be header, body and footer with nothing around them.
      // Input that is too short or null throws, and the catch below turns that into null.
      strCert = strCert.substring(CERT_HEADER.length());
      strCert = strCert.substring(0, strCert.length()-CERT_FOOTER.length());

      return CERT_HEADER+insertNewLine(strCert)+CERT_FOOTER;
    }catch(Exception e){
    }
    return null;
  }

  public static String chngNewLine(String strOrg){
    if(strOrg == null)
      return NULLS;
    StringBuffer strBuf = new StringBuffer();
    // Each line feed becomes the two characters backslash and n, so the result holds no real line
    // breaks; other characters are copied unchanged.
    for(int i=0; i<strOrg.length(); i++){
      if(strOrg.charAt(i) == '\n'){
        strBuf.append("\\n");
      }else{
        strBuf.append(strOrg.charAt(i));
      }
    }
    return strBuf.toString();
  }

  public static String chngNewLine2(String strOrg){
    if(strOrg == null)
      return NULLS;
    StringBuffer strBuf = new StringBuffer();
    int iChr = 0;
    for(int i=0; i<strOrg.length(); i++){
      iChr = strOrg.charAt(i);
      // Line feeds are kept and every carriage return is dropped, so CRLF becomes LF and a lone CR
      // disappears.
      if(iChr == '\n'){
        strBuf.append(N);
      }else if(iChr == '\r'){
        // carriage returns are dropped
      }else{
        strBuf.append(strOrg.charAt(i));
      }
    }
    return strBuf.toString();
  }

  public static String eraseNewLine(String strOrg){
    if(strOrg == null) return NULLS;
    StringBuffer strBuf = new StringBuffer();
    int iChr = 0;
    for(int i=0; i < strOrg.length(); i++){
      iChr = strOrg.charAt(i);
      // Both CR and LF are removed, which joins all lines with no separator: "a\r\nb" becomes
      // "ab".
      if(iChr == '\n' || iChr == '\r'){
        continue;
      }else{
        strBuf.append(strOrg.charAt(i));
      }
    }
    return strBuf.toString();
  }


   public static Vector parseString(String data, String chr){
        Vector v = new Vector(1,1);
        int i = 0, j = 0;
        // Null data throws before this test. Blank data or a delimiter that is not exactly one
        // character gives an empty vector.
        if(data.trim().equals("") || chr.length() != 1) {
            return v;
        }

        try{
            // A segment is added only when a delimiter ends it, so text after the last delimiter
            // is not collected: "a,b,c" gives "a" and "b", and "a,,b," gives "a", "" and "b".
            for(i = 0; i<data.length(); i++){
                if (data.charAt(i) == chr.charAt(0)) {
                    v.addElement(data.substring(j,i));
                    j = i + 1;
                }
            }

            return v;
        }catch(ArrayIndexOutOfBoundsException ae){
            return new Vector(1,1);
        }
    }



   public static String u2k(String Unicodestr){
       if(Unicodestr == null) return null;
       try{
          // Each char is taken as one ISO-8859-1 byte (chars above 0xFF become '?'), and those
          // bytes are decoded as KSC5601. When the charset is not available or anything else
          // fails, the input is returned unchanged.
          return  new String (Unicodestr.getBytes("8859_1"), "KSC5601");
       } catch (UnsupportedEncodingException uee) {
          return Unicodestr;
       } catch (Exception e) {
          return Unicodestr;
       }
   }

   public static String readFileInChr(String strFileName) {
       StringBuffer strBuffer = new StringBuffer("");
        int iChr;
        int iStrLen = 0;
        try {
            File fileLoc = new File(strFileName);
            // A missing file yields the literal text "File not Found", and a read failure yields
            // "Error", in place of contents.
            if(fileLoc.exists() == false){
                System.out.println("readFile (" + strFileName + ") is not found.");
                return "File not Found";
            }
            FileInputStream in = new FileInputStream(fileLoc);

            // Bytes are read one at a time and each is cast straight to a char, so every byte
            // becomes one char from 0 to 255 and no charset decoding takes place.
            while((iChr = in.read()) != -1){
                iStrLen++;
                strBuffer.append((char)iChr);
            }
            in.close();
            System.out.println("\n## Source Total Len=[" + iStrLen + "]");
        }catch(FileNotFoundException e) {
            return "Error";
        }catch(IOException ie){
            return "Error";
        }

        return strBuffer.toString();
    }

   public static String readFileInLine(String strFileName) {

       byte[] buffer = new byte[1000];
       int readLen = 0;

       try {
            File fileLoc = new File(strFileName);
            if(fileLoc.exists() == false){
                System.out.println("readFile (" + strFileName + ") is not found.");
                return "File not Found";
            }
            FileInputStream fi = new FileInputStream(strFileName);
            // Only a single read into the 1000-byte buffer is made, so at most 1000 bytes are
            // returned. At end of file read gives -1, which Math.max turns into an empty string.
            // Bytes are decoded with the platform default charset.
            readLen = fi.read(buffer);
            System.out.println(new String(buffer, 0, Math.max(readLen, 0)));
            fi.close();
        }catch(FileNotFoundException e) {
            return "Error";
        }catch(IOException ie){
            return "Error";
        }

        return new String(buffer, 0, Math.max(readLen, 0));
    }

    public static byte[] readFileInByte(String strFileName){
      try{
        File fileLoc = new File(strFileName);
            if(fileLoc.exists() == false){
          System.out.println("readFile (" + strFileName + ") is not found.");
          return null;
            }
            FileInputStream fi = new FileInputStream(strFileName);
        // The array is sized from available() and filled by one read call. Null is returned for a
        // missing file or an I/O failure.
        byte[] buf = new byte[fi.available()];
          fi.read(buf);
          fi.close();
        return buf;
      }catch(FileNotFoundException e) {
        return null;
      }catch(IOException ie){
        return null;
      }

    }
    public static byte[] readFileInByte(File fileLoc){
      try{
            // Same as the name-based overload, but takes a File and prints no path.
            if(!fileLoc.exists()){
          System.out.println("readFile is not found.");
          return null;
            }
            FileInputStream fi = new FileInputStream(fileLoc);
        byte[] buf = new byte[fi.available()];
          fi.read(buf);
          fi.close();
        return buf;
      }catch(FileNotFoundException e) {
        return null;
      }catch(IOException ie){
        return null;
      }

    }
  public static final String funcText2Entity2(String ostr){
        StringBuffer tmp = new StringBuffer();
        if(ostr == null ) {
            ostr = ""; }
        int olen = ostr.length();
        int index = 0;
        int tmpIndex = 0;
        boolean endAnchor = false;
        StringBuffer sAddr = new StringBuffer();


        for(int i = 0; i < olen;i++){
            endAnchor = false;
            if(ostr.charAt(i) == '<') {
              tmp.append(LT);
            }
            else if(ostr.charAt(i) == '>')
              tmp.append(GT);
            else if(ostr.charAt(i) =='"')
              tmp.append(QUOT);
            else if(ostr.charAt(i) =='&')
              tmp.append(AMP);
            else if(ostr.charAt(i) == ' '){
                // Only a space followed by another space becomes &nbsp;, so a run of n spaces
                // gives n-1 &nbsp; and one plain space. Example: "a   b" gives "a&nbsp;&nbsp; b".
                if( i+1 < olen && ostr.charAt(i+1) == ' ')
                  tmp.append(HTML_SPACE);
                else
                  tmp.append(ostr.charAt(i));
            }
            else if(ostr.charAt(i) == '\n'){
                tmp.append(Tag.BR);
            }
            else if(ostr.charAt(i) == '\r')
              tmp.append(" ");
            else if(ostr.charAt(i) == 'h' || ostr.charAt(i) == 'H'){
              if(i+6 < olen){
                sAddr = new StringBuffer();
                if( (ostr.charAt(i+1) == 't' || ostr.charAt(i+1) == 'T') &&
                    (ostr.charAt(i+2) == 't' || ostr.charAt(i+2) == 'T') &&
                    (ostr.charAt(i+3) == 'p' || ostr.charAt(i+3) == 'P') &&
                    ostr.charAt(i+4) == ':' &&
                    ostr.charAt(i+5) == '/' &&
                    ostr.charAt(i+6) == '/' ){
                    // wrap the URL up to the next delimiter in an anchor
                    tmp.append(S_ANC[0]);
                    tmpIndex = 0;
                    while(true){
                      // The address ends at the end of the string or at the first space, LF, CR or
                      // ')'. The loop always stops because i+tmpIndex reaching olen is checked
                      // first.
                      if( i+tmpIndex == olen || ostr.charAt(i+tmpIndex) == ' ' || ostr.charAt(i+tmpIndex)  == '\n'
                      || ostr.charAt(i+tmpIndex) == '\r' || ostr.charAt(i+tmpIndex) == ')'){
                        endAnchor = true;
                      }
                      if(endAnchor) break;
                      sAddr.append(ostr.charAt(i+tmpIndex));
                      tmpIndex++;
                    }
                    // The collected address is escaped once and used both as the href value and as
                    // the visible link text.
                    String encodedAddr = encodeMarkupChars(sAddr);
                    tmp.append(encodedAddr);
                    tmp.append(S_ANC[1]);
                    tmp.append(encodedAddr);
                    tmp.append(E_ANC);
                    i = i+tmpIndex-1;
                }else
                  tmp.append(ostr.charAt(i));
              }else
                tmp.append(ostr.charAt(i));
            }else
              tmp.append(ostr.charAt(i));

        }

        return tmp.toString();
    }
  /**
   * Applies only the four markup escapes. Spaces and line breaks need no handling because the
   * address loop stops before them.
   */
  private static String encodeMarkupChars(CharSequence src){
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < src.length(); i++){
            char c = src.charAt(i);
            if(c == '<') buf.append(LT);
            else if(c == '>') buf.append(GT);
            else if(c == '"') buf.append(QUOT);
            else if(c == '&') buf.append(AMP);
            else buf.append(c);
        }
        return buf.toString();
    }
  public static final String removeChars(String ostr, String str){
        if(ostr == null)
            return null ;
        int olen = ostr.length();
        // A null str throws here.
        int len = str.length();
        int index = 0;
        int lindex= 0;
        StringBuffer temp = new StringBuffer();

        while(true){
            // Occurrences are removed left to right without overlap. Example: removing "aa" from
            // "aaa" leaves "a". An empty str removes nothing.
            index = ostr.indexOf(str, lindex);
            if(index < 0 || len == 0)
                break;
            for(int i = lindex; i < index; i++)
                temp.append(ostr.charAt(i));
            lindex = index + len;
        }
         for(int i = lindex; i < olen; i++)
                temp.append(ostr.charAt(i));
        return temp.toString();
    }
      public static final String changeChars(String ostr, String str1, String str2){
        if(ostr == null) return null ;
        int olen = ostr.length();
        // Matches are replaced left to right without overlap, so replacing "aa" with "b" in "aaa"
        // gives "ba". A null str1 or str2 throws.
        int len1 = str1.length();
        int len2 = str2.length();
        int index = 0;
        int lindex = 0;
        StringBuffer temp = new StringBuffer() ;

        // When there is no match, or str1 is empty, the same String instance is returned.
        if(len1 == 0 || ostr.indexOf(str1) < 0) return ostr;

        while(true){
            index = ostr.indexOf(str1, lindex);
            if(index < 0)
                break;
            for(int i = lindex; i < index; i++){
                temp.append(ostr.charAt(i));
            }
            temp.append(str2);
            lindex = index + len1;
        }
        for(int i = lindex; i < olen; i++)
                temp.append(ostr.charAt(i));
        return temp.toString();
    }
  public static final String changeRN2N(String ostr){
    // Only CR LF pairs are turned into LF; a lone CR is kept, unlike in chngNewLine2.
    return changeChars(ostr, RN, N);
  }
  public static final String changeSQ2DQ(String ostr){
        StringBuffer tmp = new StringBuffer();

        if(ostr == null )
            ostr = NULLS;
        for(int i = 0; i < ostr.length() ; i++){
            // Every single quote is doubled and nothing else changes, so "it's" becomes "it''s";
            // null input gives "".
            if(ostr.charAt(i) == '\'') { tmp.append('\''); tmp.append('\''); }
            else tmp.append(ostr.charAt(i));
        }
        return tmp.toString();
    }
  public static final String funcText2Entity(String ostr){
        StringBuffer tmp = new StringBuffer();
        if(ostr == null )
            ostr = NULLS;
        int olen = ostr.length();

        // Escapes <, >, " and & as entities, turns LF into Tag.BR and CR into a space. A space
        // becomes &nbsp; only when another space follows, so a run of three spaces gives two
        // &nbsp; and one plain space.
        for(int i = 0; i < olen;i++){
             if(ostr.charAt(i) == '<'){
                 tmp.append(LT);
            }else if(ostr.charAt(i) == '>'){
                 tmp.append(GT);
            }else if(ostr.charAt(i) =='"'){
                 tmp.append(QUOT);
            }else if(ostr.charAt(i) =='&'){
                 tmp.append(AMP);
            }else if(ostr.charAt(i) == ' '){
              if( i+1 < olen && ostr.charAt(i+1) == ' ')
                tmp.append(HTML_SPACE);
              else
                tmp.append(ostr.charAt(i));
            }
            else if(ostr.charAt(i) == '\n'){
              tmp.append(Tag.BR);
            }
            else if(ostr.charAt(i) == '\r'){
              tmp.append(SPACE);
            }
            else tmp.append(ostr.charAt(i));
        }


        return tmp.toString();
    }
  public static final String fillSpace(String ostr, int fieldLeng){
    // A null ostr throws here.
    StringBuffer temp = new StringBuffer(ostr);

    int olen = ostr.length();

    // Pads on the right only and never truncates: ("ab", 5) gives "ab   ", and a string already
    // that long or longer is returned as is.
    if(olen >= fieldLeng)
      return ostr;
    for(int i = 0; i < fieldLeng-olen; i++)
        temp.append(' ');
    return temp.toString();
  }
  public static final boolean contains(String ostr, char ch){
        int index  = ostr.indexOf(ch);
        if(index >= 0) return true;

    return false;
    }
  public static final boolean contains(String ostr, String str){
    int index = ostr.indexOf(str);
    if(index >= 0) return true;

    return false;
    }
  public static final boolean matches(String ostr, char ch, int pos){
    // A pos outside 0 to length-1 throws StringIndexOutOfBoundsException instead of returning
    // false.
    if( ostr.charAt(pos) == ch)
      return true;
    return false;
  }
  public static final String before(String ostr, String str, int start){
    int index = 0;

       // Returns the text from start up to the next match of str, or null when there is none:
       // ("key=val", "=", 0) gives "key".
       index = ostr.indexOf(str, start);
       if( index >= 0)
        return ostr.substring(start,index);

    return null;
    }
  public static final String before(String ostr, char ch, int start){
        int olen = ostr.length();
        // A start past the end returns the whole string instead of null.
        if(start > olen) return ostr;
        int index  = ostr.indexOf(ch, start);
        if(index >= 0) return ostr.substring(start,index);

     return null;
    }
  public static final String beforeRXwhite(String ostr){
    int olen  = ostr.length();

    // Only indices 0 to olen-3 are scanned, so whitespace in the last two characters is never
    // seen, and a string shorter than three always gives null. The prefix before the first space,
    // LF, tab or CR in that range is returned.
    for(int i = 0; i < olen-2; i++){
       if( ostr.charAt(i) == 0x20 )
           return ostr.substring(0,i);
       if( ostr.charAt(i) == 0x0A )
           return ostr.substring(0,i);
       if( ostr.charAt(i) == 0x09 )
           return ostr.substring(0,i);
       if( ostr.charAt(i) == 0x0D )
           return ostr.substring(0,i);
       if( ostr.charAt(i) == 0x0A )
           return ostr.substring(0,i);
    }
    return null;
  }
  public static final String after(String ostr, String str, int start){
    int len  = str.length();
    int index = 0;

    // The search starts at start, but the result runs from just after the match to the end and is
    // not limited by start: ("a=b=c", "=", 2) gives "c".
    index = ostr.indexOf(str, start);
    if( index >= 0)
      return ostr.substring(index+len);

    return null;
    }
  public static final String after(String ostr, char ch, int start){
    int olen = ostr.length();
    int index = 0;
    // As in before, a start past the end returns the whole string.
    if(start > olen) return ostr;

    index  = ostr.indexOf( ch, start );

    if( index >= 0)
      return ostr.substring(index+1);

    return null;
  }
  public static final String afterRXwhite(String ostr){
    String st = null;

    // Separators are tried in a fixed order, each over the whole string, so this is not the text
    // after the first whitespace. A space wins even if a tab comes earlier: "a\tb c" gives "c".
    // Form feed is included here but not in beforeRXwhite.
    st = after(ostr, ' ', 0);
    if (st != null)  return st;
    st = after(ostr, '\n', 0);
    if (st != null)  return st;
    st = after(ostr, '\t', 0);
    if (st != null)  return st;
    st = after(ostr, '\r', 0);
    if (st != null)  return st;
    st = after(ostr, '\f', 0);
    if (st != null)  return st;

    return null;
  }

  public static String getNullToBrTag(String obj){

    // Null and empty both map to the tag "<BR>"; any other value is returned unchanged.
    if (obj == null || obj.equals("")){

      return "<BR>";
    }
    else return obj;

  }
    public static String addPrefix(String prefix, int length, String ostr){
       StringBuffer sb = new StringBuffer();
       if(ostr == null)
         return ostr;
       int oLen = ostr.length();
       // The prefix is added (length - ostr length) times whatever its own length, so only a
       // one-character prefix yields exactly length characters: ("0", 5, "42") gives "00042",
       // while ("ab", 4, "x") gives "ababab" followed by "x". A string already at least length
       // long is returned unchanged.
       for(int i=0; i<length-oLen; i++){
         sb.append(prefix);
       }
       sb.append(ostr);

       return sb.toString();
    }
   /**
    * Fragments for assembling HTML. Two-element arrays hold the text before and after the
    * attributes or value to be inserted, and INPUT has three parts: its type goes between the
    * first two and further attributes before the last.
    */
   public static class Tag{
     public static final String []ANCHOR_S = { "<A ", ">" };
     public static final String ANCHOR_E = "</A>";
     public static final String []FORM_S = { "<FORM ", ">" };
     public static final String FORM_E = "</FORM>";
     public static final String []IFRAME_S = { "<IFRAME ", ">" };
     public static final String IFRAME_E = "</IFRAME>";
     public static final String []IMG = { "<IMG ", ">" };
     public static final String []INPUT = { "<INPUT type=\"", "\" ", ">" };
     public static final String BR = "<BR>";
     public static final String P = "<P>";
     public static final String B_S = "<B>";
     public static final String B_E = "</B>";
     public static final String []FONT_S = { "<FONT ", ">" };
     public static final String FONT_E = "</FONT>";
     public static final String []DIV_S = { "<DIV ", ">" };
     public static final String DIV_E = "</DIV>";
     public static final String HTML_S = "<HTML>";
     public static final String HTML_E = "</HTML>";
     public static final String HEAD_S = "<HEAD>";
     public static final String HEAD_E = "</HEAD>";
     public static final String TITLE_S = "<TITLE>";
     public static final String TITLE_E = "</TITLE>";
     public static final String JAVASCRIPT_S = "<SCRIPT LANGUAGE=\"JavaScript\">";
     public static final String VBSCRIPT_S = "<SCRIPT LANGUAGE=\"VBScript\">";
     public static final String SCRIPT_E = "</SCRIPT>";
     public static final String []BODY_S = { "<BODY ", ">" };
     public static final String BODY_E = "</BODY>";
     public static final String []TR_S = { "<TR ", ">" };
     public static final String TR_E = "</TR>";
     public static final String []TD_S = { "<TD ", ">" };
     public static final String TD_E = "</TD>";
     public static final String []SELECT_S = { "<SELECT ", ">" };
     public static final String SELECT_E = "</SELECT>";
     public static final String []OPTION_S = { "<OPTION ", ">" };
     public static final String OPTION_E = "</OPTION>";
     public static final String []TABLE_S = { "<TABLE ", ">" };
     public static final String TABLE_E = "</TABLE>";
     public static final String []TEXTAREA_S = { "<TEXTAREA ", ">" };
     public static final String TEXTAREA_E = "</TEXTAREA>";
     public static final String CENTER_S = "<CENTER>";
     public static final String CENTER_E = "</CENTER>";
     /**
      * Each attribute pair opens name=" and closes with a quote and a space, so several attributes
      * can be joined one after another inside an opening tag.
      */
     public static final String []NAME = { "name=\"" , "\" "};
     public static final String []HREF = { "href=\"" , "\" "};
     public static final String []ACTION = { "action=\"" , "\" "};
     public static final String []METHOD = { "method=\"" , "\" "};
     public static final String []VALUE = { "value=\"" , "\" "};
     public static final String []SRC = { "src=\"" , "\" "};
     public static final String []BORDER = { "border=\"" , "\" "};
     public static final String []WIDTH = { "width=\"" , "\" "};
     public static final String []HEIGHT = { "height=\"" , "\" "};
     public static final String []ALIGN = { "align=\"" , "\" "};
     public static final String []VALIGN = { "valign=\"" , "\" "};
     public static final String []BGCOLOR = { "bgcolor=\"" , "\" "};
     public static final String []TARGET = { "target=\"" , "\" "};

     public static final String CHECKED = "checked";

   }

    public static String []fullIndex(String str){
        StringIndexer si = new StringIndexer(str);
        StringIntHashtable sih = new StringIntHashtable();
        String []tokens = null;
        String []inds = null;
        String []indexes = null;

        // Every token from the indexer is broken into all its substrings of two or more
        // characters, and each one is counted in upper case, so "Ab" and "AB" share a key.
        tokens = si.getIndexes();
        for(int i = 0; i < tokens.length; i++){
            inds = getIndexes(tokens[i]);
            for(int j = 0; j < inds.length; j++)
                replaceIndex(sih, inds[j]);
        }
        // Only the distinct upper-case keys are returned; the counts kept in sih are not part of
        // the result.
        indexes = sih.keys();
        return indexes;
    }

    // all substrings of the word with length two or more
    private static String []getIndexes(String word){
        if(word == null) return new String[0];
        String []indexes = null;
        Vector vec = new Vector();
        int wordLen = word.length();

        // A word of length n gives n(n-1)/2 substrings, duplicates included: "abab" gives AB, ABA,
        // ABAB, BA, BAB and AB again, six in all. A word of fewer than two characters gives none.
        for(int i = 0; i < wordLen-1; i++){
            for(int j = i+2; j <= wordLen; j++){
                vec.addElement(new String(word.substring(i,j)));
            }
        }
        indexes = new String[vec.size()];
        vec.copyInto(indexes);
        vec.clear(); vec = null;
        return indexes;
    }

    private static void replaceIndex(StringIntHashtable sih, String key){
        int cnt = 0;
        String upperKey = key.toUpperCase();
        // The first sighting stores 0 and each repeat adds 1, so the stored value is the
        // occurrence count minus one: "AB" from "abab" ends at 1.
        if(sih.containsKey(upperKey)){
            cnt = sih.get(upperKey)+1;
            sih.remove(upperKey);
        }
        else    cnt = 0;
        sih.put(upperKey, cnt);
    }

}
