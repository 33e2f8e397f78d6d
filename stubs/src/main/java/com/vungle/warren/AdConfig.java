// Stand-in for the Vungle SDK 6.10 (com.vungle.warren.AdConfig): play settings, none of which the stand-in reads.
package com.vungle.warren;

/**
 * Has no settings here; Vungle's AdConfig has setters such as setMuted.
 */
public class AdConfig {}
