/*
 * Singleton that reads images from dataPaths[5] and keeps widget groups by name, plus an ordered
 * list of the active ones. Image files are runs of records, each a 4-byte big-endian length
 * followed by that many bytes of image data. loadImage reads one record, loadImages returns
 * several, and loadImageSet fills the shared array that getImage indexes. loadModels builds
 * WidgetGroups and register stores them by name; setActive moves them in or out of the active list
 * that paint and tickAll walk in order, and release drops everything.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceManager extends DataSource {

	private static ResourceManager instance;
	private Hashtable namedSprites = new Hashtable();
	private Vector activeSprites = new Vector();
	/**
	 * Counts each image read by loadImageSet and each group built by loadModels; nothing in this
	 * class resets it.
	 */
	public short loadedCount = 0;
	
	private Image[] images;
	
	private ResourceManager() {
		// Private constructor for singleton
	}
	
	public static synchronized ResourceManager getInstance() {
		if (instance == null)
			instance = new ResourceManager();
		return instance;
	}
	
	/**
	 * After this, the next getInstance call builds a fresh, empty manager; the registered groups
	 * are released and the image array is dropped first.
	 */
	public final void release() {
		images = null;
		instance.clearAll();
		instance = null;
		System.gc();
	}

	/**
     * Loads one length-prefixed PNG image from the sprites folder.
     * 
     * @param name
     *            - file name without extension
     * @return the image, or null on error
     */
    
    public static Image loadImage(String name) {
        Image resultImage = null;
        
        // A missing resource gives a null stream: the first read throws, the catch logs it, null
        // is returned, and the close in finally fails silently.
        final InputStream in = "".getClass().getResourceAsStream(dataPaths[5] + name + ".png");

        byte[] data=null;
        try {
			// Big-endian length prefix: bytes 00 00 01 2C give 300.
			int length = ((in.read() & 0xff)<<24) |
						 ((in.read() & 0xff)<<16) |
						 ((in.read() & 0xff)<<8) |
						 (in.read() & 0xff);

            data = new byte[length];
            new DataInputStream(in).readFully(data, 0, data.length);
            resultImage = Image.createImage(data, 0, data.length);
            in.close();
            Runtime.getRuntime().gc();
        } catch(OutOfMemoryError ex) {
            logError(ex, dataPaths[5] + name + ".png OutOfMemoryError!!");
        } catch(Exception e) {
            logError(e, dataPaths[5] + name + ".png error!!");
        } finally {
            try { in.close(); } catch (Exception e) { }
        }
        return resultImage;
    }        
    
    public static Image[] loadImages(String name, int count) {
        Image[] resultImage = null;
        
        final InputStream in = "".getClass().getResourceAsStream(dataPaths[5] + name + ".png");

        byte[] data=null;
        int i=0;
        try {
            // On OutOfMemoryError the whole result is discarded; any other failure returns the
            // array with the failing index and every later entry left null.
            resultImage = new Image[count];
            for(i=0;i<resultImage.length; i++) { 
			
			int length = ((in.read() & 0xff)<<24) |
						 ((in.read() & 0xff)<<16) |
						 ((in.read() & 0xff)<<8) |
						 (in.read() & 0xff);

            data = new byte[length];
            new DataInputStream(in).readFully(data, 0, data.length);
            resultImage[i] = Image.createImage(data, 0, data.length);
            }
            in.close();
            Runtime.getRuntime().gc();
        } catch(OutOfMemoryError ex) {
            logError(ex, dataPaths[5] + name + ".png OutOfMemoryError at index " + i);
            return null;
        } catch(Exception e) {
            logError(e, dataPaths[5] + name + ".png error at index " + i);
        } finally {
            try { in.close(); } catch (Exception e) { }
        }
        return resultImage;
    }        
    
	public final boolean loadImageSet(String name, int count) {
		// The old set is released and collected before the new array is allocated, so its memory
		// can be reclaimed first.
		images = null;
		System.gc();
		images = new Image[count];
		InputStream is = getClass().getResourceAsStream(
				dataPaths[5] + name + ".png");
		int i = 0;
		try {
			for (i = 0; i < images.length; i++) {
				int length = ((is.read() & 0xff)<<24) |
	                        ((is.read() & 0xff)<<16) |
	                        ((is.read() & 0xff)<<8) |
	                        (is.read() & 0xff);
				
				byte[] data = new byte[length];
				new DataInputStream(is).readFully(data, 0, data.length);
				images[i] = Image.createImage(data, 0, data.length);
				// The stream position carries over from record to record, so the file must hold
				// the images in index order.
				++loadedCount;
			}
			is.close();
			System.gc();
		} catch (OutOfMemoryError ex) {
			logError(ex, dataPaths[5] + name + ".png OutOfMemoryError at index " + i);
			// On failure, images keeps the entries loaded so far, and loadedCount has already
			// counted them.
			return false;
		} catch (Exception e) {
			logError(e, dataPaths[5] + name + ".png error at index " + i);
			return false;
		} finally {
			try { is.close(); } catch (Exception e) { }
		}
		return true;
	}

	public final void loadModels(String filename, String[] names) {
		short[][][] models = null;
		GameDataLoader loader = GameDataLoader.getInstance();
		if (loader.load(dataPaths[5] + filename, "3d"))
			models = loader.grid3d;
		WidgetGroup group;

		for (int i = 0; i < names.length; i++) {
			group = new WidgetGroup();
			// Grid i is paired with names[i], so names must follow the file's model order.
			group.load(models[i], getScreenWidth(), getScreenHeight());
			register(names[i], group);
			++loadedCount;
		}
	}

	public final Image getImage(int index) {
		// -1 is the no-image index; any other index must lie inside the loaded set.
		if (index == -1)
			return null;
		return images[index];
	}

	public final void paint(Graphics g) {
		if (activeSprites == null) return;
		for (int i = 0; i < activeSprites.size(); i++) {
			WidgetGroup group = (WidgetGroup)activeSprites.elementAt(i);
			group.paint(g);
		}
	}

	public final void tickAll(int increment) {
		if (activeSprites == null) return; 
		for (int i = 0; i < activeSprites.size(); i++) {
			WidgetGroup sprite = (WidgetGroup) activeSprites.elementAt(i);
			sprite.update(increment);
		}
	}

	public final void register(String name, WidgetGroup sprite) {
		// Registering only names the group, which is not drawn until setActive shows it; a
		// repeated name replaces the earlier group.
		namedSprites.put(name, sprite);
	}

	private void clearAll() {

		Enumeration en = namedSprites.elements();
		while (en.hasMoreElements()) {
			WidgetGroup w = (WidgetGroup) en.nextElement();
			w.release();
		}
		namedSprites.clear();
		
		activeSprites.removeAllElements();
	}

	public final WidgetGroup findSprite(String name) {
		// Returns null for an unknown name.
		Object hit = namedSprites.get(name);
		if (hit != null)
			return (WidgetGroup) hit;
		return null;
	}

	public final void setActive(String name, boolean active) {
		WidgetGroup layer = (WidgetGroup) namedSprites.get(name);
		// Returning when nothing changes keeps a group from being added to the active list twice.
		if (layer.visible == active)
			return;
		layer.visible = active;
		if (layer.visible) {
			// A group that is not ready goes just before a ready last group, so that group stays
			// at the end; since paint walks the list in order, it is drawn over the rest.
			if ((activeSprites.size() > 0) && (!layer.ready)
					&& (((WidgetGroup) activeSprites.lastElement()).ready)) {
				activeSprites.insertElementAt(layer, activeSprites.size() - 1);
				return;
			}
			activeSprites.addElement(layer);
		} else {
			activeSprites.removeElement(layer);
		}
	}
}
