/*
 * Runs the FileBrowser activity under Robolectric through Host. The @Before method fills a folder
 * on external storage with two real pictures, a subfolder, a text file and an empty .jpg. The
 * tests read the activity's private SDFileList by reflection to turn entry names into grid
 * positions. They then click, long-click or press keys, and check the listing, the files on disk,
 * the editor's static bitmap and whether the activity finishes.
 */
package org.callatia.FunnyFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	private File pics;

	@Before
	public void folder() throws Exception {
		Host.start();
		pics = new File(Environment.getExternalStorageDirectory(), "pics");
		new File(pics, "sub").mkdirs();
		Bitmap b = FaceDetectTest.face();
		for (String name : new String[] { "a.jpg", "b.png" }) {
			try (FileOutputStream out = new FileOutputStream(new File(pics, name))) {
				// Both pictures are encoded from the same test photo, one per format, so the
				// listing is checked for both extensions.
				b.compress(name.endsWith("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
			}
		}
		new FileOutputStream(new File(pics, "notes.txt")).close();
		new FileOutputStream(new File(pics, "broken.jpg")).close(); // not listed: no picture in it
	}

	private Host browse(String dir) {
		return new Host(FileBrowser.class,
				new Intent(RuntimeEnvironment.getApplication(), FileBrowser.class).putExtra("CURRENT_DIR", dir));
	}

	private static List<IconifiedText> items(Host host) {
		// This reads the activity's private field by name, so renaming that field breaks these
		// tests.
		return ReflectionHelpers.getField(host.top(), "SDFileList");
	}

	static int position(Host host, String text) {
		List<IconifiedText> items = items(host);
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).getText().equals(text))
				return i;
		// -1 means no entry has that text, which the deletion test uses to show an entry is gone.
		return -1;
	}

	private static Set<String> names(Host host) {
		Set<String> names = new TreeSet<>();
		for (IconifiedText t : items(host)) {
			// Every listed entry must carry an icon; this is checked while the names are
			// collected.
			assertNotNull(t.getIcon());
			names.add(t.getText());
		}
		return names;
	}

	@Test
	public void listsFoldersAndPicturesAndGoesUp() throws Exception {
		Host host = browse(pics.getPath());
		// Only "..", the subfolder and the two decodable pictures are listed; notes.txt and the
		// empty broken.jpg are not.
		assertEquals(new TreeSet<>(List.of("..", "a.jpg", "b.png", "sub")), names(host));
		// The adapter count must match the list, so the grid shows these four entries and nothing
		// else.
		assertEquals(4, ((GridView) host.top().findViewById(R.id.grid)).getAdapter().getCount());

		((GridView) host.top().findViewById(R.id.grid)).performItemClick(null, position(host, ".."), 0);
		// Clicking ".." changes to the parent folder, whose listing contains pics.
		assertTrue(names(host).contains("pics"));
	}

	@Test
	public void aPictureOpensTheEditor() throws Exception {
		Host host = browse(pics.getPath());
		// The static bitmap is cleared first, so the check below can only pass on a bitmap set by
		// this click.
		FunnyFaceImageView.bm = null;
		((GridView) host.top().findViewById(R.id.grid)).performItemClick(null, position(host, "a.jpg"), 0);
		// The editor comes on top later, so the test waits for it before reading the bitmap; until
		// must report success.
		assertTrue(host.until(() -> host.top() instanceof FunnyFaceImageView, 10000));
		assertEquals(64, FunnyFaceImageView.bm.getWidth());
	}

	@Test
	public void longClickThenYesDeletes() throws Exception {
		Host host = browse(pics.getPath());
		GridView grid = (GridView) host.top().findViewById(R.id.grid);
		// The long-click listener is called directly with no view. It opens a confirmation dialog
		// whose positive button is pressed next.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(host, "b.png"), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work posted by the dialog before the file and list are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(pics, "b.png").exists());
		// The entry must leave the in-memory list as well as the disk.
		assertEquals(-1, position(host, "b.png"));
	}

	@Test
	public void noSdCardAndLeaving() throws Exception {
		// With storage reported as removed, starting the browser must show this toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		browse(pics.getPath());
		assertEquals("NO SDCARD, EXIT!", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// exit is set before the second start. Pressing DPAD_CENTER must finish the activity and
		// reset the flag to false.
		FunnyFaceImageView.exit = true;
		Host host = browse(pics.getPath());
		host.top().onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(host.top().isFinishing());
		assertFalse(FunnyFaceImageView.exit);
	}
}
