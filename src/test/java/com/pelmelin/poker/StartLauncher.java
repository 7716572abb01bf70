package com.pelmelin.poker;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -B test -Dtest=StartLauncher` launches StartActivity with its stand-in servers
 * and prints each screen shown and its visible texts (-Dframes=N, default 600). A sign-in it is
 * asked for picks the account "local-player".
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void run() throws Exception {
        GameRun run = new GameRun();
        String shown = null;
        List<String> texts = null;
        // The system property "frames" sets the number of frames; 600 when unset.
        for (int i = Integer.getInteger("frames", 600); i > 0; i--) {
            run.frame();
            // Called every frame so a sign-in request is answered whenever it appears.
            run.signIn("local-player");
            // Prints only when the screen or its texts change, keeping the output to one line per
            // change.
            if (!run.screen().equals(shown) || !run.texts().equals(texts)) {
                shown = run.screen();
                texts = run.texts();
                System.out.println("[screen] " + shown + " " + texts);
            }
        }
        run.stop();
    }
}
