/*
 * Shows a screen, built in code, asking the user to install Bursaq when the Bursaq payment
 * activity is missing. onCreate reads the publisher and product name from the launching intent and
 * builds the layout; onResume asks the package manager for the payment activity and, once it
 * exists, closes this screen and forwards all caller extras to it. The button either hands the apk
 * address to another app, when this app lacks the internet permission, or downloads it on a
 * background thread. That thread shares controller, downloadedApk and downloadSuccess with the UI
 * thread and reports back only through downloadHandler, which then starts the installer or shows a
 * failure dialog.
 */
package com.fenlatra.bursaq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlatra.util.NetworkUtil;
import com.fenlatra.util.TaskController;

import java.io.File;
import java.io.IOException;

/**
 * This Activity is utilized by Bursaq API to allow users to install Bursaq to
 * get donation functions. That is, this class Shows information about Bursaq to
 * the user. If user clicks to get Bursaq button, it would either use the internet
 * to download Bursaq.apk or would call device software to open the Bursaq.apk url.
 * In former case, downloaded Bursaq.apk is installed to the device using Package Installer,
 * in latter case, after apk file being downloaded, you can use Notification Panel to start
 * Package Installer.
 */
public class GotoBursaqActivity extends Activity {
	
	/**
	 * The log tag.
	 */
	private static final String TAG = "GetBursaqActivity";
	
	/**
	 * Url of Bursaq.apk install package.
	 */
	private static final String BURSAQ_APK_URI = "https://downloads.example/bursaq/files/Bursaq.apk";
	
	/**
	 * The bursaq package name.
	 */
	private static final String BURSAQ_PACKAGE = "com.fenlatra.bursaq";
	
	/**
	 * The name of bursaq activity that handles payments.
	 */
	private static final String BURSAQ_HANDLE_PAYMENT_ACTIVITY = "com.fenlatra.bursaq.activity.HandlePaymentActivity";
	
	/**
	 * The component name of bursaq handle payment activity.
	 */
	private static final ComponentName BURSAQ_HANDLE_PAYMENT_COMPONENT = new ComponentName(BURSAQ_PACKAGE, BURSAQ_HANDLE_PAYMENT_ACTIVITY);
	
	/**
	 * The android archive type (used when calling package installer).
	 */
	private static final String APK_ARCHIVE_TYPE = "application/vnd.android.package-archive";
	
	/**
	 * The android permission needed to access the internet.
	 */
	private static final String PERMISSION_INTERNET = "android.permission.INTERNET";
	
	/**
	 * Publisher name contains identifier of the publisher of the payment
	 * (user-readable publisher). It may also contain information about who
	 * actually published the source app, if latter is differ from publisher.
	 */
	private String publisher;
	
	/**
	 * Product name is a display name of the product user wants to pay for
	 * (name of the program wants to be donated). It must be human-readable.
	 * Example: <b>Bursaq mobile payments manager</b>
	 */
	private String productName;
	
	/**
	 * Download task controller to be able to cancel the download.
	 */
	private TaskController controller = null;

	/**
	 * The download progress dialog, user-visible element, informing about
	 * download progress.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * The local file were downloaded apk is stored (untill its downloading is complete
	 * with success).
	 */
	private File downloadedApk = null;
	
	/**
	 * True if package had been downloaded with success (so, it may be installed).
	 */
	private boolean downloadSuccess = false;
	
	/**
	 * Handler to the UI-thread to update progress bar when progress is updated
	 * by downloading thread.
	 */
	private final Handler downloadHandler = new Handler();
	
	/**
	 * Runnable object to update download progress in the user interface.
	 */
	private final Runnable updateProgressRun = new Runnable() {
		// Runs on the UI thread because it is only ever posted through downloadHandler, which is
		// created while the activity object is constructed on the main thread.
		public void run() {
			updateProgress();
		}
	};
	
	/**
	 * Runnable object to update UI when download complete. It displays download status
	 * to the user and starts installation, if download success.
	 */
	private final Runnable downloadCompleteRun = new Runnable() {
		// Posted exactly once by the download thread, after downloadPackage has returned, so
		// downloadSuccess already holds the final result when it is read here; the progress dialog
		// is dismissed first so it does not cover the installer or the failure dialog.
		public void run() {
			// Download complete here - either with failure or with success
			progressDialog.dismiss();

			if (downloadSuccess) {
				Log.d(TAG, "Download success, installing");
				installPackageAction();
			} else {
				Log.d(TAG, "Download failed");
				showDownloadFailedDialog();
			}
		}
	};
	
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires the superclass call; without it the framework throws when onCreate
		// returns.
		super.onCreate(savedInstanceState);
		
		// Getting extras from the bundle
		publisher = getIntent().getStringExtra(BursaqConstants.PARAM_PUBLISHER);
		// Each value is null when the caller sent no such extra; only productName is used by the
		// layout, in the title.
		productName = getIntent().getStringExtra(BursaqConstants.PARAM_PRODUCT_NAME);
		
		// Use dynamic layout
		createLayoutByHands();
	}
	
	/**
	 * Called when returning to activity.
	 */
	@Override
	public void onResume() {
		// onResume runs after onCreate and again whenever the user comes back, for example from
		// the browser or the package installer, so a freshly installed Bursaq is noticed without
		// any extra callback.
		super.onResume();
		
		// On resuming, we check here if Bursaq is already installed
		if (checkBursaqAvailable()) {
			// Bursaq is installed - switch to using bursaq directly to handle
			// further payments needs
			finish();
			// finish only requests closing, so startActivity still works afterwards; with this
			// screen gone, Back from Bursaq returns to the caller instead of here.
			launchBursaqHandlePayment();
		}
	}
	
	/**
	 * Internal method that allows to convert strings-to-translate to human-readable
	 * i18n-strings.
	 * @param string the string to translate
	 * @return translated string.
	 */
	private CharSequence getText(String string) {
		// Returns its argument unchanged, so every R.string constant, which is a plain String
		// here, is shown exactly as written; this String overload is picked over
		// Activity.getText(int) for those fields.
		return string;
	}
	
	/**
	 * Creates the UI by hands (not via xml LayoutInflater)
	 */
	private void createLayoutByHands() {
		// Create content layout
		ScrollView scroll = new ScrollView(this);
		// ScrollView can hold only one direct child, so every widget below goes into the single
		// LinearLayout added to it.
		ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		setContentView(scroll, scrollParams);
			
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setGravity(Gravity.CENTER);
		ViewGroup.LayoutParams linearParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		scroll.addView(linear, linearParams);
		
		// Title
		TextView titleTxt = new TextView(this);
		titleTxt.setGravity(Gravity.CENTER);
		titleTxt.setTextAppearance(this, android.R.style.TextAppearance_Large);
		// Uses String.replace rather than String.format, so only the literal "%s" is substituted,
		// and every occurrence of it: with product name "Chess" the title "Donate %s" becomes
		// "Donate Chess".
		String titleStringPattern = getText(R.string.get_bursaq_title).toString();
		titleTxt.setText(titleStringPattern.replace("%s", productName));
		LinearLayout.LayoutParams titleTxtParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		linear.addView(titleTxt, titleTxtParams);
		
		// This program uses...
		TextView usesBursaqTxt = new TextView(this);
		usesBursaqTxt.setGravity(Gravity.CENTER);
		usesBursaqTxt.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		usesBursaqTxt.setText(getText(R.string.get_bursaq_program_uses_bursaq));
		LinearLayout.LayoutParams usesBursaqTxtParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// LayoutParams margins are given in pixels, so the gap does not scale with screen density.
		usesBursaqTxtParams.setMargins(5, 5, 5, 5);
		linear.addView(usesBursaqTxt, usesBursaqTxtParams);
		
		TextView youCanInstallBursaqTxt = new TextView(this);
		youCanInstallBursaqTxt.setGravity(Gravity.CENTER);
		youCanInstallBursaqTxt.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		youCanInstallBursaqTxt.setText(getText(R.string.get_bursaq_you_can_install_bursaq));
		LinearLayout.LayoutParams youCanInstallBursaqTxtParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		youCanInstallBursaqTxtParams.setMargins(5, 5, 5, 5);
		linear.addView(youCanInstallBursaqTxt, youCanInstallBursaqTxtParams);
		
		// Button get Bursaq
		Button getBursaqBtn = new Button(this);
		// Padding is also in pixels, 20 on each side, to enlarge the touch area.
		getBursaqBtn.setPadding(20,20,20,20);
		getBursaqBtn.setGravity(Gravity.CENTER);
		getBursaqBtn.setTextAppearance(this, android.R.style.TextAppearance_Large_Inverse);
		getBursaqBtn.setText(getText(R.string.get_bursaq_get_bursaq));
		// The listener runs on the UI thread; getBursaq decides the download path at the moment of
		// the click.
		getBursaqBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
		        // Get Bursaq is our business - not user's
		        getBursaq();
		    }
		});
		LinearLayout.LayoutParams getBursaqBtnParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		getBursaqBtnParams.setMargins(15, 15, 15, 15);
		linear.addView(getBursaqBtn, getBursaqBtnParams);
		
		// Bursaq needs installation to be launched
		TextView instructionTxt = new TextView(this);
		instructionTxt.setGravity(Gravity.CENTER);
		instructionTxt.setTextAppearance(this, android.R.style.TextAppearance_Small);
		// Uses the same permission check that getBursaq applies on click, so the instructions
		// describe the path the button will actually take.
		if (checkInetPermission()) {
			instructionTxt.setText(getText(R.string.get_bursaq_install_instructions_with_inet));
		} else {
			instructionTxt.setText(getText(R.string.get_bursaq_install_instructions_without_inet)); 
		}
		LinearLayout.LayoutParams instructionTxtParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		instructionTxtParams.setMargins(15, 15, 15, 15);
		linear.addView(instructionTxt, instructionTxtParams);
	}
	
	/**
	 * Checks if the internet permission was specified for the application.
	 * @return true if Calling permission gives an ability to access the internet
	 * from the current application.
	 * <br><br>
	 * Without the internet permission, the user is offered a button that
	 * launches the browser to download the pre-built package.
	 */
	private boolean checkInetPermission() {
		// Outside an IPC call checkCallingOrSelfPermission checks this app's own permissions, so
		// the result reflects what the hosting application declared.
		if (checkCallingOrSelfPermission(PERMISSION_INTERNET)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check if Bursaq is installed.
	 * @return true if Bursaq is already installed on the phone and
	 * is ready to service the donation purposes.
	 */
	private boolean checkBursaqAvailable() {
		try {
			// Only existence matters: getActivityInfo throws NameNotFoundException when the
			// component is not installed, flags 0 request no extra data, and the returned info is
			// discarded.
			getPackageManager().getActivityInfo(BURSAQ_HANDLE_PAYMENT_COMPONENT, 0);
			Log.d(TAG, "Bursaq Donate activity is available");
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Bursaq Donate activity is not available");
			return false;
		}
	}
	
	/**
	 * Method is called when Bursaq is available to start him from this caller activity.
	 */
	private void launchBursaqHandlePayment() {
		// An explicit package and class name means only Bursaq's payment activity can receive this
		// intent.
		Intent intent = new Intent();
		intent.setClassName(BURSAQ_PACKAGE, BURSAQ_HANDLE_PAYMENT_ACTIVITY);
		
		// All extras passed by our caller application are forwarded to Bursaq
		intent.putExtras(getIntent().getExtras());
		startActivity(intent);
	}
	
	/**
	 * Method is called when Get Bursaq button is clicked. Downloads Bursaq
	 * directly if the internet permission is granted, otherwise opens the
	 * download url in another application.
	 */
	private void getBursaq() {
		if (checkInetPermission()) {
			Log.d(TAG, "Get Bursaq with inet permission");
			getBursaqWithInet();
		} else {
			Log.d(TAG, "Get Bursaq without inet permission");
			getBursaqWithoutInet();
		}
	}

	/**
	 * Opens the Bursaq installation package url with the device software
	 * (usually the browser), which downloads Bursaq.apk.
	 */
	private void getBursaqWithoutInet() {
    	// Launch activity to handle Bursaq.apk download from server
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW on the apk address lets whichever app handles it, usually the browser, do
        // the download, so this app needs no internet permission of its own.
        intent.setData(Uri.parse(BURSAQ_APK_URI));
        startActivity(intent);
	}


	/**
	 * Downloads the package and goes to installing it with system dialog,
	 * that is more system-like and usual method for advanced users.
	 */
	private void getBursaqWithInet() {
		// Start downloading
		progressDialog = new ProgressDialog(this);
		// The horizontal style makes the dialog a determinate bar, and ProgressDialog's default
		// maximum is 100, which the values from updateProgress are measured against.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(getText(R.string.get_bursaq_please_wait));
		progressDialog.setMessage(getText(R.string.get_bursaq_downloading_bursaq));
		progressDialog.setIndeterminate(false);
		// Being cancelable lets the Back key cancel the dialog, which raises the abort flag
		// through cancelDownloadAction.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelDownloadAction();
			}
		});
		// The dialog is shown before the thread starts, so even a download that finishes at once
		// has a dialog for downloadCompleteRun to dismiss.
		progressDialog.show();
		
		// Network and file I/O run off the UI thread; because downloadPackage catches every
		// exception, downloadCompleteRun is posted after success, failure and abort alike.
		Thread downloadThread = new Thread() {
			@Override
			public void run() {
				downloadPackage();
				downloadHandler.post(downloadCompleteRun);
			}
		};
		downloadThread.start();
	}
	
	/**
	 * Method is called to cancel downloading apk file (when user clicks onto
	 * the cancel button on progress dialog).
	 */
	private void cancelDownloadAction() {
		// controller stays null until the download thread creates it, so a cancel before that
		// moment sets nothing; the flag is read by the code that received the controller.
		if (controller != null) {
			controller.setAborted(true);
		}
	}
	
	/**
	 * @return local file where to store (downloading) apk
	 */
	private File getLocalApkFile() {
		// Fixed final location, which installPackageAction later passes to the package installer.
		return new File("/sdcard/Bursaq.apk");
	}
	
	/**
	 * @return local file-temp where to download (partial) apk.
	 * @throws IOException on any i/o error (particularly - no space).
	 */
	private File getLocalApkTmpFile() throws IOException {
		// createTempFile makes a new empty file with a unique name starting with "Bursaq" and
		// ending in ".apk"; an unwritable or missing directory throws IOException, which
		// downloadPackage catches as failure.
		return File.createTempFile("Bursaq", ".apk", new File("/sdcard"));
	}

	/**
	 * Downloads the install package, sets downloadSuccess to true on success
	 * and to false on any error.
	 */
	private void downloadPackage() {
		try {
			// Reset first so a success from an earlier attempt cannot carry over into a retry.
			downloadSuccess = false;
			// A new controller per download replaces the previous one, so cancelDownloadAction and
			// updateProgress always refer to the current transfer.
			controller = new TaskController() {
				@Override
				public void setProgress(int progress) {
					// The superclass call stores the value so that updateProgress can read it back
					// with getProgress on the UI thread.
					super.setProgress(progress);
					// This method is called in the context of downloading thread, so
					// we should be sure that we update progress on main thread
					// only (so - using downloadHandler message queue mechanism).
					downloadHandler.post(updateProgressRun);
				}
			};
			
			// The file is written under a temporary name and renamed only after download returns,
			// so the final path never holds a half-written package.
			downloadedApk = getLocalApkFile();
			File tmpFile = getLocalApkTmpFile();
			// Any exception thrown here or while creating the temp file skips the rename and the
			// success flag and ends in the catch below.
			NetworkUtil.download(BURSAQ_APK_URI, tmpFile.getAbsolutePath(), controller);
			tmpFile.renameTo(downloadedApk);
			
			// Reached only when the temp file, the download and the rename call all returned
			// without throwing.
			downloadSuccess = true;
		} catch (Exception ex) {
			downloadSuccess = false;
		}
	}
	
	/**
	 * Updates download progress on the download user interface dialog.
	 * Is called from download handler when file chunk has been downloaded
	 * and progress status should be changed on the screen.
	 */
	protected void updateProgress() {
		if (controller != null) {
			// Reads the latest stored value rather than one carried by the post, so several queued
			// posts simply show the current progress.
			progressDialog.setProgress(controller.getProgress());
		}
	}
	
    private void installPackageAction() {
		// Calling package installer to handle the package
        Uri uriToApk = Uri.parse("file://" + downloadedApk.getAbsolutePath());
        // downloadedApk was set by downloadPackage before success was flagged; the file URI
        // together with the apk MIME type makes the package installer the handler.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriToApk, APK_ARCHIVE_TYPE);
        startActivity(intent);
	}
    
    /**
     * The OK button has no listener, so pressing it only closes the dialog and the user stays on
     * this screen to try again.
     */
    private void showDownloadFailedDialog() {
    	// Ok, show information to the user
		Dialog alert = new AlertDialog.Builder(this)
		.setTitle(getText(R.string.get_bursaq_download_failed_title))
		.setMessage(getText(R.string.get_bursaq_download_failed_message))
		.setNeutralButton(android.R.string.ok, null)
		.create();
	    
	    // The dialog might be shown after the activity is destroyed (perhaps
	    // because the user navigated away from the application). In this
	    // situation, trying to show the dialog will throw a
	    // WindowManager.BadTokenException, because the dialog is trying
	    // to attach itself to a non-existent activity.
	     
	    try {
	        alert.show();
	    } catch (WindowManager.BadTokenException badTokenException) {
	        // Ignore this exception, in particular, do not any fail - if we cannot show
	    	// the alert in the activity which wants him - who cares.
	    }
    }
}
