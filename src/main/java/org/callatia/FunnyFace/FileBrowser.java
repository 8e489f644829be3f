/*
 * Shows the images and subdirectories of one directory as a grid of 80x80 thumbnails, starting at
 * /sdcard or at a CURRENT_DIR passed in the intent. SDFileList is the shared model: updateList
 * rebuilds it, the adapter renders it, and grid positions index straight into it. A tap on a
 * directory (including the ".." entry) moves there and rebuilds the list. A tap on an image
 * decodes it into FunnyFaceImageView's static bitmap and switches to that activity. A long press
 * records the position in deletePosition and asks for confirmation; YES deletes the file and
 * rebuilds the list, CANCEL resets the position to -1.
 */
package org.callatia.FunnyFace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowser extends Activity {
	/**
	 * Grid adapter over the list set by setListItems, reusing recycled cells through a ViewHolder
	 * so each cell is inflated only once.
	 */
	public class ImageAdapter extends BaseAdapter {
		private List<IconifiedText> mItems = new ArrayList<IconifiedText>();
		private Context mContext;
		private LayoutInflater inflater;

		public ImageAdapter(Context c) {
			mContext = c;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setListItems(List<IconifiedText> lit) {
			mItems = lit;
		}

		public int getCount() {
			return mItems.size();
		}

		/**
		 * Returns the position itself, not the list entry; callers read entries from SDFileList by
		 * position.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means there is no recycled cell, so a new one is inflated and its
			// child views are cached in a tag for later reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mylist, null);
				holder = new ViewHolder();
				holder.logo = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Bitmap bm = mItems.get(position).getIcon();
			// The icons are already 80x80, but they are scaled again here for display.
			holder.logo.setImageBitmap(Bitmap.createScaledBitmap(bm, 80, 80,
					true));
			holder.title.setText(mItems.get(position)
					.getText());
			return convertView;
		}
	}

	class ViewHolder {
		ImageView logo;
		TextView title;
	}

	/**
	 * Entries in display order, with the parent ".." entry first when there is one; grid positions
	 * index into this list.
	 */
	private List<IconifiedText> SDFileList = new ArrayList<IconifiedText>();

	private String currdir = "/sdcard";
	private boolean noFile = true;
	private boolean debug = false;
	/**
	 * The position chosen by the last long press, or -1 when the deletion was cancelled.
	 */
	private int deletePosition = -1;

	private ImageAdapter myImageAdapter;

	DialogInterface.OnClickListener cListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface v, int which) {
			deletePosition = -1;
		}
	};

	DialogInterface.OnClickListener yListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface v, int which) {
			handleLongClick(deletePosition);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black);

		setContentView(R.layout.grid);

		GridView g = (GridView) findViewById(R.id.grid);
		myImageAdapter = new ImageAdapter(this);
		g.setAdapter(myImageAdapter);

		// Without mounted external storage only a toast is shown: no list is built and no click
		// handlers are attached.
		if (!isSdPresent()) {
			Toast.makeText(FileBrowser.this, "NO SDCARD, EXIT!",
					Toast.LENGTH_LONG).show();
		} else {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				String temp = b.getString("CURRENT_DIR");
				if (temp != null && !temp.equals("")) {
					currdir = temp;
				}
			}
			updateList();
			g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v,
						int position, long id) {
					handleClick(position);
				}
			});

			g.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView parent, View v,
						int position, long id) {
					// The position is stored because the dialog's YES listener runs later and has
					// no other way to learn which entry was pressed.
					deletePosition = position;
					new AlertDialog.Builder(FileBrowser.this)
							.setTitle("Warning:")
							.setMessage("Do you really want to delete this file?")
							.setPositiveButton("YES", yListener)
							.setNegativeButton("CANCEL", cListener)
							.setCancelable(true).show();
					return true;
				}
			});
		}
	}

	public static boolean isSdPresent() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Rebuilds SDFileList for currdir and hands it to the adapter. Entries are kept only for the
	 * parent directory, subdirectories, and files that decode as bitmaps; noFile ends true unless
	 * at least one image was added.
	 */
	public void updateList() {
		String str = null;
		if (debug) {
			Log.e(getString(R.string.app_name), "UFM: "
					+ Runtime.getRuntime().freeMemory());
		}

		// Garbage collection is requested before decoding a batch of thumbnails, and again after
		// each thumbnail, to limit peak memory use.
		System.gc();
		Runtime.getRuntime().gc();

		if (debug) {
			Log.e(getString(R.string.app_name), "UFM: "
					+ Runtime.getRuntime().freeMemory());
		}

		try {
			List<IconifiedText> temp = SDFileList;
			SDFileList.clear();
			noFile = true;

			File home = new File(currdir);
			// listFiles returns null for a path that is not a readable directory; the resulting
			// NullPointerException is caught below and shown as a toast.
			int len = home.listFiles().length;

			str = "LENGTH=" + len;
			if (debug) {
				Log.e(getString(R.string.app_name), str);
			}

			// No media file
			if (len == 0) {
				noFile = true;
			}

			if (home == null) {
				throw new Exception("Current directory is null?");
			}
			// Only the entries accepted by the package's FileFilter are listed.
			File[] list = home.listFiles(new FileFilter());

			// For "/sdcard" the last slash is at index 0, so no parent entry is added; for
			// "/sdcard/DCIM" the parent is "/sdcard".
			int lastSlash = currdir.lastIndexOf("/");
			if (lastSlash > 0) {
				String preDir = currdir.substring(0, lastSlash);
				Bitmap bDir = BitmapFactory.decodeResource(getResources(),
						R.drawable.dir1);
				SDFileList.add(new IconifiedText(preDir, "..", bDir));
			}

			if (list.length > 0) {
				for (File file : list) {
					if (file.isFile()) {
						// add a thumbnail of the image file
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Decodes at 1/8 of each dimension, so a 2048x1536 photo becomes 256x192
						// before it is scaled to the 80x80 thumbnail.
						options.inSampleSize = 8;
						Bitmap bFile = BitmapFactory.decodeFile(file.getPath(),
								options);
						// Files that cannot be decoded as images, such as text files, return null
						// and get no entry.
						if (bFile == null) {
							continue; // not a picture that can be decoded
						}
						if (debug) {
							Log.e(getString(R.string.app_name),
									bFile.getWidth() + " x "
											+ bFile.getHeight());
						}

						SDFileList.add(new IconifiedText(file.getPath(), file
								.getName(), Bitmap.createScaledBitmap(bFile,
								80, 80, true)));

						noFile = false;

						// The sampled decode is freed once its 80x80 copy exists; only the
						// thumbnail stays referenced by the list.
						bFile.recycle();

						if (debug) {
							Log.e(getString(R.string.app_name), "UIFM: "
									+ Runtime.getRuntime().freeMemory());
						}

						System.gc();
						Runtime.getRuntime().gc();

						if (debug) {
							Log
									.e(getString(R.string.app_name), "UIFM: "
											+ Runtime.getRuntime()
													.freeMemory());
						}
					} else {
						// Directories get the folder icon; entries that are neither files nor
						// directories are dropped.
						if (file.isDirectory()) {
							Bitmap bDir = BitmapFactory.decodeResource(
									getResources(), R.drawable.dir);
							SDFileList.add(new IconifiedText(file.getPath(),
									file.getName(), bDir));
						}

					}

					if (debug) {
						Log.e(getString(R.string.app_name), file.getName());
					}

				}

				myImageAdapter.setListItems(SDFileList);
				setTitle(currdir);
			} else {
				noFile = true;
			}

			// A directory holding only subdirectories also counts as empty here, because noFile is
			// cleared only when an image is added.
			if (noFile) {
				Toast.makeText(FileBrowser.this,
						"No media files in this directory!", Toast.LENGTH_SHORT)
						.show();
				myImageAdapter.setListItems(temp);
				setTitle(currdir);
			} else {
				Toast.makeText(FileBrowser.this,
						"Long click to delete the file.", Toast.LENGTH_SHORT)
						.show();
			}

		} catch (Exception e) {
			Toast.makeText(FileBrowser.this, e.toString(), Toast.LENGTH_LONG)
					.show();
		} catch (OutOfMemoryError oe) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own handler; the
			// message is shown in a dialog instead of a toast.
			MyUtil.showAlert(this, "Error: ", 0, "updateList-"
					+ oe.toString(), "OK", false);
		}

	}

	/**
	 * Negative positions are ignored. A directory path, including the ".." parent path, becomes
	 * the new currdir and the list is rebuilt. Any other entry is opened as an image.
	 */
	private void handleClick(int position) {

		if (position < 0) {
			return;
		}

		String selectedFile = SDFileList.get(position).getText();
		String selectedPath = SDFileList.get(position).getPath();

		if (debug) {
			Log.e(getString(R.string.app_name), position + " "
					+ selectedPath + " " + selectedFile);
		}

		File temp = new File(selectedPath);
		if (temp.isDirectory()) {
			currdir = selectedPath;
			updateList();
			myImageAdapter.notifyDataSetChanged();
		} else {
			try {
				Intent iPlay = new Intent(this, FunnyFaceImageView.class);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at 1/4 of each dimension, giving a larger image than the grid thumbnails
				// while still limiting memory use.
				options.inSampleSize = 4;

				// The bitmap is handed over through a static field, so it must be set before the
				// viewer activity starts.
				FunnyFaceImageView.bm = BitmapFactory.decodeFile(selectedPath,
						options);

				if (debug) {
					Log.e(getString(R.string.app_name),
							FunnyFaceImageView.bm.getWidth() + "X"
									+ FunnyFaceImageView.bm.getHeight());
				}

				startActivity(iPlay);
				// The browser finishes after starting the viewer, so it is not left on the back
				// stack.
				finish();
			} catch (OutOfMemoryError oe) {
				MyUtil.showAlert(this, "Error: ", 0, "handleClick-"
						+ oe.toString(), "OK", false);
			}
		}
	}

	/**
	 * Builds the path from currdir and the entry's display name, deletes that file, then rebuilds
	 * and redraws the grid.
	 */
	private void handleLongClick(int position) {
		if (position < 0 || position > SDFileList.size())
			return;

		String temp = currdir + "/" + SDFileList.get(position).getText();

		if (debug) {
			Log.e(getString(R.string.app_name), temp);
		}

		File cFile = new File(temp);
		cFile.delete();
		updateList();
		myImageAdapter.notifyDataSetChanged();
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch (keyCode) {
		// BACK and DPAD_CENTER both clear FunnyFaceImageView.exit and close the browser; the key
		// is still passed on to the superclass.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			FunnyFaceImageView.exit = false;
			finish();
			break;
		}
		return super.onKeyDown(keyCode, msg);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		int keycode = event.getKeyCode();
		boolean base;
		switch (keycode) {
		// BACK is handled here before normal dispatch: the activity finishes and the whole process
		// exits. All other keys go through normal dispatch, which reaches onKeyDown.
		case KeyEvent.KEYCODE_BACK:
			finish();
			System.exit(0);
			base = true;
			break;
		default:
			base = super.dispatchKeyEvent(event);
			break;
		}
		return base;
	}

}
