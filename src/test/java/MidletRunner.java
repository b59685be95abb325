import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class as MicroEmulator runs a MIDlet: the test and the game's classes are loaded
 * through a fresh MIDlet class loader (which rewrites their getResourceAsStream calls), on
 * MicroEmulator's headless device with memory RMS.
 */
public class MidletRunner extends BlockJUnit4ClassRunner
{
    /** The test class as compiled: the MIDlet class loader's rewrite drops annotations. */
    private static Class original;

    /** The MIDlet class loader of the test class being run. */
    private static ClassLoader current;

    public MidletRunner(Class c) throws Exception
    {
        super(load(original = c));
    }

    protected List computeTestMethods()
    {
        List methods = new ArrayList();
        Method[] all = original.getMethods();
        for (int i = 0; i < all.length; i++)
            if (all[i].getAnnotation(Test.class) != null)
                try
                {
                    methods.add(new FrameworkMethod(getTestClass().getJavaClass().getMethod(all[i].getName(), new Class[0])));
                }
                catch (NoSuchMethodException e)
                {
                    throw new IllegalStateException(e.toString());
                }
        return methods;
    }

    public void run(RunNotifier notifier)
    {
        current = MIDletResourceLoader.classLoader = getTestClass().getJavaClass().getClassLoader();
        super.run(notifier);
    }

    private static Class load(Class c) throws Exception
    {
        synchronized (Common.class)
        {
            if (common() == null)
            {
                Field f = Headless.class.getDeclaredField("emulator");
                f.setAccessible(true);
                Common emulator = (Common) f.get(new Headless());
                List args = new ArrayList();
                args.add("--rms");
                args.add("memory");
                emulator.initParams(args, new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            }
        }
        Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", new Class[] { boolean.class });
        create.setAccessible(true);
        MIDletClassLoader loader = (MIDletClassLoader) create.invoke(common(), new Object[] { Boolean.FALSE });
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        loader.disableClassPreporcessing("org.microemu.cldc.sms.Connection");    // the copy that Connector opens
        loader.disableClassPreporcessing(MidletRunner.class.getName());    // one emulator for the test and the game
        current = loader;
        Class test = loader.loadClass(c.getName());
        start(loader.loadClass(Blank.class.getName()));    // resources are read through the current MIDlet
        return test;
    }

    private static Common common() throws Exception
    {
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        return (Common) f.get(null);
    }

    /** Starts the MIDlet of that name from the caller's class loader, as MicroEmulator starts one. */
    public static MIDlet start(String name) throws Exception
    {
        if (game != null && MIDletBridge.getMIDletContext(game) != null)
            MIDletBridge.getMIDletAccess(game).destroyApp(true);    // its display would paint the new one too
        return game = start(Class.forName(name, true, current));
    }

    /** The MIDlet a test class started last: ended when the next one starts. */
    private static MIDlet game;

    private static MIDlet start(Class k) throws Exception
    {
        Method m = Common.class.getDeclaredMethod("startMidlet", new Class[] { Class.class, MIDletAccess.class });
        m.setAccessible(true);
        MIDletContext context = (MIDletContext) m.invoke(common(), new Object[] { k, null });
        return context.getMIDlet();
    }

    /** Paints the current screen n times, a frame apart, as the phone's display does. */
    public static void frames(MIDlet midlet, int n) throws Exception
    {
        Graphics g = Image.createImage(176, 208).getGraphics();
        for (int i = 0; i < n; i++)
        {
            Thread.sleep(70);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(g);
        }
    }

    /** Presses and releases a key of the keypad, a few frames each. */
    public static void press(MIDlet midlet, int key) throws Exception
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        frames(midlet, 2);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        frames(midlet, 2);
    }

    /** Chooses the command of that type (Command.OK, Command.BACK...) on the screen the MIDlet shows, as its soft key does. */
    public static void command(MIDlet midlet, int type) throws Exception
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Displayable current = display.getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(current, new Object[0]);
        for (int i = 0; i < all.size(); i++)
            if (((Command) all.elementAt(i)).getCommandType() == type)
            {
                display.commandAction((Command) all.elementAt(i), current);
                return;
            }
        throw new IllegalStateException("no command of type " + type + " on " + current);
    }

    /** Deletes every record store: a new phone. */
    public static void clearStores() throws Exception
    {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
            RecordStore.deleteRecordStore(names[i]);
    }

    /** The MIDlet that is current until a test starts the game. */
    public static class Blank extends MIDlet
    {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }
}
