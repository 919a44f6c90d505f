/*
 * Shows the sign-in screen for a store app and hands the real work to ServerCenter and
 * HomeActivity. onCreate applies the theme, asks ServerCenter to fetch the country, then calls
 * showSampleStore; when no sign-in is in progress, that method resets ServerCenter to its default
 * API key and replaces this screen with HomeActivity. setupUI builds the form in code, and its
 * button runs signInStore. signInStore checks the three fields, sets mIsLoading, shows the spinner
 * and asks ServerCenter for an API key. The answer comes back as a local broadcast, which is
 * received only between onResume and onPause. mFetchMessageReceiver then clears mIsLoading and
 * either opens HomeActivity or shows a failure dialog.
 */
package com.zaltevik.app.shop.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.misc.ServerCenter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mIsLoading is the one piece of state shared by the click handlers and the receiver. While it is
 * true, both the sign-in button and the sample-store link do nothing.
 */
public class SignInActivity extends AppCompatActivity
{
    // Broadcast Receiver for server notifications
    private BroadcastReceiver mFetchMessageReceiver = new BroadcastReceiver()
    {
        // LocalBroadcastManager delivers to this method on the main thread, so it may touch views
        // directly. Broadcasts on the same action that carry any other event type are ignored.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The event type travels as a Serializable extra. If that extra is missing, event is
            // null and matches no branch, so nothing changes.
            ServerCenter.ListenerEventType event = (ServerCenter.ListenerEventType)intent.getSerializableExtra("event");
            Log.d("DEBUG_TAG", "SignInActivity Broadcast Received");
            // A missing result extra reads as false, which leads to the failure dialog rather than
            // to HomeActivity.
            boolean isSuccess = intent.getBooleanExtra("result", false);
            if(event == ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_API_KEY)
            {
                // Loading ends on success and on failure alike. After a failed attempt the button
                // and the sample link respond again once the dialog is shown.
                mProgressBar.setVisibility(View.INVISIBLE);
                mIsLoading = false;
                if (isSuccess)
                {
                    // finish removes the sign-in screen from the back stack, so Back from
                    // HomeActivity does not return to it.
                    Intent messageIntent = new Intent(context, HomeActivity.class);
                    startActivity(messageIntent);
                    finish();
                }
                else
                    showSignInFailedDialog();
            }
        }
    };

    /**
     * The dialog is built on this activity, so it is only shown correctly while the activity is in
     * the foreground. The receiver calls it only then, because it is registered only while
     * resumed.
     */
    public void showSignInFailedDialog()
    {
        new AlertDialog.Builder(this)
                .setTitle("Incorrect Sign In")
                .setMessage("Please check that your App Name, Email, and Password matches to that of your account created at shopbuilder.example")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // The listener does nothing because an AlertDialog button already dismisses
                    // the dialog when clicked.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    // localbroadcastmanager for registering the Broadcast Reciever
    private LocalBroadcastManager mLocalBroadcastManager;

    // views
    private EditText mAppNameEditText;
    /**
     * The input fields stay null until setupUI assigns them. signInStore and hideAllKeyboards read
     * them directly, so both need setupUI to have run.
     */
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private RelativeLayout mRootLayout;
    /**
     * signInStore clears this text at the start of each attempt and sets it only when a field is
     * empty.
     */
    private TextView mErrorMessageTextView;
    /**
     * The spinner is visible only while an API key request is pending. It is hidden again when the
     * result broadcast arrives.
     */
    private ProgressBar mProgressBar;

    // Sign In state
    private boolean mIsLoading;

    @Override
    protected void onPause() {
        super.onPause();
        // This call pairs with the registration in onResume. A result broadcast delivered while
        // the activity is paused is not seen by this receiver.
        mLocalBroadcastManager.unregisterReceiver(mFetchMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register to receive message broadcasts
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Only intents with exactly this action reach mFetchMessageReceiver. The manager is stored
        // here because onPause needs the same instance to unregister.
        mLocalBroadcastManager.registerReceiver(mFetchMessageReceiver,new IntentFilter("com.zaltevik.app.ServerCenterNotification"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so that it applies when the window is
        // created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // The country request is issued before showSampleStore finishes this activity.
        ServerCenter.getInstance(this).fetchCountry();
        // mIsLoading is still false in a new instance, so this call opens HomeActivity with the
        // default API key and finishes this activity.
        showSampleStore();
    }

    /**
     * The root RelativeLayout is created and set as content only once. Each call clears it and
     * rebuilds every child: a vertical LinearLayout with the title, three label/field rows, the
     * button, the error text and the sample-store block, plus the spinner layered over them.
     * Rebuilding replaces the stored field and spinner references and resets mIsLoading to false.
     */
    private void setupUI()
    {
        if (mRootLayout == null) {
            mRootLayout = new RelativeLayout(this);
            setContentView(mRootLayout);
        }
        mRootLayout.removeAllViews();

        // Set the main layout of Sign In Activity
        LinearLayout linearLayout = new LinearLayout(this);
        mRootLayout.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);




        // Hide the action bar
        ActionBar bar = getSupportActionBar();
        // This line relies on the theme set in onCreate supplying a support action bar to hide.
        bar.hide();

        // Get screen size, relative sizes for Views are based on this
        Display display = getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        // Every size below is a fraction of the display size in pixels. For example, on a
        // 1080x1920 screen the title gets 192 px of top padding and 96 px of bottom padding.
        display.getSize(pt);
        int screenWidth = pt.x;
        int screenHeight = pt.y;


        // Create Header Views
        TextView titleTextView = new TextView(this);
        titleTextView.setPadding(0, (int)(screenHeight*0.1), 0, (int)(screenHeight*0.05));
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleTextView.setText(R.string.signin_your_ecommerce_app);
        titleTextView.setTextColor(Color.BLACK);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextSize(20);
        titleTextView.setTypeface(null, Typeface.BOLD);
        linearLayout.addView(titleTextView);

        // Create Input Views

        int editTextWidth = (int)(screenWidth*0.6);
        // Right paddings used to align Views
        int rightPaddings = (int)(screenWidth*0.7 - editTextWidth);

        // Row layout for app name label and text edit
        LinearLayout appRowLayout = new LinearLayout(this);
        LinearLayout.LayoutParams appLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        appRowLayout.setLayoutParams(appLayoutParam);
        appRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        appRowLayout.setGravity(Gravity.END);
        // With END gravity, each row packs its label and field against the right edge, inset by
        // rightPaddings. On a 1080 px wide screen, editTextWidth is 648 and rightPaddings is 756 −
        // 648 = 108. All three fields therefore share a right edge 108 px from the screen edge,
        // and the labels sit just left of them.
        appRowLayout.setPadding(0,0,rightPaddings, 0);

        // App name label
        TextView appTextView = new TextView(this);
        appTextView.setTextSize(18);
        appTextView.setText(R.string.signin_title_app);
        appTextView.setGravity(Gravity.CENTER);
        appTextView.setTextColor(Color.BLACK);
        appRowLayout.addView(appTextView);

        // App name edit text
        EditText appEditText = new EditText(this);
        appEditText.setHint(R.string.signin_hint_app);
        appEditText.setHintTextColor(Color.GRAY);
        appEditText.setSingleLine();
        appEditText.setWidth(editTextWidth);
        appRowLayout.addView(appEditText);

        linearLayout.addView(appRowLayout);
        mAppNameEditText = appEditText;

        // Row layout for email label and text edit
        LinearLayout emailRowLayout = new LinearLayout(this);
        LinearLayout.LayoutParams emailLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailRowLayout.setLayoutParams(emailLayoutParam);
        emailRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        emailRowLayout.setGravity(Gravity.END);
        emailRowLayout.setPadding(0,0,rightPaddings, 0);

        // Email Label
        TextView emailTextView = new TextView(this);
        emailTextView.setTextSize(18);
        emailTextView.setText(R.string.signin_title_email);
        emailTextView.setGravity(Gravity.CENTER);
        emailTextView.setTextColor(Color.BLACK);
        emailRowLayout.addView(emailTextView);

        // Email Edit text
        EditText emailEditText = new EditText(this);
        emailEditText.setHint(R.string.signin_hint_email);
        emailEditText.setSingleLine();
        emailEditText.setHintTextColor(Color.GRAY);
        emailEditText.setWidth(editTextWidth);
        emailRowLayout.addView(emailEditText);

        linearLayout.addView(emailRowLayout);
        mEmailEditText = emailEditText;

        // Row layout for password label and text edit
        LinearLayout passwordRowLayout = new LinearLayout(this);
        LinearLayout.LayoutParams passwordLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        passwordRowLayout.setLayoutParams(passwordLayoutParam);
        passwordRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        passwordRowLayout.setGravity(Gravity.END);
        passwordRowLayout.setPadding(0,0,rightPaddings, 0);

        // Password Label
        TextView passwordTextView = new TextView(this);
        passwordTextView.setTextSize(18);
        passwordTextView.setText(R.string.signin_title_password);
        passwordTextView.setGravity(Gravity.CENTER);
        passwordTextView.setTextColor(Color.BLACK);
        passwordRowLayout.addView(passwordTextView);

        // Password Edit Text
        EditText passwordEditText = new EditText(this);
        passwordEditText.setHint(R.string.signin_hint_password);
        passwordEditText.setHintTextColor(Color.GRAY);
        passwordEditText.setSingleLine();
        // Both flags are needed. The text class makes the field accept text, and the password
        // variation masks what is typed.
        passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordEditText.setWidth(editTextWidth);
        passwordRowLayout.addView(passwordEditText);
        linearLayout.addView(passwordRowLayout);
        mPasswordEditText = passwordEditText;

        // Row layout for sign in button
        LinearLayout buttonRowLayout = new LinearLayout(this);
        LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonRowLayout.setLayoutParams(buttonLayoutParam);
        buttonRowLayout.setPadding(0,(int)(screenHeight*0.08),0, 0);
        buttonRowLayout.setGravity(Gravity.CENTER);

        // Sign In button
        Button signInButton = new Button(this);
        signInButton.setWidth((int) (screenWidth * 0.75));
        signInButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_button));
        signInButton.setTextColor(Color.WHITE);
        signInButton.setText(R.string.signin_button_signin);
        // A null transformation method shows the label exactly as written instead of the button's
        // default all-caps.
        signInButton.setTransformationMethod(null);
        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps made while a request is pending are dropped inside signInStore.
                signInStore();
            }
        });
        buttonRowLayout.addView(signInButton);
        linearLayout.addView(buttonRowLayout);

        // Row layout for error message
        LinearLayout errorRowLayout = new LinearLayout(this);
        LinearLayout.LayoutParams errorLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errorRowLayout.setLayoutParams(errorLayoutParam);
        errorRowLayout.setGravity(Gravity.CENTER);

        // Error message
        TextView errorTextView = new TextView(this);
        errorTextView.setTextSize(12);
        // The message starts empty, so the row shows nothing until signInStore writes into it.
        errorTextView.setText("");
        errorTextView.setGravity(Gravity.CENTER);
        errorTextView.setTextColor(Color.RED);
        errorRowLayout.addView(errorTextView);
        linearLayout.addView(errorRowLayout);
        mErrorMessageTextView = errorTextView;

        // Sample store
        // Create layout for the "view sample store button"
        RelativeLayout viewSampleRowLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams viewSampleLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // All four child layouts below fill this block and overlap at its bottom. Only their
        // bottom padding decides how high each one's content sits.
        viewSampleLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        viewSampleRowLayout.setLayoutParams(viewSampleLayoutParam);
        viewSampleRowLayout.setGravity(Gravity.BOTTOM|Gravity.CENTER);

        // Left Line layout
        RelativeLayout leftLineRowLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams leftLineRowLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        leftLineRowLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        leftLineRowLayout.setLayoutParams(leftLineRowLayoutParam);
        leftLineRowLayout.setGravity(Gravity.BOTTOM|Gravity.START);
        // The two grey lines sit 55 px above the bottom and the "or" text sits 30 px above it,
        // which keeps the lines above the text.
        leftLineRowLayout.setPadding(0,0,0,55);


        // Left line view
        View leftLineView = new View(this);
        // Each line is half the screen width minus 20 px. One is pinned to the start edge and the
        // other to the end edge, leaving a 40 px gap in the middle, e.g. two 520 px lines on a
        // 1080 px screen.
        RelativeLayout.LayoutParams leftParam = new RelativeLayout.LayoutParams(screenWidth/2-20, 1);
        leftLineView.setLayoutParams(leftParam);
        leftLineView.setBackgroundColor(Color.GRAY);
        leftLineRowLayout.addView(leftLineView);
        viewSampleRowLayout.addView(leftLineRowLayout);

        // Right Line layout
        RelativeLayout rightLineRowLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rightLineRowLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rightLineRowLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rightLineRowLayout.setLayoutParams(rightLineRowLayoutParam);
        rightLineRowLayout.setGravity(Gravity.BOTTOM|Gravity.END);
        rightLineRowLayout.setPadding(0,0,0,55);

        // Right line view
        View rightLineView = new View(this);
        RelativeLayout.LayoutParams rightParam = new RelativeLayout.LayoutParams(screenWidth/2-20, 1);
        rightLineView.setLayoutParams(rightParam);
        rightLineView.setBackgroundColor(Color.GRAY);
        rightLineRowLayout.addView(rightLineView);
        viewSampleRowLayout.addView(rightLineRowLayout);

        // or Row Layout
        RelativeLayout orRowLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams orRowLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        orRowLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        orRowLayout.setLayoutParams(orRowLayoutParam);
        orRowLayout.setGravity(Gravity.BOTTOM|Gravity.CENTER);
        orRowLayout.setPadding(0,0,0,30);

        // or View
        TextView orTextView = new TextView(this);
        orTextView.setText("or");
        orTextView.setTextColor(Color.GRAY);
        orRowLayout.addView(orTextView);
        viewSampleRowLayout.addView(orRowLayout);

        // Create layout for the "view sample store" link
        RelativeLayout viewSampleLinkRowLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams viewSampleLinkLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewSampleLinkLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        viewSampleLinkRowLayout.setLayoutParams(viewSampleLinkLayoutParam);
        viewSampleLinkRowLayout.setGravity(Gravity.BOTTOM|Gravity.CENTER);

        // "view sample store" link
        TextView viewSampleTextView = new TextView(this);
        viewSampleTextView.setTextSize(14);
        viewSampleTextView.setText(R.string.signin_view_sample_store);
        viewSampleTextView.setTextColor(Color.BLUE);
        viewSampleTextView.setClickable(true);
        viewSampleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This uses the same guard as signInStore, so the link does nothing while a
                // sign-in request is pending.
                showSampleStore();
            }
        });
        viewSampleLinkRowLayout.addView(viewSampleTextView);
        viewSampleRowLayout.addView(viewSampleLinkRowLayout);

        linearLayout.addView(viewSampleRowLayout);
        // Create Progress Bar for loading state
        mProgressBar = new ProgressBar(this);
        RelativeLayout.LayoutParams progressLayoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setLayoutParams(progressLayoutParams);
        mProgressBar.setVisibility(View.INVISIBLE);
        // The spinner is added after linearLayout, so it draws on top of the form, centred in the
        // root.
        mRootLayout.addView(mProgressBar);

        // Start as non-loading state
        mIsLoading = false;
    }

    /**
     * The method sets GET with a 15 s connect timeout and a 10 s read timeout, then reads the body
     * from url.openStream line by line and parses the full text as one JSON object. An empty or
     * non-JSON body throws JSONException, and network failures throw IOException. It blocks until
     * the whole body is read.
     */
    private JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException
    {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000 /* milliseconds */ );
        urlConnection.setConnectTimeout(15000 /* milliseconds */ );

        urlConnection.setDoOutput(true);

        urlConnection.connect();

        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

        StringBuilder sb = new StringBuilder();

        String line;
        while ((line = br.readLine()) != null) {
            // readLine strips line terminators, so one newline is added back after each line. The
            // JSON parse does not depend on them.
            sb.append(line+"\n");
        }
        // The reader is closed only on the normal path. An exception thrown while reading leaves
        // the call before this line.
        br.close();

        return new JSONObject(sb.toString());
    }

    private void hideAllKeyboards()
    {
        // All three fields are asked so the soft keyboard is hidden whichever of them had focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mAppNameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);
    }

    private void showSampleStore()
    {
        if(!mIsLoading)
        {
            // ServerCenter is reset to its default API key before HomeActivity starts. finish then
            // removes this screen, so Back does not return to it.
            ServerCenter.getInstance(this).resetDefaultAPIKey();
            Intent demoIntent = new Intent(this, HomeActivity.class);
            startActivity(demoIntent);
            finish();
        }
    }

    private void signInStore()
    {
        // Repeated taps while loading are ignored, so one attempt sends one request.
        if(!mIsLoading)
        {
            mErrorMessageTextView.setText("");
            // Each field is checked on its own. Any single empty field blocks the request, e.g. a
            // blank password with name and email filled. Text made only of spaces counts as
            // filled, since only isEmpty is tested.
            boolean isFill = true;
            String store = mAppNameEditText.getText().toString();
            if(store.isEmpty()) isFill = false;
            String email = mEmailEditText.getText().toString();
            if(email.isEmpty()) isFill = false;
            String password = mPasswordEditText.getText().toString();
            if(password.isEmpty()) isFill = false;
            if(!isFill)
            {
                mErrorMessageTextView.setText(R.string.signin_fill_all_fields);
            }
            else
            {

                // mIsLoading is set before the request so the button and link stay locked until
                // the receiver clears the flag on EVENT_FETCH_FINISH_API_KEY.
                mIsLoading = true;
                mProgressBar.setVisibility(View.VISIBLE);
                // The result arrives later as a broadcast, not as a return value. Only the
                // receiver ends the loading state and hides the spinner.
                hideAllKeyboards();
                // Send Sign In Request to the server
                ServerCenter.getInstance(this).fetchAPIKey(email, password, store);
            }
        }
    }
}
