package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torsavio.cloud.Tools;

import java.util.List;

public class PhotoViewerActivity extends Activity
{
	private static final int DEFAULT_LIST_SIZE = 20;

	List<String> IMAGE_FILES = null;
	private Drawable[] imageS = null;
	private String mFileName;
	private int index_Image_Files;

	private MyPagerAdapter awesomeAdapter;
	private ViewPager awesomePager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			

			System.gc();
			
			Bundle extras = getIntent().getExtras();
			IMAGE_FILES = extras.getStringArrayList("Image_files");
			mFileName = extras.getString("filename");
			index_Image_Files = extras.getInt("index_Image_Files");
			// One drawable per path, decoded when the pager adds its page and dropped when it
			// removes it, so only the pages the pager holds are in memory.
			imageS = new Drawable[IMAGE_FILES.size()];

			setContentView(R.layout.photo_viewer);
			awesomeAdapter = new MyPagerAdapter();
			awesomePager = (ViewPager) findViewById(R.id.awesomepager);
			awesomePager.setAdapter(awesomeAdapter);
			// ViewPager clamps an out-of-range index to the first or last page.
			awesomePager.setCurrentItem(index_Image_Files);
		} catch (Exception ee) {
			Tools.ExceptionMsgPrintOut(ee, new Object() {}.getClass());
		}

	}

	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count equals the number of paths passed in, including files that fail to
			// decode.
			return imageS.length;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			try {
				View view = getLayoutInflater().inflate(R.layout.photo_viewer_page, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.imageId);
				// decodeFile returns null for an unreadable file, which gives an empty page rather
				// than an exception.
				imageS[position] = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(IMAGE_FILES.get(position)));
				imageView.setImageDrawable(imageS[position]);

				((ViewPager) collection).addView(view, 0);

				return view;
			} catch (Exception ee) {
				Tools.ExceptionMsgPrintOut(ee, new Object() {}.getClass());
				// Returning null here means no view will match this position in isViewFromObject.
				return null;
			}
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
			imageS[position] = null;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View collection) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so the pager's position is rebuilt from the intent extras on
			// recreation.
			return null;
		}

		@Override
		public void startUpdate(View collection) {
		}

	}
}
