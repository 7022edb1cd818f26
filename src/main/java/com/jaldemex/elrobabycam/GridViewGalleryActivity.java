/*
 * Builds the album from one folder. onCreate lists the folder, keeps the image names sorted by
 * name in imageFiles, and binds ImageAdapter to the grid. The adapter decodes each cell's picture
 * from disk at a reduced size whenever a cell is shown. A tap hands the whole list and the tapped
 * position to PhotoViewerActivity. imageFiles is filled once, and both the adapter and the click
 * handler index it by grid position.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.torsavio.cloud.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The album: a grid of the pictures in the folder named by the images_path extra. A tap shows
 * the pictures in PhotoViewerActivity, starting at the one tapped.
 */
public class GridViewGalleryActivity extends Activity
{
	private static final int THUMBNAIL_SIZE = 240; // px

	/**
	 * Full paths, built as folder + "/" + name.
	 */
	private ArrayList<String> imageFiles = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.gridview_gallery);

			String _path = getIntent().getStringExtra("images_path");
			// File.list returns null when the path is not a readable folder, and then the grid
			// stays empty.
			String[] _files = new File(_path).list();
			if (_files != null)
			{
				// Snapshot names carry their date and time, so name order is the order they were taken.
				Arrays.sort(_files);
				for (String name : _files)
				{
					String lower = name.toLowerCase();
					// The extension check ignores case, so IMG.JPG is kept and clip.mp4 is left
					// out.
					if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png"))
						imageFiles.add(_path + "/" + name);
				}
			}
			GridView gridView = (GridView) findViewById(R.id.gridview);
			gridView.setAdapter(new ImageAdapter());
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Intent intent = new Intent(GridViewGalleryActivity.this, PhotoViewerActivity.class);
					// The viewer gets the list, the tapped path and its index.
					intent.putStringArrayListExtra("Image_files", imageFiles);
					intent.putExtra("filename", imageFiles.get(position));
					intent.putExtra("index_Image_Files", position);
					startActivity(intent);
				}
			});
		}
		catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
	}

	private class ImageAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return imageFiles.size();
		}

		@Override
		public Object getItem(int position)
		{
			return imageFiles.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled cell keeps its layout params and scale type, so those are set only on a
			// new one.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null)
			{
				imageView = new ImageView(GridViewGalleryActivity.this);
				imageView.setLayoutParams(new GridView.LayoutParams(THUMBNAIL_SIZE, THUMBNAIL_SIZE));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			try
			{
				// The picture is decoded at a fraction of its size, about the thumbnail's.
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the picture's size and decodes no pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFiles.get(position), options);
				// The smaller side divided by 240 gives the step: 1920×1080 gives 1080/240 = 4, so
				// the decode is 480×270. A 200×200 picture gives 0, which becomes 1.
				options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
				options.inJustDecodeBounds = false;
				imageView.setImageBitmap(BitmapFactory.decodeFile(imageFiles.get(position), options));
			}
			catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass()); }
			return imageView;
		}
	}
}
