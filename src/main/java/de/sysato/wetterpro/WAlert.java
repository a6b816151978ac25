/*
 * Shows alert dialogs that the back key cannot cancel: two error variants whose OK button only
 * closes the dialog, one adding the error code to the title, and the first-launch update prompt.
 * In the prompt, Yes synchronizes stored data and No records that the first launch is done; both
 * then call TabLayoutActivity.initial when the context is that activity, which continues the setup
 * onCreate deferred.
 */
package de.sysato.wetterpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

public class WAlert {
	
	public static void ShowAlert(Context C, String ErrorDescription, int ErrorCode, WebView view) 
	{
		AlertDialog Alert = new AlertDialog.Builder(C).create();
		Alert.setIcon(R.drawable.alert02);
		// Example: code 404 appends ", Error Code: 404" to the alert title string.
		Alert.setTitle(C.getString(R.string.ALERT_MSG_TITLE) + ", Error Code: " + String.valueOf(ErrorCode));
		Alert.setMessage(ErrorDescription);
		Alert.setCancelable(false);
		
		Alert.setButton(C.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0,
							int arg1) {
					}
				} );
		Alert.show();
	}
	
	public static void ShowAlert(Context C, String ErrorDescription,
			WebView view) {
		AlertDialog Alert = new AlertDialog.Builder(C).create();
		Alert.setIcon(R.drawable.alert02);
		Alert.setTitle(C.getString(R.string.ALERT_MSG_TITLE));
		Alert.setMessage(ErrorDescription);
		Alert.setCancelable(false);
		Alert.setButton(C.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0,
							int arg1) {
					}
				} );
		Alert.show();
	}
	
	public static void ShowAlert(final Context C, String AlertText,
			String Title) {
		// Any other context still shows the dialog, but neither button can continue setup.
		final TabLayoutActivity t = (C instanceof TabLayoutActivity) ? (TabLayoutActivity) C : null;
		DLL dll = new DLL(C);
		
		AlertDialog Alert = new AlertDialog.Builder(C).create();
		Alert.setIcon(R.drawable.alert01);
		Alert.setTitle(Title);
		Alert.setMessage(AlertText);
		Alert.setCancelable(false);
		Alert.setButton(C.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0,
							int arg1) {
						
						dll.SynchronizeData();
						if(t!=null)
						{
							t.initial();
						}
					}
				} );
		Alert.setButton2(C.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0,
							int arg1) {
						
						dll.SaveData("isFirstTime", "true", "generaldata");
						
						if(t!=null)
						{
							t.initial();
						}
					}
				} );
		Alert.show();
	}
}
