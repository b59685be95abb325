/*
 * Holds one driver's saved profile: birth date, progress counters, a route graph whose node slot 6
 * holds a placed stone, an inventory of stone id/amount pairs, collection flags, gold, owned karts
 * and stats. save and load keep it as one record in the "kart2D_driver" record store. load reads
 * fields in the same order save writes them, so the two must change together. The node graph
 * itself is reloaded from a data file picked by the zodiac index of the birth date. After a load,
 * a PlayScene is built and updateStats folds the placed stones into its driving values;
 * setNodeItem repeats that whenever a stone is placed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class KartDriver extends DataSource {

	/**
	 * Month is zero-based as zodiacSign reads it (0..11); the defaults 2 and 21 give zodiac index
	 * 0.
	 */
	public byte birthMonth = 2;
	public byte birthDay = 21;
	public byte gender = 1;
	public byte mRouteIndex = 0;
	public byte mAttempts = 0;
	public byte tutorialRace;
	public PlayScene car;
	public short[][] nodes;
	public short wornDress = -1;
	public short wornOtherDress = -1;
	/**
	 * Each row is {stone id, amount}; free rows hold -1 in both slots, and updateItem keeps the
	 * first itemCount rows used and sorted by id.
	 */
	public byte[][] ownedItems = new byte[52][2];
	public byte itemCount = 0;
	/**
	 * Row 0 flags dresses and row 1 flags stones, indexed by id, with 1 meaning seen; lengths
	 * follow the game's dress and stone tables.
	 */
	public byte[][] collected;
	public int mGold;
	public Image[] images;
	private int recordId;
	public short mSelectedCar;
	/**
	 * stats[5] counts dresses collected for the first time.
	 */
	public short[] stats;
	/**
	 * A value of 1 marks the kart at that index as owned.
	 */
	public byte[] ownedKarts = new byte[12];
	public byte[] tutorialsShown;
	public byte selectedKart;

	/**
	 * KartGame's dress and stone tables must already be loaded, since they size the collection
	 * rows; nodes stays null until load, and until then save writes nothing.
	 */
	public KartDriver() {
		for (int i = 0; i < ownedItems.length; i++) {
			fillBytes(ownedItems[i], (byte) -1, 0, ownedItems[i].length);
		}
		collected = new byte[2][];
		collected[0] = new byte[KartGame.getInstance().dressData.length];
		collected[1] = new byte[KartGame.getInstance().stoneData.length];
		tutorialsShown = new byte[5];
		stats = new short[6];
	}

	/**
	 * Writes the current profile under the new id at once; if that id does not exist yet, save
	 * adds a new record instead.
	 */
	public final void setRecordId(int id) {

		recordId = id;
		save();
	}

	/**
	 * Only itemCount item pairs are written, so the record length varies; every other array is
	 * written at its full current length, which load expects to match.
	 */
	public final void save() {
		RecordStore rs = null;
		byte[] buf = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(birthMonth);
			dos.writeByte(birthDay);
			dos.writeByte(gender);
			dos.writeByte(mRouteIndex);
			dos.writeByte(mAttempts);
			dos.writeByte(tutorialRace);
			for (int i = 0; i < nodes.length; i++) {
				dos.writeShort(nodes[i][6]);
			}
			dos.writeShort(wornDress);
			dos.writeShort(wornOtherDress);
			dos.writeInt(mGold);

			dos.writeByte(itemCount);
			for (int i = 0; i < itemCount; i++) {
				dos.writeByte(ownedItems[i][0]);
				dos.writeByte(ownedItems[i][1]);
			}
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < collected[i].length; j++) {
					dos.writeByte(collected[i][j]);
				}
			}

			dos.writeShort(mSelectedCar);

			for (int i = 0; i < tutorialsShown.length; i++) {
				dos.writeByte(tutorialsShown[i]);
			}
			for (int i = 0; i < stats.length; i++) {
				dos.writeShort(stats[i]);
			}

			for (int i = 0; i < ownedKarts.length; i++) {
				dos.writeByte(ownedKarts[i]);
			}
			dos.writeByte(selectedKart);

			dos.close();
			buf = baos.toByteArray();
			// Passing true creates the store if it is missing; setRecord then throws
			// InvalidRecordIDException for an id that is not present, which is handled below.
			rs = RecordStore.openRecordStore("kart2D_driver", true);
			rs.setRecord(recordId, buf, 0, buf.length);
			rs.closeRecordStore();
		} catch (InvalidRecordIDException e) {
			System.out.println("读取存档" + recordId + "失败，开始创建新存档");
			try {
				// The id of the added record goes to KartGame.lastRecordId as a byte; recordId
				// keeps its old value.
				KartGame.getInstance().lastRecordId = (byte) rs.addRecord(buf, 0, buf.length);
				rs.closeRecordStore();
			} catch (Exception te) {
				try { rs.closeRecordStore(); } catch (Exception ce) { }
				return;
			}
		} catch (Exception e) {
			// Any other failure abandons the save after trying to close the store.
			try { rs.closeRecordStore(); } catch (Exception ce) { }
		}
	}

	/**
	 * Returns false when the store is missing or any read fails, and builds the car only on
	 * success; i is narrowed into recordId and then reused as a loop counter.
	 */
	public final boolean load(int i) {
		recordId = (byte) i;
		RecordStore rs = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore("kart2D_driver", false);

			dis = KartGame.readRecord(rs, recordId);
			birthMonth = dis.readByte();
			birthDay = dis.readByte();
			gender = dis.readByte();
			mRouteIndex = dis.readByte();
			mAttempts = dis.readByte();
			tutorialRace = dis.readByte();
			GameDataLoader loader = GameDataLoader.getInstance();
			// The graph is not stored in the record: it comes from a file named with the zodiac
			// index, so the birth date must be read first; if the file fails, nodes keeps its
			// previous value.
			if (loader.load((dataPaths[3]) + "a" + currentStage(), "2d")) {
				this.nodes = loader.grid2d;
				loader.reset();
			}
			for (i = 0; i < nodes.length; i++) {
				nodes[i][6] = dis.readShort();
			}
			wornDress = dis.readShort();
			wornOtherDress = dis.readShort();
			mGold = dis.readInt();

			// Rows past itemCount keep the -1 values set by the constructor.
			itemCount = dis.readByte();
			for (i = 0; i < itemCount; i++) {
				ownedItems[i][0] = dis.readByte();
				ownedItems[i][1] = dis.readByte();
			}
			for (i = 0; i < 2; i++) {
				for (int j = 0; j < collected[i].length; j++) {
					collected[i][j] = dis.readByte();
				}
			}

			mSelectedCar = dis.readShort();
			for (i = 0; i < tutorialsShown.length; i++) {
				tutorialsShown[i] = dis.readByte();
			}
			for (i = 0; i < stats.length; i++) {
				stats[i] = dis.readShort();
			}

			for (i = 0; i < ownedKarts.length; i++) {
				ownedKarts[i] = dis.readByte();

			}
			selectedKart = dis.readByte();
			dis.close();
			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			logError(null, "driver file not found!!");
			return false;
		} catch (Exception e) {
			logError(e, "driver load error!!");
			try { rs.closeRecordStore(); } catch (Exception ce) { }
			return false;
		}

		// updateStats writes into car, so the car must exist before that call.
		this.car = new PlayScene();
		car.spawn(this.currentStage(), new Vector3(88, 0, 181), 2);
		updateStats();
		return true;
	}

	/**
	 * Gives the selected kart's position among owned karts, e.g. ownedKarts {1,0,1,1} with
	 * selectedKart 3 gives 2.
	 */
	public final byte countKartsBeforeSelected() {
		byte count = 0;
		for (int i = 0; i < selectedKart; i++) {
			if (ownedKarts[i] == 1) {
				count++;
			}
		}
		return count;
	}

	public final byte countOwnedKarts() {
		byte count = 0;
		for (int i = 0; i < ownedKarts.length; i++) {
			if (ownedKarts[i] == 1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Compares the day with the month's cut-off, e.g. month 3, day 25 gives 1 and month 0, day 5
	 * gives 9; a month outside 0..11 gives -1.
	 */
	public final static byte zodiacSign(byte month, byte day) {
		int sign = -1;
		switch (month) {
		case 0:
			sign = (day < 21 ? 9 : 10);
			break;
		case 1:
			sign = (day < 20 ? 10 : 11);
			break;
		case 2:
			sign = (day < 21 ? 11 : 0);
			break;
		case 3:
			sign = (day < 21 ? 0 : 1);
			break;
		case 4:
			sign = (day < 22 ? 1 : 2);
			break;
		case 5:
			sign = (day < 22 ? 2 : 3);
			break;
		case 6:
			sign = (day < 23 ? 3 : 4);
			break;
		case 7:
			sign = (day < 24 ? 4 : 5);
			break;
		case 8:
			sign = (day < 24 ? 5 : 6);
			break;
		case 9:
			sign = (day < 24 ? 6 : 7);
			break;
		case 10:
			sign = (day < 23 ? 7 : 8);
			break;
		case 11:
			sign = (day < 22 ? 8 : 9);
			break;
		}
		return (byte) sign;
	}

	/**
	 * Exchange sort of the used rows by ascending stone id; it swaps whole row arrays rather than
	 * their contents.
	 */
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

	/**
	 * The scan stops at the first row that is free or already holds the id. A free row takes the
	 * new id and amount; a match adds to its amount, capped at 99 (95 plus 10 gives 99). A total
	 * at or below 0 removes the row and shifts later rows up. Returns false for id -1, or when all
	 * 52 rows hold other ids.
	 */
	public final boolean updateItem(int stoneId, int amount) {
		if (stoneId == -1) {
			return false;
		}
		int i = 0;
		boolean succ = false;
		while (i < ownedItems.length) {
			if (ownedItems[i][0] == -1) {
				ownedItems[i][0] = (byte) stoneId;
				ownedItems[i][1] = (byte) amount;
				itemCount++;
				sortItems();
				succ = true;
				break;
			} else if (ownedItems[i][0] == stoneId) {
				ownedItems[i][1] += amount;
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
		// The stone counts as seen even when it could not be stored.
		if (collected[1][stoneId] == 0) {
			collected[1][stoneId] = 1;
		}
		return succ;
	}

	/**
	 * Only the first collection of an id flags it and bumps stats[5]; a repeat pays gold by
	 * integer division, e.g. 255 gives 25.
	 */
	public final void collectDress(int id) {
		if (collected[0][id] == 0) {
			collected[0][id] = 1;
			stats[5]++;

		} else {
			// already collected: a tenth of its value is paid out as gold
			int money = KartGame.getInstance().dressData[id][7] / 10;
			mGold += money;
		}
	}

	/**
	 * Returns the held amount, or 0 when the id is not among the used rows.
	 */
	public final byte getItemCount(int stoneId) {
		for (int i = 0; i < itemCount; i++) {
			if (ownedItems[i][0] == stoneId) {
				return ownedItems[i][1];
			}
		}
		return 0;
	}

	/**
	 * Matches stones whose column 4 equals colour, except that colour 4 matches every value below
	 * 4. Returns null when nothing matches, otherwise the matches in inventory order, trimmed to
	 * size.
	 */
	public final short[] findItemsByColour(short colour) {
		short[] found = new short[itemCount];
		int i = 0;
		for (int j = 0; j < itemCount; j++) {
			if (colour == 4) {
				if (KartGame.getInstance().stoneData[ownedItems[j][0]][4] < colour) {
					found[i++] = ownedItems[j][0];
				}
			} else {
				if (KartGame.getInstance().stoneData[ownedItems[j][0]][4] == colour) {
					found[i++] = ownedItems[j][0];
				}
			}
		}
		if (i == 0) {
			return null;
		}
		short[] result = new short[i];
		System.arraycopy(found, 0, result, 0, i);
		return result;
	}

	/**
	 * Places the stone, takes one from the inventory and recomputes the car values.
	 */
	public final void setNodeItem(int id, short stoneId) {
		nodes[id][6] = stoneId;
		updateItem(stoneId, -1);
		updateStats();
	}

	/**
	 * Starts from base values and adds columns 9 to 12 of each placed stone. Column 13 picks an
	 * effect and column 14 gives its strength: 5 adds seconds of nitro in milliseconds, 6 adds to
	 * powerScale, and 0 and 7 do nothing. Any other code fills one of two rule slots, and further
	 * ones are dropped. Returns false if any node slot is negative.
	 */
	private boolean updateStats() {
		boolean succ = true;
		short[][] stoneInfo = KartGame.getInstance().stoneData;
		short maxSpeed = 156;
		short acceleration = 200;
		short steerStep = 12;
		short steerLimit = 20;
		short nitroTime = 3000;
		short powerScale = 120;
		car.rules = new byte[2][2];
		int rulesIndex = 0;
		for (int i = 0; i < nodes.length; i++) {
			short stoneId = nodes[i][6];

			if (stoneId < 0) {
				succ = false;
				continue;
			}

			short[] stone = stoneInfo[stoneId];

			maxSpeed += stone[9];
			acceleration += stone[10];
			steerStep += stone[11];
			steerLimit += stone[12];

			switch (stone[13]) {
			case 0:
			case 7: // no effect
				continue;
			case 5: // longer nitro
				nitroTime += stone[14] * 1000;
				break;
			case 6: // increase powerScale
				powerScale += stone[14];
				break;
			default:
				if (rulesIndex < 2) {
					car.rules[rulesIndex][0] = (byte) stone[13];
					car.rules[rulesIndex][1] = (byte) stone[14];
					rulesIndex++;
				}
				break;
			} // switch
		}

		// With no stones: 156*579/1000 = 90 top speed, 200*10/48 = 41 acceleration, 12/10 = 1
		// steer step and 20/10 = 2 steer limit.
		car.topSpeed = maxSpeed * 579 / 1000;
		car.acceleration = (short) (acceleration * 10 / 48);
		car.steerStep = (short) (steerStep / 10);
		car.steerLimit = (short) (steerLimit / 10);
		car.nitroTime = nitroTime;
		car.powerScale = powerScale;
		return succ;
	}

	public final byte currentStage() {
		return zodiacSign(birthMonth, birthDay);
	}

	/**
	 * Returns 12 whenever b is false and at least one attempt was made.
	 */
	public final byte getUnlockedLevel(boolean b) {
		if (b || mAttempts < 1) {
			return mRouteIndex;
		} else {
			return 12;
		}
	}

	/**
	 * Images load lazily on first paint; anchor 0x03 centres each image on the node's position in
	 * columns 4 and 5.
	 */
	public final void paint(Graphics g) {
		if (images == null) {
			images = ResourceManager.loadImages("astro", 8);
		}

		for (int i = 0; i < nodes.length; i++) {
			// Column 1 names the node a line runs to, and -1 means no line; each line is drawn
			// three times with one-pixel offsets to make it thicker.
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
			// Slot value -2 draws the image indexed by column 2, and a stone draws the icon named
			// in its stone-table column 3.
			if (nodes[i][6] == -2) {
				g.drawImage(images[nodes[i][2]], nodes[i][4], nodes[i][5], 0x03);
			} else if (nodes[i][6] >= 0) {
				short icoId = KartGame.getInstance().stoneData[nodes[i][6]][3];
				g.drawImage(ResourceManager.getInstance().getImage(icoId), nodes[i][4], nodes[i][5], 0x03);
			}
		}
	}

}
