/*
 * Lists the template sets named in the app's template list and, when one is tapped, writes each
 * map of that set to the connected device in turn, verifying each map before moving to the next. A
 * tap fills templateName with the set's file for every map, copies the idle-area template into the
 * working data and hands off to the base class's device write. Device callbacks then run the
 * prompts: an optional map-choice dialog and a confirm dialog, followed by DeviceWriter and
 * DeviceVerifyer. currentMap is the shared cursor: getDataManager, getInOutData, getDeviceIOData
 * and getMapTitle all switch on it, so every step acts on the map being processed. When the chain
 * ends or fails, a one-shot Timer resumes reading device status.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.billing.Purchase;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.DeviceVerifyer;
import com.obtevia.enigma.device.DeviceWriter;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceIOData;
import com.obtevia.enigma.entity.modelList;
import com.obtevia.enigma.io.AccelEnrichmentData;
import com.obtevia.enigma.io.AccelEnrichmentDataManager;
import com.obtevia.enigma.io.AirTempFuelAdjustDataManager;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.EngineTempFuelAdjustDataManager;
import com.obtevia.enigma.io.FuelDataManager;
import com.obtevia.enigma.io.IdleAreaDataManager;
import com.obtevia.enigma.io.IgnitionFullDataManager;
import com.obtevia.enigma.io.IgnitionSubDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionDelayDataManager;
import com.obtevia.enigma.io.InjectionTimingDataManager;
import com.obtevia.enigma.model.AirTempFuelAdjustModel;
import com.obtevia.enigma.model.EngineTempFuelAdjustModel;
import com.obtevia.enigma.model.FuelDataModel;
import com.obtevia.enigma.model.IdleAreaDataModel;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionDelayModel;
import com.obtevia.enigma.model.InjectionTimingModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own device transmit callback, so every reader, writer and verifier it starts
 * reports back through onCompleted, onInCompleted, onErrored and onStatus below.
 */
public class DefaultSettingActivity extends AbstractActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		DeviceTransmitCallback {

	private static final String	LOG_TAG = "DefaultSettingActivity";

	/**
	 * Delay in milliseconds before a scheduled status read unless it is asked to run at once. Each
	 * completed read schedules the next with this delay, so it is also the polling gap.
	 */
	private static final int TIMER_PERIOD		= 5000;
	public static int RESULT_SELECT_MODEL      = 1;


	/**
	 * Row titles; the adapter wraps this same list, so fileNameList refills it in place and
	 * onResume then notifies the adapter.
	 */
	private ArrayList<String> settingNames;
	/**
	 * File names of the tapped template set, one per map, indexed by the constants below; filled
	 * on each tap and read again by onVerify as it moves on.
	 */
	private String [] templateName;

	/**
	 * Map indices stored in currentMap and used to index templateName. Each switch in this class
	 * turns them into a model, a data manager or a title, so a new map needs a case in every one
	 * of them.
	 */
	private static final int IDLEAREA=0;
	private static final int FUEL=1;
	private static final int SPARKADJUST=2;
	private static final int SPARKTIMING=3;
	private static final int INJECTIONTIMING=4;
	private static final int INJECTIONDELAY=5;
	private static final int ACCELENRICHMENT=6;
	private static final int ENGINETEMPFUELADJUST=7;
	private static final int AIRTEMPFUELADJUST=8;

	private ListView listView;
	Timer							timer;
	/**
	 * The header occupies row 0, so the row checked for this index is selectedIndex+1.
	 */
	private int selectedIndex = 0;
	private modelList[] models;

	/**
	 * One model per map, created once in onCreate. getInOutData and getDeviceIOData hand out these
	 * same objects, which lets onVerify match a verify result by reference.
	 */
	private IdleAreaDataModel       idleAreaDataModel;
	private FuelDataModel           fuelDataModel;
	private IgnitionSubDataModel    ignitionSubDataModel;
	private IgnitionFullDataModel   ignitionFullDataModel;
	private InjectionTimingModel    injectionTimingModel;
	private InjectionDelayModel     injectionDelayModel;
	private AccelEnrichmentData     accelEnrichmentModel;
	private EngineTempFuelAdjustModel     engineTempFuelAdjustModel;
	private AirTempFuelAdjustModel  airTempFuelAdjustModel;


	/**
	 * Entries of the template list, each a key-to-value map holding Id, Title and a file name per
	 * map; null when the list could not be read.
	 */
	private ArrayList<Map<String, String>> templateLists;

	/**
	 * Device map to write, 0 or 1. It is reset to 0 before each prompt and set from the choice
	 * dialog when the device has two maps.
	 */
	private int targetMap	= 0;
	/**
	 * Cursor for the write chain; every per-map switch reads it, so it must be set before a
	 * template is loaded or written.
	 */
	private int currentMap = IDLEAREA;


	ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.data_list);
		listView = findViewById(R.id.listview);
		settingNames = new ArrayList<String>();
		adapter = new ArrayAdapter<String> (this, R.layout.row_checked, R.id.row_textview1, settingNames);

		// Row 0 is this header, so each list position is one more than its index in templateLists.
		listView.addHeaderView(makeHeaderView());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		//一つのリストアイテムだけを選択できるようにする
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		//はじめに選択されたリストアイテムを指定する
		listView.setItemChecked(selectedIndex+1, true);
		registerForContextMenu(listView);
		// Later steps work only on these instances, reached through the currentMap switches; none
		// is replaced after this point.
		idleAreaDataModel				= new IdleAreaDataModel(getApplicationContext(), (BaseApplication) getApplication());
		fuelDataModel				= new FuelDataModel(getApplicationContext(), (BaseApplication) getApplication());
		ignitionSubDataModel	= new IgnitionSubDataModel(getApplicationContext(), (BaseApplication) getApplication());
		ignitionFullDataModel	= new IgnitionFullDataModel(getApplicationContext(), (BaseApplication) getApplication());
		injectionDelayModel	= new InjectionDelayModel(getApplicationContext(), (BaseApplication) getApplication());
		accelEnrichmentModel = new AccelEnrichmentData((BaseApplication) getApplication());
		engineTempFuelAdjustModel = new EngineTempFuelAdjustModel(getApplicationContext(), (BaseApplication) getApplication());
		airTempFuelAdjustModel = new AirTempFuelAdjustModel(getApplicationContext(), (BaseApplication) getApplication());
		injectionTimingModel = new InjectionTimingModel(getApplicationContext(), (BaseApplication) getApplication());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		getSupportActionBar().setTitle(getString(R.string.title_defaultsetting));

		// templateList must run first, since fileNameList reads the sorted templateLists it leaves
		// behind.
		templateList();
		fileNameList();

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		// Working data is saved, the status timer is stopped and the pending Bluetooth command is
		// reset, so a connection callback after leaving runs nothing.
		saveData();

		if (timer != null) {
			timer.cancel();
			timer	= null;
		}
		cmdTargetBlutooth	= 0;
		hideProgress();
		super.onPause();
	}

	@Override
	protected void addSettingMenuItem(SubMenu settingSubMenu) {
		super.addSettingMenuItem(settingSubMenu);
		// デフォルト設定メニューは無効にする
		for (int i = 0; i < settingSubMenu.size(); i++) {
			MenuItem settingMenuItem = settingSubMenu.getItem(i);
			switch (settingMenuItem.getItemId()) {
				case R.id.action_default_setting:
					settingMenuItem.setEnabled(false);
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void addOptionMenuItem(SubMenu optionSubMenu) {
		super.addOptionMenuItem(optionSubMenu);
		optionSubMenu.add(Menu.FIRST, R.id.action_connect_device, 13, "device_list");
		optionSubMenu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");

		for (int i = 0; i < optionSubMenu.size(); i++) {
			MenuItem optionMenuItem = optionSubMenu.getItem(i);
			optionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch(optionMenuItem.getItemId()) {
				case R.id.action_connect_device:
					optionMenuItem.setTitle(getString(R.string.action_connect_enigma,"Semi-Full"));
					optionMenuItem.setEnabled(true);
					break;
				case R.id.action_disconnect_device:
					optionMenuItem.setTitle(getString(R.string.action_disconnect_enigma,"Semi-Full"));
					optionMenuItem.setEnabled(true);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

		// A tap on the header is ignored; list row n maps to templateLists index n-1.
		if(position<=0) return;
		position--;
		Logger.d("onItemClick", "position: " + String.valueOf(position));

		if(position<=0) position = 0;
		ListView lv = (ListView) adapter;
		if ((position+1) > lv.getCount()) {
			position = lv.getCount()-1;
		}
		lv.setItemChecked(position+1, true);
		// A key missing from the chosen entry leaves a null name for that map.
		templateName = new String[9];
		templateName[IDLEAREA] = templateLists.get(position).get("IdleArea");
		templateName[FUEL] = templateLists.get(position).get("Fuel");
		templateName[SPARKADJUST] = templateLists.get(position).get("SparkAdjust");
		templateName[SPARKTIMING] = templateLists.get(position).get("SparkSetting");
		templateName[INJECTIONTIMING] = templateLists.get(position).get("InjectionTiming");
		templateName[INJECTIONDELAY] = templateLists.get(position).get("InjectionDelay");
		templateName[ACCELENRICHMENT] = templateLists.get(position).get("AccelEnrichment");
		templateName[ENGINETEMPFUELADJUST] = templateLists.get(position).get("EngineTempFuelAdjust");
		templateName[AIRTEMPFUELADJUST] = templateLists.get(position).get("AirTempFuelAdjust");
		// The chain always starts with the idle-area map; onVerify advances currentMap after each
		// verified write.
		currentMap = IDLEAREA;
		// The template name is the file name cut before its last dot, e.g. "base.json" gives
		// "base"; each name therefore needs a dot.
		String origin = templateName[currentMap].substring(0,templateName[currentMap].lastIndexOf('.'));
		// On a failed copy doInitTemplateData has already shown the error, so nothing is sent.
		if(!doInitTemplateData(origin)) return;

		// Any pending status read is cancelled before the write starts.
		if (timer != null) {
			timer.cancel();
			timer	= null;
		}
		super.startToWriteDataToDevice();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {

		// Returning false for every row, header included, leaves long clicks to the context menu
		// registered in onCreate.
		if(position==0) return false;

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's home button closes this screen.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/**
	 * Inflated without a parent because the ListView attaches it itself as row 0.
	 */
	private View makeHeaderView() { // 「ヘッダー」部分（コメント行）用のビューを構築する

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.list_header, null);
		((TextView) header.findViewById(R.id.listview_header_text))
				.setText(getString(R.string.title_select_model));
		return header;
	}

	 boolean verifyDeveloperPayload(Purchase p) {

		 p.getDeveloperPayload();

		 return true;
	 }



	/**
	 * Reads the template list JSON from the app's files directory through ZipUtil with "EASY" as
	 * given, then sorts the entries by Id.
	 */
	private void templateList() {
		// The template list is read from app-private storage.
		String templateListPath = getFilesDir()+"/template/templateList.json";
		// templateListを読み込んでtemplateLists(ArrayList)へ
		this.templateLists	= ZipUtil.getTemplateData(templateListPath, "EASY");
		if(templateLists!=null) {
			Collections.sort(templateLists, new Comparator<Map<String, String>>() {
				@Override
				public int compare(Map<String, String> entry, Map<String, String> other) {
					// An Id that is missing or not a number counts as 0; Integer.parseInt throws
					// NumberFormatException for null too. E.g. Ids "3", "x", "1" sort as x, 1, 3.
					int id1 = 0, id2 = 0;
					try { id1 = Integer.parseInt(entry.get("Id")); }
					catch(NumberFormatException e) { }
					try { id2 = Integer.parseInt(other.get("Id")); }
					catch(NumberFormatException e) { }
					// Collections.sort is stable, so entries with equal Ids keep their order from
					// the file.
					return id1 - id2;
				}
			});
		}

	}

	/**
	 * Clears first, so repeated resumes do not duplicate rows; with no list the screen stays
	 * empty. An entry without Title adds a null row.
	 */
	private void fileNameList() {

		settingNames.clear();
		if(templateLists==null) return;
		// Map -> Listへ
		for(int i=0; i<templateLists.size(); i++) {
			settingNames.add(templateLists.get(i).get("Title"));
		}

	}

	/**
	 * Points the manager for currentMap at the data named "default" and loads it, then resets that
	 * map's metadata. A read failure shows an error and leaves the model unchanged.
	 */
	protected void doInitData() {
		DataManager dataManager = getDataManager();
		try {
			dataManager.setCurrentDataName("default");
		} catch (IOException e) {
			error(getString(R.string.message_error_read));
			return;
		}
		loadData();

		/** 初期化処理 */
		getInOutData().setApplicationName(getApplicationName());
		getInOutData().setVersion(getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(getDataModelName());
		getInOutData().setTitle(getString(R.string.new_map_title));
		getInOutData().setComment("");
	}

	/**
	 * Copies the named template over the working data, then loads it through doInitData. A failed
	 * copy reports a read error and returns false, so that the old data is not written as the
	 * template.
	 */
	protected boolean doInitTemplateData(String origin) {
		DataManager dataManager= getDataManager();
		try {
			dataManager.copyDataFromExtract("template", origin);
		}
		catch(Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
			error(getString(R.string.message_error_read));
			return false;
		}

		doInitData();

		/** 初期化処理 */
		getInOutData().setComment("Original from " + origin);
		return true;
	}

	@Override
	protected DataManager getDataManager() {
		DataManager ret;

		switch(currentMap) {
			case IDLEAREA:
				ret	= new IdleAreaDataManager(this, (BaseApplication) getApplication());
				break;
			case FUEL:
				ret	= new FuelDataManager(this, (BaseApplication) getApplication());
				break;
			case SPARKADJUST:
				ret	= new IgnitionSubDataManager(this, (BaseApplication) getApplication());
				break;
			case SPARKTIMING:
				ret	= new IgnitionFullDataManager(this, (BaseApplication) getApplication());
				break;
			case INJECTIONTIMING:
				ret	= new InjectionTimingDataManager(this, (BaseApplication) getApplication());
				break;
			case INJECTIONDELAY:
				ret	= new InjectionDelayDataManager(this, (BaseApplication) getApplication());
				break;
			case ACCELENRICHMENT:
				ret	= new AccelEnrichmentDataManager(this, (BaseApplication) getApplication());
				break;

			case ENGINETEMPFUELADJUST:
				ret	= new EngineTempFuelAdjustDataManager(this, (BaseApplication) getApplication());
				break;
			case AIRTEMPFUELADJUST:
				ret	= new AirTempFuelAdjustDataManager(this, (BaseApplication) getApplication());
				break;
			default:
				ret	= new InjectionTimingDataManager(this, (BaseApplication) getApplication());
				break;
		}
		return ret;
	}

	@Override
	protected InOutData getInOutData() {
		InOutData ret = null;

		switch(currentMap) {
			case IDLEAREA:
				ret	= idleAreaDataModel;
				break;
			case FUEL:
				ret	= fuelDataModel;
				break;
			case SPARKADJUST:
				ret	= ignitionSubDataModel;
				break;
			case SPARKTIMING:
				ret	= ignitionFullDataModel;
				break;
			case INJECTIONTIMING:
				ret	= injectionTimingModel;
				break;
			case INJECTIONDELAY:
				ret	= injectionDelayModel;
				break;
			case ACCELENRICHMENT:
				ret = accelEnrichmentModel;
				break;
			case ENGINETEMPFUELADJUST:
				ret = engineTempFuelAdjustModel;
				break;
			case AIRTEMPFUELADJUST:
				ret = airTempFuelAdjustModel;
				break;
			default:
				ret	= injectionTimingModel;
				break;
		}
		return ret;
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);
		// A finished connection request runs the pending Bluetooth command.
		if(transmit instanceof RequestConnection) {
			executeDeviceCmd();
		} else if(transmit instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			// A status result is dropped while no device parameters are known.
			if(getDeviceParameters()==null) return;
			onStatusRead((StatusReader)transmit);
		} else if(transmit instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader)transmit);
			if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened()) {
				isPaused();
			}
		} else if(transmit instanceof DeviceWriter) {
			// A finished write leads to verification of the same map through onWrite.
			onWrite((DeviceWriter)transmit);
		} else if(transmit instanceof DeviceVerifyer) {
			onVerify((DeviceVerifyer)transmit, true);
		} else {
			super.onCompleted(transmit);
		}
		// The connection status shown is refreshed after every completion.
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);
		if(transmit instanceof RequestConnection) {
			executeDeviceCmd();
		} else if(transmit instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if(getDeviceParameters()==null) return;
			onStatusRead((StatusReader)transmit);
		} else if(transmit instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader)transmit);
			if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened()) {
				isPaused();
			}
		} else if(transmit instanceof DeviceWriter) {
			onWrite((DeviceWriter)transmit);
		} else if(transmit instanceof DeviceVerifyer) {
			onVerify((DeviceVerifyer)transmit, false);
		} else {
			super.onCompleted(transmit);
		}
		showConnectionStatus();
	}


	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		super.onErrored(transmit, error);
		if(transmit instanceof StatusReader) {
			if ( getBluetoothConnection()!=null ) {
				getBluetoothConnection().disconnect();
				setBluetoothConneciton(null);
			}
			timer	= null;
			setCurrentDevice(null);
		}
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status) {
		valueProgress(status);
	}

	@Override
	protected void executeDeviceCmd() {
		if ( getBluetoothConnection() != null && getBluetoothConnection().isOpened() ) {
			switch (cmdTargetBlutooth) {
				case 2:
					onRequestConnectionRecieved();
					break;
			}
			cmdTargetBlutooth	= 0;
		}
	}

	private void onRequestConnectionRecieved() {
		// Reset so a single-map device always gets map 0.
		targetMap = 0;
		// A device with two maps lets the user pick the target first; the choice calls onPrepared.
		if (getDeviceIOData().hasTwoMap()) {
			new choiseTargetDialogFragment().show(getSupportFragmentManager(), "Choice");
			return;
		}
		onPrepared(targetMap);
	}

	/**
	 * Polling goes on only while the screen is not paused and a timer exists; because each Timer
	 * runs once, every read schedules the next one TIMER_PERIOD later.
	 */
	private void onStatusRead(StatusReader statusReader) {
		Logger.v(LOG_TAG, "onStatusRead");
		showConnectionStatus();
		if (!isPaused() && timer != null) {
			scheduleToReadDeviceStatus(false);
		}
	}

	/**
	 * After a parameter read, the user is asked to write to map 0 with no choice dialog.
	 */
	private void onParametersRead(ParameterReader parameterReader) {
		hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
		showConnectionStatus();
		unfixScreenOrientation();
		targetMap	= 0;
		onPrepared(targetMap);
	}

	/**
	 * The target goes into the fragment's arguments, which the framework keeps when it recreates
	 * the dialog.
	 */
	private void onPrepared(int targetMap) {
		this.targetMap = targetMap;
		DialogFragment dialog = new confirmDialogFragment();
		Bundle args	= new Bundle();
		args.putInt("targetMap", this.targetMap);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "Confirm");

	}

	/**
	 * Writes the model of currentMap to the device; its completion arrives in onCompleted and then
	 * onWrite.
	 */
	private void onPreparedWriting() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		/** Mapタイトルを設定する */
		DataFile currentDataFile 	= getDataManager().getCurrentDataFile();
		String title				= currentDataFile.getDisplayName();
		getInOutData().setTitle(title);

		DeviceIOData data	= getDeviceIOData();
		data.setTargetMap(targetMap);
		// Picks the progress text: a two-map device gets a message for map 0 or map 1, e.g. target
		// 1 gives the map1 text; other devices get the plain one.
		int targetId =  data.hasTwoMap()
				?( data.getTargetMap() == 0
				?R.string.message_progress_writeTemplate_to_map0
				:R.string.message_progress_writeTemplate_to_map1)
				:R.string.message_progress_writeTemplate;

		showHorizontalProgress(
				getString(targetId,"Semi-Full",getMapTitle()));

		SocketStringTransmit transmit	= new SocketStringTransmit(getBluetoothConnection());
		DeviceWriter writer				= new DeviceWriter(transmit, this, getConnectionSocketNo());
		writer.setDeviceData(getDeviceIOData());
		writer.start();
	}

	/**
	 * Checks the same model against the device for the same target map; the result arrives in
	 * onCompleted or onInCompleted and then onVerify.
	 */
	private void onPreparedVerifying() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		SocketStringTransmit transmit	= new SocketStringTransmit(getBluetoothConnection());
		DeviceIOData data	= getDeviceIOData();
		data.setTargetMap(targetMap);
		int targetId = data.hasTwoMap()
				?(targetMap == 0
				?R.string.message_progress_verifyTemplate_with_map0
				:R.string.message_progress_verifyTemplate_with_map1)
				:R.string.message_progress_verifyTemplate;
		showHorizontalProgress(
				getString(targetId,"Semi-Full",getMapTitle()));

		DeviceVerifyer verifyer	= new DeviceVerifyer(transmit, this, getConnectionSocketNo());
		verifyer.setDeviceData(data, true);

		Logger.v(LOG_TAG, "onPreparedVerifying");

		verifyer.start();
	}

	/**
	 * Copies the saved time reported by the device into the model before verifying it.
	 */
	private void onWrite(DeviceWriter writer) {
		hideProgress();

		getInOutData().setSavedTime(writer.getDaticeData().getDeviceSavedTime());

		onPreparedVerifying();
	}


	/**
	 * Advances only when the verify succeeded and its data is the very model of currentMap. Order:
	 * idle area, fuel, spark adjust, injection delay, accel enrichment, engine temp, air temp,
	 * injection timing; each step loads the next template and writes it, or resumes polling if
	 * loading fails. SPARKTIMING shares the spark adjust branch, so it also moves on to injection
	 * delay.
	 */
	private void onVerify(DeviceVerifyer verifyer, boolean isSuccess) {
		hideProgress();
		if(isSuccess&&verifyer.getDeviceData()
				== getDeviceIOData()) {
			String origin;
			switch (currentMap){
				case IDLEAREA:
					currentMap = FUEL;
					origin = templateName[currentMap].substring(0,templateName[currentMap].lastIndexOf('.'));
					if(!doInitTemplateData(origin)) { scheduleToReadDeviceStatus(false); break; }
					onPreparedWriting();
					break;
				case FUEL:
					currentMap = SPARKADJUST;
					origin = templateName[currentMap].substring(0,templateName[currentMap].lastIndexOf('.'));
					if(!doInitTemplateData(origin)) { scheduleToReadDeviceStatus(false); break; }
					onPreparedWriting();
					break;
				case SPARKADJUST:
				case SPARKTIMING:
					currentMap = INJECTIONDELAY;
					origin = templateName[currentMap].substring(0,templateName[currentMap].lastIndexOf('.'));
					if(!doInitTemplateData(origin)) { scheduleToReadDeviceStatus(false); break; }
					onPreparedWriting();
					break;
				// Injection timing is the last map: the completion notice is shown, orientation is
				// unfixed when it closes, and polling resumes.
				case INJECTIONTIMING:
					Logger.v(LOG_TAG, "onCompleted verifying from device.");
					notice(
							getString(R.string.message_notice_defaultsetting_completed),
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									unfixScreenOrientation();
								}
							});
					scheduleToReadDeviceStatus(false);
					break;
				case INJECTIONDELAY:
					currentMap = ACCELENRICHMENT;
					origin = templateName[currentMap].substring(0,templateName[currentMap].lastIndexOf('.'));
					if(!doInitTemplateData(origin)) { scheduleToReadDeviceStatus(false); break; }
					onPreparedWriting();
					break;
				case ACCELENRICHMENT:
					currentMap = ENGINETEMPFUELADJUST;
					origin = templateName[currentMap].substring(0,templateName[currentMap].lastIndexOf('.'));
					if(!doInitTemplateData(origin)) { scheduleToReadDeviceStatus(false); break; }
					onPreparedWriting();
					break;
				case ENGINETEMPFUELADJUST:
					currentMap = AIRTEMPFUELADJUST;
					origin = templateName[currentMap].substring(0,templateName[currentMap].lastIndexOf('.'));
					if(!doInitTemplateData(origin)) { scheduleToReadDeviceStatus(false); break; }
					onPreparedWriting();
					break;
				case AIRTEMPFUELADJUST:
					currentMap = INJECTIONTIMING;
					origin = templateName[currentMap].substring(0,templateName[currentMap].lastIndexOf('.'));
					if(!doInitTemplateData(origin)) { scheduleToReadDeviceStatus(false); break; }
					onPreparedWriting();
					break;
				// A currentMap outside the known values is reported as a verify error.
				default:
					Logger.v(LOG_TAG, "onError verifying from device.");
					notice(
							getString(R.string.message_error_verify_enigma,"Semi-Full"),
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									unfixScreenOrientation();
								}
							});
					scheduleToReadDeviceStatus(false);
					break;
			}
		} else {
			// Reached on failure, or when the verified data is not the current map's model.
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			notice(
					getString(R.string.message_error_verify_enigma,"Semi-Full"),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					});
			scheduleToReadDeviceStatus(false);
		}
	}

	/**
	 * Replaces any pending read with a single read, at once when now is true and otherwise after
	 * TIMER_PERIOD.
	 */
	private void scheduleToReadDeviceStatus(boolean now) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// The previous timer's thread is ended, so that only one is left.
		if (timer != null) {
			timer.cancel();
		}
		// A non-daemon Timer with one task; readStatusFromDevice runs on that timer's own thread,
		// not the UI thread.
		timer	= new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, now ? 0 : TIMER_PERIOD);
	}

	/**
	 * Must keep the same mapping as getInOutData, since onWrite and onVerify mix the two views of
	 * one model.
	 */
	private DeviceIOData getDeviceIOData() {
		DeviceIOData ret;

		switch(currentMap) {
			case IDLEAREA:
				ret = idleAreaDataModel;
				break;
			case FUEL:
				ret = fuelDataModel;
				break;
			case SPARKADJUST:
				ret = ignitionSubDataModel;
				break;
			case SPARKTIMING:
				ret = ignitionFullDataModel;
				break;
			case INJECTIONTIMING:
				ret = injectionTimingModel;
				break;
			case INJECTIONDELAY:
				ret = injectionDelayModel;
				break;
			case ACCELENRICHMENT:
				ret = accelEnrichmentModel;
				break;
			case ENGINETEMPFUELADJUST:
				ret = engineTempFuelAdjustModel;
				break;
			case AIRTEMPFUELADJUST:
				ret = airTempFuelAdjustModel;
				break;
			default:
				ret	= injectionTimingModel;
				break;
		}

		return ret;
	}

	/**
	 * Both spark titles are format strings, filled with "EASY" and "PRO"; the rest take no
	 * argument. An unknown map gets the injection timing title.
	 */
	private String getMapTitle() {
		int id;
		switch(currentMap)
		{
			case IDLEAREA:
				id = R.string.title_idle_area;
				break;
			case FUEL:
				id = R.string.title_fuel;
				break;
			case SPARKADJUST:
				id = R.string.title_spark_adjust;
				break;
			case SPARKTIMING:
				id = R.string.title_spark_timing;
				break;
			case INJECTIONTIMING:
				id = R.string.title_injection_timing;
				break;
			case INJECTIONDELAY:
				id = R.string.title_injection_delay;
				break;
			case ACCELENRICHMENT:
				id = R.string.title_accel_enrichment;
				break;
			case ENGINETEMPFUELADJUST:
				id = R.string.title_engine_temp_fuel_adjust;
				break;
			case AIRTEMPFUELADJUST:
				id = R.string.title_air_temp_fuel_adjust;
				break;
			default:
				id = R.string.title_injection_timing;
				break;
		}
		switch (id){
			case R.string.title_spark_adjust:
				return getString(id, "EASY");
			case R.string.title_spark_timing:
				return getString(id,"PRO");
			default:
				return getString(id);
		}
	}

	@Override
	protected int getDeviceVerifyCMD() {
		return 8;
	}

	@Override
	protected int getDeviceWriteCMD() {
		return 2;
	}

	/**
	 * Public and static so the framework can recreate it; it casts its activity to
	 * DefaultSettingActivity, so it must only be shown from here.
	 */
	public static class confirmDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int targetMap			= getArguments().getInt("targetMap");

			return new AlertDialog.Builder(getActivity())//
					.setTitle(targetMap	== 0
							?R.string.action_write_template_map0
							:R.string.action_write_template_map1)
							.setMessage(getString(R.string.message_confirm_template,"Semi-Full"))
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								// OK starts writing the current map to the stored target.
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((DefaultSettingActivity)getActivity()).onPreparedWriting();
									dismiss();
								}
							}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
		}

		/**
		 * Back or an outside touch resumes status polling after the normal delay.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			((DefaultSettingActivity)getActivity()).scheduleToReadDeviceStatus(false);
		}
	}

	/**
	 * The item index is the map number, e.g. tapping the second item passes 1 to onPrepared.
	 */
	public static class choiseTargetDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String[] items			= {getString(R.string.action_map0), getString(R.string.action_map1)};

			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.action_choice)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((DefaultSettingActivity)getActivity()).onPrepared(which);
							dismiss();
						}
					}).create();
		}

		/**
		 * Dismissing without a choice resumes status polling, as the confirm dialog does.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			((DefaultSettingActivity)getActivity()).scheduleToReadDeviceStatus(false);
		}
	}

}
