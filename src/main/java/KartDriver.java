import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class KartDriver extends DataSource {

	public byte _v = (byte) 2;
	public byte mDifficulty = (byte) 21;
	public byte mProgress = (byte) 1;
	public byte mRouteIndex = 0;
	public byte mAttempts = 0;
	public byte mRegion;
	public PlayScene track;
	public short[][] nodes;
	public short mHomeCharId = -1;
	public short mCurrentCharId = -1;
	public byte[][] ownedItems = new byte[52][2];
	public byte itemCount = 0;
	public byte[][] visitFlags;
	public int mGold;
	public Image[] images;
	private int recordId;
	public short mSelectedCar;
	public short[] mStats;
	public byte[] mFlags = new byte[12];
	public byte[] mRegionSlots;
	public byte borderCount;

	public KartDriver() {
		int i = 0;
		for (i = 0; i < ownedItems.length; i++) {
			fillBytes(ownedItems[i], (byte) -1, 0, ownedItems[i].length);
		}
		visitFlags = new byte[2][];
		visitFlags[0] = new byte[KartGame.getInstance().dressData.length];
		visitFlags[1] = new byte[KartGame.getInstance().stoneData.length];
		mRegionSlots = new byte[5];
		mStats = new short[6];
	}

	public final void setRecordId(int id) {

		recordId = id;
		save();
	}

	public final void save() {
		RecordStore rs = null;
		byte[] buf = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(_v);
			dos.writeByte(mDifficulty);
			dos.writeByte(mProgress);
			dos.writeByte(mRouteIndex);
			dos.writeByte(mAttempts);
			dos.writeByte(mRegion);
			for (int i = 0; i < nodes.length; i++) {
				dos.writeShort(nodes[i][6]);
			}
			dos.writeShort(mHomeCharId);
			dos.writeShort(mCurrentCharId);
			dos.writeInt(mGold);

			dos.writeByte(itemCount);
			for (int i = 0; i < itemCount; i++) {
				dos.writeByte(ownedItems[i][0]);
				dos.writeByte(ownedItems[i][1]);
			}
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < visitFlags[i].length; j++) {
					dos.writeByte(visitFlags[i][j]);
				}
			}

			dos.writeShort(mSelectedCar);

			for (int i = 0; i < mRegionSlots.length; i++) {
				dos.writeByte(mRegionSlots[i]);
			}
			for (int i = 0; i < mStats.length; i++) {
				dos.writeShort(mStats[i]);
			}

			for (int i = 0; i < mFlags.length; i++) {
				dos.writeByte(mFlags[i]);
			}
			dos.writeByte(borderCount);

			dos.close();
			buf = baos.toByteArray();
			rs = RecordStore.openRecordStore("kart2D_driver", true);
			rs.setRecord(recordId, buf, 0, buf.length);
			rs.closeRecordStore();
		} catch (InvalidRecordIDException e) {
			System.out.println("读取存档" + recordId + "失败，开始创建新存档");
			try {
				KartGame.getInstance().trackCount = (byte) rs.addRecord(buf, 0, buf.length);
				rs.closeRecordStore();
			} catch (Exception te) {
				try { rs.closeRecordStore(); } catch (Exception ce) { }
				return;
			}
		} catch (Exception e) {
			try { rs.closeRecordStore(); } catch (Exception ce) { }
		}
	}

	public final boolean load(int i) {
		recordId = (byte) i;
		RecordStore rs = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore("kart2D_driver", false);

			dis = KartGame.readRecord(rs, recordId);
			_v = dis.readByte();
			mDifficulty = dis.readByte();
			mProgress = dis.readByte();
			mRouteIndex = dis.readByte();
			mAttempts = dis.readByte();
			mRegion = dis.readByte();
			GameDataLoader loader = GameDataLoader.getInstance();
			if (loader.load((dataPaths[3]) + "a" + currentStage(), "2d")) {
				this.nodes = loader.grid2d;
				loader.reset();
			}
			for (i = 0; i < nodes.length; i++) {
				nodes[i][6] = dis.readShort();
			}
			mHomeCharId = dis.readShort();
			mCurrentCharId = dis.readShort();
			mGold = dis.readInt();

			itemCount = dis.readByte();
			for (i = 0; i < itemCount; i++) {
				ownedItems[i][0] = dis.readByte();
				ownedItems[i][1] = dis.readByte();
			}
			for (i = 0; i < 2; i++) {
				for (int j = 0; j < visitFlags[i].length; j++) {
					visitFlags[i][j] = dis.readByte();
				}
			}

			mSelectedCar = dis.readShort();
			for (i = 0; i < mRegionSlots.length; i++) {
				mRegionSlots[i] = dis.readByte();
			}
			for (i = 0; i < mStats.length; i++) {
				mStats[i] = dis.readShort();
			}

			for (i = 0; i < mFlags.length; i++) {
				mFlags[i] = dis.readByte();

			}
			borderCount = dis.readByte();
			dis.close();
			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException e7) {
			logError(null, "driver file not found!!");
			return false;
		} catch (Exception e) {
			logError(e, "driver load error!!");
			try { rs.closeRecordStore(); } catch (Exception ce) { }
			return false;
		}

		this.track = new PlayScene();
		track.spawn(this.currentStage(), new Vector3(88, 0, 181), 2);
		updateStats();
		return true;
	}

	public final byte countFlagsBelowCount() {
		byte a = 0;
		for (int i = 0; i < borderCount; i++) {
			if (mFlags[i] == 1) {
				a++;
			}
		}
		return (byte) a;
	}

	public final byte countFlags() {
		byte a = 0;
		for (int i = 0; i < mFlags.length; i++) {
			if (mFlags[i] == 1) {
				a++;
			}
		}
		return (byte) a;
	}

	public final static byte nextStage(byte l, byte i) {
		int level = -1;
		switch (l) {
		case 0:
			level = (i < 21 ? 9 : 10);
			break;
		case 1:
			level = (i < 20 ? 10 : 11);
			break;
		case 2:
			level = (i < 21 ? 11 : 0);
			break;
		case 3:
			level = (i < 21 ? 0 : 1);
			break;
		case 4:
			level = (i < 22 ? 1 : 2);
			break;
		case 5:
			level = (i < 22 ? 2 : 3);
			break;
		case 6:
			level = (i < 23 ? 3 : 4);
			break;
		case 7:
			level = (i < 24 ? 4 : 5);
			break;
		case 8:
			level = (i < 24 ? 5 : 6);
			break;
		case 9:
			level = (i < 24 ? 6 : 7);
			break;
		case 10:
			level = (i < 23 ? 7 : 8);
			break;
		case 11:
			level = (i < 22 ? 8 : 9);
			break;
		}
		return (byte) level;
	}

	private void sortItems() {
		byte[] temp = null;
		for (int i = 0; i < itemCount - 1; i++) {
			for (int j = i + 1; j < itemCount; j++) {
				if (ownedItems[i][0] > ownedItems[j][0]) {
					temp = ownedItems[i];
					ownedItems[i] = ownedItems[j];
					ownedItems[j] = temp;
				}
			}
		}
	}

	public final boolean updateItem(int fEggy, int oldI) {
		if (fEggy == -1) {
			return false;
		}
		int i = 0;
		boolean succ = false;
		while (i < ownedItems.length) {
			if (ownedItems[i][0] == -1) {
				ownedItems[i][0] = (byte) fEggy;
				ownedItems[i][1] = (byte) oldI;
				itemCount++;
				sortItems();
				succ = true;
				break;
			} else if (ownedItems[i][0] == fEggy) {
				ownedItems[i][1] += oldI;
				if (ownedItems[i][1] > 99) {
					ownedItems[i][1] = 99;
				} else if (ownedItems[i][1] <= 0) {
					ownedItems[i][0] = -1;
					ownedItems[i][1] = -1;
					for (int j = i; j < itemCount - 1; j++) {
						ownedItems[j][0] = ownedItems[j + 1][0];
						ownedItems[j][1] = ownedItems[j + 1][1];
					}
					fillBytes(ownedItems[itemCount - 1], (byte) -1, 0, 2);
					itemCount--;
					sortItems();
				}
				succ = true;
				break;
			}
			i++;

		}
		if (visitFlags[1][fEggy] == 0) {
			visitFlags[1][fEggy] = 1;
		}
		return succ;
	}

	public final void collectCoin(int id) {
		if (visitFlags[0][id] == 0) {
			visitFlags[0][id] = 1;
			mStats[5]++;

		} else {
			// already collected: a tenth of its value is paid out as gold
			int money = KartGame.getInstance().dressData[id][7] / 10;
			mGold += money;
		}
	}

	public final byte getItemLevel(int eggy) {
		for (int i = 0; i < itemCount; i++) {
			if (ownedItems[i][0] == eggy) {
				return ownedItems[i][1];
			}
		}
		return 0;
	}

	public final short[] findNodesByType(short catagory) {
		short[] stackFriendly = new short[itemCount];
		int i = 0;
		for (int j = 0; j < itemCount; j++) {
			if (catagory == 4) {
				if (KartGame.getInstance().stoneData[ownedItems[j][0]][4] < catagory) {
					stackFriendly[i++] = ownedItems[j][0];
				}
			} else {
				if (KartGame.getInstance().stoneData[ownedItems[j][0]][4] == catagory) {
					stackFriendly[i++] = ownedItems[j][0];
				}
			}
		}
		if (i == 0) {
			return null;
		}
		short[] wildList = new short[i];
		System.arraycopy(stackFriendly, 0, wildList, 0, i);
		return wildList;
	}

	public final void setNodeItem(int id, short catagory) {
		nodes[id][6] = catagory;
		updateItem(catagory, -1);
		updateStats();
	}

	private boolean updateStats() {
		boolean succ = true;
		short[][] stoneInfo = KartGame.getInstance().stoneData;
		short maxSpeed = 156;
		short handling = 200;
		short friction = 12;
		short drag = 20;
		short steerRatio = 3000;
		short powerScale = 120;
		track.rules = new byte[2][2];
		int rulesIndex = 0;
		for (int i = 0; i < nodes.length; i++) {
			short p0 = nodes[i][6];

			if (p0 < 0) {
				succ = false;
				continue;
			}

			short[] p1 = stoneInfo[p0];

			maxSpeed += p1[9];
			handling += p1[10];
			friction += p1[11];
			drag += p1[12];

			switch (p1[13]) {
			case 0:
			case 7: // no effect
				continue;
			case 5: // increase steerRatio
				steerRatio += p1[14] * 1000;
				break;
			case 6: // increase powerScale
				powerScale += p1[14];
				break;
			default:
				if (rulesIndex < 2) {
					track.rules[rulesIndex][0] = (byte) p1[13];
					track.rules[rulesIndex][1] = (byte) p1[14];
					rulesIndex++;
				}
				break;
			} // switch
		}

		track.originY = maxSpeed * 579 / 1000;
		track.spin = (short) (handling * 10 / 48);
		track.accelStep = (short) (friction / 10);
		track.limitStep = (short) (drag / 10);
		track.speedLimit = steerRatio;
		track.powerScale = powerScale;
		return succ;
	}

	public final byte currentStage() {
		return nextStage(_v, mDifficulty);
	}

	public final byte getRetryPenalty(boolean b) {
		if (b || mAttempts < 1) {
			return mRouteIndex;
		} else {
			return 12;
		}
	}

	public final void paint(Graphics g) {
		if (images == null) {
			images = ResourceManager.loadImages("astro", 8);
		}

		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i][1] == -1) {
				continue;
			}
			if (nodes[i][6] == -1) {
				g.setColor(0x000066);
			} else {
				g.setColor(0xff3300);
			}

			g.drawLine(nodes[i][4] + 1, nodes[i][5], nodes[nodes[i][1]][4] + 1, nodes[nodes[i][1]][5]);
			g.drawLine(nodes[i][4], nodes[i][5] + 1, nodes[nodes[i][1]][4], nodes[nodes[i][1]][5] + 1);
			g.drawLine(nodes[i][4], nodes[i][5], nodes[nodes[i][1]][4], nodes[nodes[i][1]][5]);
		}
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i][2] < 5) {
				g.drawImage(images[7], nodes[i][4], nodes[i][5], 0x03);
			} else {
				g.drawImage(images[6], nodes[i][4], nodes[i][5], 0x03);
			}
			if (nodes[i][6] == -2) {
				g.drawImage(images[nodes[i][2]], nodes[i][4], nodes[i][5], 0x03);
			} else if (nodes[i][6] >= 0) {
				short icoId = KartGame.getInstance().stoneData[nodes[i][6]][3];
				g.drawImage(ResourceManager.getInstance().getImage(icoId), nodes[i][4], nodes[i][5], 0x03);
			}
		}
	}

}
