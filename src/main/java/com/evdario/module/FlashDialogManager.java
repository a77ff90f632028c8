/*
 * A singleton that cycles flash dialogs through image types 1 to 4, one step per showFlash call,
 * ignoring any exception from building or showing the dialog.
 */
package com.evdario.module;

import android.content.Context;

/**
 * 闪屏管理类
 */
public class FlashDialogManager {

	private static byte flashCounter = 0;
	
	private static byte flashIndex = 0;
	
    private static final FlashDialogManager INSTANCE = new FlashDialogManager();
	
    private FlashDialogManager ()
    {
    }
    
    public static FlashDialogManager getInstance() 
	{
		return INSTANCE;
	}
	
    public void showFlash(Context context)
	{
    	try {
			// Starting from 0, calls yield 1, 2, 3, 4, 1 and so on; the < 1 branch also catches a
			// byte that has wrapped negative.
			flashIndex += 1;
			if(flashIndex > 4) {
				flashIndex = 1;
			} else if(flashIndex < 1) {
				flashIndex = 1;
			}
			new FlashDialog(context, flashIndex).show();
		} catch (Exception e){
		}
	}
}
