// Stands in for the Unity engine's player class: records each UnitySendMessage the bridges make.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Every message sent so far, in order, as {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] { gameObject, method, message });
    }
}
