/*
 * The README's start command: starts the app's launcher under Robolectric (the phone stand-in), with
 * the SDK stand-ins and the server stand-in, and plays the user's input from a script file given as
 * -Dhost.script (one command a line; without it the start screen is shown). Commands:
 *   show | click ID | type ID TEXT | item ID POS | longitem ID POS | page ID POS | back | wait MS | advance MS
 *   | dialogbutton positive|negative|neutral (a button of the AlertDialog on top)
 *   | locate LAT LNG PROVINCE CITY (the device's GPS fix and the address the geocoder gives for it)
 *   | start CLASS [KEY=VALUE ...] (an activity of the app, e.g. .app.SlidingActivity, started directly as the system would, with extras)
 *   | swipe ID DX (drag a finger DX px across a view, left to right; negative: right to left)
 *   | broadcast ACTION (a broadcast with this action reaches the app, as a push service would send it)
 *   | dialogitem POS (a row of the list in the AlertDialog on top) | pick ID POS (turn a picker wheel to POS)
 *   | date YYYY-MM-DD (turn the wheels of the date picker dialog on top to that date)
 *   | photo [W H] (the camera or gallery app answers the app's newest request with a W x H photo, default 640 480)
 *   | crop (the gallery's crop screen answers the app's newest crop request with the cropped Bitmap)
 *   | clickin LIST POS ID (tap the view ID inside the row at POS of a list) | drag ID DY (drag a finger DY px down over a view; negative: up)
 *   | tap ID (a finger tap on a view that reads touches) | scroll LIST POS (bring row POS on the screen)
 *   | itemin LIST POS INNER IPOS (tap row IPOS of the list INNER inside row POS of LIST) | locationoff (location off in the settings)
 *   | newphone (another phone with the app freshly installed, same server: the launcher starts anew)
 *   | longclick ID (press and hold a view)
 *   | contact NAME NUMBER (a person in the phone's address book) | outside (the intents the app handed to other apps)
 *   | installapp ACTION MIMETYPE (another app on the phone takes such intents, e.g. a mail app: android.intent.action.SEND message/rfc822)
 *   | launch (the user starts the app again from the launcher, e.g. after leaving it with back)
 *   | staff KEY VALUE (the server's staff change what they offer, a key of stubs/server/data.properties, e.g. version.name 1.1)
 * In TEXT, {sms:PHONE} stands for the last SMS code the server sent to PHONE (what the user reads on the phone),
 * waited for until it arrives.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void run() throws Exception {
		String script = System.getProperty("host.script");
		List<String> lines = script == null ? Collections.singletonList("show")
				: Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
		Driver d = Driver.launch().settle(500);
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			String[] w = expand(line).split(" ", 3);
			switch (w[0]) {
				case "show": System.out.print(d.screen()); break;
				case "click": d.click(w[1]); break;
				case "longclick": d.longClick(w[1]); break;
				case "contact": d.contact(w[1], w[2]); break;
				case "outside": for (android.content.Intent i : d.outside) System.out.println("  " + i.toUri(0)); break;
				case "type": d.type(w[1], w.length > 2 ? w[2] : ""); break;
				case "item": d.item(w[1], Integer.parseInt(w[2])); break;
				case "longitem": d.longItem(w[1], Integer.parseInt(w[2])); break;
				case "page": d.page(w[1], Integer.parseInt(w[2])); break;
				case "back": d.back(); break;
				case "clickin": { String[] v = w[2].split(" "); d.clickIn(w[1], Integer.parseInt(v[0]), v[1]); break; }
				case "drag": d.drag(w[1], Integer.parseInt(w[2])); break;
				case "swipe": d.swipe(w[1], Integer.parseInt(w[2])); break;
				case "broadcast": d.broadcast(w[1]); break;
				case "tap": d.tap(w[1]); break;
				case "scroll": d.scroll(w[1], Integer.parseInt(w[2])); break;
				case "itemin": { String[] v = w[2].split(" "); d.itemIn(w[1], Integer.parseInt(v[0]), v[1], Integer.parseInt(v[2])); break; }
				case "locationoff": d.locationOff(); break;
				case "dialogbutton": d.dialogButton(w[1]); break;
				case "locate": { String[] v = (w[1] + " " + w[2]).split(" "); d.locate(Double.parseDouble(v[0]), Double.parseDouble(v[1]), v[2], v[3]); break; }
				case "start": d.start(startIntent((w[1] + (w.length > 2 ? " " + w[2] : "")).split(" "))); break;
				case "dialogitem": d.dialogItem(Integer.parseInt(w[1])); break;
				case "date": { String[] v = w[1].split("-"); d.date(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])); break; }
				case "pick": d.pick(w[1], Integer.parseInt(w[2])); break;
				case "photo": d.photo(w.length > 2 ? Integer.parseInt(w[1]) : 640, w.length > 2 ? Integer.parseInt(w[2]) : 480); break;
				case "crop": d.crop(); break;
				case "newphone": Driver.freshInstall(); d = Driver.launch().settle(500); break;
				case "installapp": d.installApp(w[1], w[2]); break;
				case "launch": d = Driver.launch().settle(500); break;
				case "staff": System.out.println("staff " + w[1] + ": " + Server.setStaff(w[1], w.length > 2 ? w[2] : "") + " -> " + (w.length > 2 ? w[2] : "")); break;
				case "wait": d.settle(Long.parseLong(w[1])); break;
				case "advance": d.advance(Long.parseLong(w[1])); break;
				default: System.out.println("unknown command: " + w[0]);
			}
		}
	}

	/** CLASS [KEY=VALUE ...]: the activity and its extras (true/false give a boolean extra). */
	private static android.content.Intent startIntent(String[] w) throws Exception {
		android.content.Intent i = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
				Class.forName(w[0].startsWith(".") ? "com.alritia.solareb" + w[0] : w[0]));
		for (int k = 1; k < w.length; k++) {
			String[] kv = w[k].split("=", 2);
			if (kv[1].equals("true") || kv[1].equals("false")) i.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
			else i.putExtra(kv[0], kv[1]);
		}
		return i;
	}

	private static String expand(String line) throws Exception {
		Matcher m = Pattern.compile("\\{sms:(\\d+)\\}").matcher(line);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			for (int i = 0; i < 100 && Server.smsCode(m.group(1)) == null; i++) Thread.sleep(100); // the SMS takes real time to arrive
			m.appendReplacement(sb, Server.smsCode(m.group(1)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
