/*
 * Shows a ranking list fetched over HTTP and opens Vote for a tapped entry. loadRankData downloads
 * the ranking on a worker thread into the static topRankData list. It then posts AFTER_LOAD to
 * myViewUpdateHandler, which calls displayData on the main thread to bind the list through
 * RankDataAdapter. The static needLoadData flag decides whether onCreate and onRestart fetch again
 * or reuse the cached list, and Vote sets it to true after a vote so that returning here reloads.
 */
package org.callatia.FunnyFace;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TopRankActivity extends ListActivity implements
	View.OnClickListener, AdapterView.OnItemClickListener {
    private Button mBack;
    /**
     * Static so it outlives a single activity instance and can be set from Vote; true means the
     * next onCreate or onRestart fetches the ranking again.
     */
    public static boolean needLoadData = true;
    /**
     * Static cache shared by the adapter and onItemClick; loadRankData clears and refills it, and
     * its index i matches list position i.
     */
    public static ArrayList<RankData> topRankData = new ArrayList<RankData>();
    private ProgressDialog pd = null;
    private boolean debug = false;

    private static final int AFTER_LOAD = 0x101;
    /**
     * Created along with the activity on the main thread, so handleMessage runs there and
     * displayData can touch views even though the message comes from the loader thread.
     */
    Handler myViewUpdateHandler = new Handler() {
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case AFTER_LOAD:
		displayData();
		break;
	    }
	    super.handleMessage(msg);
	}
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.toprank);
	setTitle("No.   Name             #Vote        Star");
	getListView().setOnItemClickListener(this);
	getIntent().getExtras();
	mBack = (Button) findViewById(R.id.cmd_goback);
	mBack.setOnClickListener(this);

	// The first creation loads from the network; a later creation with the flag already cleared
	// shows the cached list straight away.
	if (needLoadData == true) {
	    loadRankData();
	    needLoadData = false;
	} else
	    displayData();
    }

    // Back from Vote: reload the ranking when a vote was sent
    @Override
    protected void onRestart() {
	super.onRestart();
	if (needLoadData == true) {
	    loadRankData();
	    needLoadData = false;
	}
    }

    public void onClick(View v) {
	if (mBack == v) {
	    finish();
	}
    }

    private void displayData() {
	setListAdapter(new RankDataAdapter(TopRankActivity.this,
		TopRankActivity.this, R.layout.topranklistitem, topRankData));
    }

    // Load Rank data
    private void loadRankData() {
	// Cleared before the new download so entries do not pile up across reloads.
	topRankData.clear();
	pd = ProgressDialog
		.show(this, "LOADING...", "Please be patient!", true, false);
	new Thread(new Runnable() {
	    public void run() {
		// The worker gets its own Looper so that a Toast can be shown from it.
		Looper.prepare();
		try {
		    String uploadURL = "http://www.vote-host.example/FunnyFace/android_rank.php";
		    URL aURL = new URL(uploadURL);
		    HttpURLConnection con = (HttpURLConnection) aURL
			    .openConnection();
		    int rc = con.getResponseCode();
		    if (debug)
			Log.e(getString(R.string.app_name), "responseCode: " + rc);
		    // Only 200 or 100 is accepted; any other code jumps to the catch, which shows an error
		    // toast and still rebinds the list, which is empty at this point.
		    if (rc != HttpURLConnection.HTTP_OK
			    && rc != 100)
			throw new Exception("HTTP response code: " + rc);
		    DataInputStream dis = new DataInputStream(con
			    .getInputStream());
		    InputStreamReader isr = new InputStreamReader(dis, "UTF-8");
		    StringBuffer sb = new StringBuffer();
		    for (;;) {
			int ch = isr.read();
			if (ch < 0)
			    break;
			sb.append((char) ch);
		    }
		    String res = sb.toString();
		    isr.close();
		    // one entry per line, fields separated by '#'; an empty body holds no entry
		    String[] data = res.length() > 0 ? res.split("\r\n") : new String[0];
		    if (debug)
			Log.e(getString(R.string.app_name), "loadRankData: data.length=" + data.length);
		    if (data.length > 0) {
			for (int i=0;i<data.length;i++)
			{
			    String best = data[i];
			    // Each line needs at least three fields; a line with fewer throws on items[2] and
			    // lands in the catch, after the earlier lines have already been added.
			    String[] items = best.split("#");
			    if (debug)
				Log.e(getString(R.string.app_name), best);
			    if (debug)
				Log.e(getString(R.string.app_name), items[0] + " "
					+ items[1] + " " + items[2]);

			    // The rank number is the line position plus one, so "Foo#12#4" as the first line
			    // becomes RankData("1", "Foo", "12", "4").
			    RankData temp = new RankData(String.valueOf(i+1),items[0],items[1],items[2]);
			    topRankData.add(temp);
			}
			// no toast to show from this thread: let it end
			Looper.myLooper().quit();
		    } else {
			// Show no data available
			Toast.makeText(TopRankActivity.this,
				"Warning: Can't get rank data now!",
				Toast.LENGTH_LONG).show();
		    }
		    // Sent in both the data and no-data cases so the list is always rebound; with no data
		    // it shows an empty list.
		    Message m = new Message();
		    m.what = AFTER_LOAD;
		    m.obj = "loading done.";
		    myViewUpdateHandler.sendMessage(m);
		    pd.dismiss();
		    pd = null;
		    con.disconnect();
		} catch (Exception e) {
		    Toast.makeText(TopRankActivity.this, "Error: " + e.toString(),
			    Toast.LENGTH_LONG).show();
		    Message m = new Message();
		    m.what = AFTER_LOAD;
		    m.obj = "loading done.";
		    myViewUpdateHandler.sendMessage(m);
		    pd.dismiss();
		    pd = null;
		}
		// Runs this thread's message loop; after quit it returns at once, otherwise it keeps
		// running so the queued Toast can appear.
		Looper.loop();
	    }
	}).start();

    }

    /**
     * Holds one row as display strings: the rank number, name, vote count and star value, taken
     * verbatim from the server line.
     */
    public final class RankData {
	public String mIndex;
	public String mName;
	public String mVote;
	public String mStar;

	public RankData(String index, String name, String vote, String star) {
	    this.mIndex = index;
	    this.mName = name;
	    this.mVote = vote;
	    this.mStar = star;
	}
    }

    public class RankDataAdapter extends ArrayAdapter<RankData> {
	public List<RankData> mData;
	public Activity mActivity;

	public RankDataAdapter(Activity activity, Context context,
		int textViewResourceId, List<RankData> objects) {
	    super(context, textViewResourceId, objects);

	    mActivity = activity;
	    mData = objects;
	}

	/**
	 * Reuses convertView when the list offers one and otherwise inflates the row layout, then
	 * fills the four text views from the RankData at that position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view;

	    if (convertView == null)
		view = mActivity.getLayoutInflater().inflate(
			R.layout.topranklistitem, parent, false);
	    else {
		view = convertView;
	    }
	    RankData data = mData.get(position);
	    TextView index = (TextView) view.findViewById(R.id.index);
	    index.setText(data.mIndex);

	    TextView name = (TextView) view.findViewById(R.id.votename);
	    name.setText(data.mName);

	    TextView vote = (TextView) view.findViewById(R.id.votenumber);
	    vote.setText(data.mVote);

	    TextView star = (TextView) view.findViewById(R.id.votestar);
	    star.setText(String.valueOf(data.mStar));

	    return view;
	}
    }

    // If select on ListView
    public void onItemClick(AdapterView<?> adapterView, View view,
                            int position, long id) {
	// Passes the tapped entry's name, votes and stars to Vote, which reads them under these same
	// keys; position indexes topRankData directly because the adapter is backed by that list.
	Intent voteit = new Intent(this, Vote.class);
	Bundle b = new Bundle();
	b.putString("VOTENAME", topRankData.get(position).mName);
	b.putString("VOTENUMBER", topRankData.get(position).mVote);
	b.putString("VOTESTAR", topRankData.get(position).mStar);
	voteit.putExtras(b);
	startActivity(voteit);
    }
}
