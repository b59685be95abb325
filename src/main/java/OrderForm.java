import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The purchase form: shows the product, the prompt and the charge tip, and on confirm
 * sends the charge message(s) by SMS on its own thread. The result goes to toggler
 * (paid or unpaid) and the game canvas is shown again.
 */
public final class OrderForm extends Form implements CommandListener, Runnable
{
    /** Receives the result: paid or unpaid. */
    public Toggler toggler;

    private MIDlet midlet;
    private Displayable back;
    private String gId;
    private String oId;
    private String qId;
    private String cId;
    private int amount;
    private PaymentInfo info;
    private Command ok;
    private Command cancel;

    public OrderForm(MIDlet midlet, Displayable back, String gId, String oId, String qId, String cId,
            int amount, String name, String prompt, String servicePhone)
    {
        super(name);
        this.midlet = midlet;
        this.back = back;
        this.gId = gId;
        this.oId = oId;
        this.qId = qId;
        this.cId = cId;
        this.amount = amount;
        try
        {
            // resume an unfinished order, otherwise start a new one
            info = SaveStore.loadSave(gId, oId, qId, cId, amount);
            if (info == null || info.sentCount >= amount || info.chargeNumber.length() == 0)
            {
                info = SmsPayment.createPaymentInfo(gId, oId, qId, cId, amount);
            }
            append(prompt + info.chargeTip);
            ok = new Command("确定", Command.OK, 1);
            addCommand(ok);
        } catch (Exception e)
        {
            info = null;
            append(prompt);
            append(e.getMessage() != null ? e.getMessage() : "计费信息读取失败");
        }
        append("客服电话：" + servicePhone);
        cancel = new Command("返回", Command.BACK, 1);
        addCommand(cancel);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == ok)
        {
            removeCommand(ok);
            removeCommand(cancel);
            append("正在发送…");
            new Thread(this).start();
        } else if (c == cancel)
        {
            finish(false, null);
        }
    }

    /** Sends the order; each attempt is recorded, so an unfinished order is resumed. */
    public void run()
    {
        boolean paid = false;
        try
        {
            boolean sent = true;
            for (int i = 0; sent && i < info.count && info.sentCount < amount; i++)
            {
                MessageConnection conn = null;
                try
                {
                    conn = (MessageConnection) Connector.open("sms://" + info.chargeNumber);
                    TextMessage m = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                    m.setPayloadText(info.chargeContent);
                    conn.send(m);
                    info.sentCount += info.price;
                } catch (Throwable e)
                {
                    info.failCount++;
                    sent = false;
                }
                try
                {
                    if (conn != null)
                        conn.close();
                } catch (Throwable e)
                {
                }
                info.timestamp = System.currentTimeMillis();
                SaveStore.saveSave(info, gId, oId, qId, cId, amount);
            }
            paid = info.sentCount >= amount;
        } catch (Throwable e)
        {
            paid = false;
        }
        finish(paid, paid ? null : new Alert(getTitle(), "短信发送失败，购买未完成。", null, AlertType.ERROR));
    }

    /** Hands the result to the game and shows it again, after the report if one is given. */
    private void finish(boolean paid, Alert report)
    {
        try
        {
            toggler.setEnabled(paid);
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        if (report != null)
        {
            report.setTimeout(Alert.FOREVER);    // stays until the player has read it
            Display.getDisplay(midlet).setCurrent(report, back);
        }
        else
            Display.getDisplay(midlet).setCurrent(back);
    }
}
