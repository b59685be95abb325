import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {
    private Image bgImage;
    private int[][] grid;
	// game menu
    private static final short[] keyCodesA = {187, 189, 190, 192};
    private static final short[] highlightOffsets;
    private static final short[] selectionOffsets;
    private short tutorialTimer;
    
    private byte menuState;

	// astro
	private short cursorX;
	private short cursorY;
	private byte lastTick = 0;
    // more specific images
    private Image[] astroImages;

	private void initGameMenu() {
		difficulty = 0;
		switch (initialState) {
		case 64:
			tutorialStep = 1;
			break;
		case 80:
			tutorialStep = 2;
			break;
		case 96:
			tutorialStep = 3;
			break;
		default:
			tutorialStep = 0;
			break;
		}
		menuState = 5;
    	progress = 0;
    	coinCount = 0;
    	
		final WidgetGroup layer = this.findLayer("gamemenu");
		if (layer != null) {
			this.setSmsCode("131415");
			layer.getControl("st0").getChild(0).getControl("st0").setFrameAt(0, selectionOffsets[tutorialStep]);
			layer.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, highlightOffsets[tutorialStep]);
			((Widget2) layer.getControl("st0").getChild(0).getControl("st1")).visible = false;
			layer.getControl("st0").setLeft(45);
			layer.getControl("st0").setTop(117);
			((Widget2) layer.getControl("st4")).visible = false;
			((Widget2) layer.getControl("st5")).visible = false;
			for (int i = 1; i < 4; i++) {
				short s;
				if (tutorialStep + i >= 4) {
					s = selectionOffsets[tutorialStep + i - 4];
				}
				else {
					s = selectionOffsets[tutorialStep + i];
				}
				layer.getControl("st" + i).setLeft(87);
				layer.getControl("st" + i).setTop(93);
				layer.getControl("st" + i).setFrameAt(0, s);
				((Widget2) layer.getControl("st" + i)).visible = true;
			}
			layer.getControl("st7").textColor = 16777215;
			layer.getControl("st7").shadowColor = 3394815;
			layer.getControl("st7").setText(getString(keyCodesA[tutorialStep]));
			((Widget2) layer.getControl("st10")).visible = false;
		}
		this.setScreenVisible("gamemenu", true);
	}

	private void updateMenuAnimation(final int timeElapsed) {
    	switch (menuState) {
    	// move to the previous entry
    	case 1:
	    	progress += timeElapsed;
	    	if (progress >= 250) {
	        	menuState = 2;
	        	progress = 0;
	        	WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(73);
	        	layer.getControl("st0").setTop(90);
	        	layer.getControl("st1").setLeft(25);
	        	layer.getControl("st1").setTop(99);
	        	layer.getControl("st2").setLeft(36);
	        	layer.getControl("st2").setTop(55);
	        	layer.getControl("st3").setLeft(100);
	        	layer.getControl("st3").setTop(55);
	        	layer.getControl("st0").getChild(0).getControl("st0").setFrameAt(0, selectionOffsets[tutorialStep]);
	        	layer.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, highlightOffsets[tutorialStep]);
				for (int i = 1; i < 4; i++) {
					short s;
					if (tutorialStep + i >= 4) {
						s = selectionOffsets[tutorialStep + i - 4];
					}
					else {
						s = selectionOffsets[tutorialStep + i];
					}
					layer.getControl("st" + i).setFrameAt(0, s);
				}
				layer.getControl("st7").setText(getString(keyCodesA[tutorialStep]));
	    	}
	    	else {
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft((short) (45 - 20 * progress / 250));
	        	layer.getControl("st0").setTop((short) (117 - 18 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (4 + 32 * progress / 250));
	        	layer.getControl("st1").setTop((short) (80 - 25 * progress / 250));
	        	layer.getControl("st2").setLeft((short) (68 + 32 * progress / 250));
	        	layer.getControl("st2").setTop((short) (29 + 26 * progress / 250));
	        	layer.getControl("st3").setLeft((short) (135 - 45 * progress / 250));
	        	layer.getControl("st3").setTop((short) (80 + 19 * progress / 250));
	    	}
    		break;
    	case 2:
	    	progress += timeElapsed;
	    	if (progress >= 250) {
	    		final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(45);
	        	layer.getControl("st0").setTop(117);
	        	layer.getControl("st1").setLeft(4);
	        	layer.getControl("st1").setTop(80);
	        	layer.getControl("st2").setLeft(68);
	        	layer.getControl("st2").setTop(29);
	        	layer.getControl("st3").setLeft(135);
	        	layer.getControl("st3").setTop(80);
		    	if (isHeld(41280)) {
		    		menuState = 1;
		    		progress = 0;
					tutorialStep--;
					if (tutorialStep < 0) {
						tutorialStep = 3;
					}
		    	}
		    	else {
			    	menuState = 0;
			    	progress = 0;
		        	((Widget2) layer.getControl("st0").getChild(0).getControl("st1")).visible = true;
		    	}
	    	}
	    	else {
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft((short) (73 - 28 * progress / 250));
	        	layer.getControl("st0").setTop((short) (90 + 27 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (25 - 21 * progress / 250));
	        	layer.getControl("st1").setTop((short) (99 - 19 * progress / 250));
	        	layer.getControl("st2").setLeft((short) (36 + 32 * progress / 250));
	        	layer.getControl("st2").setTop((short) (55 - 26  * progress / 250));
	        	layer.getControl("st3").setLeft((short) (100 + 35 * progress / 250));
	        	layer.getControl("st3").setTop((short) (55 + 25 * progress / 250));
	    	}
    		break;
    	case 3:
	    	progress += timeElapsed;
	    	if (progress >= 250) {
	        	menuState = 4;
	        	progress = 0;
	        	WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(25);
	        	layer.getControl("st0").setTop(99);
	        	layer.getControl("st1").setLeft(36);
	        	layer.getControl("st1").setTop(55);
	        	layer.getControl("st2").setLeft(100);
	        	layer.getControl("st2").setTop(55);
	        	layer.getControl("st3").setLeft(112);
	        	layer.getControl("st3").setTop(100);
	        	layer.getControl("st0").getChild(0).getControl("st0").setFrameAt(0, selectionOffsets[tutorialStep]);
	        	layer.getControl("st0").getChild(0).getControl("st1").setFrameAt(0, highlightOffsets[tutorialStep]);
				for (int i = 1; i < 4; i++) {
					short s;
					if (tutorialStep + i >= 4) {
						s = selectionOffsets[tutorialStep + i - 4];
					}
					else {
						s = selectionOffsets[tutorialStep + i];
					}
					layer.getControl("st" + i).setFrameAt(0, s);
				}
				layer.getControl("st7").setText(getString(keyCodesA[tutorialStep]));
	    	}
	    	else {
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft((short) (45 + 45 * progress / 250));
	        	layer.getControl("st0").setTop((short) (117 - 17 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (4 + 21 * progress / 250));
	        	layer.getControl("st1").setTop((short) (80 + 19 * progress / 250));
	        	layer.getControl("st2").setLeft((short) (68 - 32 * progress / 250));
	        	layer.getControl("st2").setTop((short) (29 + 26  * progress / 250));
	        	layer.getControl("st3").setLeft((short) (135 - 35 * progress / 250));
	        	layer.getControl("st3").setTop((short) (80 - 25 * progress / 250));
	    	}
    		break;
    	case 4:
	    	progress += timeElapsed;
	    	if (progress >= 250) {
	    		final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(45);
	        	layer.getControl("st0").setTop(117);
	        	layer.getControl("st1").setLeft(4);
	        	layer.getControl("st1").setTop(80);
	        	layer.getControl("st2").setLeft(68);
	        	layer.getControl("st2").setTop(29);
	        	layer.getControl("st3").setLeft(135);
	        	layer.getControl("st3").setTop(80);
		    	if (isHeld(20500)) {
		    		menuState = 3;
		    		progress = 0;
					tutorialStep++;
					if (tutorialStep == 4) {
						tutorialStep = 0;
					}
		    	}
		    	else {
			    	menuState = 0;
			    	progress = 0;
		        	((Widget2) layer.getControl("st0").getChild(0).getControl("st1")).visible = true;
		    	}
	    	}
	    	else {
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft((short) (25 + 20 * progress / 250));
	        	layer.getControl("st0").setTop((short) (99 + 18 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (36 - 32 * progress / 250));
	        	layer.getControl("st1").setTop((short) (55 + 25 * progress / 250));
	        	layer.getControl("st2").setLeft((short) (100 - 32 * progress / 250));
	        	layer.getControl("st2").setTop((short) (55 - 26  * progress / 250));
	        	layer.getControl("st3").setLeft((short) (112 + 23 * progress / 250));
	        	layer.getControl("st3").setTop((short) (100 - 20 * progress / 250));
	    	}
    		break;
    	// show
    	case 5:
	    	progress += timeElapsed;
	    	if (progress >= 250) {
		    	menuState = 0;
		    	progress = 0;
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(45);
	        	layer.getControl("st0").setTop(117);
	        	layer.getControl("st1").setLeft(4);
	        	layer.getControl("st1").setTop(80);
	        	layer.getControl("st2").setLeft(68);
	        	layer.getControl("st2").setTop(29);
	        	layer.getControl("st3").setLeft(135);
	        	layer.getControl("st3").setTop(80);
	        	((Widget2) layer.getControl("st0").getChild(0).getControl("st1")).visible = true;
	        	if (KartGame.getInstance().configVersion == 0) {
	    			this.setScreenVisible("lock", true);
	    		}
	    	}
	    	else {
	        	final WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(45);
	        	layer.getControl("st0").setTop((short) (93 + 24 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (87 - 83 * progress / 250));
	        	layer.getControl("st1").setTop((short) (93 - 13 * progress / 250));
	        	layer.getControl("st2").setLeft(68);
	        	layer.getControl("st2").setTop((short) (93 - 64  * progress / 250));
	        	layer.getControl("st3").setLeft((short) (87 + 48 * progress / 250));
	        	layer.getControl("st3").setTop((short) (93 - 13 * progress / 250));
	    	}
    		break;
    	case 6:
	    	progress += timeElapsed;
	    	if (progress >= 250) {
		    	menuState = 0;
		    	progress = 0;
		    	switch (tutorialStep) {
		    	case 0:
		    		if (KartGame.getInstance().board.state == 0) {
		    			this.onCommand((byte) 32);
		    		} else {
		    			this.onCommand((byte) 35);
		    		}
		    		break;
		    	case 1:
		    		if (KartGame.getInstance().configVersion != 0) {
		    			this.onCommand((byte) 64);
		    		} else {
		    			openMessageBox(getString(200), (byte) 0);
		    		}
		    		break;
		    	case 2:
		    		difficulty = 4;
		    		this.onCommand((byte) 80);
		    		break;
		    	case 3:
		    		if (KartGame.getInstance().configVersion != 0) {
		    			this.onCommand((byte) 96);
		    		} else {
		    			openMessageBox(getString(200), (byte) 0);
		    		}
		    		break;
				default:
					KartGame.getInstance().board = null;
					this.onCommand((byte) 1);
					break;
		    	}
	    	}
	    	else {
	        	WidgetGroup layer = this.findLayer("gamemenu");
	        	layer.getControl("st0").setLeft(45);
	        	layer.getControl("st0").setTop((short) (117 - 24 * progress / 250));
	        	layer.getControl("st1").setLeft((short) (4 + 83 * progress / 250));
	        	layer.getControl("st1").setTop((short) (80 + 13 * progress / 250));
	        	layer.getControl("st2").setLeft(68);
	        	layer.getControl("st2").setTop((short) (29 + 64  * progress / 250));
	        	layer.getControl("st3").setLeft((short) (135 - 48 * progress / 250));
	        	layer.getControl("st3").setTop((short) (80 + 13 * progress / 250));
	    	}
    		break;
    	default:
    		if (((Widget2) this.findLayer("mb")).visible) {
				if (isPressed(196640)) {
					if (isConfirmed()) {
			    		if (KartGame.getInstance().configVersion == 0) {
			    			this.setScreenVisible("lock", false);
			    		}
			    		((Widget2) this.findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1")).visible = false;
			    		menuState = 6;
			    		progress = 0;
			    		tutorialStep = -1;
					}
					else {
			    		if (KartGame.getInstance().configVersion == 0) {
			    			this.setScreenVisible("lock", false);
			    		}
				    	menuState = 5;
				    	progress = 0;
					}
					// close the message box
					this.closeMessageBox();
	    		}
				break;
    		} else if (KartGame.getInstance().configVersion != 0 && isPressed(41280)) {
				((Widget2) this.findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1")).visible = false;
				menuState = 1;
		    	progress = 0;
				tutorialStep--;
				if (tutorialStep < 0) {
					tutorialStep = 3;
				}
			} else if (KartGame.getInstance().configVersion != 0 && isPressed(20500)) {
				((Widget2) this.findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1")).visible = false;
	    		menuState = 3;
				progress = 0;
	    		tutorialStep++;
	    		if (tutorialStep == 4) {
	    			tutorialStep = 0;
	    		}
			} else if (isPressed(196640)) {
	    		if (KartGame.getInstance().configVersion == 0) {
	    			this.setScreenVisible("lock", false);
	    		}
				((Widget2) this.findLayer("gamemenu").getControl("st0").getChild(0).getControl("st1")).visible = false;
	    		menuState = 6;
	    		progress = 0;
			} else if (isPressed(786432)) {
				openMessageBox(getString(12), (byte) 1);
			}
    		break;
    	}
		this.showTutorialPage();
	}
	
    
	/** show the description of the selected star slot */
	private void showStarInfo() {
		final WidgetGroup layer = this.findLayer("astro");
		
		if (KartGame.getInstance().board.ordered[tutorialStep][6] == -1) {
			layer.getControl("ta0").setText(formatStringWithInt(204, KartGame.getInstance().board.ordered[tutorialStep][3]));
			}
		else if (KartGame.getInstance().board.ordered[tutorialStep][6] == -2) {
			switch (KartGame.getInstance().board.ordered[tutorialStep][2]) {
			case 0:
				layer.getControl("ta0").setText("红色星孔，可镶嵌红色星石。");
				break;
			case 1:
				layer.getControl("ta0").setText("黄色星孔，可镶嵌黄色星石。");
				break;
			case 2:
				layer.getControl("ta0").setText("蓝色星孔，可镶嵌蓝色星石。");
				break;
			case 3:
				layer.getControl("ta0").setText("绿色星孔，可镶嵌绿色星石。");
				break;
			case 4:
				layer.getControl("ta0").setText("白色星孔，可镶嵌除多彩星石之外的其他星石。");
				break;
			case 5:
				layer.getControl("ta0").setText("多彩星孔，可镶嵌多彩星石。");
				break;
			}
		}
		else {
			String s = getString(KartGame.getInstance().stoneData[KartGame.getInstance().board.ordered[tutorialStep][6]][2])+getString(KartGame.getInstance().stoneData[KartGame.getInstance().board.ordered[tutorialStep][6]][1])+"，";
			short range = KartGame.getInstance().stoneData[KartGame.getInstance().board.ordered[tutorialStep][6]][15];
			if (range>=82 && range<86) {
				s = s+formatStringWithString(range, getString(69+KartGame.getInstance().stoneData[KartGame.getInstance().board.ordered[tutorialStep][6]][14]));
			}
			else if (range == 88) {
				s = s+getString(range);
			}
			else {
				s = s+formatStringWithInt(range, KartGame.getInstance().stoneData[KartGame.getInstance().board.ordered[tutorialStep][6]][14]);
			}
			layer.getControl("ta0").setText(s);
		}
	}

	
	/** set up the astro screen and show the tutorial page on the first visit */
	private void initAstroScreen() {
    	if (bgImage == null) {
    		bgImage = ResourceManager.loadImage("a0");
    	}
    	if (astroImages == null) {
    		astroImages = ResourceManager.loadImages("sdx", 2);
    	}
    	// find the start point
    	for (byte i = 0; i < KartGame.getInstance().board.ordered.length; i++) {
    		if (KartGame.getInstance().board.ordered[i][1] == -1) {
    			tutorialStep = i;
    			cursorX = KartGame.getInstance().board.ordered[this.tutorialStep][4];
    			cursorY = KartGame.getInstance().board.ordered[this.tutorialStep][5];
    		}
    	}
    	// init UI and status bar
		this.setStatusText(45);
		final WidgetGroup layer = this.findLayer("astro");
		if (layer != null) {
			this.setSmsCode("0203");
			layer.getControl("st1").setDigits(106, "1617", 13, 13);
			layer.getControl("st2").setDigits(112, "" + KartGame.getInstance().board.score, 7, 10);
			layer.getControl("ta0").textColor = 16777215;
			layer.getControl("ta0").shadowColor = 3394815;
			layer.getControl("st3").textColor = 16777215;
			layer.getControl("st3").shadowColor = 3394815;
			layer.getControl("st3").setText(getString(13 + KartGame.getInstance().board.countItems()));
			this.showStarInfo();
		}
    	this.setScreenVisible("astro", true);
    	// show help message if necessary
    	if (KartGame.getInstance().board.flags[4] == 0) {
    		KartGame.getInstance().board.flags[4] = 1;
			KartGame.getInstance().board.release();
    		{
    			final WidgetGroup tuto = this.findLayer("tuto");
    			tuto.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
    			tuto.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
    			tuto.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
    			tuto.getControl("st0").getChild(0).getControl("st6").setDigits(4, "1516", 13, 12);
    			tuto.getControl("ta3").textColor = 6375110;
    			tuto.getControl("ta3").setText(getString(227));
    			((Widget2) tuto.getControl("ta3")).visible = true;
    			((Widget2) tuto.getControl("st4")).visible = false;
    			tuto.getControl("st4").textColor = 6375110;
    			tuto.getControl("st4").setText("按\"5\"键继续");
    			for (int i = 0; i < 3; i++) {
    				((Widget2) tuto.getControl("st" + (i+1))).visible = false;
    				((Widget2) tuto.getControl("ta" + i)).visible = false;
    			}
    			this.setScreenVisible("tuto", true);
    			tutorialTimer = -1;
    	    	progress = 0;
    		}
    	}
	}
    
}
