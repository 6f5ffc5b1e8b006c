package secu.bra;

import java.util.Vector;

import secu.lib.Secu;

public class RACom
{

  /**
   * Receive-data encoding name handed to every BRAProc this object creates; it starts as "EUC_KR"
   * until the setter changes it.
   */
  private String braRcvDataEncoding = "EUC_KR";

  public RACom()
  {
  }

  /**
   * Each operation creates its own BRAProc and copies this value just before sending, so a change
   * here affects only calls made after it.
   */
  public void setBRARcvDataEncoding(String encoding){
    this.braRcvDataEncoding = encoding;
  }

  public String getBRARcvDataEncoding(){
    return this.braRcvDataEncoding;
  }

  /**
   * Registers a new user with request code 2; the returned Vector is exactly what BRAProc.sendData
   * gave back.
   */
  public Vector registerNewUser(String user_name, String ssn, String email,
          String tel_no, String fax_no, String hp_no, String zipcode,
          String addr, String company, String dept, String c_addr,
          String userid, String ename, String user_type, String pol_name,
          String client_ip, String flag, String uptae, String upjong,
          String ceoname, String challenge)
  {
          int BRA_USER_NEW = 2;
          Vector vRsltData = null;
          String RsltString = null;
          Vector vSendData = new Vector();
          // The packet is built once for sending and built again below with "****" as the last
          // argument, so the masked value sits in the same field position as the real one in the
          // log line.
          String strSendPacket = GenRegUser( user_name, ssn, email,
                  tel_no, fax_no, hp_no, zipcode,
                  addr, company, dept, c_addr,
                  userid, ename, user_type, pol_name,
                  client_ip, flag, uptae, upjong, ceoname, challenge);

          // challenge 값은 로그에 남기지 않음
          System.out.println("*** Send messsage = "+ GenRegUser( user_name, ssn, email,
                  tel_no, fax_no, hp_no, zipcode,
                  addr, company, dept, c_addr,
                  userid, ename, user_type, pol_name,
                  client_ip, flag, uptae, upjong, ceoname, "****"));

          vSendData.addElement(strSendPacket);

          // A fresh connection object is made per call and closed right after the single send, so
          // no connection is kept between operations.
          BRAProc braProc = new BRAProc(Secu.RA4);
          braProc.setBRARcvDataEncoding(this.getBRARcvDataEncoding());
          vRsltData = braProc.sendData(BRA_USER_NEW, vSendData);
          braProc.disconnect();

          // The result is turned into a string only for the log line; callers receive the Vector
          // itself.
          RsltString = vRsltData.toString();

          System.out.println("*** Rslt message = " + RsltString);

          return  vRsltData;
  }

  /**
   * Sends a three-field packet (DN, ssn, client IP) with request code 8.
   */
  public Vector registerRenewUser(String user_dn, String ssn, String client_ip)
  {
          int BRA_USER_KEYREC = 8;
          Vector vRsltData = null;
          String RsltString = null;
          Vector vSendData = new Vector();
          String strSendPacket = GenReRegUser( user_dn, ssn, client_ip);

          System.out.println("*** Send messsage = " + strSendPacket);

          vSendData.addElement(strSendPacket);

          BRAProc braProc = new BRAProc(Secu.RA4);
          braProc.setBRARcvDataEncoding(this.getBRARcvDataEncoding());
          vRsltData = braProc.sendData(BRA_USER_KEYREC, vSendData);

          braProc.disconnect();

          RsltString = vRsltData.toString();

          System.out.println("*** Rslt message = "+RsltString);

          return  vRsltData;
  }

  /**
   * Sends an eight-field packet with request code 19; GenIssueUser produces the same field layout
   * that GenKurFlagUpd does, so only the request code tells these two operations apart.
   */
  public Vector registerIssueUser(String user_dn, String user_id,	String ssn,
          String client_ip, String flag, String uptae, String upjong,
          String ceoname)
  {
          int BRA_USER_ISSUE = 19;
          Vector vRsltData = null;
          String RsltString = null;
          Vector vSendData = new Vector();
          String strSendPacket = GenIssueUser( user_dn, user_id, ssn, client_ip, flag, uptae, upjong, ceoname);

          System.out.println("*** Send messsage = " + strSendPacket);

          vSendData.addElement(strSendPacket);
          BRAProc braProc = new BRAProc(Secu.RA4);
          braProc.setBRARcvDataEncoding(this.getBRARcvDataEncoding());
          vRsltData = braProc.sendData(BRA_USER_ISSUE, vSendData);
          braProc.disconnect();

          RsltString = vRsltData.toString();

          System.out.println("*** Rslt message = " + RsltString);

          return vRsltData;

  }

  /**
   * Sends the two-field DN/ssn packet with request code 4.
   */
  public Vector deleteUser(String user_dn, String ssn)
  {

          int BRA_USER_DEL = 4;
          Vector vRsltData = null;
          String  RsltString = null;
          Vector vSendData = new Vector();
          String strSendPacket = DelUser(user_dn, ssn);

          System.out.println("*** Send messsage = " + strSendPacket);

          vSendData.addElement(strSendPacket);
          BRAProc braProc = new BRAProc(Secu.RA4);
          braProc.setBRARcvDataEncoding(this.getBRARcvDataEncoding());
          vRsltData = braProc.sendData(BRA_USER_DEL, vSendData);
          braProc.disconnect();

          RsltString = vRsltData.toString();

          System.out.println("*** Rslt message = " + RsltString);

          return  vRsltData;
  }

  public Vector ViewCertStatus(String user_dn, String ssn)
  {
          int BRA_CERTSTATUS = 20;
          Vector vRsltData = null;
          String RsltString = null;
          Vector vSendData = new Vector();
          String strSendPacket = DelUser(user_dn, ssn);

          System.out.println("*** Send messsage = " +strSendPacket);

          vSendData.addElement(strSendPacket);
          BRAProc braProc = new BRAProc(Secu.RA4);
          braProc.setBRARcvDataEncoding(this.getBRARcvDataEncoding());
          vRsltData = braProc.sendData(BRA_CERTSTATUS, vSendData);
          braProc.disconnect();

          RsltString = vRsltData.toString();

          System.out.println("*** Rslt message = " + RsltString);

          return  vRsltData;

  }

  /**
   * Chooses the request code from service_code, while GenChgCert uses service_code and ReFund to
   * decide the packet's fields.
   */
  public Vector modifyCertStatus(String user_dn, String ssn, String cert_serial,String service_code, String client_ip, String ReFund)
  {

          int BRA_USER_REV = 12;
          int BRA_USER_RECOV = 13;
          int BRA_CODE = 0;
          Vector vRsltData = null;
          String RsltString = null;
          Vector vSendData = new Vector();
          String strSendPacket = GenChgCert( user_dn,  ssn, cert_serial, service_code, client_ip, ReFund);


          // "30" and "40" both map to request code 12 and "41" maps to 13; any other service_code
          // leaves BRA_CODE at 0 and the packet is still sent with that code.
          if (service_code.equals("30")) {             //폐지
                  BRA_CODE = BRA_USER_REV;
          }else if(service_code.equals("40")){       //사용자 폐지
                  BRA_CODE = BRA_USER_REV;
          }else if (service_code.equals("41")) {
              BRA_CODE = BRA_USER_RECOV;
          }

          System.out.println("*** Send messsage = " + strSendPacket);

          vSendData.addElement(strSendPacket);
          BRAProc braProc = new BRAProc(Secu.RA4);
          braProc.setBRARcvDataEncoding(this.getBRARcvDataEncoding());
          vRsltData = braProc.sendData(BRA_CODE, vSendData);
          braProc.disconnect();

          RsltString = vRsltData.toString();

          System.out.println("*** Rslt message = " + RsltString);

          return  vRsltData;

  }

  /**
   * Looks up certificates either by serial (service_code "1", request code 28) or by service_key
   * plus policy_type (service_code "3", request code 29).
   */
  public Vector viewCertificate(String policy_type, String service_code, String service_key)
  {
          int BRA_CERTVIEW_SN = 28;
          int BRA_CERTVIEW_IDN = 29;
          int BRA_CODE = 0;
          Vector vRsltData = null;
          String RsltString = null;
          String strSendPacket = null;
          Vector vSendData = new Vector();

                  // For any other service_code, strSendPacket stays null and BRA_CODE stays 0, and
                  // both are still passed to sendData.
                  if (service_code.equals("1")) {
                          strSendPacket = GenCertViewSn( service_key );
                          BRA_CODE = BRA_CERTVIEW_SN;
                  } else if (service_code.equals("3")) {
                  // service_key goes into GenCertViewIdn's ssn parameter and policy_type into its
                  // type parameter, e.g. ("X", "3", "K") gives "2$K$X".
                  strSendPacket = GenCertViewIdn( service_key, policy_type );
                  BRA_CODE=BRA_CERTVIEW_IDN;
          }

          System.out.println("*** Send messsage = " + strSendPacket);

          vSendData.addElement(strSendPacket);
          BRAProc braProc = new BRAProc(Secu.RA4);
          braProc.setBRARcvDataEncoding(this.getBRARcvDataEncoding());
          vRsltData = braProc.sendData(BRA_CODE, vSendData);
          braProc.disconnect();

          RsltString = vRsltData.toString();

          System.out.println("*** Rslt message = " + RsltString);

          return  vRsltData;

  }

  /**
   * Same eight-field layout as registerIssueUser, sent with request code 26.
   */
  public Vector KurFlagUpd(String user_dn, String user_id,	String ssn, String client_ip, String flag, String uptae, String upjong, String ceoname)
  {

          int BRA_KUR_UPD = 26;
          Vector vRsltData = null;
          String RsltString = null;
          Vector vSendData = new Vector();
          String strSendPacket = GenKurFlagUpd(user_dn, user_id, ssn, client_ip, flag, uptae, upjong, ceoname);

          System.out.println("*** Send messsage = " + strSendPacket);

          vSendData.addElement(strSendPacket);
          BRAProc braProc = new BRAProc(Secu.RA4);
          braProc.setBRARcvDataEncoding(this.getBRARcvDataEncoding());
          vRsltData = braProc.sendData(BRA_KUR_UPD, vSendData);
          braProc.disconnect();

          RsltString = vRsltData.toString();

          System.out.println("*** Rslt message = " + RsltString);

          return  vRsltData;
  }

  /**
   * Reuses the "2$dn$ssn" layout from DelUser with request code 30.
   */
  public Vector ViewCertStatusCertReg(String user_dn, String ssn)
  {

          int BRA_CERTSTATUS_VIEW = 30;
          Vector vRsltData = null;
          String RsltString = null;
          Vector vSendData = new Vector();
          String strSendPacket = DelUser(user_dn, ssn);

          System.out.println("*** Send messsage = " + strSendPacket);

          vSendData.addElement(strSendPacket);
          BRAProc braProc = new BRAProc(Secu.RA4);
          braProc.setBRARcvDataEncoding(this.getBRARcvDataEncoding());
          vRsltData = braProc.sendData(BRA_CERTSTATUS_VIEW, vSendData);
          braProc.disconnect();

          RsltString = vRsltData.toString();

          System.out.println("*** Rslt message = " + RsltString);

          return  vRsltData;

  }

  /**
   * Sends DN and date as a two-field packet with request code 31.
   */
  public Vector UpdBankRepay(String user_dn, String date)
  {

          int BRA_BANK_REPAY = 31;
          Vector vRsltData = null;
          String RsltString = null;
          Vector vSendData = new Vector();
          String strSendPacket = BankRepay(user_dn, date);

          System.out.println("*** Send messsage = " + strSendPacket);

          vSendData.addElement(strSendPacket);
          BRAProc braProc = new BRAProc(Secu.RA4);
          braProc.setBRARcvDataEncoding(this.getBRARcvDataEncoding());
          vRsltData = braProc.sendData(BRA_BANK_REPAY, vSendData);
          braProc.disconnect();

          RsltString = vRsltData.toString();

          System.out.println("*** Rslt message = " + RsltString);

          return  vRsltData;
  }

  //기업 KurFlagUpd 실행
  public Vector KurFlagUpdWooRi(String user_dn, String user_id,	String ssn, String client_ip, String flag, String uptae, String upjong,
                       String ceoname, String email, String jijum)
  {

          // Extends the KurFlagUpd layout with email and jijum as two trailing fields and sends it
          // with request code 32.
          int BRA_KUR_UPD_WOORI = 32;
          Vector vRsltData = null;
          String RsltString = null;
          Vector vSendData = new Vector();
          String strSendPacket = GenKurFlagUpdWooRi(user_dn, user_id, ssn, client_ip, flag, uptae, upjong, ceoname, email, jijum);

          System.out.println("*** Send messsage = " + strSendPacket);

          vSendData.addElement(strSendPacket);
          BRAProc braProc = new BRAProc(Secu.RA4);
          braProc.setBRARcvDataEncoding(this.getBRARcvDataEncoding());
          vRsltData = braProc.sendData(BRA_KUR_UPD_WOORI, vSendData);
          braProc.disconnect();

          RsltString = vRsltData.toString();

          System.out.println("*** Rslt message = " + RsltString);

          return  vRsltData;
  }

  //GEN USER
  public String GenRegUser(String user_name, String ssn,String email, String tel_no, String fax_no, String hp_no,
                           String zipcode, String addr, String company, String dept,
                           String c_addr, String userid, String ename, String user_type,
                           String pol_name, String client_ip, String flag, String uptae, String upjong, String ceoname, String challenge)
  {

          // Builds the new-user packet; no value is escaped, so callers must keep '$' out of every
          // argument or the receiver will see shifted fields.
          StringBuffer sbPacket = new StringBuffer();
          String user = null;


          // "1" or "P" becomes "P" and "2" or "C" becomes "C"; every other value, such as "3" or
          // "p", also falls through to "C". A null user_type throws NullPointerException here.
          if(user_type.equals("1") || user_type.equals("P")){
              user = "P";
          } else if (user_type.equals("2") || user_type.equals("C")){
              user = "C";
          } else{
              user = "C";
          }


          // Field order does not follow parameter order: user_type, pol_name and client_ip come
          // after ename, and challenge is placed between client_ip and flag, so
          // "2$name$ssn$...$client_ip$challenge$flag$uptae$upjong$ceoname" has 21 '$' separators
          // after the leading "2".
          sbPacket.append("2")
                          .append("$").append(user_name).append("$").append(ssn).append("$").append(email).append("$")
                          .append(tel_no).append("$").append(fax_no).append("$").append(hp_no).append("$").append(zipcode)
                                  .append("$").append(addr).append("$").append(company).append("$").append(dept)
                                          .append("$").append(c_addr)
                                          .append("$").append(userid).append("$").append(ename)
                                          .append("$").append(user).append("$").append(pol_name)
                                          .append("$").append(client_ip).append("$").append(challenge)
                                          .append("$").append(flag).append("$").append(uptae)
                                          .append("$").append(upjong).append("$").append(ceoname);

      return sbPacket.toString(); 
      
  }
  //ReGen USER
  public String GenReRegUser(String user_dn, String ssn, String client_ip)
  {

          StringBuffer sbPacket = new StringBuffer();

          sbPacket.append("2")
          .append("$").append(user_dn).append("$").append(ssn)
          .append("$").append(client_ip);

          return sbPacket.toString();

  }

  //GEN CERTREGISTER
  public String GenIssueUser( String user_dn, String user_id, String ssn, String client_ip, String flag, String uptae, String upjong, String ceoname)
  {
          StringBuffer sbPacket = new StringBuffer();

          // Eight values after the leading "2", in parameter order: DN, user ID, ssn, client IP,
          // flag, uptae, upjong, ceoname.
          sbPacket.append("2")
          .append("$").append(user_dn).append("$").append(user_id).append("$").append(ssn)
          .append("$").append(client_ip).append("$").append(flag).append("$").append(uptae)
          .append("$").append(upjong).append("$").append(ceoname);

          return sbPacket.toString();
  }

  public String DelUser( String user_dn, String ssn )
  {

          StringBuffer sbPacket = new StringBuffer();

          // The shortest DN-based packet, e.g. ("cn=a", "123") becomes "2$cn=a$123"; several
          // operations share it and tell themselves apart by request code.
          sbPacket.append("2")
          .append("$").append(user_dn)
          .append("$").append(ssn);

           return sbPacket.toString();
  }


  public String GenChgCert( String user_dn, String ssn, String cert_serial, String service_code, String client_ip, String ReFund )
  {

          StringBuffer sbPacket = new StringBuffer();
          String Reason = null;

          // Reason is "5" for "30" with ReFund "N", "7" for "30" with ReFund "Y", and "6" for
          // "40"; for "30" with any other ReFund value Reason stays null and StringBuffer.append
          // writes the text "null" into that field.
          if(service_code.equals("30") && ReFund.equals("N"))  // 환불 N 일 경우
                  Reason = "5";
          else if(service_code.equals("30") && ReFund.equals("Y"))      // 환불 Y 일경우
            Reason ="7";
         else if(service_code.equals("40"))
            Reason ="6";

          // Only codes "30" and "40" carry the reason field, so those packets have six fields
          // while every other code, including "41", has five: "2$dn$ssn$serial$ip".
          if ( (service_code.equals("30"))|| (service_code.equals("40")) ) {
            sbPacket
                    .append("2")
                  .append("$").append(user_dn).append("$").append(ssn)
                  .append("$").append(cert_serial).append("$").append(Reason).append("$").append(client_ip);

          }else {
                 sbPacket
                 .append("2")
                 .append("$").append(user_dn).append("$").append(ssn)
                 .append("$").append(cert_serial).append("$").append(client_ip);
         }

           return sbPacket.toString();

  }

  public String GenCertViewSn( String serial_no )
  {

          StringBuffer sbPacket = new StringBuffer();

          // Serial lookup packet with a single value, e.g. "ABC" becomes "2$ABC".
          sbPacket.append("2")
          .append("$").append(serial_no);

          return sbPacket.toString();
  }

  public String GenCertViewIdn( String ssn, String type )
  {

          StringBuffer sbPacket = new StringBuffer();

          // ssn comes before type, matching the argument order viewCertificate passes in.
          sbPacket.append("2")
          .append("$").append(ssn)
          .append("$").append(type);

          return sbPacket.toString();
  }

 //GEN KurFlagUpd
  public String GenKurFlagUpd( String user_dn, String user_id, String ssn, String client_ip, String flag, String uptae, String upjong, String ceoname)
  {

          StringBuffer sbPacket = new StringBuffer();

          // Same layout as GenIssueUser; any change to one field order must be judged against the
          // request code the receiver expects.
          sbPacket.append("2")
          .append("$").append(user_dn).append("$").append(user_id).append("$").append(ssn)
          .append("$").append(client_ip).append("$").append(flag).append("$").append(uptae)
          .append("$").append(upjong).append("$").append(ceoname);

          return sbPacket.toString();

  }

  public String BankRepay( String user_dn, String date )
  {

          StringBuffer sbPacket = new StringBuffer();

          // The date is appended as given, with no format check, e.g. ("cn=a", "20xx") becomes
          // "2$cn=a$20xx".
          sbPacket.append("2")
          .append("$").append(user_dn)
          .append("$").append(date);

          return sbPacket.toString();
  }

 //GEN KurFlagUpdWooRi
  public String GenKurFlagUpdWooRi( String user_dn, String user_id, String ssn, String client_ip, String flag, String uptae, String upjong, String ceoname, String email, String jijum)
  {

          StringBuffer sbPacket = new StringBuffer();

          // The GenKurFlagUpd layout with email then jijum appended last, giving ten values after
          // the leading "2".
          sbPacket.append("2")
          .append("$").append(user_dn).append("$").append(user_id).append("$").append(ssn)
          .append("$").append(client_ip).append("$").append(flag).append("$").append(uptae)
          .append("$").append(upjong).append("$").append(ceoname).append("$").append(email)
          .append("$").append(jijum);

          return sbPacket.toString();
  }
}
