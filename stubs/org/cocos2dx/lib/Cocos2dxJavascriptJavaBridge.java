/*
 * Stand-in for Cocos2d-x's JavaScript bridge (an engine, not served by any registry): instead of
 * running a script in the game's JavaScript, it prints it to standard output, one line each.
 */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        System.out.println(script);
    }
}
