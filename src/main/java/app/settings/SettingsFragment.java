/*
 * Shows the app's preference screen and wires its entries: store links for review and beta, a
 * feedback mail, and notification settings. From Android O on, the master notifications entry
 * opens the system's notification settings for the app. Below O, a ringtone picker sets the alert
 * sound, and this fragment keeps the master and sub-option checkboxes consistent and cancels
 * posted notifications when they are turned off. The change listener is registered in onResume and
 * removed in onStop, so the syncing runs between those two calls.
 */
package app.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import app.alerts.AppPreferences;

import com.ixrivo.septainstant.R;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Set in onResume; while true, onSharedPreferenceChanged does nothing.
	 */
	private boolean channelsSupported;
	
    @SuppressWarnings("deprecation")
	Preference.OnPreferenceClickListener openMarketListener = new Preference.OnPreferenceClickListener(){
    	public boolean onPreferenceClick(Preference preference){
    		// Opens the store page through the market scheme; if no activity can handle it, the
    		// same page opens by web URL.
    		try{
    		    Uri uri = Uri.parse(String.format("market://details?id=%s", getString(R.string.app_package)));
    		    SettingsFragment.this.startActivity(new Intent (
    		        Intent.ACTION_VIEW, 
    		        uri));
    		}
    		catch(ActivityNotFoundException exception){
    		    Uri uri = Uri.parse(String.format("http://play.google.com/store/apps/details?id=%s", getString(R.string.app_package)));
    		    SettingsFragment.this.startActivity(new Intent (
    		        Intent.ACTION_VIEW, 
    		        uri));
    		}
    		return true;
    	}
    };
    
    /**
     * Opens a mail chooser addressed to the help address, with the app name and installed version
     * name as subject. If the package lookup throws NameNotFoundException, no chooser is shown.
     */
    private void sendFeedbackEmail(){
    	try{
    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    		emailIntent.setType("application/octet-stream");  
    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
    			new String[] {getString(R.string.help_email)});
    		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
    			getString(R.string.app_name) + " " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
    		startActivity(Intent.createChooser(emailIntent, "Send Mail"));
    	}
    	catch(PackageManager.NameNotFoundException e){
    		
    	}
    }
    
    /**
     * Handles the ringtone picker result; the request code is not checked, so any result carrying
     * extras is stored as the notification sound.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	Uri ringtone;
    	if(data != null && data.getExtras() != null){
        	ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        	AppPreferences.getInstance().setNotificationSound(this.getActivity(), ringtone);
    	}
    }
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Builds the screen from the preferences XML; the findPreference lookups in onResume rely
		// on its keys.
		this.addPreferencesFromResource(R.xml.preferences);
	}
	
    @SuppressWarnings("deprecation")
	@Override
    public void onResume() {
        super.onResume();
        final Preference notificationsEnabled = findPreference("preferences_notification_enabled");
        final CheckBoxPreference partialAlertNotificationsEnabled = (CheckBoxPreference)findPreference("preferences_notification_alerts_enabled");
        final CheckBoxPreference appNotificationsEnabled = (CheckBoxPreference)findPreference("preferences_notification_app_enabled");
        final CheckBoxPreference businessHoursEnabled = (CheckBoxPreference)findPreference("preferences_businesshours_enabled");
        final Preference notificationSound = findPreference("preferences_notification_sound");
        Preference contactDeveloper = findPreference("preferences_contact_dev");
        Preference reviewApp = findPreference("preferences_review_app");
        Preference joinBetaProgram = findPreference("preferences_join_beta");
        channelsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        // Paired with the unregister in onStop.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        // On O and later the master entry is a link to the system's per-app notification settings,
        // where channels are managed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        	  notificationsEnabled.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                  @Override
                  public boolean onPreferenceClick(Preference preference) {
                      Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                      intent.putExtra(Settings.EXTRA_APP_PACKAGE, getString(R.string.app_package));
                      startActivity(intent);
                      return true;
                  }
              });
        }
        // Below O the master entry is cast to CheckBoxPreference, so the XML must declare it as
        // one there. Sub-options are enabled only when the master is checked.
        if(!channelsSupported){
	        partialAlertNotificationsEnabled.setEnabled(((CheckBoxPreference)notificationsEnabled).isChecked());
	        appNotificationsEnabled.setEnabled(((CheckBoxPreference)notificationsEnabled).isChecked());
	        businessHoursEnabled.setEnabled(((CheckBoxPreference)notificationsEnabled).isChecked());
	        // With both sub-options unchecked, all three are disabled even if the master is
	        // checked.
	        if(!appNotificationsEnabled.isChecked() && !partialAlertNotificationsEnabled.isChecked()){
	        	appNotificationsEnabled.setEnabled(false);
	        	partialAlertNotificationsEnabled.setEnabled(false);
	        	businessHoursEnabled.setEnabled(false);
	        }
	        // Starts the system picker for notification tones with the current choice preselected
	        // and no Default entry; the result comes back in onActivityResult.
	        if(notificationSound != null)
		        notificationSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
					public boolean onPreferenceClick(Preference preference) {
						Uri currentRingtone = AppPreferences.getInstance().getNotificationSound(getActivity());
						Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Alert Tone");
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
								RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
						// onActivityResult does not check this request code.
						startActivityForResult(intent, 5);
						return true;
					}
				});
        }
        // These three entries are optional; each click handler is attached only if its entry
        // exists.
        if(contactDeveloper != null)
        contactDeveloper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	public boolean onPreferenceClick(Preference preference){
        		SettingsFragment.this.sendFeedbackEmail();
        		return true;
        	}
        });
        
        if(reviewApp != null)
        	reviewApp.setOnPreferenceClickListener(openMarketListener);
        
        if(joinBetaProgram != null)
        	joinBetaProgram.setOnPreferenceClickListener(openMarketListener);
    }
    
	/**
	 * Below O, keeps the master and the two sub-options consistent and clears notifications that
	 * were just turned off.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if(!channelsSupported){
			final CheckBoxPreference notificationsEnabled = (CheckBoxPreference)findPreference("preferences_notification_enabled");
	        final CheckBoxPreference partialAlertNotificationsEnabled = (CheckBoxPreference)findPreference("preferences_notification_alerts_enabled");
	        final CheckBoxPreference appNotificationsEnabled = (CheckBoxPreference)findPreference("preferences_notification_app_enabled");
	        final CheckBoxPreference businessHoursEnabled = (CheckBoxPreference)findPreference("preferences_businesshours_enabled");
			final NotificationManagerCompat manager = NotificationManagerCompat.from(getActivity());
			if(key.equals("preferences_notification_alerts_enabled") || key.equals("preferences_notification_app_enabled")){
				
				// Turning off alerts cancels every notification the app has posted, not only
				// alerts.
				if(key.equals("preferences_notification_alerts_enabled") && !partialAlertNotificationsEnabled.isChecked())
	        		manager.cancelAll();
	        	// Turning off app notifications cancels only the one posted with tag channelId and
	        	// id channelId.hashCode(), where channelId joins the group id and the general
	        	// channel id with a hyphen.
	        	if(key.equals("preferences_notification_app_enabled") && !appNotificationsEnabled.isChecked()){
	        		String group = getString(R.string.notification_group_app_id);
	        		String channelId = String.format("%1$s-%2$s", group,
	        				getString(R.string.notification_channel_app_general_id));
	        		manager.cancel(channelId, channelId.hashCode());
	        	}
	        	
	        	// Either sub-option on turns the master on; both off turn it off. setChecked
	        	// writes the preference, so these calls can re-enter this listener with the master
	        	// key.
	        	if(appNotificationsEnabled.isChecked() || partialAlertNotificationsEnabled.isChecked()){
	        		notificationsEnabled.setChecked(true);
	        		partialAlertNotificationsEnabled.setEnabled(true);
	                appNotificationsEnabled.setEnabled(true);
	                businessHoursEnabled.setEnabled(true);
	        	}
	        	if(!appNotificationsEnabled.isChecked() && !partialAlertNotificationsEnabled.isChecked()){
	        		notificationsEnabled.setChecked(false);
	        		partialAlertNotificationsEnabled.setEnabled(false);
	                appNotificationsEnabled.setEnabled(false);
	                businessHoursEnabled.setEnabled(false);
	        	}
			}
	        
			// Master on re-enables and checks both sub-options; master off cancels all
			// notifications and disables the sub-options, leaving their checked state as it was.
			if(key.equals("preferences_notification_enabled") && notificationsEnabled.isChecked()){
				
				partialAlertNotificationsEnabled.setEnabled(true);
                appNotificationsEnabled.setEnabled(true);
                businessHoursEnabled.setEnabled(true);
                partialAlertNotificationsEnabled.setChecked(true);
                appNotificationsEnabled.setChecked(true);
			}
			else if(key.equals("preferences_notification_enabled") && !notificationsEnabled.isChecked()){
                	manager.cancelAll();
                    partialAlertNotificationsEnabled.setEnabled(false);
                    appNotificationsEnabled.setEnabled(false);
                    businessHoursEnabled.setEnabled(false);
            }
		}
	}
	
	/**
	 * Removes the listener registered in onResume, before the superclass stop.
	 */
	@Override
	public void onStop(){
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
		super.onStop();
	}
}
