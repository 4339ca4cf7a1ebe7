/*
 * Runs an interactive session: main runs the run test through JUnit under Robolectric on a 360 by
 * 740 dp screen. run starts a FilmServer, points a Phone at it, joins Wi-Fi and launches the app,
 * then reads one command per line from standard input, splitting off the first word. After each
 * command it reports a failed lookup, prints and clears intents opened outside the app, and prints
 * the screen again; quit or end of input stops the server.
 */
package com.eldavex.stubs.device;

/*
 * Stand-in for a phone running the app: starts the server stand-in, launches LaunchDeciderActivity
 * under Robolectric and reads typed commands on standard input (see HELP).
 */

import com.eldavex.stubs.server.FilmServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Device {

    static final String HELP = "commands:\n"
            + "  screen                  print the screen\n"
            + "  launch                  open the app from its launcher icon\n"
            + "  tap <id name|text>      tap a view, list row, dialog button or entry\n"
            + "  touch <x> <y>           tap that point of the screen (pixels of the png)\n"
            + "  type <id name> <text>   type text into a field\n"
            + "  menu <title|id name>    choose a toolbar menu item\n"
            + "  up                      tap the toolbar's up/drawer button\n"
            + "  choose <id name> <entry|position>  select a spinner entry\n"
            + "  scroll <id name>        scroll a list to its end\n"
            + "  pull <id name>          pull a list down to refresh it\n"
            + "  swipe <id name>         swipe a view to the left (the next page)\n"
            + "  search <query>          type and submit a query on the search screen\n"
            + "  wifi on|off             join or leave Wi-Fi\n"
            + "  back                    press back\n"
            + "  png <file>              save the screen as a PNG\n"
            + "  push <gameId>           a new-breakdown push message arrives\n"
            + "  notification            tap the newest notification\n"
            + "  wait                    let time pass\n"
            + "  quit";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Device.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        FilmServer server = FilmServer.start(0);
        Phone phone = new Phone(server.baseUrl());
        phone.wifi(true);
        phone.refreshPushToken();
        phone.launchApp();
        System.out.println(HELP);
        System.out.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] p = line.trim().split("\\s+", 2);
            String arg = p.length > 1 ? p[1] : "";
            boolean ok = true;
            switch (p[0]) {
                case "screen": break;
                case "launch": phone.launchApp(); break;
                case "tap": ok = phone.tap(arg); break;
                case "touch": {
                    String[] q = arg.split("\\s+");
                    phone.touch(Float.parseFloat(q[0]), Float.parseFloat(q[1]));
                    break;
                }
                case "type": {
                    String[] q = arg.split("\\s+", 2);
                    ok = phone.type(q[0], q.length > 1 ? q[1] : "");
                    break;
                }
                case "menu": ok = phone.menu(arg); break;
                case "up": ok = phone.up(); break;
                case "choose": {
                    String[] q = arg.split("\\s+", 2);
                    ok = q.length > 1 && phone.choose(q[0], q[1]);
                    break;
                }
                case "scroll": ok = phone.scrollToEnd(arg); break;
                case "pull": ok = phone.swipeDown(arg); break;
                case "swipe": ok = phone.swipeLeft(arg); break;
                case "search": ok = phone.search(arg); break;
                case "wifi": phone.wifi(arg.equals("on")); break;
                case "back": phone.back(); break;
                case "png": phone.savePng(arg); System.out.println("saved " + arg); break;
                case "push": phone.push(arg); break;
                case "notification": ok = phone.tapNotification(); break;
                case "wait": phone.settle(2000); break;
                case "quit": server.stop(); return;
                case "": continue;
                default: System.out.println(HELP); continue;
            }
            if (!ok) {
                System.out.println("not found: " + arg);
            }
            if (!phone.externalIntents().isEmpty()) {
                System.out.println("opened outside the app: " + phone.externalIntents());
                phone.externalIntents().clear();
            }
            System.out.print(phone.screen());
        }
        server.stop();
    }
}
