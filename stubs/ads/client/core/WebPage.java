/*
 * Stand-in for the ad service SDK's web page view. It opens nothing: there is no ad server.
 */
package ads.client.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class WebPage {

    public static void open(String url, MIDlet midlet, Canvas canvas, Object handler, Object extra) {
    }
}
