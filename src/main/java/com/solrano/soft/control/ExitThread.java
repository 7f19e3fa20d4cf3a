/*
 * Waits half a second, then ends the whole process by killing its own pid.
 */
package com.solrano.soft.control;

import android.os.Process;

/**
 * 结束程序的线程: started after the pages are finished; gives them a moment to close, then
 * ends this process.
 */
public class ExitThread extends Thread {

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		Process.killProcess(Process.myPid());
	}
}
