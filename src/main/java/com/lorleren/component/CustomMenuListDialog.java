/*
 * Shows a menu dialog with a divider-less ListView, centered at 80% of the screen width; callers
 * fill and wire the list through getMenuList.
 */
package com.lorleren.component;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;

public class CustomMenuListDialog extends Dialog {

	private ListView lv_menu;

	public CustomMenuListDialog(Context context) {
		super(context, R.style.CustomMenuListDialog);
		setContentView(R.layout.custom_menu_list_main);
		Window dialogWindow = getWindow();  
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();   
		lp.gravity = Gravity.CENTER;  
		// Depends on Constant.screentWidth being set first. For example, 1080 gives (int)(864.0) =
		// 864 px.
		lp.width = (int) (Constant.screentWidth*0.8); // 宽度
		dialogWindow.setAttributes(lp);
		setCanceledOnTouchOutside(true);
		
		lv_menu = (ListView) findViewById(R.id.lv_menu);
		// A divider height of 0 hides the lines between items.
		lv_menu.setDividerHeight(0);
 
	}
	
	/**
	 * Callers set the adapter and item listeners on the returned list.
	 */
	public ListView getMenuList(){
		return lv_menu;
	}
}
