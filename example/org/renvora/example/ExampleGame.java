/*
 * The example game's JavaScript side: it starts GameActivity under Robolectric, then makes the
 * calls in the file named by the system property "calls", one "<method> <json>" a line, and prints
 * each call, the scripts the bridge received for it and any toast shown. As the game's script
 * would, it keeps the uuid of the latest archive answered, and a call may write $uuid for it.
 */
package org.renvora.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvora.plugin.taptap.CloudSave;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    private static final Pattern UUID_FIELD = Pattern.compile("\"uuid\":\"([^\"]+)\"");

    @Test
    public void play() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("xfxsdk")) {
            System.out.println("start: " + log.msg);
        }
        printToast();

        PrintStream console = System.out;
        String uuid = "";
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            String[] call = line.replace("$uuid", uuid).split(" ", 2);
            console.println("> " + String.join(" ", call));
            ShadowToast.reset();
            ByteArrayOutputStream scripts = new ByteArrayOutputStream();
            System.setOut(new PrintStream(scripts, true, StandardCharsets.UTF_8));
            try {
                CloudSave.class.getMethod(call[0], String.class).invoke(CloudSave.getInstance(), call.length > 1 ? call[1] : "");
            } finally {
                System.setOut(console);
            }
            String answer = scripts.toString(StandardCharsets.UTF_8);
            console.print(answer);
            Matcher found = UUID_FIELD.matcher(answer);
            if (found.find()) {
                uuid = found.group(1);
            }
            printToast();
        }
    }

    private static void printToast() {
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
