/*
 * Serves as the shared base for game screens: a random loading tip with a repaint timer, a timed
 * elapsed-time readout, an animated message box and quantity picker, an about/tutorial pager,
 * full-screen fades, a drifting cloud backdrop and a purchase flow. All drawing goes through the
 * `graphics` field, and UI work goes through named layers ("mb", "g0", "about", "tuto", "sms")
 * that ResourceManager looks up. The `progress` counter is shared by the message-box opening
 * animation and the fades, so only one should run at a time. The static `boxType` is shared by
 * every screen: it is -1 after a box closes and is read by isConfirmed. Subclasses supply the
 * drawing, reply handling and command dispatch that onCommand receives when a flow ends.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends GameCanvas2{

	//游戏提示
	private static String currentTip = "";
	/**
	 * Read only by randomizeTip, which copies one entry into currentTip for paintTip to draw.
	 */
	public static final String[] tips = {
		"红色炸弹可以跟踪并攻击离你最近的目标。", 
		"紫色炸弹直接攻击当前排名第一的对手。",  
		"无敌护盾可以抵消一切敌对攻击。", 
		"氮气加速能瞬间提高你的卡丁车速度。",  
		"扔出的炸弹能炸飞踩中的车手。", 
		"迷眼云雾能让车手看不清前进的道路。", 
		"反向诅咒能让对手的操作左右相反。", 
		"减速闪电能让所有对手速度降低。", 
		"冰冻炸弹能让其它所有对手被原地冻住。",
		"无敌护盾可以解除反向诅咒效果。",
		"读取存档后开始新游戏金钱和星石保留。",
		"小星石可以合成普通星石。",
		"普通星石可以合成大星石。",
		"大星石可以合成极品星石。",
		"多彩星石的属性非常好，值得合成。"
	};
			
	//图形环境
	public Graphics graphics;
				
	//计时器
	private Timer timer;
	private TimerTask timerTask;
	
	/**
	 * Marks both that the tip is drawn and that the repaint timer is scheduled; startTimer and
	 * stopTimer keep the two in step.
	 */
	private boolean tipVisible;
	
	//通用流程控制
	public byte tutorialStep;
	public byte returnState;
	public byte initialState;
	/**
	 * Static, so every screen sees the same box: 0 shows text with one button, 1 shows text with
	 * two buttons, 2 is the quantity picker, and -1 means closed.
	 */
	public static byte boxType;
	public byte transitionType;
	public byte slot;
	public byte smsStage;
	/**
	 * 1 while the message box is widening, 0 once it is fully open and taking keys.
	 */
	private byte phase;
	
	//通用变量
	public short transitionLength;
	public short promptIndex;
	public short itemId;
	public byte trackIndex;
	public byte lives;
	private byte itemCount;
	public byte gameMode;
	public byte raceType;
	public byte selectedItem;
	public byte columnCount;
	public byte rowCount;
	/**
	 * Milliseconds elapsed in the current animation; both the message-box opening and the fades
	 * add to it.
	 */
	public short progress;
	/**
	 * Target width of the message box, always set to 161 by the two openers.
	 */
	private int panelWidth;
	
	/**
	 * One {x, y} pair per cloud block; drawClouds changes these in place on every call.
	 */
	public int[][] cloudPositions;
	public int cloudRows;
	public int cloudCols;
	public Image[] cloudImages;

	/**
	 * The pick uses randomNonNegative over the array length, so any entry can be chosen.
	 */
	public static void randomizeTip() {
		currentTip = null;
		currentTip = tips[randomNonNegative(tips.length)];
	}

	public abstract boolean processReply(byte[] data);
	public abstract void paintFrame(int dt);
	
	/**
	 * Paint methods dereference `graphics`, so it must be set again before playTransition,
	 * drawClouds or updateTutorial runs.
	 */
	public void releaseGraphics() {
		graphics = null;
		System.gc();
	}
	
	/**
	 * Splits a millisecond count into minutes, zero-padded seconds and zero-padded milliseconds,
	 * and writes them into controls st1 to st3. For example, 75043 becomes "1", "15" and "043".
	 */
	public static void showElapsedTime(WidgetGroup sprite, int millis) {

		String minText = "0", secText = "00", msText = "000";

		int ms=0;
		int sec=0;
		int min=0;

		// Zero or a negative count leaves the defaults "0", "00" and "000".
		if (millis > 0) {

			ms = millis % 1000;
			sec = millis / 1000 % 60;
			min = millis / 1000 / 60;
			if (ms < 10) {
				msText = "00" + ms;
			} else if (ms < 100) {
				msText = "0" + ms;
			} else {
				msText = "" + ms;
			}
			if (sec < 10) {
				secText = "0" + sec;
			} else {
				secText = "" + sec;
			}
			// Minutes are not wrapped or padded, so 60 minutes or more simply shows a longer
			// number.
			minText = "" + min;

		}
		//分
		sprite.getControl("st1").setDigits(147, minText, 12, 12);
		sprite.getControl("st1").setDrawMode(1);
		//秒
		sprite.getControl("st2").setDigits(147, secText, 12, 12);
		sprite.getControl("st2").setDrawMode(1);
		//毫秒
		sprite.getControl("st3").setDigits(147, msText, 12, 12);
		sprite.getControl("st3").setDrawMode(1);

	}
	
	/**
	 * Draws title string 7 centred at y 120, then the tip in white, broken into lines of 10
	 * characters spaced 25 px apart from y 140. A 23-character tip gives lines of 10, 10 and 3 at
	 * y 140, 165 and 190.
	 */
	public final void paintTip(Graphics g) {
		if (tipVisible) {
			g.setColor(0x806020);
			g.drawString(getString(7), (getScreenWidth() - getStringWidthById(7)) >> 1, 120, 20);
			g.setColor(0xffffff);
			int i = 0;
			String str = currentTip;
			// The split counts characters, not pixel width, and each line is centred on its own
			// measured width.
			while(str.length() > 10){
				String newstr = str.substring(0, 10);
				g.drawString(newstr, (getScreenWidth() - getStringWidth(newstr)) >> 1, 140 + 25 * i, 20);
				str = str.substring(10);
				i++;
			}
			g.drawString(str, (getScreenWidth() - getStringWidth(str)) >> 1, 140 + 25 * i, 20);
		}
	}

	/**
	 * Starting again while already visible returns early, so the same task is never scheduled
	 * twice.
	 */
	public final void startTimer() {
		if (tipVisible) {
			return;
		}
		// stopTimer cancels and nulls both objects, and a cancelled java.util.Timer cannot take
		// new tasks, so a new pair is built here.
		if (timer == null || timerTask == null) {
			timer = new Timer();
			timerTask = new RepaintTask();
		}
		timer.schedule(timerTask, 10L, 100L);
		tipVisible = true;
	}

	/**
	 * Must follow a startTimer call, because it dereferences timerTask and timer without a null
	 * check.
	 */
	public final void stopTimer() {
		tipVisible = false;
		timerTask.cancel();
		timerTask = null;
		timer.cancel();
		timer = null;
		System.gc();
	}

	//场景切换
	public final void playTransition(int dt) {
		// The layers are painted first, then the black overlay goes on top: type 1 fades in, type
		// 2 fades out, and any other value draws no overlay.
		ResourceManager.getInstance().paint(graphics);
		if (transitionType == 1) {
			fadeIn(dt);
		} else if (transitionType == 2) {
			fadeOut(dt);
		}
	}

	public static WidgetGroup findLayer(String str) {
		return ResourceManager.getInstance().findSprite(str);
	}

	public static void setScreenVisible(String str, boolean flag) {
		ResourceManager.getInstance().setActive(str, flag);
	}
	
	/**
	 * Selects control "bt<index>" in the named layer and deselects the rest; an index of -1 or one
	 * past the count deselects them all. A missing layer is ignored.
	 */
	public final void selectButton(String spriteId, int index) {
		WidgetGroup sprite;

		if ((sprite = findLayer(spriteId)) != null) {
			for (int i = 0; i < sprite.getTypeCount(1); i++) {
				if (i == index) {
					sprite.getControl("bt" + i).setSelected(true);
				} else {
					sprite.getControl("bt" + i).setSelected(false);
				}
			}
		}
	}
	
	public final void openPicker(int quantity, int max, byte type) {
		// Only box type 2 is accepted; other types return with no state changed, and
		// openMessageBox covers them.
		if (type != 2)
			return;
		selectedItem = (byte) quantity;
		itemCount = (byte) max;
		panelWidth = 161;

		boxType = type;
		progress = 0;
		phase = 1;

		WidgetGroup sprite = findLayer("mb");
		sprite.ready = true;
		sprite.getControl("st0").setCornerRadius(7);
		sprite.getControl("st1").setCornerRadius(7);
		sprite.getControl("st4").setCornerRadius(7);
		sprite.getControl("st6").setDigits(4, "1516", 13, 12);
		sprite.getControl("ta0").visible = false;

		// The panel starts 7 px wide and centred; updateMessageBox then widens it from the screen
		// centre.
		sprite.setLeft((short) (getScreenWidth() - 7 >> 1));
		sprite.setTop((short) (getScreenHeight() - 100 >> 1));
		sprite.setWidth(7);
		sprite.setHeight(69);
		sprite.getControl("st7").visible = false;
		sprite.getControl("st8").visible = false;
		sprite.getControl("st9").visible = false;
		sprite.getControl("st10").visible = false;
		sprite.getControl("st10").setDigits(99, "" + selectedItem, 8, 14);

		selectButton("mb", -1);
		setScreenVisible("mb", true);
	}
	
	
	/**
	 * Sets up the text box with selection 1 and starts the opening phase. The text control stays
	 * hidden until the widening finishes.
	 */
	public final void openMessageBox(String str, byte type) {
		
		panelWidth = getFont().stringWidth(str);		
		panelWidth = 161;
		boxType = type;
		selectedItem = 1;
		progress = 0;
		phase = 1;

		WidgetGroup sprite = findLayer("mb");
		sprite.ready = true;
		sprite.getControl("st0").setCornerRadius(7);
		sprite.getControl("st1").setCornerRadius(7);
		sprite.getControl("st4").setCornerRadius(7);
		sprite.getControl("st6").setDigits(4, "1516", 13, 12);
		sprite.getControl("ta0").textColor = 13421772;
		sprite.getControl("ta0").shadowColor = 3342438;
		sprite.getControl("ta0").playMode = WrappedText.MODE_FORWARD;
		sprite.getControl("ta0").setText(str);
		sprite.getControl("ta0").visible = false;

		sprite.setLeft((short) (getScreenWidth() - 7 >> 1));
		sprite.setTop((short) (getScreenHeight() - 100 >> 1));
		sprite.setWidth(7);
		sprite.setHeight(69);
		sprite.getControl("st7").visible = false;
		sprite.getControl("st8").visible = false;
		sprite.getControl("st9").visible = false;
		sprite.getControl("st10").visible = false;

		selectButton("mb", -1);
		setScreenVisible("mb", true);

	}
	

	/**
	 * Called each frame. In phase 1 it widens the box over 250 ms, then shows the controls for the
	 * box type and switches to phase 0, where it handles keys.
	 */
	public final void updateMessageBox(int deltaTime) {
		WidgetGroup sprite = null;
		switch (phase) {

		// The width grows in proportion to elapsed time and stays centred. With panelWidth 161 and
		// progress 125, the width is 161*125/250 = 80 and left is (screenWidth-80)>>1.
		case 1:
			progress += deltaTime;
			if (progress < 250) {
				findLayer("mb").setLeft(
						(short) (getScreenWidth() - panelWidth * progress / 250 >> 1));
				findLayer("mb").setWidth((short) (panelWidth * progress / 250));
			} else {
				findLayer("mb").setLeft((short) (getScreenWidth() - panelWidth >> 1));
				findLayer("mb").setWidth((short) panelWidth);

				// The final width is set exactly in case deltaTime overshot 250. Type 0 starts
				// with bt1 selected, while types 1 and 2 start with bt0.
				switch (boxType) {
				case 0:
					// The text is set again now that the panel has its full width.
					findLayer("mb").getControl("ta0").setText(
							findLayer("mb").getControl("ta0").text);
					findLayer("mb").getControl("ta0").visible = true;
					findLayer("mb").getControl("st7").visible = false;
					findLayer("mb").getControl("st8").visible = true;
					findLayer("mb").getControl("st8").getChild(0).getControl(
							"st0").setCornerRadius(7);
					findLayer("mb").getControl("st8").getChild(0).getControl(
							"st1").setDigits(69, "23", 12, 13);
					selectButton("mb", 1);
					break;
				case 1:
					findLayer("mb").getControl("ta0").setText(
							findLayer("mb").getControl("ta0").text);
					findLayer("mb").getControl("ta0").visible = true;
					findLayer("mb").getControl("st7").visible = true;
					findLayer("mb").getControl("st8").visible = true;
					findLayer("mb").getControl("st7").getChild(0).getControl(
							"st0").setCornerRadius(7);
					findLayer("mb").getControl("st8").getChild(0).getControl(
							"st0").setCornerRadius(7);
					findLayer("mb").getControl("st8").getChild(0).getControl(
							"st1").setDigits(69, "1", 12, 13);
					selectButton("mb", 0);
					break;
				case 2:
					findLayer("mb").getControl("st7").visible = true;
					findLayer("mb").getControl("st8").visible = true;
					findLayer("mb").getControl("st9").visible = true;
					findLayer("mb").getControl("st10").visible = true;
					findLayer("mb").getControl("st7").getChild(0).getControl(
							"st0").setCornerRadius(7);
					findLayer("mb").getControl("st8").getChild(0).getControl(
							"st0").setCornerRadius(7);
					findLayer("mb").getControl("st8").getChild(0).getControl(
							"st1").setDigits(69, "1", 12, 13);
					selectButton("mb", 0);
					break;
				}

				phase = 0;
			}
			break;

		// Type 0 ignores all keys here and is closed by the caller.
		default:
			sprite = findLayer("mb");
			switch (boxType) {
			case 0:
				break;
			case 1:
				if (isKeyPressed(16400)) {
					selectButton("mb", 0);
				} else if (isKeyPressed(32832)) {
					selectButton("mb", 1);
				} else if (isKeyPressed(786432)) {
					closeMessageBox();
				}
				break;
			case 2:
				if (isKeyPressed(16400)) {
					selectButton("mb", 0);
				} else if (isKeyPressed(32832)) {
					selectButton("mb", 1);
				} else if (isKeyHeld(4100)) {
					// Held checks come before press checks, so each frame moves the count one step
					// at most. The value wraps from 1 to itemCount: with itemCount 5, up from 5
					// gives 1.
					if (++selectedItem > itemCount)
						selectedItem = 1;
					sprite.getControl("st10").setDigits(
							99, "" + selectedItem, 8, 14);
				} else if (isKeyHeld(8448)) {
					// Down from 1 reaches 0 and wraps to itemCount, so the value never drops below
					// 1.
					if (--selectedItem == 0)
						selectedItem = itemCount;
					sprite.getControl("st10").setDigits(
							99, "" + selectedItem, 8, 14);
				} else if (isKeyPressed(4100)) {
					if (++selectedItem > itemCount)
						selectedItem = 1;
					sprite.getControl("st10").setDigits(
							99, "" + selectedItem, 8, 14);
				} else if (isKeyPressed(8448)) {
					if (--selectedItem == 0)
						selectedItem = itemCount;
					sprite.getControl("st10").setDigits(
							99, "" + selectedItem, 8, 14);
				} else if (isKeyPressed(786432)) {
					closeMessageBox();
				}
				break;
			}
		}
	}
	
	/**
	 * Resetting the shared boxType makes isConfirmed return false until another box opens.
	 */
	public final void closeMessageBox() {
		setScreenVisible("mb", false);
		boxType = -1;
	}
	
	/**
	 * True only when an open two-button box or picker has bt0 selected.
	 */
	public final boolean isConfirmed() {
		if (boxType != 1 && boxType != 2) {
			return false;
		} else {
			return findLayer("mb").getControl("bt0").selected;
		}
	}
	
	public abstract void onCommand(byte cmd);	
	
	/**
	 * Shows the about text as step 1 of the pager and stores initialState so the exit key can
	 * return to it through onCommand.
	 */
	public void showAbout(){
		drawClouds();
		
		
		findLayer("about").getControl("ta0").textColor = 3394815;
		findLayer("about").getControl("ta0").shadowColor = 6724095;
		findLayer("about").getControl("ta0").visible = true;
		findLayer("about").getControl("ta0").setText(getString(226));
		setTitleGlyphs("1617");	
		setG0Visible(false);		
		
		findLayer("g0").getControl("st5").textColor = 13421772;
		findLayer("g0").getControl("st5").shadowColor = 3342438;	
		findLayer("g0").getControl("st5").setText(getString(3));
		setScreenVisible("about", true);
		findLayer("tuto").getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
		findLayer("tuto").getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
		findLayer("tuto").getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
		findLayer("tuto").getControl("st0").getChild(0).getControl("st6").setDigits(4, "1516", 13, 12);
		findLayer("tuto").getControl("ta3").visible = false;
		for(int i = 0; i< 3; i++){
			findLayer("tuto").getControl("st"+(i+1)).visible = true;
			findLayer("tuto").getControl("ta"+i).visible = true;
		}
		tutorialStep = 1;
		returnState = initialState;
		
	}
	
	/**
	 * Pages 2 to 4 each use three frames and three strings, offset by 3 per page. Step 2 uses
	 * frames 148-150 and strings 217-219, and step 4 uses frames 154-156 and strings 223-225.
	 */
	private void showTutorialPage(){
		WidgetGroup sprite = findLayer("tuto");
		for(int i = 0; i < 3; i++){
			sprite.getControl("st"+(1+i)).setFrameAt(0, 148+3*(tutorialStep-2) + i);
			sprite.getControl("ta"+i).textColor = 6375110;
			sprite.getControl("ta"+i).setText(getString(217+3*(tutorialStep-2)+i));
		}
		
		sprite.getControl("st4").visible = false;
		
		setScreenVisible("tuto", true);
	}
	
	/**
	 * Steps run from 1 to 4, and the keys stop at both ends. Step 1 shows the about text, and
	 * steps 2 to 4 show tutorial pages. The clouds and the "< n/4 >" counter are drawn after the
	 * keys are handled, so the counter shows the new step.
	 */
	public final void updateTutorial(){
		if(isKeyPressed(16400)){
			// Moving back to step 1 hides the tutorial layer and shows the about text again.
			if(tutorialStep>1){
				tutorialStep--;
				if(tutorialStep == 1){
					findLayer("about").getControl("ta0").visible = true;
					setScreenVisible("tuto", false);
				}else{
					findLayer("about").getControl("ta0").visible = false;
					showTutorialPage();
				}
			}
		}else if(isKeyPressed(32832)){
			if(tutorialStep<4){
				tutorialStep++;
				findLayer("about").getControl("ta0").visible = false;
				showTutorialPage();
			}
		}else if(isKeyPressed(786432)){
			setScreenVisible("tuto", false);
			findLayer("about").getControl("ta0").visible = true;
			setScreenVisible("about", false);
			setG0Visible(true);
			onCommand(returnState);
		}
		
		
		drawClouds();
		// The counter is centred horizontally, with its top set 10 px plus one font height above
		// the bottom of the screen.
		graphics.setColor(3394815);
		graphics.drawString("< "+tutorialStep+"/4"+" >", (getScreenWidth()-getFont().stringWidth("< "+tutorialStep+"/4"+" >"))>>1, getScreenHeight()-getFont().getHeight()-10, 20);
	}

	/**
	 * Draws a black overlay whose alpha rises from 0 to 255 as progress moves from 0 to
	 * transitionLength. transitionLength must be non-zero.
	 */
	public final void fadeOut(int dt) {
		Image image2 = Image.createImage(getScreenWidth(), getScreenHeight());
		Graphics g1 = image2.getGraphics();
		g1.setColor(0);
		g1.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		int pixels[] = new int[getScreenWidth() + getScreenHeight() * getScreenWidth()];
		image2.getRGB(pixels, 0, getScreenWidth(), 0, 0, getScreenWidth(), getScreenHeight());
		// With transitionLength 500 and progress 250, alpha is 127. Shift binds tighter than &, so
		// each opaque black pixel becomes alpha << 24.
		int alpha = (progress * 255) / transitionLength;
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = pixels[i] & alpha << 24;

		image2 = Image.createRGBImage(pixels, getScreenWidth(), getScreenHeight(), true);
		graphics.drawImage(image2, 0, 0, 20);
		progress += dt;
		if (progress > transitionLength)
			progress = transitionLength;
	}

	/**
	 * The mirror of fadeOut: alpha falls from 255 to 0, so the scene shows through more each
	 * frame.
	 */
	public final void fadeIn(int dt) {
		Image image2 = Image.createImage(getScreenWidth(), getScreenHeight());
		Graphics g1 = image2.getGraphics();
		g1.setColor(0);
		g1.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		int pixels[] = new int[getScreenWidth() + getScreenHeight() * getScreenWidth()];
		image2.getRGB(pixels, 0, getScreenWidth(), 0, 0, getScreenWidth(), getScreenHeight());
		// The overlay is drawn before progress advances, so the first frame uses whatever progress
		// the caller set.
		int alpha = ((transitionLength - progress) * 255) / transitionLength;
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = pixels[i] & alpha << 24;

		image2 = Image.createRGBImage(pixels, getScreenWidth(), getScreenHeight(), true);
		graphics.drawImage(image2, 0, 0, 20);
		progress += dt;
		if (progress > transitionLength)
			progress = transitionLength;
	}
	
	public final void setStatusText(int i) {
		findLayer("g0").getControl("st4").setText(getString(i));
	}
	
	public final void setG0Visible(boolean flag) {
		findLayer("g0").getControl("st1").visible = flag;
		findLayer("g0").getControl("st4").visible = flag;		
	}
	
	public final void setSecondaryVisible(boolean flag) {
		findLayer("g0").getControl("st2").visible = flag;
		findLayer("g0").getControl("st5").visible = flag;
	}
	
	public final void setTitleGlyphs(String glyphs) {
		findLayer("g0").getControl("st3").setDigits(163, glyphs, 17, 20);
	}
	
	//信息窗口
	public final void startPurchase(int cmd, int columns, int rows, int msgId, int itemId1) {
		// rows must be non-zero, because it is used as a modulus just below.
		mode = (byte) cmd;
		columnCount = (byte) columns;
		rowCount = (byte) rows;
		// The starting slot is this mode's unlock count wrapped into 0..rowCount-1.
		slot = (byte) (KartGame.getInstance().unlocks[mode] % rowCount);
		smsStage = (byte) 1;
		promptIndex = (short) msgId;
		itemId = (short) itemId1;
		returnState = initialState;
		switch (mode) {
		case 0:
			setTitleGlyphs("30313233");
			break;
		case 1:
			setTitleGlyphs("43444546");
			break;
		default:
			setTitleGlyphs("40410405");
			break;
		}
		WidgetGroup sprite = findLayer("sms");
		// Fills the placeholders of string 179. With 2 columns and 3 rows this gives {6, 3, 2}.
		int param[] = { columnCount * rowCount, rowCount, columnCount };
		sprite.getControl("ta0").textColor = 16777215;
		sprite.getControl("ta0").shadowColor = 6724095;
		sprite.getControl("ta0").playMode = WrappedText.MODE_FORWARD;
		sprite.getControl("ta0").setText(getString(promptIndex) + formatStringWithInts(179, param) + getString(180));
		setScreenVisible("sms", true);
	}
	
	/**
	 * Stage 1 opens the order form and moves to stage 2. Stage 2 ignores keys until finishPurchase
	 * sets stage 3 on success or 4 on failure. Stage 4, and stage 3 once slot has reached
	 * rowCount, close the screen back to returnState.
	 */
	public final void handleSmsInput() {
		if(isKeyPressed(131072) && smsStage != 2) {
			switch (smsStage) {
			case 1:
				openSmsForm(mode);				
				break;
			case 2:
				break;
			// While slot is below rowCount, this shows string 181 and goes back to stage 2 instead
			// of closing.
			case 3:
				setG0Visible(true);
				setSecondaryVisible(true);
				if (slot < rowCount) {
					System.out.println("这里执行到了11111");
					int param[] = {columnCount * rowCount, rowCount, columnCount};
					findLayer("sms").getControl("ta0").setText(getString(181)); 	
					
					setG0Visible(false);
					setSecondaryVisible(false);
					
					smsStage = (byte) 2;
					break;
				} else {
					setScreenVisible("sms", false);
					onCommand(returnState);
				}
				break;
			case 4:
				setScreenVisible("sms", false);
				onCommand(returnState);
			break;
			}
		}else if (isKeyPressed(786432) && smsStage != 2) {
			setScreenVisible("sms", false);
			// In mode 0 the exit sends command 112, unless stage 3 has slot equal to rowCount;
			// other modes return to returnState.
			if ((smsStage != 3 || slot != rowCount) && mode == 0) {				
				onCommand((byte) 112);
			}else{
				onCommand(returnState);
			}
		}
	}
	
	/**
	 * Acts only in stage 2. A true flag grants the reward for the current mode and saves the
	 * board, while false only records stage 4. Either way the sms layer closes and the g0 controls
	 * are shown again.
	 */
	public final void finishPurchase(boolean flag) {
		if (smsStage == 2) {
			if (flag) {	
				switch (mode) {
					case 0:					
						KartGame.getInstance().configVersion = 1;
						KartGame.getInstance().board.mGold += 5000;
						KartGame.getInstance().board.save();
						KartGame.getInstance().saveConfig();
						break;
					case 1:
						KartGame.getInstance().board.mGold += 10000;
						KartGame.getInstance().board.save();
						break;
					case 2:
						KartGame.getInstance().board.updateItem(itemId, 1);
						KartGame.getInstance().board.save();
						break;
					case 3:
						KartGame.getInstance().board.mSelectedCar += 10;
						KartGame.getInstance().board.save();
						break;
				}
				smsStage = 3;
				setScreenVisible("sms", false);
				onCommand(returnState);
			} else {
				smsStage = 4;
				setScreenVisible("sms", false);
				onCommand(returnState);
			}
			setG0Visible(true);
			setSecondaryVisible(true);
		}
	}
	
	/**
	 * Makes two passes over stoneData: the first counts rows whose column 5 is at most maxRarity,
	 * the second collects their indices. It returns one of them at random, or -1 if none qualify.
	 * Column-5 values {1, 3, 2} with a limit of 2 give the candidates {0, 2}.
	 */
	public static int pickEligibleIndex(int maxRarity) {
		int count, index;
		count = 0;
		for (int j = 0; j < KartGame.getInstance().stoneData.length; j++)
			if (KartGame.getInstance().stoneData[j][5] <= maxRarity)
				count++;
		int[] eligible = new int[count];
		index = 0;
		for (int j = 0; j < KartGame.getInstance().stoneData.length; j++)
			if (KartGame.getInstance().stoneData[j][5] <= maxRarity)
				eligible[(index++)] = j;
		if (eligible.length == 0)
			return -1;
		return eligible[randomNonNegative(eligible.length)];
	}
	
	/**
	 * Each entry is an 80x80 block of four 40 px tiles that alternate between image 1 and image 0.
	 * The block drifts one pixel up and left per call.
	 */
	public final void drawClouds(){
		if(cloudPositions == null)return;
		for(int i = 0; i < cloudPositions.length; i++){
			graphics.drawImage(cloudImages[1], cloudPositions[i][0], cloudPositions[i][1], 20);
			graphics.drawImage(cloudImages[0], cloudPositions[i][0]+40, cloudPositions[i][1], 20);
			graphics.drawImage(cloudImages[0], cloudPositions[i][0], cloudPositions[i][1]+40, 20);
			graphics.drawImage(cloudImages[1], cloudPositions[i][0]+40, cloudPositions[i][1]+
					40, 20);
			
			cloudPositions[i][0]--;
			// A coordinate below -80 jumps forward by a full grid span. With cloudCols 4, x -81
			// becomes 239, so the blocks loop without gaps.
			if(cloudPositions[i][0] < -80)cloudPositions[i][0] += (cloudCols*80);
			cloudPositions[i][1]--;
			if(cloudPositions[i][1] < -80)cloudPositions[i][1] += (cloudRows*80);
		}
	}
	
	/**
	 * purchaseMessages, purchaseLimits, purchaseNames and purchaseCodes are parallel and indexed
	 * by mode 0 to 3, which openSmsForm passes straight through.
	 */
	public String[][] purchaseMessages = {
			{"尊敬的用户，您将获得关卡激活，"}, 
			{"尊敬的用户，您将获得购买金钱，"}, 
			{"尊敬的用户，您将获得特殊技能，"}, 
			{"尊敬的用户，您将获得特殊道具，"}};
	
	public OrderForm orderForm;
	public int mode;
	public int[] purchaseLimits = {4, 2, 2, 2};
	public String[] purchaseNames = {"关卡激活", "购买金钱", "特殊技能", "特殊道具"};
	public String[] purchaseCodes = {"01", "02", "03", "04"};
	
	/**
	 * Builds the order form from the tables for `which`, which must be 0 to 3, and makes it the
	 * current Display. The canvas stays hidden until another displayable is set.
	 */
	private void openSmsForm(int which){
		smsStage = 2;
		mode = which;
		orderForm = new OrderForm(GameCanvas.getInstance().midlet,
				GameCanvas.getInstance(), "406",
				"100", purchaseCodes[which], null, purchaseLimits[which], purchaseNames[which],
				purchaseMessages[which][0], "010-12345678");
        orderForm.toggler = new Toggler();
        Display.getDisplay( GameCanvas.getInstance().midlet ).setCurrent( orderForm );
	}
}
