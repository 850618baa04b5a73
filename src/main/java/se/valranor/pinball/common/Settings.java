/*
 * Stores the pinball graphics level, FPS meter flag and sound settings in shared preferences and
 * sends them to the pinball library as messages. setRenderer picks a default level for the
 * detected GPU, and that default is used only while no level has been stored. applySettings reads
 * every stored value and sends the full set each time it runs. The dialog built by showSettings
 * saves each change at once and sends everything again through the library that showSettings
 * keeps, so the private setters need showSettings to have run first.
 */
package se.valranor.pinball.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import se.valranor.pinball.robobot.R;

/**
 * The settings class handles saving/persisting of the settings and 
 * showing up the settings dialog.
 */
public class Settings {
    /**
     * Default meta levels per GPU; each is a row index into configSets, which has rows 0 to 4.
     */
    private static final int genericDefaultVals = 2;
    private static final int adreno200DefaultVals = 1;
    private static final int adreno22XDefaultVals = 3;
    private static final int adreno205DefaultVals = 3;
    private static final int adreno320DefaultVals = 3;
    private static final int sgx540DefaultVals = 3;
    private static final int galaxyS2DefaultVals = 4;
    private static final int tegra3DefaultVals = 3;

    public static final String PREF_META_LEVEL = "META_LEVEL";
    public static final String PREF_FPS_METER = "FPS_METER";
    // Preferences for volume
    public static final String PREF_EFFECTS_VOLUME = "EFFECTS_VOLUME";
    public static final String PREF_MUSIC_VOLUME = "MUSIC_VOLUME";

    public static final String PREF_MUSIC_MUTED = "MUSIC_MUTED";

    // Config values per meta level, sent to the library as "cfg:set" index/value pairs
    private static final int[][] configSets = {
	    { 1, 0, 1, 0 },
	    { 1, 0, 1, 1 },
	    { 2, 1, 1, 2 },
	    { 3, 1, 1, 3 },
	    { 3, 1, 0, 3 }, };

    SharedPreferences prefs;

    private int defaultMetaLevel = genericDefaultVals;
    private Context context;
    private PinballLib pinballLib;

    public Settings(Context context) {
	this.context = context;
	prefs = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets the recommended graphics levels for the renderers currently known.
     */
    public void setRenderer(String rendererName) {
	// Splits on runs of spaces, so "Adreno (TM) 320" gives ["Adreno", "(TM)", "320"], with the
	// family first and the number last.
	String[] rs = rendererName.split(" +");
	// rs[0] is the renderer family, ie Adreno
	// rs[rs.length-1] is the Adreno number
	if (rendererName.contains("SGX 540")) {
	    defaultMetaLevel = sgx540DefaultVals;
	} else if (Build.MANUFACTURER.compareToIgnoreCase("samsung") == 0 && rendererName.equals("Mali-400 MP")) {
	    defaultMetaLevel = galaxyS2DefaultVals;
	} else if (rendererName.equals("NVIDIA Tegra 3")) {
	    defaultMetaLevel = tegra3DefaultVals;
	} else if (rs[0].equalsIgnoreCase("adreno")) {
	    try {
		// A numeric revision with no case, such as 330, leaves defaultMetaLevel at its previous
		// value, while a non-numeric last token sets level 1.
		int rev = Integer.valueOf(rs[rs.length - 1]);
		switch (rev) {
		case 200:
		    defaultMetaLevel = adreno200DefaultVals;
		    break;
		case 205:
		    defaultMetaLevel = adreno205DefaultVals;
		    break;
		case 220:
		case 225:
		    defaultMetaLevel = adreno22XDefaultVals;
		    break;
		case 320:
		    defaultMetaLevel = adreno320DefaultVals;
		    break;
		}

	    } catch (NumberFormatException e) {
		defaultMetaLevel = adreno200DefaultVals;
	    }
	} else {
	    defaultMetaLevel = genericDefaultVals;
	}
    }

    /**
     * Sends the current settings to the pinball library.
     */
    public void applySettings(PinballLib lib) {
	// Each column i of the chosen row becomes a "cfg:set" message [i, value], so level 2 sends
	// [0,2], [1,1], [2,1] and [3,2]; the stored level must lie in 0 to 4 to index configSets.
	for (int i = 0; i < configSets[getMetaLevel()].length; i++) {
	    lib.writeMessage("cfg:set", new int[] { i, configSets[getMetaLevel()][i] });
	}
	lib.writeMessage("cfg:fps-meter", new int[] { getFpsMeter() ? 1 : 0 });

	// Both volumes default to 0.9 and music is unmuted when nothing is stored.
	lib.writeMessage("ui:sound:volume:effects", new float[] {prefs.getFloat(PREF_EFFECTS_VOLUME, 0.9F) });
	lib.writeMessage("ui:sound:volume:music", new float[] {prefs.getFloat(PREF_MUSIC_VOLUME, 0.9F) });
	lib.writeMessage("ui:sound:muted:music", new int[] {prefs.getBoolean(PREF_MUSIC_MUTED, false) ? 1 : 0 });

    }

    /**
     * Only saves the value; the library sees it after the next applySettings call.
     */
    public void updateSetting(String pref, float new_val) {
	SharedPreferences.Editor editor = prefs.edit();
	editor.putFloat(pref, new_val);
	editor.commit();
    }

    public void updateSetting(String pref, boolean muted) {
	SharedPreferences.Editor editor = prefs.edit();
	editor.putBoolean(pref, muted);
	editor.commit();
    }

    // Getters and setters for settings.
    private int getMetaLevel() {
	// A stored level always wins over the renderer default, so setRenderer changes nothing once a
	// level has been saved.
	return prefs.getInt(PREF_META_LEVEL, defaultMetaLevel);
    }

    private boolean getFpsMeter() {
	return prefs.getBoolean(PREF_FPS_METER, false);
    }

    private void setMetaLevel(int value) {
	SharedPreferences.Editor editor = prefs.edit();
	editor.putInt(PREF_META_LEVEL, value);
	editor.commit();
	// Sends through the library stored by showSettings, which is null before that method runs.
	applySettings(pinballLib);
    }

    private void setFpsMeter(boolean visible) {
	SharedPreferences.Editor editor = prefs.edit();
	editor.putBoolean(PREF_FPS_METER, visible);
	editor.commit();
	applySettings(pinballLib);
    }

    /** Load all default settings to the recommended defaults for this device */
    private void loadDefaults() {
	// setMetaLevel already sends the settings, so after this call they have been sent twice.
	setMetaLevel(defaultMetaLevel);
	applySettings(pinballLib);
    }

    // Update the UI elements to the new values, required after resetting
    // to defaults.
    private void updateUI(Dialog dialog) {
	((SeekBar) dialog.findViewById(R.id.settings_light_bar)).setProgress(getMetaLevel());
    }

    /** Show up the settings dialog */
    public void showSettings(PinballLib lib) {
	// Kept in a field so the dialog listeners, through the setters, reach this library.
	pinballLib = lib;
	final Dialog dialog = new Dialog(context, R.style.OverlayDialog);
	dialog.setContentView(R.layout.settings);
	SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.settings_light_bar);
	// The progress is set before the listener is attached, so showing the dialog does not trigger
	// a save.
	seekbar.setProgress(getMetaLevel());
	seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	    }

	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    }

	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Fires on every change, including the one made by updateUI after a reset, and each call
		// saves the level and resends all settings.
		setMetaLevel(progress);
	    }
	});

	((Button) dialog.findViewById(R.id.settings_defaults)).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		loadDefaults();
		// Moving the seek bar here makes its listener save the same default level again.
		updateUI(dialog);
	    }
	});

	((Button) dialog.findViewById(R.id.settings_ok)).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		dialog.dismiss();
	    }
	});

	CheckBox toggle = (CheckBox) dialog.findViewById(R.id.settings_fps_meter);
	// The box is checked before its listener is attached, so the starting value is not written
	// back.
	toggle.setChecked(getFpsMeter());
	toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setFpsMeter(isChecked);
	    }
	});
	dialog.findViewById(R.id.settings_ok).requestFocus();
	dialog.show();

    }
}
