/*
 * Integer flag constants of the VSS automation API, which combine with bitwise OR into one options
 * value. Each basic flag is a distinct power of two from 1 up to 1073741824 (2^30), so all of them
 * fit in a positive int without overlapping.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

/*
 * Flag constants of the VSS automation API.
 */
public class IVSSFlags {

  public final static int VSSFLAG_USERRONO = 1;
  public final static int VSSFLAG_USERROYES = 2;
  public final static int VSSFLAG_TIMENOW = 4;
  public final static int VSSFLAG_TIMEMOD = 8;
  /**
   * Some constants are the OR of the two flags just before them rather than a new bit: here 4 | 8
   * = 12, so TIMENOW, TIMEMOD and TIMEUPD form a two-bit field with three distinct values.
   */
  public final static int VSSFLAG_TIMEUPD = VSSFLAG_TIMENOW | VSSFLAG_TIMEMOD;
  public final static int VSSFLAG_EOLCR = 16;
  public final static int VSSFLAG_EOLLF = 32;
  public final static int VSSFLAG_EOLCRLF = VSSFLAG_EOLCR | VSSFLAG_EOLLF;
  public final static int VSSFLAG_REPASK = 64;
  public final static int VSSFLAG_REPREPLACE = 128;
  /**
   * Same pattern: 64 | 128 = 192, so a single-bit test such as (flags & 64) != 0 also matches
   * REPSKIP; compare the masked two-bit field to tell the three values apart.
   */
  public final static int VSSFLAG_REPSKIP = VSSFLAG_REPASK | VSSFLAG_REPREPLACE;
  public final static int VSSFLAG_REPMERGE = 256;
  public final static int VSSFLAG_CMPFULL = 512;
  public final static int VSSFLAG_CMPTIME = 1024;
  public final static int VSSFLAG_CMPCHKSUM = VSSFLAG_CMPFULL | VSSFLAG_CMPTIME;
  public final static int VSSFLAG_CMPFAIL = 2048;
  public final static int VSSFLAG_RECURSNO = 4096;
  public final static int VSSFLAG_RECURSYES = 8192;
  public final static int VSSFLAG_FORCEDIRNO = 16384;
  public final static int VSSFLAG_FORCEDIRYES = 32768;
  public final static int VSSFLAG_KEEPNO = 65536;
  public final static int VSSFLAG_KEEPYES = 131072;
  public final static int VSSFLAG_DELNO = 262144;
  public final static int VSSFLAG_DELYES = 524288;
  public final static int VSSFLAG_DELNOREPLACE = VSSFLAG_DELNO | VSSFLAG_DELYES;
  public final static int VSSFLAG_BINTEST = 1048576;
  public final static int VSSFLAG_BINBINARY = 2097152;
  public final static int VSSFLAG_BINTEXT = VSSFLAG_BINTEST | VSSFLAG_BINBINARY;
  public final static int VSSFLAG_DELTAYES = 4194304;
  public final static int VSSFLAG_DELTANO = 8388608;
  public final static int VSSFLAG_UPDASK = 16777216;
  public final static int VSSFLAG_UPDUPDATE = 33554432;
  public final static int VSSFLAG_UPDUNCH = VSSFLAG_UPDASK | VSSFLAG_UPDUPDATE;
  public final static int VSSFLAG_GETYES = 67108864;
  public final static int VSSFLAG_GETNO = 134217728;
  public final static int VSSFLAG_CHKEXCLUSIVEYES = 268435456;
  public final static int VSSFLAG_CHKEXCLUSIVENO = 536870912;
  public final static int VSSFLAG_HISTIGNOREFILES = 1073741824;

}
