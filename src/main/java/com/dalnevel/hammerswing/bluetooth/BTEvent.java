/*
 * Declares callbacks for connection results, reconnect attempts with their count, and a shake's
 * power.
 */
package com.dalnevel.hammerswing.bluetooth;

public interface BTEvent 
{
	public abstract void connectComplete();
	public abstract void connectLost();
	public abstract void reconnect(int reconnectCount);
	public abstract void connectFail();
	public abstract void shakeHand(int power);
}
