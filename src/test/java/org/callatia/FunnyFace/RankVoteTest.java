/*
 * Tests the ranking and voting screens against the vote server named in the URLs, over HTTP.
 * Before each test it uploads the test photo under two fresh names. The first gets two 5-star
 * votes and the second one 1-star vote, then TopRankActivity starts. Rows are found by polling the
 * list adapter. loadersEnded compares running threads with a snapshot taken before the activity
 * began, to tell when its loading threads are done. The tests check order, counts and averages,
 * opening Vote from a row, the error for an unknown name, and a vote that returns to a reloaded
 * ranking.
 */
package org.callatia.FunnyFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class RankVoteTest {
	/**
	 * System.nanoTime makes the names unique, so entries left on the server by earlier runs never
	 * match these rows.
	 */
	private final String best = "Best" + System.nanoTime();
	private final String second = "Second " + System.nanoTime();
	private Host host;
	private Set<Thread> threads;

	private static void upload(String name) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://www.vote-host.example/FunnyFace/android_upload.php?n="
				+ URLEncoder.encode(name, "UTF-8")).openConnection();
		con.setDoOutput(true);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		FaceDetectTest.face().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		try (OutputStream out = con.getOutputStream()) {
			out.write(jpeg.toByteArray());
		}
		// Any response other than 200 fails the setup.
		assertEquals(200, con.getResponseCode());
	}

	private static void vote(String name, int stars) throws Exception {
		EditorTest.get("http://www.vote-host.example/FunnyFace/android_vote.php?n=" + URLEncoder.encode(name, "UTF-8")
				+ "&r=" + stars);
	}

	@Before
	public void twoEntries() throws Exception {
		Host.start();
		upload(best);
		upload(second);
		vote(best, 5);
		vote(best, 5);
		vote(second, 1);
		TopRankActivity.needLoadData = true;
		// The snapshot is taken before the activity starts, so loadersEnded only looks at threads
		// created afterwards.
		threads = new HashSet<>(Thread.getAllStackTraces().keySet());
		host = new Host(TopRankActivity.class, null);
	}

	// the row of name (with that many votes, if given), once the list shows it: No., name, votes, star
	private String[] row(String name, String votes) throws Exception {
		// The array has one element because the lambda can only assign through an effectively
		// final reference.
		String[][] found = new String[1][];
		host.until(() -> {
			ListAdapter a = ((ListView) host.top().findViewById(android.R.id.list)).getAdapter();
			// a stays null until the list has an adapter; the loop then does nothing and the poll
			// continues.
			for (int i = 0; a != null && i < a.getCount(); i++) {
				View v = a.getView(i, null, null);
				String[] r = { text(v, R.id.index), text(v, R.id.votename), text(v, R.id.votenumber),
						text(v, R.id.votestar) };
				// When votes is given, a row only matches if its count equals it. If several rows
				// match, the last one wins.
				if (r[1].equals(name) && (votes == null || votes.equals(r[2])))
					found[0] = r;
			}
			return found[0] != null;
		}, 10000);
		// found[0] stays null if no poll ever matched.
		return found[0];
	}

	// the ranking's and the picture's loading threads that this test started have ended
	private boolean loadersEnded() {
		// A new thread counts as a loader while any frame of its stack is in a numbered nested
		// class of TopRankActivity or Vote, for example TopRankActivity$1.
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> !threads.contains(e.getKey()))
				.flatMap(e -> Arrays.stream(e.getValue()))
				.noneMatch(f -> f.getClassName().matches(".*\\.(TopRankActivity|Vote)\\$\\d+"));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheEntriesBestFirst() throws Exception {
		String[] b = row(best, null);
		String[] s = row(second, null);
		// Two 5-star votes give a count of 2 and an average of 5.0.
		assertEquals("2", b[2]);
		assertEquals("5.0", b[3]);
		assertEquals("1", s[2]);
		// A smaller index means a higher place, so the best entry comes first.
		assertTrue(Integer.parseInt(b[0]) < Integer.parseInt(s[0]));

		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		// The index column counts from one, so the list position is the index minus one.
		list.performItemClick(null, Integer.parseInt(s[0]) - 1, 0);
		assertTrue(host.until(() -> host.top() instanceof Vote, 10000));
		// The clicked entry's name reaches Vote in the VOTENAME extra.
		assertEquals(second, host.top().getIntent().getStringExtra("VOTENAME"));
		host.top().findViewById(R.id.cmd_back).performClick();
		assertTrue(host.until(() -> host.top() instanceof TopRankActivity, 10000));

		host.top().findViewById(R.id.cmd_goback).performClick();
		assertTrue(host.top().isFinishing());
	}

	@Test
	public void anUnknownEntryShowsTheError() throws Exception {
		Host vote = new Host(Vote.class, new Intent(RuntimeEnvironment.getApplication(), Vote.class)
				.putExtra("VOTENAME", "Nobody" + System.nanoTime()));
		// The server's 404 for an unknown name must end up in the alert dialog's message.
		assertTrue(vote.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
						.contains("404"), 10000));
	}

	@Test
	public void aVoteIsCountedAndTheRankingReloads() throws Exception {
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		list.performItemClick(null, Integer.parseInt(row(second, null)[0]) - 1, 0);
		assertTrue(host.until(() -> host.top() instanceof Vote
				&& ((ImageView) host.top().findViewById(R.id.imageId)).getDrawable() != null, 10000));
		assertEquals(256, ((BitmapDrawable) ((ImageView) host.top().findViewById(R.id.imageId))
				.getDrawable()).getBitmap().getWidth());
		// The test waits for the loading threads to end, so the vote below does not overlap them.
		assertTrue(host.until(this::loadersEnded, 10000));

		host.top().findViewById(R.id.star5).performClick();
		host.top().findViewById(R.id.cmd_vote).performClick();
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		// second had one vote, so the 5-star vote brings it to two.
		assertEquals("Thank you! " + second + " has 2 votes now.", shadowOf(answer).getMessage());
		answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.until(() -> host.top() instanceof TopRankActivity, 10000));
		// The average of 1 and 5 is 3.0. Asking for count "2" keeps the stale row with count 1
		// from matching.
		assertEquals("3.0", row(second, "2")[3]);
	}
}
