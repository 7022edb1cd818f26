/*
 * Keeps one static progress dialog. popupProgressDialog creates and shows a new one sized to four
 * fifths of the display width and remembers the context it was made with. isShowing reports on
 * that dialog, and dismiessProgressDialog closes it only for that same context. All three swallow
 * any exception.
 */
package com.jaldemex.elrobabycam;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ProgressDialogUtil
{
	/**
	 * 单例进度条
	 */
	private static ProgressDialog SINGLETON_DIALOG = null;
	private static Context SINGLETON_CONTEXT = null;

	/** 弹出进度条
	 * @param messages 进度条提示内容
	 * @param Cancelable 进度条是否可以取消
	 */
	public static void popupProgressDialog(Context context, String messages, boolean Cancelable)
	{
		 try
		 {
			 SINGLETON_CONTEXT = context;
			 SINGLETON_DIALOG = new ProgressDialog(context);
			 
	 		 SINGLETON_DIALOG.setMessage(messages);    
	 		 SINGLETON_DIALOG.setCancelable(Cancelable);    
	 		 SINGLETON_DIALOG.setCanceledOnTouchOutside(Cancelable);
	 		 SINGLETON_DIALOG.show();
	 		 
	         Point p=new Point();
	         SINGLETON_DIALOG.getWindow().getWindowManager()
	         .getDefaultDisplay().getSize(p);
	         int width=p.x;
	         WindowManager.LayoutParams params = SINGLETON_DIALOG.getWindow().getAttributes();
	         // Multiplying before dividing keeps integer math exact enough: a 1080-pixel-wide
	         // display gives 1080*4/5 = 864.
	         params.width=((width*4)/5);// 设置宽度
	         SINGLETON_DIALOG.getWindow().setAttributes(params);
		 }
		 catch(Exception ee)
		 {
		 }
	}

	/** 判断进度条是否显示
	 * @return 是否正在显示
	 */
	public static boolean isShowing()
	{
		boolean isRet=false;
		 try
		 {
			 	if(SINGLETON_DIALOG == null)
			 	{
			 		return false;
			 	}
			 	isRet = SINGLETON_DIALOG.isShowing();
		 }
		 catch(Exception ee)
		 {
		 }
		 return isRet;
	}

	/** 关闭进度条
	 */
	public static void dismiessProgressDialog(Context context)
	{
		 try
		 {
			 // Contexts are compared by reference, and the field is not cleared after dismiss, so
			 // isShowing then returns false.
			 if(SINGLETON_DIALOG != null && SINGLETON_CONTEXT == context)
			 {
				 SINGLETON_DIALOG.dismiss();
			 }
		 }
		 catch(Exception ee)
		 {
		 }
	}
}
