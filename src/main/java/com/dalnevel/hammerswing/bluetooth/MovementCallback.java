/*
 * Receives a detected shake; power is the axis-sum jump CalcMovement measured.
 */
package com.dalnevel.hammerswing.bluetooth;

public interface MovementCallback 
{
	public abstract void shake(int power);
}
