/**
 * Plain holder for one SMS charge: charge and free numbers, message texts, message count, unit
 * price and a free-message flag, plus send counters and a timestamp. SmsPayment.createPaymentInfo
 * fills the charge fields, and toString renders them as labelled lines, one per value.
 */
public final class PaymentInfo
{
  public String freeNumber = "";
  public String freeContent = "";
  public String chargeNumber = "";
  public String chargeContent = "";
  public String chargeTip = "";

  public int count;

  public int price;

  public boolean isFree;

  public int sentCount = 0;
  public int failCount = 0;
  public long timestamp;

  public final String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(new StringBuffer().append("免费号码:").append(freeNumber).append("\n").toString());
    buf.append(new StringBuffer().append("免费内容:").append(freeContent).append("\n").toString());
    buf.append(new StringBuffer().append("收费号码:").append(chargeNumber).append("\n").toString());
    buf.append(new StringBuffer().append("收费内容:").append(chargeContent).append("\n").toString());
    buf.append(new StringBuffer().append("收费条数:").append(count).append("\n").toString());
    buf.append(new StringBuffer().append("收费单价:").append(price).append("\n").toString());
    buf.append(new StringBuffer().append("收费提示语:").append(chargeTip).append("\n\n").toString());
    return buf.toString();
  }
}
