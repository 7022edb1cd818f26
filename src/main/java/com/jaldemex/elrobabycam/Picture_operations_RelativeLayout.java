package com.jaldemex.elrobabycam;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** 用于实现图片控件和文字用自适应分辨率
 * 定义分辨率
*/
public class Picture_operations_RelativeLayout  {
	/**
	 * These are the reference screen sizes. The constructor overwrites them and every other static
	 * field, so the most recently constructed instance sets the scale for all instances.
	 */
	private static int Default_widthPixels=480;
	private static int Default_heightPixels=800;
	/** 屏幕宽度 */
	private static int widthPixels;
	/** 屏幕的高度 */
	private static int heightPixels;
	/** 密度 */
	private static float density;
	/**
	 * 定义屏幕当前分辨率
	 * @param widthPixels
	 * @param heightPixels
	 * @param density
	 * @param Portrati
	 */
	public Picture_operations_RelativeLayout(int widthPixels,int heightPixels,float density,int Portrati){
		// Portrati 0 keeps the 480x800 reference and the given sizes. Any other value switches to
		// 800x480 and swaps the given width and height.
		if(Portrati==0){
			Default_widthPixels=480;
			Default_heightPixels=800;
			Picture_operations_RelativeLayout.widthPixels=widthPixels;
			Picture_operations_RelativeLayout.heightPixels=heightPixels;
		}else{
			Default_widthPixels=800;
			Default_heightPixels=480;
			Picture_operations_RelativeLayout.widthPixels=heightPixels;
			Picture_operations_RelativeLayout.heightPixels=widthPixels;
		}
		Picture_operations_RelativeLayout.density=density;
	}
	/**
	 *  计算现有分辨率的宽度是默认分辨率的比例
	 * @return 比例
	 */
	public double Judge_Proportion_x(){
		// This is actual pixels over reference pixels at this density. For example, 1080 px wide
		// at density 3.0 gives 1080 / (480 * 3.0) = 0.75.
		return widthPixels/(Default_widthPixels*1.000*density);
	}
	/**
	 * 计算现有分辨率高度是默认分辨率的比例
	 * @return 比例
	 */
	public double Judge_Proportion_y(){
		return heightPixels/(Default_heightPixels*1.000*density);
	}
	/**
	 * 根据分辨率计算文字的字体大小
	 * @param Default_TextSize 默认的字体大小
	 * @return 计算后的结果
	 */
	public int Restore_textsize(int Default_TextSize){
		// Averages the two ratios. For example, 0.75 and 0.9 give 0.825, so size 20 becomes 16.5,
		// which truncates to 16.
		double cc=(Judge_Proportion_x()+Judge_Proportion_y())/2.;
		return (int)(Default_TextSize*cc);
	}
	/**
	 * 
	 * @param Default_TextSize 控件字体默认大小
	 * @param width 控件宽度
	 * @param height 控件高度
	 * @param marginleft 距离左边大小
	 * @param margintop 距离的上面大小
	 * @param rule_first 控件水平的方位
	 * @param rule_second 控件竖直的方位
	 * @param rule_with 参照的方位（父布局实现自适应分辨率用-1）
	 * @param text 控件的内容
	 * @param view 控件
	 */
	public void Restore_view(int Default_TextSize,int width,int height,int marginleft,int margintop,int rule_first,int rule_second,int rule_with,String text,View view){
		// Horizontal values scale by the x ratio and vertical values by the y ratio. All results
		// truncate to whole pixels: 45 * 0.75 = 33.75 becomes 33.
		double marginleft_c=marginleft*Judge_Proportion_x();
		double margintop_c=margintop*Judge_Proportion_y();
		
		double width_c=width*Judge_Proportion_x();
		double height_c=height*Judge_Proportion_y();
		
		int rule_one=check_rule(rule_first);
		int rule_two=check_rule(rule_second);
		// The size is applied as given, in sp, without the ratio from Restore_textsize.
		if(view instanceof Button){

			((Button)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Default_TextSize);
		}
		// Button, EditText, CheckBox and CheckedTextView are TextView subclasses, so this branch
		// also runs for them. Text is replaced only when non-null.
		if(view instanceof TextView){
			((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Default_TextSize);
			if(text!=null)
			((TextView)view).setText(text);
		}
		if(view instanceof EditText){
			((EditText)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Default_TextSize);
		}
		if(view instanceof CheckBox){
			((CheckBox)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Default_TextSize);
		}
		if(view instanceof CheckedTextView){
			((CheckedTextView)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Default_TextSize);
		}
		// Negative size constants are scaled as plain numbers too. For example, -1 * 0.75
		// truncates to 0.
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int)width_c, (int)height_c);
		// Both rules share the anchor rule_with. -1 equals RelativeLayout.TRUE, which the
		// parent-relative rules expect.
		params.addRule(rule_one, rule_with);
		params.addRule(rule_two, rule_with);
		params.leftMargin=(int)marginleft_c;
		params.topMargin=(int)margintop_c;
		view.setLayoutParams(params);
	}
	/**
	 * 
	 * @param width 控件宽度
	 * @param height 控件高度
	 * @param marginleft 距离左边大小
	 * @param margintop 距离的上面大小
	 * @param rule_first 控件水平的方位
	 * @param rule_second  控件竖直的方位
	 * @param rule_with 参照的方位（父布局实现自适应分辨率用-1）
	 * @param text 控件的内容
	 * @param view 控件
	 */
	public void Restore_view(int width,int height,int marginleft,int margintop,int rule_first,int rule_second,int rule_with,String text,View view){
		
		double marginleft_c=marginleft*Judge_Proportion_x();
		double margintop_c=margintop*Judge_Proportion_y();
		double width_c=width*Judge_Proportion_x();
		double height_c=height*Judge_Proportion_y();
		
		int rule_one=check_rule(rule_first);
		int rule_two=check_rule(rule_second);

	
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int)width_c, (int)height_c);
		params.addRule(rule_one, rule_with);
		params.addRule(rule_two, rule_with);
		params.leftMargin=(int)marginleft_c;
		params.topMargin=(int)margintop_c;
		view.setLayoutParams(params);
		
	}
	/**
	 * 
	 * @param width 控件宽度
	 * @param height 控件高度
	 * @param marginleft 距离左边大小
	 * @param margintop 距离的上面大小
	 * @param rule_first 控件水平的方位
	 * @param rule_second  控件竖直的方位
	 * @param rule_with 参照的方位（父布局实现自适应分辨率用-1）
	 * @param linearLayout 布局
	 */
	public void Restore_layout(int width,int height,int marginleft,int margintop,int rule_first,int rule_second,int rule_with,ViewGroup linearLayout){
		
		double marginleft_c=marginleft*Judge_Proportion_x();
		double margintop_c=margintop*Judge_Proportion_y();
			
		double width_c=width*Judge_Proportion_x();
		double height_c=height*Judge_Proportion_y();
		
		int rule_one=check_rule(rule_first);
		int rule_two=check_rule(rule_second);

	
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int)width_c, (int)height_c);
		params.addRule(rule_one, rule_with);
		params.addRule(rule_two, rule_with);
		params.leftMargin=(int)marginleft_c;
		params.topMargin=(int)margintop_c;
		linearLayout.setLayoutParams(params);
	}
	/**
	 * 检测方向
	 * @param rule 方位
	 * 0、1、2、3 分别为与参照控件顶部、底部、左边、右边对齐；
	 * 10、11、12、13 分别为在参照控件的上方、下方、左边、右边；
	 * 其他值原样返回
	 */
	@SuppressWarnings("deprecation")
	private int check_rule(int rule) {
		// The codes 0-3 and 10-13 overlap real RelativeLayout constants (LEFT_OF..BELOW,
		// ALIGN_PARENT_TOP..CENTER_IN_PARENT). Those constants are therefore remapped and cannot
		// be passed through raw. Other values pass unchanged.
		if(rule==0){
			rule=RelativeLayout.ALIGN_TOP;
		}
		else if(rule==1){
			rule=RelativeLayout.ALIGN_BOTTOM;
		}
		else if(rule==2){
			rule=RelativeLayout.ALIGN_LEFT;
		}
		else if(rule==3){
			rule=RelativeLayout.ALIGN_RIGHT;
		}
		else if(rule==10){
			rule=RelativeLayout.ABOVE;
		}
		else if(rule==11){
			rule=RelativeLayout.BELOW;
		}
		else if(rule==12){
			rule=RelativeLayout.LEFT_OF;
		}
		else if(rule==13){
			rule=RelativeLayout.RIGHT_OF;
		}
		return rule;
	}
}
