/*
 * Player kart built on Car. spawn and resetForRace prepare distance, bounds and the item, attack
 * and timer slots, and update runs step each frame while paused is 0. step turns held keys into
 * steering, an action and at most one item-slot trigger. It also ages the floating items and
 * shows, then times out, an occasional random frame in the rank widget. Last it advances distance,
 * which addDistance mirrors into the track position, and then Car.update runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayScene extends Car {

	/**
	 * Any nonzero value skips step entirely; in this class only spawn writes it, setting it to 0.
	 */
	private byte paused;

	public PlayScene() {
		mode = 1;
		items = new Vector();
	}

	public final boolean spawn(int carType, Vector3 pos, int speedClass) {
		distance = getScreenHeight() - pos.dz;
		dressId = KartGame.getInstance().board.wornDress;
		super.spawn(carType, pos, speedClass);
		// Three item slots of two shorts each, all set to -1; step passes slot indices 0 to 2 to
		// triggerSlot from the fire keys.
		itemSlots = new short[3][2];
		
		for(int i=0; i<itemSlots.length; i++){
			fillShorts(itemSlots[i], -1, 0, itemSlots[i].length);
		}
		paused = 0;
		return true;
	}

	public final void resetForRace() {
		speed = 0;
		steer = 0;
		progress = 0;

		GameLevel.scrollX = 0;
		
		// x 88 is the neutral lateral position: shiftPosition scrolls the level by bounds.dx - 88
		// and limits that offset to 148 either way.
		bounds = new Vector3(88, 0, 181);
		distance = this.getScreenHeight() - bounds.dz;
		facing = 0;
		setState((byte) 0);

		for (int i = 0; i < attackSlots.length; i++)
			fillShorts(attackSlots[i], 0, 0, attackSlots[i].length);

		for (int i = 0; i < timers.length; i++)
			fillShorts(timers[i], 0, 0, timers[i].length);
		for (int i = 0; i < itemSlots.length; i++)
			fillShorts(itemSlots[i], -1, 0, itemSlots[i].length);

		lastFilledSlot = 0;
		// Only the first twelve part entries are disabled, and null entries are skipped.
		for (int i = 0; i < 12; i++) {
			if(parts[i] != null)
				parts[i].setEnabled(false);
		}

		fogTime = 0;

		controlsSwapped = false;
		shielded = false;
		goldCollected[0] = 0;
		goldCollected[1] = 0;
		goldSpawned[0] = 0;
		goldSpawned[1] = 0;
	}

	private void step(int delta) {
		beginFrame();
		// While the current action is 12 the timers do not advance.
		if(currentAction != 12) tickTimers(delta);
		// Actions above 7 zero steer and ignore the steering keys; controlsSwapped exchanges which
		// of the two key masks steers left and which steers right.
		if (currentAction > 7)
			steer = 0;
		else if (!this.isKeyReleased(49232))
						if (controlsSwapped ? isKeyHeld(32832) : isKeyHeld(16400)) {
							shiftPosition(-10);
							steerLeft(delta);
						} else if (controlsSwapped ? isKeyHeld(16400) : isKeyHeld(32832)) {
							shiftPosition(10);
							steerRight(delta);
						} else {
							straighten(delta);
						}
		
		
		// With the key held, a moving kart gets action 2 and a stopped one is pinned at speed 0;
		// otherwise action 1 is set only from an action below 7 with actionIndex 0, and negative
		// speed is clamped to 0.
		if (isKeyHeld(8448)) {
            if(speed > 0) setAction((byte) 2); else speed = 0;
        } else {
            if (currentAction < 7 && actionIndex == 0) setAction((byte) 1); 
            if(speed < 0) speed = 0;
        }
		
		// The else-if chain fires at most one slot per frame, checking slots 0, 1, 2 in that
		// order.
		if (isKeyPressed(128)) {
            triggerSlot(0);
 		} else 
        if (isKeyPressed(512)) {
            triggerSlot(1);
        } else if (isKeyPressed(32)) {
        	// Slot 2 needs a selected car index above 0; otherwise, under config version 1, the
        	// match layer shows a message instead.
        	if(KartGame.getInstance().board.mSelectedCar > 0) {
    			triggerSlot(2);
        	} else {
            	if(KartGame.getInstance().configVersion == 1) {
            		KartGame.getInstance().findLayer("match").getControl("st27").setText("氮气耗尽");
            		KartGame.getInstance().findLayer("match").getControl("st26").visible = true;
            		KartGame.getInstance().findLayer("match").getControl("st27").visible = true;
            	}
        	}
        }		
		
		
		// Update floating items
		for (int i = 0; i < items.size(); i++) {
			short[] item = (short[]) items.elementAt(i);
			// Each frame an item's [1] counts up and its [2] drops by 5; once [2] is below 150 it
			// is removed and i steps back so the element shifted into slot i is not skipped.
			item[1]++;
			item[2] -= 5;
			if (item[2] < 150) {
				items.removeElementAt(i);
				i--;
			}
		}

		// occasionally show a random frame in the "st3" slot
		if (yellTimer == 0 && this.randomNonNegative(10000) < 10) {
			// Reached with a 10-in-10000 chance per frame while no frame is showing; idx picks one
			// of 19 clip rows 15 pixels apart, so offsets run from 0 to 270.
			int idx = randomNonNegative(19);
			byte points = ((RaceScene)KartGame.getInstance().currentScreen).bananaCount;
			
			// The frame appears only when column 2 of the yellData row for the current banana
			// count is 1; yellTimer is then set to 3000 and counted down by delta.
			if (yellData[points][2] == 1) {
				WidgetGroup slotGroup = KartGame.getInstance().findLayer("match").getControl("st"+(3+rank)).getChild(0);
				slotGroup.getControl("st3").setFrameAt(0, 164);
				slotGroup.getControl("st3").setClip(0, 15 * idx);
				yellTimer = 3000;
			}
		}

		// Once the timer is at or below zero it is pinned to 0, and the st3 frame is cleared again
		// on every later frame.
		if(yellTimer > 0) {
			yellTimer -= delta;
		} else {
			yellTimer = 0;
			KartGame.getInstance().findLayer("match").getControl("st"+(3+rank)).getChild(0).getControl("st3").setFrameAt(0, -1);
		}		
			
		// Speed is per 1000 delta units: speed 200 with delta 50 adds 10.
		addDistance(speed * delta / 1000);
		super.update(delta);


	}
	
	public final void update(int delta){
		if(paused == 0){
			step(delta);
		}
	}
	
	
	/**
	 * Increases distance and pans track position 
	 * @param dist - distance
	 */
	public final void addDistance(int dist) {
		distance += dist;
		GameLevel.track.position = distance;
	}
	
	/**
	 * Tilts/Moves car left/rigth by dx
	 * @param dx
	 */
	public final void shiftPosition(int dx) {
		// A kart with speed 0 or below cannot shift sideways.
		if (speed <= 0)
			return;
		bounds.dx += dx;

		// An offset beyond 148 from 88 (x below -60 or above 236) sets action 6 and undoes the
		// move; e.g. x 230 plus 10 gives 240, an offset of 152, so x stays 230.
		if(Math.abs(bounds.dx - 88) > 148) {
			setAction((byte) 6);
			bounds.dx -= dx;
		}
		
		GameLevel.getInstance().setScrollX((short) (bounds.dx - 88));	
		
		
			
	}
	

	public final void draw(Graphics g) {
		if (!visible) return;

		super.draw(g);
	}
	
	public final int getTopPixelSpeed() {
			// Scales topSpeed by 1.728 in integer arithmetic: 100 gives 172.
			return this.topSpeed * 1728 / 1000;
	}

}
