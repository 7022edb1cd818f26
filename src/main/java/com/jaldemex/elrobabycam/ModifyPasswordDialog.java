/*
 * Shows a confirm/cancel dialog over an activity and keeps it in a static map keyed by the
 * activity's toString(), so dismissAlert can close it later. On confirm, any typed password text
 * goes to a static callBack. showDialog builds the view with createBasicDialog, wires both buttons
 * to dismissAlert, then shows the dialog. setListener must run before a confirm with text, because
 * the listener is read at click time.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

/**
 * 
 * 对话框工具
 * 
 */
public class ModifyPasswordDialog {

    // Dialog名称（activity.toString()） 对应 Dialog对象 ，保存所有页面的dialog
    private static HashMap<String, Dialog> dialogs = new HashMap<String, Dialog>();
    private static callBack listener;
    /**
     * 弹出【确定 取消】提示对话框
     * 
     * @param activity 所属页面
     * @param content 提示内容
     * @param title 标题
     * @param confirmClick 确定按钮点击事件
     * @return 返回Dialog对象
     */
    public static Dialog showDialog(final Activity activity, String content, String title,

            final View.OnClickListener confirmClick) {
        // 创建对话框
        final Dialog dialog = createBasicDialog(activity);
        // A second call for the same activity replaces the stored entry, so dismissAlert then
        // reaches only the newest dialog.
        dialogs.put(activity.toString(), dialog);

        TextView text_content = (TextView) dialog.findViewById(R.id.dialog_content);
        final TextView password = (TextView) dialog.findViewById(R.id.password);

        // 设置内容
        text_content.setText(content);

        // 确定按钮
        TextView btn_sure = (TextView) dialog.findViewById(R.id.dialog_btn_sure);
        btn_sure.setText(activity.getString(R.string.txt_confirm));
        // 取消按钮
        TextView btn_cancel = (TextView) dialog.findViewById(R.id.dialog_btn_canncel);
        btn_cancel.setText(activity.getString(R.string.btnCancel));

        // 设置Dialog点击事件监听
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The password view can still be read after the dialog is closed, so its text is
            	// taken after closing and after confirmClick runs.
            	dismissAlert(activity);
            	// Text reaches the listener only when a confirm handler was passed; with null,
            	// confirm just closes the dialog. Empty text is never delivered.
            	if (confirmClick != null) {
					// 如果传入方法不为空 执行传入方法
            		confirmClick.onClick(v);
            		 String text = password.getText().toString();
            		 if (null != text && text.length() > 0) {
            			 listener.getName(text);
            		 }
            	}
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            // 取消按钮点击事件
            @Override
            public void onClick(View v) {
            	dismissAlert(activity);
            }
        });

        // alertDialog显示
        dialog.show();
        return dialog;
    }

    /**
     * 关闭对话框
     * 
     */
    public static void dismissAlert(Activity activity) {
        Dialog dialog = dialogs.get(activity.toString());
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // The entry is removed only when the dialog was still showing; a dialog closed another
            // way stays in the map until it is replaced.
            dialogs.remove(activity.toString());
        }
    }

    /**
     * 创建默认样式的Dialog对象
     * 
     * @param activity 所属页面
     * @return Dialog对象
     */
    private static Dialog createBasicDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, R.style.dialog_basic);
        dialog.setContentView(R.layout.dialog_custom_layout);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    public interface callBack{
		void getName(String name);
	}
    
    public void setListener(callBack listener){
    	ModifyPasswordDialog.listener = listener;
    }
}
