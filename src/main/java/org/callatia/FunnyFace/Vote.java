/*
 * Shows one ranking entry with its picture and sends a one-to-five star vote for it. onCreate
 * reads the entry from the intent extras, builds the picture URL from the name and starts
 * loadImage. Its worker thread downloads and decodes the bitmap and posts UPDATE_BOX, so
 * myViewUpdateHandler sets the image on the main thread. The vote button maps the checked radio
 * button to a star digit, sends it through uploadUserVoteToServer and shows the reply in a dialog.
 * That dialog's OK button sets TopRankActivity.needLoadData and closes this screen, so the ranking
 * reloads.
 */
package org.callatia.FunnyFace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Vote extends Activity {
    private String vName;
    private String vNumber;
    private String vStar;
    private Button cmd_vote;
    private Button cmd_back;
    private RadioGroup mStar;
    private ProgressDialog pd;
    private boolean debug = false;
    private String url = "";
    /**
     * Written by the loader thread and read by the handler on the main thread once UPDATE_BOX
     * arrives.
     */
    private Bitmap bm = null;
    private ImageView iv = null;
    private static final int UPDATE_BOX = 0x101;

    Handler myViewUpdateHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case UPDATE_BOX:
		iv.setImageBitmap(bm);
		iv.invalidate();
		break;
	    }
	    super.handleMessage(msg);
	}
    };

    DialogInterface.OnClickListener bListener = new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface v2, int which) {
	    // Must be set before finish so that TopRankActivity.onRestart sees it and fetches the
	    // ranking again.
	    TopRankActivity.needLoadData = true;
	    finish();
	}
    };

    public void onCreate(Bundle icicle) {
	super.onCreate(icicle);

	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

	// The keys match those put by TopRankActivity.onItemClick.
	Bundle b = getIntent().getExtras();
	vName = b.getString("VOTENAME");
	vNumber = b.getString("VOTENUMBER");
	vStar = b.getString("VOTESTAR");

	setContentView(R.layout.vote);

	setTitle("Vote: " + vName + " " + vNumber
		+ " " + vStar);

	cmd_vote = (Button) findViewById(R.id.cmd_vote);
	cmd_vote.setOnClickListener(buttonListener);

	cmd_back = (Button) findViewById(R.id.cmd_back);
	cmd_back.setOnClickListener(buttonListener);

	mStar = (RadioGroup) findViewById(R.id.star);
	// Preselecting three stars means a vote sends 3 unless another star is picked.
	mStar.check(R.id.star3);

	// The name is percent-encoded as a path segment, so a name such as "a b" gives a URL ending in
	// android/a%20b.
	url = "http://www.vote-host.example/FunnyFace/android/" + android.net.Uri.encode(vName);
	iv = (ImageView) findViewById(R.id.imageId);
	if (bm == null) {
	    // The loader thread dismisses pd at the end of both its success path and its error path.
	    pd = ProgressDialog.show(this, "Loading...", "Please be patient!",
		    true, false);
	    loadImage();
	} else
	    iv.setImageBitmap(bm);

    } // onCreate

    // Download the picture of the selected entry in the background
    public void loadImage()
    {
	new Thread(new Runnable() {
	    public void run() {
		// Gives the worker its own Looper so the error alert can be shown from this thread.
		Looper.prepare();
		try {
		    URL myURL = new URL(url);
		    HttpURLConnection con = (HttpURLConnection) myURL
			    .openConnection();
		    int rc = con.getResponseCode();
		    if (rc != HttpURLConnection.HTTP_OK
			    && rc != 100)
			throw new Exception("HTTP response code: " + rc);

		    DataInputStream dis = new DataInputStream(con
			    .getInputStream());
		    // read into buffer
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    // Reads the whole body in 4096-byte chunks before decoding, because decodeByteArray
		    // needs the complete image bytes in one array.
		    byte[] chunk = new byte[4096];
		    int n;
		    while ((n = dis.read(chunk)) != -1)
			bos.write(chunk, 0, n);
		    byte[] imgData = bos.toByteArray();

		    bm = BitmapFactory.decodeByteArray(imgData, 0,
			    imgData.length);
		    dis.close();
		    con.disconnect();

		    Message m = new Message();
		    m.what = UPDATE_BOX;
		    m.obj = "www.vote-host.example";
		    myViewUpdateHandler.sendMessage(m);
		    // nothing left to show from this thread: let it end
		    Looper.myLooper().quit();
		} // try -inner
		catch (Exception e) {
		    MyUtil.showAlert(Vote.this, "Error:", 0, e.toString(), "OK",
			    false);
		} // catch -inner

		pd.dismiss();
		// After quit this returns at once; after an error it keeps the thread's loop running so
		// the alert can be handled.
		Looper.loop();
	    }
	}).start();
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {

	public void onClick(View v) {
	    if (debug) Log.e(getString(R.string.app_name), "View is: " + v.toString());
	    if (cmd_vote == v) {
		String gStar = "";
		// Maps the checked radio id to the digit sent as r; if no case matches, gStar stays empty
		// and an empty r is sent.
		switch (mStar.getCheckedRadioButtonId()) {
		case R.id.star3:
		    gStar = "3";
		    break;
		case R.id.star1:
		    gStar = "1";
		    break;
		case R.id.star2:
		    gStar = "2";
		    break;
		case R.id.star4:
		    gStar = "4";
		    break;
		case R.id.star5:
		    gStar = "5";
		}
		// Called directly from the click handler, so the dialog appears only after the server has
		// replied or the request has failed.
		String res = uploadUserVoteToServer(gStar);
		// OK on the dialog goes back to TopRankActivity and reloads the ranking
		new AlertDialog.Builder(Vote.this).setTitle("Information")
			.setMessage(res).setPositiveButton("OK", bListener)
			.show();
	    } else if (cmd_back == v) {
		finish();
	    }
	}
    };

    private String uploadUserVoteToServer(String star) {
	String res = "";
	try {
	    // For vName "a b" and star "4" the query becomes n=a+b&r=4, since URLEncoder turns spaces
	    // into plus signs.
	    String uploadURL = "http://www.vote-host.example/FunnyFace/android_vote.php?n="
		    + URLEncoder.encode(String.valueOf(vName), "UTF-8") + "&r=" + star;
	    if (debug) Log.e(getString(R.string.app_name), uploadURL);
	    URL aURL = new URL(uploadURL);
	    HttpURLConnection con = (HttpURLConnection) aURL.openConnection();
	    int rc = con.getResponseCode();
	    if (debug) Log.e(getString(R.string.app_name), "responseCode: " + rc);
	    if (rc != HttpURLConnection.HTTP_OK
		    && rc != 100)
		throw new IOException("HTTP response code: " + rc);
	    DataInputStream dis = new DataInputStream(con.getInputStream());
	    StringBuffer sb = new StringBuffer();
	    // Each byte read is appended as one char, so the reply text is built byte by byte.
	    for (;;) {
		int ch = dis.read();
		if (ch < 0)
		    break;
		sb.append((char) ch);
	    }
	    res = sb.toString();
	    if (debug) Log.e(getString(R.string.app_name), res);
	    dis.close();
	    con.disconnect();
	} catch (Exception e) {
	    // A failure is returned as the exception text, so the dialog shows the error in place of a
	    // server reply.
	    res = e.toString();
	}
	return res;
    }
}
