import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {
	private boolean awaitingConfirm;
	private int[][] cellTable;
	private Image[] bookImages;       // the 38 icons shown in the book
	
	private String chatText[];
	private short chatScript[][]; // rows of the running chat script: [1] opcode, [2] argument
	private byte chatStep;
	
	public short bookPage;
	private boolean confirmPending2;
	private byte scrollOffset;
	public boolean animating;
	private byte menuState;
	private short tutorialTimer;    // tutorial blink phase (0..1000)
	private int frameCounter;
	private byte lastTick = 0;
	private int scrollOffset2;
	private short[][] chapterData;

	private void updateCursor(int state) {
		WidgetGroup g = findLayer("grid");
		if (state == -1) {
			((Widget2) g.getControl("st2")).visible = false;
			((Widget2) g.getControl("st3")).visible = false;
			((Widget2) g.getControl("st4")).visible = false;
			return;
		}
		if (tutorialStep - scrollOffset >= 8) {
			int yy = 32 + (((tutorialStep - scrollOffset) / 4) * 31);
			int xx = 25 + (((tutorialStep - scrollOffset) % 4) * 31);
			g.getControl("st3").setLayout(1);
			g.getControl("st3").setLeft(xx);
			g.getControl("st3").setTop(yy);
			g.getControl("st2").setLeft(16 + ((tutorialStep - scrollOffset) % 4 * 10));
			g.getControl("st2").setTop(yy - 49);
			g.getControl("st4").setLeft(16 + ((tutorialStep - scrollOffset) % 4 * 10));
			g.getControl("st4").setTop(yy - 49);
		}
		else {
			int yy2 = 63 + (((tutorialStep - scrollOffset) / 4) * 31);
			int xx2 = 25 + (((tutorialStep - scrollOffset) % 4) * 31);
			g.getControl("st3").setLayout(2);
			g.getControl("st3").setLeft(xx2);
			g.getControl("st3").setTop(yy2);
			g.getControl("st2").setLeft(16 + ((tutorialStep - scrollOffset) % 4 * 10));
			g.getControl("st2").setTop(yy2 + 12);
			g.getControl("st4").setLeft(16 + ((tutorialStep - scrollOffset) % 4 * 10));
			g.getControl("st4").setTop(yy2 + 12);
		}
		((Widget2) g.getControl("st2")).visible = true;
		((Widget2) g.getControl("st3")).visible = true;
		((Widget2) g.getControl("st4")).visible = true;
	}

	private void showBookPage(short sIndex) {
		// Load the 38 icons once.
		if (bookImages == null) {
			bookImages = ResourceManager.loadImages("icons", 38);
		}
		WidgetGroup g = findLayer("book");
		int slot;
		if ((slot = sIndex << 1) >= KartGame.getInstance().palette.length) {
			g.getControl("st17").setText("");
			g.getControl("st18").setText("");
			setG0Visible(false);
			g.getControl("st1").setClip(29, 0);
			int stone = slot - KartGame.getInstance().palette.length;
			if (KartGame.getInstance().board.visitFlags[1][stone] == 1) {
				g.getControl("st7").setFrameAt(0, (int) KartGame.getInstance().stoneData[stone][3]);
				WidgetGroup entry = g.getControl("st9").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText(new StringBuffer(String.valueOf(getString((int) KartGame.getInstance().stoneData[stone][2]))).append(getString((int) KartGame.getInstance().stoneData[stone][1])).toString());
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().stoneData[stone][6]).toString(), 7, 10);
				String str1 = "";
				for (int k = 0; k < KartGame.getInstance().stoneData[stone][5]; k++) {
					str1 = new StringBuffer(String.valueOf(str1)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, str1, 13, 13);
			}
			else {
				g.getControl("st7").setFrameAt(0, -1);
				WidgetGroup entry = g.getControl("st9").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText("\uFF1F\uFF1F\uFF1F");
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().stoneData[stone][6]).toString(), 7, 10);
				String str1 = "";
				for (int k = 0; k < KartGame.getInstance().stoneData[stone][5]; k++) {
					str1 = new StringBuffer(String.valueOf(str1)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, str1, 13, 13);
			}
			stone++;
			if (stone >= KartGame.getInstance().board.visitFlags[1].length || KartGame.getInstance().board.visitFlags[1][stone] != 1) {
				if (stone < KartGame.getInstance().board.visitFlags[1].length) {
					g.getControl("st8").setFrameAt(0, -1);
					((Widget2) g.getControl("st10")).visible = true;
					WidgetGroup entry = g.getControl("st10").getChild(0);
					entry.getControl("st0").textColor = 65433;
					entry.getControl("st0").shadowColor = 13311;
					entry.getControl("st0").setText("\uFF1F\uFF1F\uFF1F");
					entry.getControl("st1").setDigits(106, "0304", 13, 13);
					entry.getControl("st2").setDigits(106, "000102", 13, 13);
					entry.getControl("st3").setDigits(106, "1617", 13, 13);
					entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().stoneData[stone][6]).toString(), 7, 10);
					String str2 = "";
					for (int k = 0; k < KartGame.getInstance().stoneData[stone][5]; k++) {
						str2 = new StringBuffer(String.valueOf(str2)).append("12").toString();
					}
					entry.getControl("st5").setDigits(106, str2, 13, 13);
				}
				else {
					g.getControl("st8").setFrameAt(0, -1);
					((Widget2) g.getControl("st10")).visible = false;
				}
			}
			else {
				g.getControl("st8").setFrameAt(0, (int) KartGame.getInstance().stoneData[stone][3]);
				((Widget2) g.getControl("st10")).visible = true;
				WidgetGroup entry = g.getControl("st10").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText(new StringBuffer(String.valueOf(getString((int) KartGame.getInstance().stoneData[stone][2]))).append(getString((int) KartGame.getInstance().stoneData[stone][1])).toString());
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().stoneData[stone][6]).toString(), 7, 10);
				String str2 = "";
				for (int k = 0; k < KartGame.getInstance().stoneData[stone][5]; k++) {
					str2 = new StringBuffer(String.valueOf(str2)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, str2, 13, 13);
			}
		}
		else {
			g.getControl("st1").setClip(0, 0);
			if (KartGame.getInstance().board.visitFlags[0][slot] == 1) {
				setG0Visible(true);
				g.getControl("st7").setImage(bookImages[(int) KartGame.getInstance().palette[slot][0]]);
				if (KartGame.getInstance().board.startNode == slot || KartGame.getInstance().board.endNode == slot) {
					g.getControl("st17").textColor = 16732417;
					g.getControl("st17").shadowColor = 10097152;
					g.getControl("st17").setText(getString(256));
					setStatusText(268);
				}
				else {
					g.getControl("st17").setText("");
					setStatusText(199);
				}
				WidgetGroup entry = g.getControl("st9").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText(getString((int) KartGame.getInstance().palette[slot][1]));
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().palette[slot][7]).toString(), 7, 10);
				String str3 = "";
				for (int k = 0; k < KartGame.getInstance().palette[slot][6]; k++) {
					str3 = new StringBuffer(String.valueOf(str3)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, str3, 13, 13);
			}
			else {
				setG0Visible(false);
				g.getControl("st7").setFrameAt(0, -1);
				g.getControl("st17").setText("");
				WidgetGroup entry = g.getControl("st9").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText("\uFF1F\uFF1F\uFF1F");
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().palette[slot][7]).toString(), 7, 10);
				String str4 = "";
				for (int k = 0; k < KartGame.getInstance().palette[slot][6]; k++) {
					str4 = new StringBuffer(String.valueOf(str4)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, str4, 13, 13);
			}
			if (++slot >= KartGame.getInstance().board.visitFlags[0].length) {
				g.getControl("st8").setFrameAt(0, -1);
				((Widget2) g.getControl("st10")).visible = false;
				g.getControl("st18").setText("");
			}
			else if (KartGame.getInstance().board.visitFlags[0][slot] == 1) {
				g.getControl("st8").setImage(bookImages[(int) KartGame.getInstance().palette[slot][0]]);
				if (KartGame.getInstance().board.startNode == slot || KartGame.getInstance().board.endNode == slot) {
					g.getControl("st18").textColor = 16732417;
					g.getControl("st18").shadowColor = 10097152;
					g.getControl("st18").setText(getString(256));
					setStatusText(268);
				}
				else {
					g.getControl("st18").setText("");
					setStatusText(199);
				}
				((Widget2) g.getControl("st10")).visible = true;
				WidgetGroup entry = g.getControl("st10").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText(getString((int) KartGame.getInstance().palette[slot][1]));
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().palette[slot][7]).toString(), 7, 10);
				String str5 = "";
				for (int k = 0; k < KartGame.getInstance().palette[slot][6]; k++) {
					str5 = new StringBuffer(String.valueOf(str5)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, str5, 13, 13);
			}
			else {
				g.getControl("st8").setFrameAt(0, -1);
				((Widget2) g.getControl("st10")).visible = true;
				g.getControl("st18").setText("");
				WidgetGroup entry = g.getControl("st10").getChild(0);
				entry.getControl("st0").textColor = 65433;
				entry.getControl("st0").shadowColor = 13311;
				entry.getControl("st0").setText("\uFF1F\uFF1F\uFF1F");
				entry.getControl("st1").setDigits(106, "0304", 13, 13);
				entry.getControl("st2").setDigits(106, "000102", 13, 13);
				entry.getControl("st3").setDigits(106, "1617", 13, 13);
				entry.getControl("st4").setDigits(112, new StringBuffer("").append(KartGame.getInstance().palette[slot][7]).toString(), 7, 10);
				String str6 = "";
				for (int k = 0; k < KartGame.getInstance().palette[slot][6]; k++) {
					str6 = new StringBuffer(String.valueOf(str6)).append("12").toString();
				}
				entry.getControl("st5").setDigits(106, str6, 13, 13);
			}
		}
	}

	private void resetBook() {
		WidgetGroup g = findLayer("book");
		if (initialState == 80) {
			bookPage = 0;
			menuState = 1;
			g.getControl("st11").getChild(0).getControl("st1").setDigits(106, "080910", 13, 13);
			g.getControl("st11").getChild(0).getControl("st2").setDigits(106, "14", 13, 13);
			g.getControl("st12").getChild(0).getControl("st1").setDigits(106, "110910", 13, 13);
			g.getControl("st12").getChild(0).getControl("st2").setDigits(106, "15", 13, 13);
		}
		tutorialStep = 0;
		setSmsCode("101112");
		if (g != null) {
			if (menuState == 1) {
				((Widget2) g.getControl("st14")).visible = true;
			}
			else if (menuState == 3) {
				((Widget2) g.getControl("st15")).visible = true;
				g.getControl("st15").setLeft(-58);
			}
		}
		showBookPage(bookPage);
		progress = 0;
		selectButton("book", -1);
		setScreenVisible("book", true);
	}

	private void updateBookState(int i) {
		WidgetGroup g = findLayer("book");
		switch (menuState) {
			case 1:
				((Widget2) g.getControl("st14")).visible = false;
				((Widget2) g.getControl("st15")).visible = true;
				menuState = 2;
				break;
			case 2:
				if (progress < 250) {
					g.getControl("st15").setLeft(63 - (progress * 121 / 250));
					progress += i;
				}
				else if (isKeyHeld(32832)) {
					if ((int) (++bookPage * 2) >= KartGame.getInstance().palette.length + KartGame.getInstance().stoneData.length) {
						bookPage--;
					}
					else {
						menuState = 1;
						resetBook();
					}
				}
				else {
					g.getControl("st15").setLeft(63);
					((Widget2) g.getControl("st15")).visible = false;
					selectButton("book", (int) tutorialStep);
					menuState = 0;
				}
				break;
			case 3:
				if (progress < 250) {
					g.getControl("st15").setLeft(-58 + (progress * 121 / 250));
					progress += i;
				}
				else if (isKeyHeld(16400)) {
					if (bookPage > 0) {
						bookPage--;
						menuState = 3;
						resetBook();
					}
				}
				else {
					g.getControl("st15").setLeft(63);
					((Widget2) g.getControl("st15")).visible = false;
					((Widget2) g.getControl("st14")).visible = true;
					selectButton("book", (int) tutorialStep);
					menuState = 4;
				}
				break;
			case 4:
				((Widget2) g.getControl("st14")).visible = false;
				menuState = 0;
				break;
			default:
				if (KartGame.getInstance().board.slotData[0] == 0) {
					WidgetGroup tuto = findLayer("tuto");
					tuto.getControl("st0").getChild(0).getControl("st0").setCornerRadius(7);
					tuto.getControl("st0").getChild(0).getControl("st1").setCornerRadius(7);
					tuto.getControl("st0").getChild(0).getControl("st4").setCornerRadius(7);
					tuto.getControl("st0").getChild(0).getControl("st6").setDigits(4, "1516", 13, 12);
					tuto.getControl("ta3").textColor = 6375110;
					tuto.getControl("ta3").setText(getString(234));
					((Widget2) tuto.getControl("ta3")).visible = true;
					((Widget2) tuto.getControl("st4")).visible = false;
					tuto.getControl("st4").textColor = 6375110;
					tuto.getControl("st4").setText("\u6309\"5\"\u952E\u7EE7\u7EED");
					for (int k = 0; k < 3; k++) {
						((Widget2) tuto.getControl(new StringBuffer("st").append(k + 1).toString())).visible = false;
						((Widget2) tuto.getControl(new StringBuffer("ta").append(k).toString())).visible = false;
					}
					setScreenVisible("tuto", true);
					KartGame.getInstance().board.slotData[0] = 1;
					KartGame.getInstance().board.save();
					tutorialTimer = -1;
					progress = 0;
				}
				else if (((Widget2) findLayer("tuto")).visible) {
					if (tutorialTimer >= 0 && tutorialTimer < 1000) {
						if (tutorialTimer < 1000) {
							tutorialTimer += i;
							if (tutorialTimer / 500 % 2 == 1) {
								((Widget2) findLayer("tuto").getControl("st4")).visible = true;
							}
							else {
								((Widget2) findLayer("tuto").getControl("st4")).visible = false;
							}
						}
					}
					else {
						tutorialTimer = 0;
					}
					if (isKeyPressed(196640)) {
						((Widget2) findLayer("tuto").getControl("ta3")).visible = false;
						setScreenVisible("tuto", false);
					}
				}
				else if (isKeyPressed(4100)) {
					if (tutorialStep > 0) {
						tutorialStep--;
						selectButton("book", (int) tutorialStep);
						int slot;
						if ((slot = (int) (bookPage * 2 + tutorialStep)) < KartGame.getInstance().palette.length && KartGame.getInstance().board.visitFlags[0][slot] == 1) {
							setG0Visible(true);
							if (KartGame.getInstance().board.startNode == slot || KartGame.getInstance().board.endNode == slot) {
								setStatusText(268);
							}
							else {
								setStatusText(199);
							}
						}
						else {
							setG0Visible(false);
						}
					}
				}
				else if (isKeyPressed(8448)) {
					if (tutorialStep < 1) {
						tutorialStep++;
						selectButton("book", (int) tutorialStep);
						int slot;
						if ((slot = (int) (bookPage * 2 + tutorialStep)) < KartGame.getInstance().palette.length && KartGame.getInstance().board.visitFlags[0][slot] == 1) {
							setG0Visible(true);
							if (KartGame.getInstance().board.startNode == slot || KartGame.getInstance().board.endNode == slot) {
								setStatusText(268);
							}
							else {
								setStatusText(199);
							}
						}
						else {
							setG0Visible(false);
						}
					}
				}
				else if (isKeyPressed(32832)) {
					if ((int) (++bookPage * 2) >= KartGame.getInstance().palette.length + KartGame.getInstance().stoneData.length) {
						bookPage--;
					}
					else {
						menuState = 1;
						resetBook();
					}
				}
				else if (isKeyPressed(16400)) {
					if (bookPage > 0) {
						bookPage--;
						menuState = 3;
						resetBook();
					}
				}
				else if (isKeyPressed(196640)) {
					short slot;
					if ((slot = (short) (bookPage * 2 + tutorialStep)) < KartGame.getInstance().palette.length && KartGame.getInstance().board.visitFlags[0][slot] == 1) {
						if (KartGame.getInstance().board.startNode == slot) {
							KartGame.getInstance().board.startNode = -1;
						}
						else if (KartGame.getInstance().board.endNode == slot) {
							KartGame.getInstance().board.endNode = -1;
						}
						else if (KartGame.getInstance().palette[slot][3] == 0) {
							KartGame.getInstance().board.startNode = slot;
						}
						else {
							KartGame.getInstance().board.endNode = slot;
						}
						confirmPending2 = true;
						KartGame.getInstance().board.save();
						showBookPage(bookPage);
						setStatusText(2);
					}
				}
				else if (isKeyPressed(786432)) {
					onCommand((byte) 80);
				}
				break;
		}
		drawClouds();
	}

	private void loadChat(String str, byte b) {
		GameDataLoader loader = GameDataLoader.getInstance();
		if (chatText == null) {
			if (loader.load(new StringBuffer(String.valueOf(pathPrefixes[3])).append("chat").toString(), "cwa")) {
				chatText = loader.getCellStrings()[0];
				loader.reset();
			}
		}
		if (chatScript == null) {
			if (loader.load(new StringBuffer(String.valueOf(pathPrefixes[3])).append(str).toString(), "3d")) {
				chatScript = loader.grid3d[b];
				loader.reset();
				chatStep = 0;
			}
			else {
				return;
			}
		}
		playChat();
	}

	private void playChat() {
		if (chatStep == chatScript.length) {
			return;
		}
		WidgetGroup g = findLayer("chat");
		switch (chatScript[chatStep][1]) {
			case 0:
			case 5:
				for (int k = 0; k < 6; k++) {
					((Widget2) g.getControl(new StringBuffer("st").append(k).toString())).visible = false;
				}
				g.getControl("ta0").playMode = WrappedText.CHAT_MODE;
				g.getControl("ta0").setText(chatText[chatScript[chatStep][2]]);
				setScreenVisible("chat", true);
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				break;
			case 6:
				if (chatScript[chatStep][2] == 112) {
					KartGame.getInstance().board.routeIndex = 0;
					if (KartGame.getInstance().board.retryCount < 100) {
						KartGame.getInstance().board.retryCount++;
					}
					KartGame.getInstance().board.save();
				}
				onCommand((byte) chatScript[chatStep][2]);
				break;
			case 7:
				setScreenVisible("chat", false);
				int route;
				int base = (route = (int) KartGame.getInstance().board.routeIndex) == 0 ? 0 : (route - 1) * 5;
				animating = true;
				progress = 0;
				scrollOffset2 = chapterData[base + 5][1] - chapterData[base][1];
				frameCounter = chapterData[base + 5][2] - chapterData[base][2];
				break;
			case 8:
				int kart = 0;
				while (KartGame.getInstance().board.flags[kart] == 1) {
					kart++;
					if (kart == KartGame.getInstance().board.flags.length) {
						break;
					}
				}
				if (kart < KartGame.getInstance().board.flags.length) {
					KartGame.getInstance().board.flags[kart] = 1;
					openMessageBox(getStringScaled(25, new StringBuffer("\u5956\u52B1\uFF1A\\").append(getString(13 + kart)).append("\u5361\u4E01\u8F66").toString()), (byte) 0);
				}
				break;
			case 9:
				if (KartGame.getInstance().board.retryCount < 1) {
					openMessageBox(chatText[chatScript[chatStep][2]], (byte) 0);
				}
				else {
					chatStep++;
					playChat();
				}
				break;
		}
	}
}
