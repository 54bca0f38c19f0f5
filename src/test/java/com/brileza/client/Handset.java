package com.brileza.client;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

import stubs.StandInServer;

/**
 * The real MIDlet in MicroEmulator's headless host inside the test's JVM (one per JVM), reached
 * through its own objects: the MIDlet's classes are loaded by MicroEmulator's class loader, so the
 * test calls them by name.
 */
final class Handset {
    final Object midlet;
    final Object canvas;
    final Object screens;

    private Handset(Object midlet) throws Exception {
        this.midlet = midlet;
        canvas = field(midlet, "canvas");
        screens = call(canvas, "getScreenManager");
    }

    /** Starts the MIDlet with the JAD pointed at the server, and waits for the first screen. */
    static Handset start(StandInServer server, File dir) throws Exception {
        File jadFile = Phone.jad(dir, server.getSocketPort() < 0 ? Phone.freePort() : server.getSocketPort(),
                server.getHttpPort());
        // Records live in memory only, so nothing carries over between runs, unlike the file store
        // in Phone.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "com.brileza.client.ClientMain",
            "--propertiesjad", jadFile.getAbsolutePath()});
        Handset handset = new Handset(MIDletBridge.getCurrentMIDlet());
        handset.until(() -> handset.topScreen() == 1000);
        return handset;
    }

    int topScreen() {
        return (Integer) call(screens, "topScreenId");
    }

    int[] pixels() {
        return (int[]) call(field(screens, "buffer"), "getPixels");
    }

    int pixel(int x, int y) {
        // Pixels are row-major by canvas width: with width 176, (x, y) = (3, 2) is index 2 * 176 +
        // 3 = 355.
        return pixels()[y * (Integer) call(canvas, "getWidth") + x];
    }

    /** A key pressed on the phone, as MIDP hands it to the canvas. */
    void press(int key) {
        call(canvas, "keyPressed", key);
    }

    /** Presses the key and waits until the screen with that id is on top. */
    void show(int key, int screen) throws InterruptedException {
        press(key);
        until(() -> topScreen() == screen);
    }

    /** Waits up to 10 s for the condition, checking every 20 ms. */
    void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the clock, so one that holds at the deadline still
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    static Object field(Object target, String name) {
        // getDeclaredField sees only one class's own fields, so the chain is walked from the
        // runtime class up; a shadowed field resolves to the subclass's.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Calls the method of that name whose parameter count matches, with int arguments as ints. */
    static Object call(Object target, String name, Object... args) {
        // Only the name and the parameter count are matched, so the first overload found with that
        // count is called.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        // An exception thrown by the called method arrives wrapped and is rethrown
                        // as an IllegalStateException.
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
