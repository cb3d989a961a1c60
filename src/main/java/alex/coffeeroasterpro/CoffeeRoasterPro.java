/*
 * Main screen activity: it applies the saved theme, shows a changelog once per new app version,
 * wires buttons to other screens, and manages Google sign-in together with a sync exchange with a
 * backend. Each sign-in state change goes through handleAccount, which updates the views and,
 * usually no more than once per ten minutes, has sendUserDetails post the user's sharing choice.
 * The reply builds an AccountStatus that decides whether roasts are uploaded by UploadRoastsTask
 * and whether coffees are imported. The menu offers a confirmed roast download and a raw file copy
 * of the database to or from external storage. The preferences field is read by nearly every step,
 * so onCreate must run before the others.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.database.DatabaseHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoffeeRoasterPro  extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener  {

	/**
	 * Request code sent with the sign-in intent; onActivityResult handles a result only when it
	 * carries this value.
	 */
	private static int signInRequestCode = 1;

	/**
	 * Expected value of the "command" field in a user-details reply; any other value leaves
	 * subscription unchanged.
	 */
	private static String userPrefix = "user:";
	/**
	 * Only the length of this prefix is used: UploadRoastsTask skips that many characters, seven,
	 * at the start of a successful reply before splitting out roast ids.
	 */
	private static String roastsPrefix = "roasts:";

	private GoogleSignInClient signInClient;
	/**
	 * Currently signed-in account, set and cleared only by handleAccount; isSignedIn and
	 * downloadRoasts test it for null.
	 */
	private GoogleSignInAccount account;

	/**
	 * Billing controller returned by getBillingController; every caller null-checks it before
	 * calling start, stop or reset.
	 */
	private Placeholder billing;
	
	private TextView premiumText;
	private Button buySubscriptionButton;

	/**
	 * Options menu kept from onCreateOptionsMenu so later sign-in changes can toggle the download
	 * item; it stays null until the menu is first built, hence the null checks.
	 */
	private Menu menu;
	private boolean lightTheme;
	private PackageInfo packageInfo;
	/**
	 * Account state parsed from the last accepted user-details reply; it keeps its old value when
	 * a reply is rejected or cannot be parsed.
	 */
	private AccountStatus subscription;
	private SharedPreferences preferences;

	private SignInButton signInButton;
	private TextView loginInfo;
	private Button signOutButton;

	/**
	 * Gate for all sign-in handling in handleAccount; it is set true in onCreate and again in
	 * onStart when the sharing settings change.
	 */
	private boolean downloadEnabled;
	/**
	 * shareRoasts and uploadLimit cache preference values so onStart can detect that they were
	 * changed on the settings screen.
	 */
	private boolean shareRoasts;
	private int uploadLimit;

	@Override
	public void onClick(View v) {
		// Single listener for the sign-in, sign-out and buy buttons, registered in onCreate.
		switch (v.getId()) {
			case R.id.btnSignIn:
				// Sign-in starts only on API 21 or later; older devices get a toast instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CoffeeRoasterPro.this.startSignIn();
				} else {
					Toast.makeText(getBaseContext(), "21316896955.0", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.btnSignOut:
				CoffeeRoasterPro.this.signOut();
				break;
			case R.id.btnBuySubscription:
				if (this.getBilling() != null)
					this.getBilling().start();
				break;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate because setTheme has to come before the
		// activity's views are created; the dark default uses a drawable background instead.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		lightTheme = preferences.getBoolean("lightTheme", false);
	    if (!lightTheme) {
	    	this.getWindow().setBackgroundDrawableResource(R.drawable.bg);	
	    } else {
	    	this.setTheme(R.style.AlexThemeLight);
	    }
	    
	    downloadEnabled = true;
	    shareRoasts = preferences.getBoolean("shareRoasts", false);
	    // An empty limit setting falls back to "30", so a cleared field gives 30 rather than a
	    // parse error; non-numeric text would still make parseInt throw.
	    String limit = preferences.getString("uploadLimit", "30");
	    if (limit.equals("")) limit="30";
	    uploadLimit = Integer.parseInt(limit);
	    
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.coffeeroasterpro);
		// Creates the external files folder if it is absent, since import and export read and
		// write database.db there.
		File externalDir = getExternalFilesDir(null);
		if (externalDir != null && !externalDir.exists()) {
			externalDir.mkdir();
		}
		
		// The stored "version" is the versionCode saved by the changelog's positive button; with
		// the default "0" any installed version is newer, so a fresh install sees the changelog.
		// If the package lookup fails, changed stays false and no changelog appears.
		int version = Integer.parseInt(preferences.getString("version", "0"));
		boolean changed=false;
		try {
			packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName() , 0);
			changed = version < packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (changed) {

			this.showChangelog();
			
		}
		
		signInButton = findViewById(R.id.btnSignIn);
        signInButton.setOnClickListener(this);
   		loginInfo = findViewById(R.id.tvLoginInfo);
		loginInfo.setMovementMethod(LinkMovementMethod.getInstance());
   		
   		signOutButton = findViewById(R.id.btnSignOut);
   		signOutButton.setOnClickListener(this);
   		
   		premiumText = findViewById(R.id.tvBuySubscription);
   		buySubscriptionButton = findViewById(R.id.btnBuySubscription);
   		// The buy button and premium text start hidden; showBuyButton and showPremium reveal them
   		// later.
   		buySubscriptionButton.setVisibility(View.GONE);
   		premiumText.setVisibility(View.GONE);
   		buySubscriptionButton.setOnClickListener(this);

		// Opens the database and closes it at once, so the helper's setup runs at startup before
		// any list screen needs it.
		new DatabaseHelper(this).getReadableDatabase().close();
		
		Button btnStart = this.findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent launchRoastview = new Intent(CoffeeRoasterPro.this, Start.class);
				startActivity(launchRoastview);
				
			}
		});

		//noinspection ConstantConditions
		((Button)findViewById(R.id.btnRoastLst)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent launchRoastLst = new Intent(CoffeeRoasterPro.this, LstView.class);
				// The three list buttons open the same LstView screen and differ only in the
				// "listtype" extra.
				launchRoastLst.putExtra("listtype", LstView.ROAST_TYPE);
				startActivity(launchRoastLst);
			}
		});

		//noinspection ConstantConditions
		((Button)findViewById(R.id.btnRoasterLst)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent launchRoasterLst = new Intent(CoffeeRoasterPro.this, LstView.class);
				launchRoasterLst.putExtra("listtype", LstView.ROASTER_TYPE);
				startActivity(launchRoasterLst);
			}
		});

		//noinspection ConstantConditions
		((Button)findViewById(R.id.btnCoffeeLst)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent launchCoffeeLst = new Intent(CoffeeRoasterPro.this, LstView.class);
				launchCoffeeLst.putExtra("listtype", LstView.COFFEE_TYPE);
				startActivity(launchCoffeeLst);
			}
		});
		//noinspection ConstantConditions
		((Button)findViewById(R.id.btnRoastBatchLst)).setEnabled(false);
		//noinspection ConstantConditions
		((Button)findViewById(R.id.btnMPLst)).setEnabled(false);
		//noinspection ConstantConditions
		((Button)findViewById(R.id.btnSettings)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent launchPrefsSettingsview = new Intent(CoffeeRoasterPro.this, DefaultSettings.class);
				startActivity(launchPrefsSettingsview);
			}
		});

		//noinspection ConstantConditions
		((Button)findViewById(R.id.btnInputParameters)).setEnabled(false);
		//noinspection ConstantConditions
		((Button)findViewById(R.id.btnStatistics)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent launchStatisticsview = new Intent(CoffeeRoasterPro.this, StatisticsView.class);
				startActivity(launchStatisticsview);
			}
		});

	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.mainmenu, menu);

		// Stored so handleAccount and initSignInClient can reach the download item after the menu
		// exists.
		this.menu=menu;
		// the download entry is only usable when signed in
		menu.findItem(R.id.menuDownload).setVisible(downloadEnabled);
		// isSignedIn reflects the accounts handled so far, so the item starts enabled only if a
		// sign-in was handled before the menu was built.
		this.menu.findItem(R.id.menuDownload).setEnabled(this.isSignedIn());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuSettings) {
			Intent intentOptions = new Intent(this, DefaultSettings.class);
			startActivity(intentOptions);
		} else if (item.getItemId() == R.id.menuImport) {
			// Import overwrites the app database, so it asks for confirmation first, while export
			// copies without asking; the import failure message appends the data path from
			// AppUtils.
			new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setMessage(R.string.messageReallyImport)
		    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	copyDatabase(true, getResources().getString(R.string.messageImported), getResources().getString(R.string.messageImportedFailed) + " " + AppUtils.getDataPath(getExternalFilesDir(null)));
		        }

		    })
		    .setNegativeButton(R.string.no, null)
		    .show();
		} else if (item.getItemId() == R.id.menuExport) {
			copyDatabase(false, getResources().getString(R.string.messageExport),getResources().getString(R.string.messageExportedFailed));
		} else if (item.getItemId() == R.id.menuLibraries) {
			Intent intent = new Intent(this, OssLicensesMenuActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menuChangelog) {
			this.showChangelog();
		} else if (item.getItemId() == R.id.menuDownload) {
			// Download also needs confirmation; downloadRoasts then runs its request
			// asynchronously.
			new AlertDialog.Builder(this)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setMessage(R.string.messageReallyDownload)
			    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			    {
			        @Override
			        public void onClick(DialogInterface dialog, int which)
			        {
				    	downloadRoasts();
			        }
			    })
			    .setNegativeButton(R.string.no, null)
			    .show();
		} else if (item.getItemId() == R.id.menuTutorial) {
			Intent intTut = new Intent(this, Tutorial.class);
			startActivity(intTut);
		}
		// The superclass result is returned for every item, whether or not a branch above handled
		// it.
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// For users without the stored premium flag, a billing controller whose flag is set is
		// stopped on each resume.
		if (!preferences.getBoolean("premium", false)) {
			Placeholder bp = this.getBillingController(false);
			if (bp != null && bp.flag ) {
				this.getBilling().stop();
			}
		}

	}

	

	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart also runs when returning from the settings screen. If sharing or the upload
		// limit changed there, the cached values are refreshed and the saved request time is set
		// to 0, so the handleAccount call below sends user details at once. Example: the limit
		// goes from 30 to 50, newlimit 50 differs from 30, and the time is cleared.
		if (preferences != null) {
			String limit = preferences.getString("uploadLimit", "30");
		    if (limit.equals("")) limit="30";
		    
			int newlimit=Integer.parseInt(limit); 
			if (preferences.getBoolean("shareRoasts", false) != shareRoasts ||
					newlimit != uploadLimit) {
				this.downloadEnabled=true;
				shareRoasts = preferences.getBoolean("shareRoasts", false);
				uploadLimit = newlimit;
				AppUtils.saveTime(preferences, 0L);			
			}
		}
		
		// Runs after the refresh above so that handleAccount sees the new values.
		this.initSignInClient();
	}


	private void initSignInClient() {
        // The last signed-in account is handled before the client is built, which restores the
        // signed-in views without user action; a null result shows the sign-in button.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        this.handleAccount(account);
		GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
		signInClient = GoogleSignIn.getClient(this, options);

		// Refreshes the download item's visibility when the menu already exists.
		if (menu != null) 
			menu.findItem(R.id.menuDownload).setVisible(downloadEnabled);
	}


	private AccountStatus getSubscription() {
		return this.subscription;
	}
	
	/**
	 * Clearing the saved time makes the first handleAccount after this sign-in send user details
	 * without waiting out the ten-minute window.
	 */
	private void startSignIn() {
		AppUtils.saveTime(preferences, 0L);
		//noinspection ConstantConditions
		startActivityForResult(signInClient.getSignInIntent(), signInRequestCode);
	}
	 
	private boolean isSignedIn() {
		return this.account != null;
	}
	
	/**
	 * Shows the premium text and hides the buy button; it touches views, so callers on other
	 * threads post it with runOnUiThread.
	 */
	public void showPremium() {
		this.premiumText.setText(this.getString(R.string.tvPremium));
		this.premiumText.setVisibility(View.VISIBLE);
		buySubscriptionButton.setVisibility(View.GONE);
	}
	
	/**
	 * Builds the changelog dialog from a layout; link handling is set only on the text views that
	 * the layout actually contains.
	 */
	private void showChangelog() {
		LayoutInflater factory = LayoutInflater.from(this);
		View changeLog = factory.inflate(R.layout.changelog, null);
		
        TextView changelogText = changeLog.findViewById(R.id.changelog230);
        if (changelogText != null)
        	changelogText.setMovementMethod(LinkMovementMethod.getInstance());
        TextView infoText = changeLog.findViewById(R.id.info);
        if (infoText != null)
        	infoText.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(this).setTitle("Changelog")
        .setIcon(android.R.drawable.ic_menu_info_details)
        .setView(changeLog)	.setPositiveButton(R.string.menuDontShowAgain, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Saving the current versionCode makes onCreate's version check false until a
				// newer version is installed; Close saves nothing, so the dialog returns on the
				// next launch.
				SharedPreferences.Editor ed = preferences.edit();
				ed.putString("version", "" + packageInfo.versionCode);
				ed.commit();
				}})
				.setNegativeButton(R.string.menuClose, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
		
	}


	/**
	 * Does nothing before initSignInClient has created the client. The completion listener is
	 * bound to this activity, so it runs on the main thread, where handleAccount(null) may update
	 * the views.
	 */
	public void signOut() {
		if (this.signInClient != null) {
			this.signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					CoffeeRoasterPro.this.handleAccount(null);
				}
			});
		}
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);

		// Results for other request codes go only to the superclass.
		if (request == signInRequestCode) {
			Task<GoogleSignInAccount> signInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
			this.handleSignInResult(signInAccountTask);
		}
	}
	
	
	/**
	 * Central sign-in state handler, called for the cached account, for sign-in results and after
	 * sign-out. With an account and an ID token, it sends user details if more than 10 × 60 × 1000
	 * = 600000 ms have passed since the saved time; otherwise it reuses the cached premium flag to
	 * show premium text or to reset and stop billing. A null account restores the sign-in controls
	 * and disables the download item.
	 */
	private void handleAccount(GoogleSignInAccount account) {
		if (downloadEnabled) {
	        if (account != null) {
	            this.account = account;
	            signInButton.setVisibility(View.GONE);
		        loginInfo.setVisibility(View.GONE);
		        signOutButton.setVisibility(View.VISIBLE);
		        if ( menu != null)
		        	menu.findItem(R.id.menuDownload).setEnabled(true);

		        // The token from account.getIdToken() is sent as x-auth-token, so user details are only
		        // requested when it is present.
		        if (this.account != null && this.account.getIdToken() != null) {

					long now = System.currentTimeMillis();

					if (now - AppUtils.getSavedTime(preferences) > 10 * 60 * 1000) {
						// don't request user info more than every 10 minutes
						AppUtils.setTimeNow(preferences);
						this.sendUserDetails(this.account);
					} else {
						// Inside the window, the premium flag stored from the last reply decides
						// the views instead of a new request.
						if (preferences.getBoolean("premium", false)) {
							showPremium();
						} else {
							if (this.getBilling() != null) {
								this.getBilling().reset();
								this.getBilling().stop();
							}
						}
					}
				}
	        } else {
	        	signInButton.setVisibility(View.VISIBLE);
	        	loginInfo.setVisibility(View.VISIBLE);
		        signOutButton.setVisibility(View.GONE);
		        this.account=null;
		        if ( menu != null)
		        	menu.findItem(R.id.menuDownload).setEnabled(false);
	        }
		}
        // Hides the buy button and its text whenever no account is handled; with an account this
        // line leaves them as they are.
        if (!downloadEnabled || account == null) showBuyButton(false, null);
	}

	/**
	 * Shows or hides the buy button and its text together, restoring the text that showPremium may
	 * have replaced.
	 */
	public void showBuyButton(boolean show, com.android.billingclient.api.SkuDetails price) {
		buySubscriptionButton.setVisibility(show ? View.VISIBLE : View.GONE);
		this.premiumText.setText(this.getString(R.string.tvBuySubscription));
		this.premiumText.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	/**
	 * getResult throws ApiException for a failed or cancelled sign-in; the catch treats that like
	 * a sign-out.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			// Signed in successfully, show authenticated UI.
			handleAccount(account);
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			Log.w("ContentValues", "signInResult:failed code=" + e.getStatusCode());
			handleAccount(null);
		}
	}


	private Placeholder getBilling() {
		return this.getBillingController(true);
	}
	
	/**
	 * Returns the billing field; both getBilling and onResume reach it through here.
	 */
	private Placeholder getBillingController(boolean create) {
		return this.billing;
	}
	
	

	/**
	 * Posts {"share": true or false} with the ID token as the x-auth-token header. The callback
	 * runs on an OkHttp background thread, so view work is posted with runOnUiThread.
	 */
	private void sendUserDetails(GoogleSignInAccount account) {
		OkHttpClient client = AppUtils.getHttpClient();

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("share", this.shareRoasts);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
		Request.Builder req = new Request.Builder();
		req.url(preferences.getString("serverUrl", "https://backend.example") + "/api/userdetails");
		req.addHeader("x-auth-token", account.getIdToken());
		req.post(body);

		Request request = req.build();

		Call call = client.newCall(request);
		call.enqueue(new Callback() {

			@Override public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}

			@Override public void onResponse(Call call, Response response) throws IOException {

				// A rejected request signs the user out, which resets the views through signOut's
				// listener.
				if (!response.isSuccessful()) {
					response.close();
					signOut();
					System.out.println("Unexpected code " + response.code());
				} else {
					try {
						JSONObject resp = new JSONObject(response.body().string());
						String commandResponse = (String) resp.get("command");
						// Only a reply whose command equals "user:" replaces subscription and
						// stores its premium flag for the throttled path in handleAccount.
						if (commandResponse.equals(userPrefix)) {
							try {
								CoffeeRoasterPro.this.subscription = new AccountStatus(resp);
								CoffeeRoasterPro.this.preferences.edit().putBoolean("premium", CoffeeRoasterPro.this.subscription.isPremium()).apply();

							} catch (NumberFormatException nfe) {
								System.err.println("Can't parse nrOfRoasts: " + resp);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					response.close();
					// Reads subscription even when this reply was not accepted, so an earlier
					// status can still drive billing and upload.
					if (CoffeeRoasterPro.this.subscription != null) {
						if (!CoffeeRoasterPro.this.subscription.isPremium()) {
							if (CoffeeRoasterPro.this.getBilling() != null) {
							  CoffeeRoasterPro.this.getBilling().reset();
							  CoffeeRoasterPro.this.getBilling().stop();
							}

						} else {
							Runnable myRunnable = new Runnable(){
								public void run(){
									CoffeeRoasterPro.this.showPremium();
								}
							};
							CoffeeRoasterPro.this.runOnUiThread(myRunnable);
						}

						// Upload size is the smaller of the roasts left and the user's limit; for
						// example, 12 left with a limit of 30 gives an exporter for 12. Zero or
						// fewer left shows a toast and uploads nothing.
						if (CoffeeRoasterPro.this.subscription.getRoastsLeft() <= 0) {
							Activity thiz = (Activity) CoffeeRoasterPro.this;
							thiz.runOnUiThread(new ToastRunnable((Activity) thiz,
									(CoffeeRoasterPro.this.getString(R.string.messageTooManyRoasts))));
						} else {
							// EXECUTE UPLOAD
							RoastExporter roast = new RoastExporter(CoffeeRoasterPro.this, Math.min((CoffeeRoasterPro.this.subscription.getRoastsLeft()), CoffeeRoasterPro.this.uploadLimit));
							(new UploadRoastsTask(roast, account)).execute();

							// Coffees from the status are imported only when the array has
							// entries.
							if (CoffeeRoasterPro.this.subscription.getCoffees() != null && CoffeeRoasterPro.this.subscription.getCoffees().length() > 0) {
								(new CoffeeImportTask(CoffeeRoasterPro.this.subscription.getCoffees(), (Activity) CoffeeRoasterPro.this, true)).execute();
							}
						}
					}
				}
			}
		});
	}

	private void downloadRoasts() {

		// Without an account it runs signOut to reset the views instead of sending a request.
		if (this.account == null) {
			this.signOut();
			return;
		}

		Toast.makeText(getBaseContext(), R.string.messageDownloading, Toast.LENGTH_LONG).show();

		OkHttpClient client = AppUtils.getHttpClient();

		// Posts an empty JSON-typed body; the token header alone identifies the user.
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
		Request.Builder req = new Request.Builder();
		req.url(preferences.getString("serverUrl", "https://backend.example") + "/api/getroasts");
		req.addHeader("x-auth-token", this.account.getIdToken());
		req.post(body);

		Request request = req.build();

		Call call = client.newCall(request);
		call.enqueue(new Callback() {

			@Override public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}

			@Override public void onResponse(Call call, Response response) throws IOException {

				if (!response.isSuccessful()) {
					// A failure body of exactly "1" is ignored quietly, and any other failure
					// signs the user out; reading the body here consumes it.
					if (response.body() != null && "1".equals(response.body().string())) {
						// error code 1 is ignored
					} else {
						CoffeeRoasterPro.this.signOut();
						System.out.println("Unexpected code " + response.code());
					}
				} else {
					String	roasts = response.body().string();
					if (roasts != null) {
						JSONArray	jsonRoasts;
						try {
							// A reply that is not a JSON array is only logged. A valid array goes
							// to CoffeeImportTask with false as its third argument, unlike the
							// coffee import after user details, which passes true.
							jsonRoasts = new JSONArray(roasts);
							// import the downloaded roasts
							(new CoffeeImportTask(jsonRoasts, CoffeeRoasterPro.this, false)).execute();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					response.close();
				}
			}
		});
	}

	/**
	 * Uploads exported roasts with a blocking call in doInBackground and reports the count in
	 * onPostExecute on the UI thread; it returns -1 when nothing was exported and 0 on failure.
	 */
	private class UploadRoastsTask extends AsyncTask<Void, Void, Integer> {

		private final RoastExporter exporter;
		private final GoogleSignInAccount account;

		public UploadRoastsTask(RoastExporter exporter, GoogleSignInAccount account) {
			this.exporter = exporter;
			this.account = account;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			OkHttpClient client = AppUtils.getHttpClient();

			// Starts empty, so a JSONException from toJson leads to the -1 return below, just like
			// an export with no content.
			String history="";
			try {
				history = exporter.toJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (history.length() == 0) return -1;

			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), history);
			Request.Builder req = new Request.Builder();
			req.url(preferences.getString("serverUrl", "https://backend.example") + "/api/roasts");
			req.addHeader("x-auth-token", this.account.getIdToken());
			req.post(body);

			Request request = req.build();

			Response response;
			try {
				response = client.newCall(request).execute();

				if (!response.isSuccessful()) {
					// A failure body of "6" shows the too-many-roasts toast; any other failure is
					// thrown, caught below and turned into 0.
					if (response.body() != null && "6".equals(response.body().string())) {
						CoffeeRoasterPro.this.runOnUiThread(new ToastRunnable(CoffeeRoasterPro.this, CoffeeRoasterPro.this.getString(R.string.messageTooManyRoasts)));
					} else {
						throw new IOException("Unexpected code " + response);
					}
				} else {
					String roasts = response.body().string();

					//at first save the ids of the uploaded roasts
					if (roasts.substring(roastsPrefix.length()).length() > 0) {

						// Skips the first seven characters without checking that they read
						// "roasts:"; a body shorter than that throws and ends in 0. Example:
						// "roasts:a;b;c;d" leaves "a;b;c;d", which splits into 4 parts and is
						// reported as 4/2 = 2; an odd count rounds down.
						String[] uploadedRoasts = roasts.substring(roastsPrefix.length()).split(";");

						// The ids go to the exporter before the count is returned.
						this.exporter.saveRoasts(uploadedRoasts);
						return uploadedRoasts.length/2;
					}
				}

				response.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer uploadedCount) {
			super.onPostExecute(uploadedCount);

			// The toast appears only for a positive count, so -1 and 0 stay silent.
			if (getBaseContext() != null && uploadedCount != null && uploadedCount > 0)
				Toast.makeText(getBaseContext(), "Uploaded/updated " + uploadedCount + " roasts.", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Copies the database file byte for byte: import overwrites the app's "coffeeroasterpro.db"
	 * with "database.db" from external files, and export does the reverse. Any exception, such as
	 * a missing source file, shows errorMsg instead of msg.
	 */
	private void copyDatabase(boolean importDB, String msg, String errorMsg) {
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        try {
			File source;
			File destination;
                        if (importDB) {
							source = new File(getExternalFilesDir(null), "database.db");
							destination = this.getDatabasePath("coffeeroasterpro.db");

							sourceChannel = new FileInputStream(source).getChannel();
        					// Opening a FileOutputStream truncates the destination, so it is
        					// emptied even if the transfer then fails.
        					destinationChannel = new FileOutputStream(destination).getChannel();

                        } else {
							source = this.getDatabasePath("coffeeroasterpro.db");
							destination = new File(getExternalFilesDir(null), "database.db");

							sourceChannel = new FileInputStream(source).getChannel();
        					destinationChannel = new FileOutputStream(destination).getChannel();

                        }

                        // This copies sourceChannel.size() bytes into the destination, starting at
                        // offset 0.
                        destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());

                        Toast.makeText(getBaseContext(),
                                destination.toString() + " " + msg,
                                Toast.LENGTH_LONG).show();

            
        } catch (Exception e) {

            Toast.makeText(getBaseContext(),
                    errorMsg,
                    Toast.LENGTH_LONG).show();

        } finally {

            // Both channels are closed whether or not the copy succeeded; a null channel means its
            // stream was never opened.
            try {
            	if (sourceChannel != null)
            		sourceChannel.close();
            	if (destinationChannel != null)
            		destinationChannel.close();
            } catch (IOException e) {

                e.printStackTrace();
            }

        }
}

}
