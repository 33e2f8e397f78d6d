// Stand-in for the Vungle SDK 6.10 (com.vungle.warren.error.VungleException).
package com.vungle.warren.error;

public class VungleException extends Exception {
    public static final int AD_UNABLE_TO_PLAY = 10;
    public static final int VUNGLE_NOT_INTIALIZED = 9;
    public static final int INCORRECT_APP_ID = 3;

    public VungleException(int code) {
        // Other codes all read "Incorrect app id"; Vungle's differ.
        super(code == AD_UNABLE_TO_PLAY ? "Ad unable to play" : code == VUNGLE_NOT_INTIALIZED ? "Vungle is not initialized" : "Incorrect app id");
    }
}
