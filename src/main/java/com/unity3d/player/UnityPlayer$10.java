/*
 * Passes a soft-input update to the player's native side: clear or replace the input string, then
 * report closing if requested.
 */
package com.unity3d.player;

final class UnityPlayer$10 extends UnityPlayer.c
{
	final UnityPlayer unityPlayer;
	final boolean clearInput;
	final String inputString;
	final int state;

	UnityPlayer$10(UnityPlayer currentPlayer, boolean clearInput, String inputString, int state) {
		currentPlayer.super((byte)0);
		unityPlayer = currentPlayer;
		this.clearInput = clearInput;
		this.inputString = inputString;
		this.state = state;
	}

	@Override
	public final void a()
	{
		// Clearing wins over any given string; a null string without clearing skips the input
		// update.
		if (clearInput)
			UnityPlayer.access$4200(unityPlayer);
		else
		if (inputString != null)
			unityPlayer.nativeSetInputString(inputString);
		// a state of 1 tells the native side the soft input was closed
		if (state == 1)
			unityPlayer.nativeSoftInputClosed();
	}
}
