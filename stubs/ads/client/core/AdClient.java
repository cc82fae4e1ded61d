/*
 * Stand-in for the ad service SDK's client. It shows no ad and calls no server: start() hands
 * over to the game at once and the exit screen ends the program, as the real client does once
 * its ad is done. Only the members unnamed.iMidlet uses.
 */
package ads.client.core;

import unnamed.iMidlet;

public class AdClient {

    /** Screen number iMidlet shows on exit. */
    private static final byte EXIT_SCREEN = 16;

    public static String serverUrl = "";
    public static String clientId = "";

    public Object pageHandler;

    private final iMidlet midlet;

    public AdClient(iMidlet midlet) {
        this.midlet = midlet;
    }

    public void start() {
        midlet.fxStart();
    }

    public void requestAds(int[] kinds) {
    }

    public void showScreen(byte screen) {
        if (screen == EXIT_SCREEN) {
            midlet.fxDestroy();
        }
    }

    public static void shutdown() {
    }
}
