/*
 * Lazily created singleton; getStatusBarHeigth returns the top edge of the window's visible
 * display frame, which is the status bar height in pixels once the window is laid out.
 */
package com.lorleren.mystock;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Window;

public class ViewTools {
	private static ViewTools instance;
	public static ViewTools getInstance(){
		if(instance==null){
			instance = new ViewTools();
		}
		return instance;
	}
	/**获取状态栏高度*/
	public int getStatusBarHeigth(Activity activity){
		Rect frame = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}
}
