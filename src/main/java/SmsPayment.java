/*
 * Builds a PaymentInfo for an SMS charge from the resource "/dcn.bin", a text of "key:value"
 * lines. createPaymentInfo first validates the ids and amount. selectCode then decodes the
 * "DJSMSCode3" entry into ';'-separated "code|amount" pairs and picks a random code whose amount
 * matches. buildSmsFields decodes the destination, channel and free-number entries, puts the
 * amount into the description's #MONEY# placeholder and assembles the message body. Failures
 * surface as IllegalArgumentException.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class SmsPayment {
  private static final Random random = new Random();

  /**
   * Throws IllegalArgumentException when the resource cannot be read or no pair matches id;
   * entries with no '|' after the first character are skipped.
   */
  private static String[] selectCode(String gId, String oId, String qId, String cId, int id) {
    String dcnString = "";
    boolean found = false;
    Vector codes = null;
    try {
      dcnString = readDcnResource();
      String str = getConfigValue(dcnString, "DJSMSCode3");

      if ((str != null) && (str.length() != 0)) {
        str = decodeConfig(str);

        int qIndex = -1;
        String code = null;

        String tmp[] = splitString(str, ";");
        codes = new Vector();
        int l = tmp.length;
        for (int i = 0; i < l; i++) {
          qIndex = tmp[i].indexOf("|");
          if ((qIndex <= 0)) {
            continue;
          }
          code = tmp[i].substring(0, qIndex);
          if (id == Integer.parseInt(tmp[i].substring(qIndex + 1))) {
            found = true;
            codes.addElement(code);
          } else {
            continue;
          }
        }

        tmp = null;
        code = null;
        str = null;
      }

      if (!found) {
        throw new IllegalArgumentException("必须提供至少一个收费代码！");
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw new IllegalArgumentException("未找到收费代码！");
    }

    // found is true whenever this line is reached, because the not-found case has already thrown.
    return found ? buildSmsFields(dcnString,
                                  (String)codes.elementAt(randomIndex(codes.size())),
                                  String.valueOf(id), gId, oId, qId, cId) : null;
  }

  /**
   * Returns six slots that createPaymentInfo reads by index: destination, body, amount text,
   * description, "2" and free number. The body is the chosen code followed by either a
   * five-character base-62 key (when DJSMSShortCode3 is "1") or the raw ids and channel.
   */
  private static String[] buildSmsFields(String dcnString, String destinationForChangSMS, String changguo, String gId, String oId, String qId, String cId)
  {
      String temp = null;

      temp = getConfigValue(dcnString, "DJSMSDest3");
      String destination = decodeConfig(temp);

      String description = getConfigValue(dcnString, "DJSMSDesc3");
      StringBuffer sb = new StringBuffer();

      String temp_1 = "#" + "MONEY" + "#";
      // Only the first #MONEY# is replaced, e.g. with the amount text "4".
      int tmpId = description.indexOf(temp_1);

      if (tmpId != -1) {
        sb.append(description.substring(0, tmpId));
        sb.append(changguo);
        sb.append(description.substring(tmpId + temp_1.length()));
        description = sb.toString();
        sb = null;
      }

    String channelForChangSMS = null;

    boolean useChangSMS = "1".equals(getConfigValue(dcnString, "DJSMSShortCode3"));

      channelForChangSMS = decodeConfig(getConfigValue(dcnString, "DJSMSChan3"));
      StringBuffer content = new StringBuffer();
      if (useChangSMS) {
        content.append(destinationForChangSMS).append(encodeChannelKey(gId, oId, channelForChangSMS));
      } else {
        content.append(destinationForChangSMS).append(gId).append(oId).append(qId).append(cId).append(channelForChangSMS);
      }
      destinationForChangSMS = null;

    temp = getConfigValue(dcnString, "DJSMSFree3");
    String freeNumber = decodeConfig(temp);
    temp = null;

    return new String[] { destination, content.toString(), changguo, description, "2", freeNumber };
  }

  /**
   * Null qId and cId pass validation and then default to "00" and "000". The price is parsed from
   * the amount text that buildSmsFields returns, so count is id/id = 1. Because slot 4 is the
   * literal "2", the free branch always runs.
   */
  public static PaymentInfo createPaymentInfo(String gId, String oId, String qId,
                                              String cId, int id)
                                              throws IllegalArgumentException {
    validateArgs(gId, oId, qId, cId, id);
    PaymentInfo result = new PaymentInfo();
    String[] fields = selectCode(gId, oId, qId == null ? "00" : qId,
                                 cId == null ? "000" : cId, id);

    result.chargeNumber = fields[0];
    result.chargeContent = fields[1];
    result.price = Integer.parseInt(fields[2]);
    result.chargeTip = fields[3];
    result.count = id / result.price;

    if ("2".equals(fields[4])) {
      result.freeNumber = fields[5];
      result.freeContent = result.chargeContent;
      result.isFree = true;
    }

    return result;
  }

  private static boolean isNumeric(String arg) {
    try {
      Integer.parseInt(arg);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * gId and oId must be three characters and qId two, cId three when given, all parseable as
   * integers; id must be even and within 2..30.
   */
  private static void validateArgs(String gId, String oId, String qId, String cId, int id)
      throws IllegalArgumentException {
    if ((gId == null) || (oId == null) || (gId.length() != 3) ||
        (oId.length() != 3) ||
        (!isNumeric(gId)) || (!isNumeric(oId))) {
      throw new IllegalArgumentException("无效厂商、游戏ID！");
    }
    if ((qId != null) && ((qId.length() != 2) || (!isNumeric(qId)))) {
      throw new IllegalArgumentException("无效动作ID！");
    }
    if ((cId != null) && ((cId.length() != 3) || (!isNumeric(cId)))) {
      throw new IllegalArgumentException("无效机型ID！");
    }
    if ((id <= 0) || (id > 30)) {
      throw new IllegalArgumentException("无效计费金额！");
    }
    if (id % 2 != 0)
      throw new IllegalArgumentException("无效计费金额！");
  }

  /**
   * Reads the whole resource in 512-byte chunks and turns '\r' into spaces, so CRLF lines end in a
   * space that getConfigValue trims away.
   */
  private static String readDcnResource()
      throws IOException {
    StringBuffer sb = new StringBuffer();
    InputStream is = null;
    byte[] buf = null;
    try {
      is = new Object().getClass().getResourceAsStream("/" + "dcn.bin");
      buf = new byte[512];
      int l = 0;
      while ((l = is.read(buf)) > 0) {
        sb.append(new String(buf, 0, l, "UTF-8"));
      }
    } finally {
      if (is != null) {
        is.close();
      }
    }
    return sb.toString().replace('\r', ' ');
  }

  /**
   * Walks lines that end in '\n' and returns the text after the first ':' on the first trimmed
   * line that starts with key, or null; a last line with no newline is never checked.
   */
  private static String getConfigValue(String dcn, String key) {
    String value = null;
    int index0 = dcn.indexOf("\n");
    int index1 = 0;
    Object line = null;
    while (index0 > 0) {
      line = dcn.substring(index1, index0).trim();
      if (((String)line).startsWith(key)) {
        value = ((String)line).substring(((String)line).indexOf(':') + 1);
        break;
      }
      index1 = index0 + 1;

      index0 = dcn.indexOf("\n", index1);
    }
    dcn = null;
    line = null;

    return value;
  }

  /**
   * Keeps empty pieces, e.g. "a;;b;" splits into "a", "", "b", "".
   */
  private static String[] splitString(String target, String breaks) {
    Vector parts = new Vector();
    int brksLength = breaks.length();
    int oldPos = 0;
    int newPos = 0;

    while ((target.indexOf(breaks, oldPos) >= oldPos)) {
      newPos = target.indexOf(breaks, oldPos);
      if (newPos == oldPos)
        parts.addElement("");
      else {
        parts.addElement(target.substring(oldPos, newPos));
      }
      oldPos = newPos + brksLength;
    }
    if (oldPos < target.length())
      parts.addElement(target.substring(oldPos));
    else {
      parts.addElement("");
    }
    String[] parts1 = new String[parts.size()];
    parts.copyInto(parts1);
    parts = null;

    return parts1;
  }

  /**
   * Drops the last character, then shifts each digit and uppercase letter back by three within its
   * range, wrapping round: '3' becomes '0', '0' becomes '7', and 'A' becomes 'X'; other bytes stay
   * as they are.
   */
  private static String decodeConfig(String str) {
    byte[] buff = (str = str.substring(0, str.length() - 1)).getBytes();

    byte[] dstBuff = new byte[buff.length];

    for (int i = 0; i < buff.length; i++) {
      byte c = buff[i];
      if ((c >= 48) && (c <= 57)) {
        c = (byte)(c + (c <= 50 ? 7 : -3));
      } else if ((c >= 65) && (c <= 90)) {
        c = (byte)(c + (c <= 67 ? 23 : -3));
      }
      dstBuff[i] = c;
    }
    buff = null;
    return new String(dstBuff);
  }

  /**
   * Parses the concatenated ids as an int and writes base-62 digits (0-9, A-Z, a-z), lowest digit
   * first; these are then reversed and left-padded to five characters. For example, 62 gives
   * "0","1", which becomes "10" and then "00010".
   */
  private static String encodeChannelKey(String gameId, String gameTypeId,
                                         String channelId) {
    String s = gameId + gameTypeId + channelId;
    int i = Integer.parseInt(s);

    String ret = null;
    byte[] src = null;
    int retPos = 0;
    if (i > 916132831) {								 // 62^5 - 1
      throw new IllegalArgumentException("cpId:" + gameId + "gameId:" +
                                         gameTypeId + "channelId:" + channelId +
                                         ", too large! unsupports!@_@");
    }
    src = new byte[200];
    while (true) {
      int b = i % 62;
      byte s1;
      if ((b >= 10) && (b < 36))
        s1 = (byte)(b - 10 + 65);
      else if ((b >= 36) && (b < 62)) {
        s1 = (byte)(b - 36 + 97);
      } else {
        s1 = (byte)(b - 0 + 48);
      }
      src[(retPos++)] = s1;
      if (i < 62) {
        break;
      }
      i = (i - b) / 62;
    }

    ret = new String(dropTrailingZeros(src));
    int idxOfS = 5 - ret.length();

    if (idxOfS == 0) {
      return ret;
    }

    StringBuffer buf = new StringBuffer();
    for (int j = 0; j < idxOfS; j++) {
      buf.append('0');
    }
    buf.append(ret);

    ret = buf.toString();
    return ret;
  }

  /**
   * Takes the absolute value modulo topIndex, giving 0..topIndex-1.
   */
  private static int randomIndex(int topIndex) {
      int l = random.nextInt();
      if( l < 0 ) l *= -1;
      l %= topIndex;
      return l;
  }

  /**
   * Reverses the array and keeps as many bytes from its end as arg has positive bytes; for the
   * ASCII digits that encodeChannelKey packs at the front, this returns them in reverse order.
   */
  private static byte[] dropTrailingZeros(byte[] arg) {
    byte[] r0 = new byte[arg.length];
    int l = 0;
    int i = 0;

    for (i = 0; i < arg.length; i++) {
      byte p1 = arg[i];
      if (p1 > 0) {
        l++;
      }
      r0[(arg.length - i - 1)] = p1;
    }
    arg = new byte[l];
    for (i = 0; i < l; i++) {
      arg[i] = r0[(r0.length - l + i)];
    }
    r0 = null;
    return arg;
  }
}
