/*
 * Runs the whole app as one OpenGL ES 1.x renderer that moves through a state machine keyed on
 * displayMode: licence check, texture loading, main menu, scan setup, realtime ground scan, live
 * scan, and incremental preparation and display of grid files. Each frame, onDrawFrame calls
 * drawGraphics, which dispatches on displayMode; touches in onTouchEvent and results in
 * onActivityResult change the mode and flags that drawGraphics reads. A Bluetooth reader thread
 * started by setDisplayMode hands text lines to processBytes, which parses them into integers and,
 * under dataLock, sets dataToSet for live scan or appends to dataStack for ground scan.
 * handleRealTimeColors, which reschedules itself, and handleGroundColors consume those values and
 * rebuild the direct vertex and color buffers that GL draws. calculateColorChange maps each
 * reading to one of up to 60 palette steps from the current IColorFactory and counts band hits
 * that become the percentage labels.
 */
package com.syritia.threedgroundmonitoring;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syritia.BluetoothDeviceInfo;
import com.syritia.Layer;
import com.syritia.ScaleListener;
import com.syritia.Sprite;
import com.syritia.Text;
import com.syritia.TextureToLoad;
import com.syritia.TranslationFactory;
import com.syritia.activity.ListBluetoothDevicesActivity;
import com.syritia.activity.ListFilesActivity;
import com.syritia.activity.MainActivity;
import com.syritia.colorfactory.DefaultColorFactory;
import com.syritia.colorfactory.HotColorFactory;
import com.syritia.colorfactory.IColorFactory;
import com.syritia.colorfactory.RainbowColorFactory;
import com.syritia.texample.GLText;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Every hard-coded layout coordinate here is in a 1100-unit-wide design space and is multiplied by
 * m_ratio, so sprite sizes, text positions and touch hit boxes follow the real screen width given
 * to the constructor.
 */
@SuppressLint("NewApi")
public class GlRenderer implements GLSurfaceView.Renderer {
	private int m_width = 0;
    private int m_height = 0;
    /**
     * Scale from the 1100-unit design width to the real width; for example a 2200-pixel-wide
     * screen gives 2.0, so the menu hit box 744..1069 becomes 1488..2138 pixels.
     */
    private float m_ratio = 1.0f;
    
    /**
     * True until the first onSurfaceChanged call; that call resets the mode and GL state and
     * clears the flag, so later surface changes skip the whole block.
     */
    private boolean shouldReloadTextures = true;
    /**
     * One of the DISPANGLE_* values; drawGraphics picks the model rotation from it, and only
     * DISPANGLE_PERSPECTIVE uses the drag-driven xrot, yrot and zrot.
     */
    public int dispAngle;
    public static final int DISPANGLE_TOP = 1;
    public static final int DISPANGLE_RIGHT_TOP = 2;
    public static final int DISPANGLE_LEFT_TOP = 3;
    public static final int DISPANGLE_SIDE = 4;
    public static final int DISPANGLE_PERSPECTIVE = 5;
    /**
     * Chooses where processBytes delivers a parsed line: TARGET_REALTIME sets dataToSet for the
     * live scan bars, TARGET_GROUND appends to dataStack for the grid scan.
     */
    private static final int TARGET_REALTIME = 1;
    private static final int TARGET_GROUND = 2;
    /**
     * Scan order for handleGroundColors: parallel restarts each column at row 0, zigzag reverses
     * row direction on each new column.
     */
    protected static final int SCANTYPE_ZIGZAG = 1;
    protected static final int SCANTYPE_PARALLEL = 2;
    /**
     * Set on the first finger down and cleared when a second finger lands, so a pinch never
     * rotates the model.
     */
    protected boolean canRotate;
    /**
     * Last scale factor seen by drawGraphics; a different value marks a pinch in progress and
     * restores the rotation saved before it began.
     */
    protected float oldScaleFactor = 0.75f;
    protected float oldXRot = 0.0f;
    protected float oldYRot = 0.0f;
    protected float oldZRot = 0.0f;
    /**
     * A value of -1 means no previous touch position, so the first move event takes its own
     * position as the start and produces no jump.
     */
    private float oldX = -1.0f;
    private float oldY = -1.0f;
    private float oldX2 = -1.0f;
    private float oldY2 = -1.0f;
    protected boolean isScaling;
	
	protected TranslationFactory translationFactory;
	protected ScaleListener mScaleListener;
	protected ScaleGestureDetector mScaleDetector;
	protected UUID mServiceUUID;

	protected String deviceId;
	protected BluetoothAdapter mBluetoothAdapter;
	protected BluetoothSocket mBluetoothSocket;
	protected BluetoothDevice mConnectedDevice;
    protected ProgressDialog progressDialog;
	public Vector<BluetoothDevice> bluetoothDevices;
	
	/**
	 * Handoff between the Bluetooth reader thread and the main-thread runnable in
	 * handleRealTimeColors: the reader sets dataToSet and raises canUpdateData, the runnable
	 * consumes and lowers it, both under dataLock.
	 */
	private boolean canUpdateData = false;
 	private int dataToSet;
 	
	/**
	 * RFCOMM service UUID passed to createRfcommSocketToServiceRecord on every connection attempt
	 * in this class.
	 */
	protected static final UUID UUID_OTHER_DEVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Screen states for the renderer; drawGraphics has its own case for only some of them, and
	 * every other mode, such as DISPMODE_MENU or DISPMODE_AUTHENTICATE, just draws the sprite
	 * layers through the shared loop at its end.
	 */
	public static final int DISPMODE_LOADTEXTURES_PREPARE = 1, DISPMODE_LOADTEXTURES = 2, DISPMODE_LOADING = 3, DISPMODE_MENU = 4,
			DISPMODE_3D_GROUND_SCAN_PREPARE = 5, DISPMODE_3D_GROUND_SCAN_REALTIME_PREPARE = 6,
			DISPMODE_3D_GROUND_SCAN_REALTIME = 7, DISPMODE_3D_GROUND_SCAN = 8, DISPMODE_LIVE_SCAN = 9,
			DISPMODE_VIEW_GRD_OPEN = 10, DISPMODE_VIEW_GRD_PREPARE = 11, DISPMODE_VIEW_GRD_PREPARE_CANCEL = 12,
			DISPMODE_VIEW_GRD = 13, DISPMODE_VIEW_GRD_EXTRA_PREPARE = 14, DISPMODE_VIEW_GRD_EXTRA_PREPARE_NEXT = 15,
			DISPMODE_VIEW_GRD_EXTRA = 16, DISPMODE_AUTHENTICATE = 17, DISPMODE_VIEW_GRD_PREPARE_ERROR = 18,
			DISPMODE_ERROR_BLUETOOTH = 19;
	/**
	 * Results of authenticatePhone and phoneAuthenticated; negative values are failures, zero is
	 * success.
	 */
	public static final int AUTHORIZATION_FAILED = -1, AUTHORIZATION_NOINTERNET = -2, AUTHORIZATION_SUCCEEDED = 0;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	protected static final int REQUEST_CODE_OPENFILE = 145;
	protected static final int REQUEST_ENABLE_BLUETOOTH = 146;
	protected static final int REQUEST_CONNECT_TO_BLUETOOTH = 147;
	/**
	 * Prefixes stored as the default language and appended to sprite ids and file names, such as
	 * "MAINMENU_" + prefix, so a language change only takes effect once textures are loaded again.
	 */
	public static final String LANG_TURKISH = "tr", LANG_ENGLISH = "en", LANG_RUSSIAN = "ru", LANG_GERMAN = "de",
			LANG_FRENCH = "fr", LANG_ESPANOL = "es", LANG_PERSIAN = "ir", LANG_PORTUGUESE = "po",
			LANG_ARABIC = "ar", LANG_ITALIAN = "it";
	/**
	 * Set through setDisplayMode so that mode entry side effects run, such as starting the
	 * Bluetooth reader for the scan modes.
	 */
	public int displayMode;

    public Vector<Sprite> levelSprites;
    /**
     * Font renderer built once in onSurfaceCreated; used for grid labels, cell values, depth
     * values and the five percentage labels.
     */
    private GLText glTextData;
    private boolean gridVisible = true, dataVisible = false;
    /**
     * Percentage strings for the red, yellow, green, cyan and blue bands, in that order, drawn
     * down the right edge by drawGraphics.
     */
    private String ratio1 = "", ratio2 = "", ratio3 = "", ratio4 = "", ratio5 = "";
    private float 	gridcolorRed = 1.0f, gridcolorGreen = 1.0f, gridcolorBlue = 1.0f;
    private float   gridTextColorRed = 1.0f, gridTextColorGreen = 1.0f, gridTextColorBlue = 0.0f;
    
    /**
     * Keeps displayFinishMessage from showing its save dialog more than once per finished scan;
     * only a confirmed save name clears it again.
     */
    private boolean finishMessageDisplayed = false;

    /**
     * Set when license.dat does not exist, so drawGraphics can tell a first run without network
     * apart from an offline run that already holds a key.
     */
    private boolean neverAuthenticated = false;
    /**
     * Lets a single drag update pan in DISPMODE_VIEW_GRD_EXTRA, after which the move handler
     * clears it.
     */
    private boolean canUpdateGridMovement = true;
    
    /**
     * Number of carriage returns processBytes counts in the incoming stream before it starts
     * parsing lines; connectToBluetoothDevice resets the countdown for each new reader thread.
     */
    private final int NUM_BYTES_TO_SKIP = 19;
    private int     zigzagDirection = 1, numBytesToSkip = NUM_BYTES_TO_SKIP;
    /**
     * Column (X) and row (Y) of the next ground-scan reading, counted from zero;
     * handleGroundColors maps them to the opposite corner of the grid.
     */
    private int 	currScanPlaceX = 0, currScanPlaceY = 0;
    /**
     * True while viewing a file rather than scanning; selects the "_L" background sprite variant
     * and makes the bottom toolbar button open a file instead of saving.
     */
    private boolean openMode = false;

    protected boolean drawScales = false, drawDialog = false;
    protected int 	rowsToSet, columnsToSet, scanType = SCANTYPE_PARALLEL;
    
    //Threading
    protected boolean stopWorker = false;
    protected Thread mBluetoothThread = null;
    protected boolean canContinueLiveScan = true;
    
    //Colors
    protected boolean shouldUpdateColors = true;
    protected IColorFactory colorFactory;

    //Error mode
    protected boolean errorMode=false;

    //Data interpolation
    protected String data = "";
    /**
     * prepareNext overwrites this with 2 before interpolating, so the initial value never reaches
     * an interpolation pass.
     */
    protected int interpolationLevel = 3;
    protected int advisedInterpolationLevel = 1;
    protected boolean canAskToReduceInterpolationLevel = true;
    
    protected String deviceFingerprint = "AT+BTNAME=\"GPR\"\r\nAT+BTKEY=\"GPR\"\r\nAT+BTSEC,1,1\r\nATZ\r\nATD000461830047\r\n210\r\n210\r\n210\r\n255\r\n255\r\n255\r\n60\r\n60\r\n60\r\n145\r\n145\r\n145\r\n18\r\n18\r\n18\r\n";
        
    protected ProgramSettings programSettings = null;

    //File variables
    protected String fileNameToOpen = "";
    /**
     * Grid being scanned or viewed; replaced by a new GRDFileContents when a scan is prepared or a
     * file is opened.
     */
    protected GRDFileContents grdFile = null;
    
    /**
     * Most recent GL10 handle from onSurfaceCreated or onDrawFrame; Sprite and Text objects are
     * built with it, so they must be created on the GL thread.
     */
    private GL10 gl;
    protected int loadingProgress = 0;
    private Context context;
    
    //Create mode
    protected boolean texturesCreated = false;

    //Buffers
	protected FloatBuffer vertexBuffer;
	protected FloatBuffer textureBuffer;
	protected FloatBuffer colorBuffer;
	protected FloatBuffer colorBufferLines, colorBufferRT;
	protected FloatBuffer vertexBufferLines, vertexBufferRT;
	protected FloatBuffer vertexBufferSC;
	protected ShortBuffer indexBuffer;
	protected ShortBuffer indexBufferLines, indexBufferRT;
	protected ShortBuffer indexBufferSC;
	protected int indexLength = 0, indexLinesLength = 0,  indexLengthRT = 0;

	//Textures
    public Vector<TextureToLoad> texturesToLoad;
    protected int textureCountLoaded;
    protected int textureCountToLoad;
    protected String languagePrefix = "tr";

    //Scale factors
    private Sprite[] scales = new Sprite[15];

    //3D manipulation
    protected float xtrans, ytrans, fingerDiff;
    protected float xrot, yrot, zrot, transf, fingerDistance, fingerDistanceOld = -1;

    //Loop constants
    protected int prepare_i, prepare_j; //ranges
	/**
	 * Scratch state of the incremental preparation kept as fields so it survives from one frame to
	 * the next; g_sco is columns, g_imc rows and g_avg the average reading.
	 */
	private int g_imc;
	private int g_sco;

	private float g_depth, g_avg, g_v;
	private int g_idx, g_blue, g_red, g_green, g_c;
	protected int g_i, g_j;
	
    /**
     * CPU-side arrays that prepareNext allocates and VIEW_GRD_PREPARE fills before they are copied
     * into the GL buffers.
     */
    protected float[] g_colors;
    protected float[] g_colors_grd;
    protected float[] g_vertex_buffer_data;
    protected float[] g_vertex_buffer_data_grd, sc_vertex_buffer_data;
    protected short[] g_index_buffer_data;
    protected short[] g_index_buffer_data_grd, sc_index_buffer_data;

    /**
     * Palette code ("DF", "HO" or "RB") appended to "GRDBACKGROUND_" to pick the background that
     * matches the chosen color factory.
     */
    protected String gridModePrefix = "DF";
    /**
     * Live-scan statistics updated by the handleRealTimeColors runnable: the first reading seeds
     * average, the first ten readings sum into totalValue, and at the tenth the average becomes
     * totalValue/10.
     */
    private float average = 105;
    private int minValue = 255, maxValue = 0;
    private int totalValue = 0;
    private int numTimesInRealTime = 0;
    /**
     * Band counters that calculateColorChange increments on every colored reading; each full
     * recolor pass resets them before counting.
     */
    protected int numReds=0,
                numGreens=0,
                numBlues=0,
                numYellows=0,
                numCyans=0;
    /**
     * Ground readings queued by the reader thread and drained each frame by handleGroundColors;
     * dataLock also guards dataToSet and canUpdateData.
     */
    protected Vector<Integer> dataStack = new Vector<Integer>();
    private final ReentrantLock dataLock = new ReentrantLock();
    /**
     * Last ten live readings, oldest at index 0 and newest at index 9; a 0 entry is an empty slot
     * that handleRealTimeColors leaves uncolored.
     */
    protected int lastColors[] = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    /**
     * Draw layers, identified by id (0, 1, 2, 30 and 900 from zeroLayers), kept sorted by
     * ascending id so lower ids are drawn first and end up underneath.
     */
    public Vector<Layer> layers;

	/**
	 * doubleBackToExitPressedOnce arms the two-press exit on the menu for two seconds; multi is
	 * true while a second pointer is down and enables two-finger panning.
	 */
	boolean doubleBackToExitPressedOnce = false,
			multi=false;
	/**
	 * Every received byte appended as a character, across all chunks, whether or not it was
	 * parsed.
	 */
	String whole = "";
	/**
	 * Raised by handleGroundColors when the last grid cell has been filled; the next call stops
	 * the reader and shows the finish dialog.
	 */
	private boolean finishAtNext = false;


  /**
   * Builds a renderer without settings or a Bluetooth adapter: programSettings and
   * mBluetoothAdapter stay null, so code that reads them, such as scan setup or the Bluetooth menu
   * button, needs the other constructor.
   */
  public GlRenderer(Context context, ProgramSettings programSettings, int width, int height) {
      colorFactory = new DefaultColorFactory();
	  mScaleListener = new ScaleListener();
      mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
      mServiceUUID = UUID_OTHER_DEVICE;
      
      progressDialog = new ProgressDialog(context);
      
      setDisplayAngle(DISPANGLE_TOP);
	  
      texturesToLoad = new Vector<TextureToLoad>();
	  bluetoothDevices = new Vector<BluetoothDevice>();
	  // Any failure here is swallowed, which leaves translationFactory null for every later
	  // translate call.
	  try {
		translationFactory = new TranslationFactory(context);
	  } catch (Throwable e) {
	  }
      
      this.m_height = height;
      this.m_width = width;
      // Example: a 1100-pixel-wide screen gives m_ratio 1.0, a 550-pixel one 0.5.
      this.m_ratio = width/1100.0f;

      this.context = context;

      // Layers must exist before the next call, because
      // setDisplayMode(DISPMODE_LOADTEXTURES_PREPARE) hides every layer and looks up layer 0.
      zeroLayers();
      this.gl = null;
      setDisplayMode(DISPMODE_LOADTEXTURES_PREPARE);
  }

  /**
   * Full constructor: keeps the settings, takes the saved default language for the translations,
   * and stores the Bluetooth adapter used for discovery and enable checks.
   */
  public GlRenderer(Context context, ProgramSettings programSettings, int width, int height, BluetoothAdapter mBluetoothAdapter) {
	  this.programSettings = programSettings;
	  colorFactory = new DefaultColorFactory();
      mScaleListener = new ScaleListener();
      mServiceUUID = UUID_OTHER_DEVICE;
      // The detector reports to mScaleListener, the same object drawGraphics reads the scale
      // factor from, so pinch gestures change the model size.
      mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
      
      progressDialog = new ProgressDialog(context);
      
      setDisplayAngle(DISPANGLE_TOP);
      setBluetoothAdapter(mBluetoothAdapter);
	  
      texturesToLoad = new Vector<TextureToLoad>();
	  bluetoothDevices = new Vector<BluetoothDevice>();
	  // The saved language is read before TranslationFactory exists so the factory can switch to
	  // it at once.
	  languagePrefix = programSettings.getDefaultLanguage();
	  try {
		translationFactory = new TranslationFactory(context);
      	translationFactory.setCurrentLanguage(languagePrefix);
	  } catch (Throwable e) {
	  }
      
      this.m_height = height;
      this.m_width = width;
      this.m_ratio = width/1100.0f;

      this.context = context;

      zeroLayers();
      this.gl = null;
      setDisplayMode(DISPMODE_LOADTEXTURES_PREPARE);
  }
  
  public void setBluetoothAdapter(BluetoothAdapter mBluetoothAdapter) {
	  this.mBluetoothAdapter = mBluetoothAdapter;
  }

  /**
   * Called when a bond finishes; opens an RFCOMM socket and connects synchronously, which blocks
   * the calling thread until the link opens or fails, then posts a toast with the device name and
   * address.
   */
  public void bluetoothDeviceBonded(BluetoothDevice device)  {
      progressDialog.dismiss();
      this.mConnectedDevice = device;
      try {
    	  // The socket is kept in mBluetoothSocket, where connectToBluetoothDevice later takes its
    	  // input stream.
    	  mBluetoothSocket = mConnectedDevice.createRfcommSocketToServiceRecord(UUID_OTHER_DEVICE);
          mBluetoothSocket.connect();		
      } catch (IOException e) {
    	  displayMessage("Ba\u011flanamad\u0131: " + device.getName() + " (" + device.getAddress() + ")");
    	  return;
      }
      displayMessage(translationFactory.translate("bt_connected") + " " + device.getName() + " (" + device.getAddress() + ")");
  }

  public void bluetoothDeviceBonding(BluetoothDevice device) {
      progressDialog.setMessage(translationFactory.translate("connecting"));
  }

  /**
   * Clears the chosen device so the menu scan buttons show the not-connected dialog until another
   * device connects.
   */
  public void bluetoothDeviceNotBonded(BluetoothDevice device) {
	  this.mConnectedDevice = null;
      progressDialog.dismiss();
  }

  /**
   * Adds a device reported during discovery unless one with the same address is already listed, so
   * repeated reports of one device do not duplicate it.
   */
  public void foundABluetoothDevice(BluetoothDevice device) {
	  boolean found=false;
      for (BluetoothDevice dev : bluetoothDevices) {
    	  if (dev.getAddress().equals(device.getAddress())) {
    		  found=true;
    		  break;
    	  }
      }
      if (!found) 
    	  bluetoothDevices.add(device);
  }

  /**
   * Discovery runs asynchronously; devices arrive through foundABluetoothDevice and
   * finishSearchingForBluetoothDevices ends the scan and closes the progress dialog.
   */
  public void startSearchingForBluetoothDevices() {
      progressDialog.setMessage(translationFactory.translate("bt_scanning"));
      progressDialog.show();

	  mBluetoothAdapter.startDiscovery();
  }

  /**
   * Replaces the saved last-scan list with the devices found now, saves it, and opens the device
   * list with parallel name and address arrays; the choice comes back as
   * REQUEST_CONNECT_TO_BLUETOOTH.
   */
  public void finishSearchingForBluetoothDevices() {
      progressDialog.dismiss();

	  programSettings.getLastScannedBluetoothDevices().clear();
	  Intent intent = new Intent(context, ListBluetoothDevicesActivity.class);
	  String[] deviceNames = new String[bluetoothDevices.size()];
	  String[] deviceAttrs = new String[bluetoothDevices.size()];
      // Index i is the same in both arrays, so the list screen can return the address of the name
      // that was tapped.
      for (int i = 0; i < bluetoothDevices.size(); i++) { 
    	  deviceNames[i] = bluetoothDevices.get(i).getName();
    	  
    	  deviceAttrs[i] = bluetoothDevices.get(i).getAddress();
		  programSettings.addLastScannedBluetoothDevice(new BluetoothDeviceInfo(deviceNames[i], deviceAttrs[i]));
      }
	  programSettings.Save();

      intent.putExtra("DEVICE_NAMES", deviceNames);
      intent.putExtra("DEVICE_ATTRS", deviceAttrs);
      intent.putExtra("BTN_CAPTION", translationFactory.translate("bt_scan"));
      ((Activity)context).startActivityForResult(intent, REQUEST_CONNECT_TO_BLUETOOTH);
  }

	/**
	 * Rebuilds the colors of the ten live-scan bars from lastColors, then posts a runnable that
	 * folds the newest reading into the statistics and calls this method again, giving a refresh
	 * about every 500 ms.
	 */
	private void handleRealTimeColors() {
        int red, green, blue;        
        int c;
        
        // 80 floats = 10 bars × 2 vertices × 4 RGBA values; bar slot 9-i gets lastColors[i], so
        // the newest reading (index 9) lands in slot 0.
        float [] r_colors = new float[80];
        // With no readings yet the running sum restarts, so a new live session does not average in
        // the previous one.
        if (numTimesInRealTime == 0)
    		totalValue = 0;
        
	    for (int i = 0; i < 10; i++) {
	    	// Empty slots keep alpha 0, and the alpha test set up in onSurfaceCreated discards
	    	// such fragments, so bars without a reading stay invisible.
	    	if (lastColors[i]!=0) {
	    		float v = lastColors[i];
	            // Live colors use the session's own minimum, maximum and average rather than any
	            // file statistics.
	            c = calculateColorChange(v, colorFactory, minValue, maxValue, average);
	            red = Color.red(c);
	            green = Color.green(c);
	            blue = Color.blue(c);
	            
	            // The left and right vertex of a bar row get the same color, so smooth shading
	            // blends only between neighbouring rows.
	            r_colors[(9-i)*8+0] = (float) red/255f;
	            r_colors[(9-i)*8+1] = (float) green/255f;
	            r_colors[(9-i)*8+2] = (float) blue/255f;
	            r_colors[(9-i)*8+3] = 1.0f;
	            r_colors[(9-i)*8+4] = (float) red/255f;
	            r_colors[(9-i)*8+5] = (float) green/255f;
	            r_colors[(9-i)*8+6] = (float) blue/255f;
	            r_colors[(9-i)*8+7] = 1.0f;
	    	}
	    }
	    // GL reads client arrays from direct native-order memory; position(0) makes glColorPointer
	    // start at the first color.
	    ByteBuffer cbr = ByteBuffer.allocateDirect(r_colors.length * 4);
	    cbr.order(ByteOrder.nativeOrder());
	    colorBufferRT = cbr.asFloatBuffer();
	    colorBufferRT.put(r_colors);
	    colorBufferRT.position(0);
	    
	    // Takes the latest live reading into the color history, then reschedules itself
	    Runnable r = new Runnable() {
	        public void run() {
	        	// Taken because the reader thread writes dataToSet and canUpdateData under the
	        	// same lock.
	        	dataLock.lock();
	        	if (displayMode == DISPMODE_LIVE_SCAN && canUpdateData) {
	        		canUpdateData = false;
	    	    	// Post-increment: the first reading of a session sees 0, seeds average with
	    	    	// itself, and the counter becomes 1.
	    	    	if (numTimesInRealTime++ == 0)
	    	        	average = dataToSet;
	    	    	if (dataToSet < minValue)
	    	    		minValue = dataToSet;
	    	    	if (dataToSet > maxValue)
	    	    		maxValue = dataToSet;
	    	    	// Example: readings 100 to 109 sum to 1045, so at the tenth reading the
	    	    	// average becomes 104.5; from the eleventh on the sum stops growing.
	    	    	if (numTimesInRealTime <= 10) 
	                	totalValue = totalValue + dataToSet;
	    	    	if (numTimesInRealTime == 10)
	    	        	average = (float) totalValue / 10.0f;
	    	    	// Only readings after the tenth enter the bar history, so the bars stay empty
	    	    	// while the average settles; the array shifts left and the newest value goes
	    	    	// to the last slot.
	    	    	if (numTimesInRealTime > 10) {
	    	    		for (int i = 0; i < lastColors.length-1; i++)
	    	    			lastColors[i] = lastColors[i+1];
			        	lastColors[lastColors.length-1] = dataToSet;
	    	    	}
	            }
	        	// The lock is released before calling back, because handleRealTimeColors only
	        	// rebuilds buffers and posts the next runnable.
	        	dataLock.unlock();
	            handleRealTimeColors();
	    	}
	    };

	    // Posting to the main looper lets this run from any thread and keeps the runnable on the
	    // UI thread.
	    Handler h = new Handler(Looper.getMainLooper());
	    h.postDelayed(r, 500);
	}

	/**
	 * Reads the stored key from the first line of license.dat in private storage and checks it
	 * online; a missing file marks neverAuthenticated and returns AUTHORIZATION_FAILED, which
	 * makes drawGraphics ask for a code.
	 */
	private int phoneAuthenticated(String deviceId) {
		int result=AUTHORIZATION_FAILED;
		try {
		    FileInputStream fis = context.openFileInput("license.dat");
		    InputStreamReader isr = new InputStreamReader(fis);
		    BufferedReader bufferedReader = new BufferedReader(isr);
		    String authKey=bufferedReader.readLine();
			// The result comes straight from the online check, so a stored key still needs the
			// server unless the caller treats AUTHORIZATION_NOINTERNET as acceptable.
			result = authenticatePhone(deviceId, authKey, false);
			isr.close();
		} catch (FileNotFoundException e) {
			neverAuthenticated = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Sends the device id and key as an HTTP GET query to the licensing server; a body of exactly
	 * "AUTHORIZED" stores the key, starts the live color loop and moves on to texture loading, any
	 * other body is a failure and any I/O error counts as no internet.
	 */
	private int authenticatePhone(String deviceId, String authKey, boolean finishActivity) {
	    progressDialog.setMessage(translationFactory.translate("bt_scanning"));
	    int result=AUTHORIZATION_FAILED;
		// Allows network calls on the current thread, which may be the GL thread or a dialog click
		// on the UI thread, without StrictMode throwing.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		URL url;
		HttpURLConnection urlConnection;
		try {
			// String.valueOf turns a null id or key into the text "null" before URL encoding, so
			// the request is always well-formed.
			url = new URL("http://licensing.example/license.php?deviceid=" + URLEncoder.encode(String.valueOf(deviceId), "UTF-8")
					+ "&authkey=" + URLEncoder.encode(String.valueOf(authKey), "UTF-8") + "&prod=" + "3dgm");
			urlConnection = (HttpURLConnection) url.openConnection();
			try {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				byte[] contents = new byte[1024];
				String response="";
				int bytesRead=0;
				// Reads the whole body in 1024-byte chunks and decodes each chunk with the
				// platform default charset.
				while((bytesRead = in.read(contents)) != -1)
				{
					response += new String(contents, 0, bytesRead);
				}
				// Exact comparison with no trimming: a body of "AUTHORIZED" plus a newline counts
				// as a failure.
				if (response.equals("AUTHORIZED")) {
					// The key is written only after the server accepts it, so license.dat only
					// ever holds a key that passed once.
					FileOutputStream fs = context.openFileOutput("license.dat", Context.MODE_PRIVATE);
			        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fs));
		            writer.write(authKey);
		            writer.flush();
	                fs.close();
	                result = AUTHORIZATION_SUCCEEDED;
	                if (finishActivity)
	                	displayMessage(translationFactory.translate("label_success_activation"));
	                // Success starts the self-rescheduling live color loop here, before the mode
	                // change below.
	                handleRealTimeColors();
	                setDisplayMode(DISPMODE_LOADTEXTURES);
				} else {
	                result = AUTHORIZATION_FAILED;
		            if (finishActivity)
		            	((Activity)context).finish();
				}
			} catch (IOException ex1) {
                result = AUTHORIZATION_NOINTERNET;
				ex1.printStackTrace();
			} finally {
				// The connection is closed on every path, including read failures.
				urlConnection.disconnect();
			}
	    } catch (MalformedURLException e1) {
            result = AUTHORIZATION_NOINTERNET;
			e1.printStackTrace();
		} catch (IOException e1) {
            result = AUTHORIZATION_NOINTERNET;
			e1.printStackTrace();
		}
        return result;
	}
	
	/**
	 * Shows the activation dialog on the main looper, because the caller may be the GL thread; the
	 * read-only first field shows the device id, the second takes the code, and OK checks it
	 * online.
	 */
	private void startAuthenticationProcess(final String deviceId) {
		Handler mHandler = new Handler(context.getMainLooper());
        mHandler.post(new Runnable(){
               public void run() {
       				AlertDialog.Builder builder = new AlertDialog.Builder(context);
       				builder.setTitle(translationFactory.translate("hint_enter_coupon_code"));

       				final EditText inputCodeToGive = new EditText(context);
       				final EditText inputCodeToReceive = new EditText(context);
       				LinearLayout layout = new LinearLayout(context);
       				layout.setOrientation(LinearLayout.VERTICAL);
       				LinearLayout l1 = new LinearLayout(context);
       				LinearLayout l2 = new LinearLayout(context);
       				l1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
       				inputCodeToGive.setInputType(InputType.TYPE_CLASS_TEXT);
       				inputCodeToGive.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
       				inputCodeToReceive.setHint(R.string.receiveHint);
       				inputCodeToReceive.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
       				inputCodeToReceive.setInputType(InputType.TYPE_CLASS_TEXT);
       				inputCodeToGive.setText(deviceId);
       				// Not focusable, so the id can be read and copied from the screen but not
       				// edited.
       				inputCodeToGive.setFocusable(false);
       				l1.addView(inputCodeToGive);
       				l2.addView(inputCodeToReceive);
       				layout.addView(l1);
       				layout.addView(l2);
       				builder.setView(layout);
       				builder.setPositiveButton(translationFactory.translate("ok_title"), new DialogInterface.OnClickListener() {
       				    @Override
       				    public void onClick(DialogInterface dialog, int which) {
       						// authenticatePhone already moves to DISPMODE_LOADTEXTURES on success,
       						// so only the two failure results need handling here.
       						switch (authenticatePhone(deviceId, inputCodeToReceive.getText().toString(), false)) {
       							case AUTHORIZATION_NOINTERNET: {
       	           		            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
       	           		            alertDialogBuilder.setMessage(translationFactory.translate("nointernet"))
       	           		            	.setCancelable(false)
       	           		            	.setPositiveButton(translationFactory.translate("ok_title"),
       	           		            		new DialogInterface.OnClickListener() {
       	           		            		public void onClick(DialogInterface dialog, int id) {
       	           		            			((MainActivity)context).finish();
       	           		            		}
       	           		            	});

       	           		            AlertDialog alertDialog = alertDialogBuilder.create();
       	           		            alertDialog.show();
       								break;
       							}
       							case AUTHORIZATION_FAILED:
       	           			        new AlertDialog.Builder(context)
       	           			        	  .setTitle(translationFactory.translate("hint_licensing_failed"))
       	           			        	  .setMessage(translationFactory.translate("hint_licensing_failed_desc"))
       	           			        	  .setCancelable(false)
       	           			        	  .setPositiveButton(translationFactory.translate("ok_title"), new DialogInterface.OnClickListener() {
       	           			        		  public void onClick(DialogInterface dialog, int which) {
       	           			        			  dialog.dismiss();
       	           			        			  // A failed code re-opens this dialog through a fresh
       	           			        			  // post, so the user can retry without restarting.
       	           			        			  startAuthenticationProcess(deviceId);
       	           			        		  }
       	           			        	   })
       	           			        	  .show();
       								break;
       						}
       				    }
       				});
       				// Cancel closes the activity, since the app cannot go past
       				// DISPMODE_AUTHENTICATE without a licence.
       				builder.setNegativeButton(translationFactory.translate("cancel"), new DialogInterface.OnClickListener() {
       				    @Override
       				    public void onClick(DialogInterface dialog, int which) {
       						((Activity) context).finish();
       				        dialog.cancel();
       				    }
       				});
       				builder.show();
               }
       		});
	}
	
    /**
     * Per-frame dispatcher on displayMode: setup modes prepare state and fall through to the
     * shared layer drawing at the end, while the scan and grid view modes draw their own 3D
     * content and return early.
     */
    private void drawGraphics(GL10 gl) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        float [] r_vertex_buffer_data;
	    short [] r_index_buffer_data;
    	
        switch (displayMode) {
	        // First-run setup: builds the fixed mesh for the ten live-scan bars, then runs the
	        // licence check and picks the next mode from its result.
	        case DISPMODE_LOADTEXTURES_PREPARE: {
	        	findLayerById(0).spriteFactory.setVisible("LOADINGFIRST", true);
	        	textureCountLoaded = 0;
	            loadingProgress = 0;
	    		// 10 rows × 2 vertices × 3 coordinates = 60 floats; only 9 gaps need quads (54
	    		// indices), so the last 6 indices stay 0 and form degenerate triangles that cover
	    		// no pixels.
	    		r_vertex_buffer_data = new float[60];
	    	    r_index_buffer_data = new short[60];
	    		for (int i=0; i<10; i++) {
	    	        r_vertex_buffer_data[i*6 + 0] = -1.0f;
	    	        // Rows step by 1/3.9 ≈ 0.256: row 0 sits at y = -1.2 and row 9 at about 1.108;
	    	        // every bar runs from x = -1.0 to 1.25.
	    	        r_vertex_buffer_data[i*6 + 1] = -1.2f + i/3.9f;
	    	        r_vertex_buffer_data[i*6 + 2] = 0.0f;
	    	        r_vertex_buffer_data[i*6 + 3] = 1.25f;
	    	        r_vertex_buffer_data[i*6 + 4] = -1.2f + i/3.9f;
	    	        r_vertex_buffer_data[i*6 + 5] = 0.0f;

	    	        if (i != 9) {
		 				// Row i has vertex 2i on the left and 2i+1 on the right; for i = 0 the
		 				// quad up to row 1 is triangles (0,2,3) and (0,3,1).
		 				r_index_buffer_data[i*6 + 0] = (short) (i*2);
		    	        r_index_buffer_data[i*6 + 1] = (short) (i*2+2);
		    	        r_index_buffer_data[i*6 + 2] = (short) (i*2+3);
		    	        r_index_buffer_data[i*6 + 3] = (short) (i*2);
		    	        r_index_buffer_data[i*6 + 4] = (short) (i*2+3);
		    	        r_index_buffer_data[i*6 + 5] = (short) (i*2+1);	    	        	
	    	        }
	    		}
	    		indexLengthRT = (int) r_index_buffer_data.length;
	    		ByteBuffer vbr = ByteBuffer.allocateDirect(r_vertex_buffer_data.length * 4);
	    		vbr.order(ByteOrder.nativeOrder());
	    		vertexBufferRT = vbr.asFloatBuffer();
	    		vertexBufferRT.put(r_vertex_buffer_data);
	    		vertexBufferRT.position(0);
	    		
				ByteBuffer ibr = ByteBuffer.allocateDirect(r_index_buffer_data.length * 2);
				ibr.order(ByteOrder.nativeOrder());
				indexBufferRT = ibr.asShortBuffer();
				indexBufferRT.put(r_index_buffer_data);
				indexBufferRT.position(0);
				// ANDROID_ID serves as the device id sent to the licensing server and shown in the
				// info dialog.
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// No internet with a stored key falls through to texture loading, so a licensed
				// device works offline; no internet on a first run shows a dialog that closes the
				// app; a rejected key opens the code dialog and parks the renderer in
				// DISPMODE_AUTHENTICATE.
				switch (phoneAuthenticated(deviceId)) {
					case AUTHORIZATION_NOINTERNET:
    		            if (neverAuthenticated) {
	     		            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		     		            alertDialogBuilder.setMessage(translationFactory.translate("nointernet"))
		     		            	.setCancelable(false)
		     		            	.setPositiveButton(translationFactory.translate("ok_title"),
		     		            		new DialogInterface.OnClickListener() {
		     		            		public void onClick(DialogInterface dialog, int id) {
		     		            			((MainActivity)context).finish();
		     		            		}
		     		            	});

		     		            AlertDialog alertDialog = alertDialogBuilder.create();
		     		            alertDialog.show();
	    		            	return;
    		            }
						break;
					case AUTHORIZATION_FAILED:
						startAuthenticationProcess(deviceId);
						setDisplayMode(DISPMODE_AUTHENTICATE);
						return;
					case AUTHORIZATION_SUCCEEDED:
						break;
				}
	    		setDisplayMode(DISPMODE_LOADTEXTURES);
	        	break;
	        }
	        // Loads one queued texture per frame, so each frame shows the loading screen again;
	        // once all are loaded it swaps the loading screen for the menu and builds the scale
	        // sprites.
	        case DISPMODE_LOADTEXTURES:
	        	if (textureCountLoaded >= textureCountToLoad) {
		           	findLayerById(0).spriteFactory.setVisible("LOADINGFIRST", false);
		            findLayerById(0).spriteFactory.setVisible("MAINMENU_" + languagePrefix, true);
		            
		    		//Scale factors
		            scales[0] = new Sprite("ui/scale_neutral.png", 128, 512, gl, context, m_height);
		            scales[1] = new Sprite("ui/scale_concrete.png", 128, 512, gl, context, m_height);
		            scales[2] = new Sprite("ui/scale_mile.png", 128, 512, gl, context, m_height);
		            scales[3] = new Sprite("ui/scale_sandy.png", 128, 512, gl, context, m_height);
		            scales[4] = new Sprite("ui/scale_clay.png", 128, 512, gl, context, m_height);
		            scales[5] = new Sprite("ui/scale_sandy.png", 128, 512, gl, context, m_height);
		            scales[6] = new Sprite("ui/scale_dense_mineral.png", 512, 1024, gl, context, m_height);
		            scales[7] = new Sprite("ui/scale_mile.png", 128, 512, gl, context, m_height);
		            scales[8] = new Sprite("ui/scale_fresh_water.png", 128, 512, gl, context, m_height);
		            scales[9] = new Sprite("ui/scale_salt_water.png", 128, 512, gl, context, m_height);
		            scales[10] = new Sprite("ui/scale_salt.png", 128, 512, gl, context, m_height);
		            scales[11] = new Sprite("ui/scale_mile.png", 128, 512, gl, context, m_height);
		            scales[12] = new Sprite("ui/scale_coal.png", 128, 512, gl, context, m_height);
		            scales[13] = new Sprite("ui/scale_mile.png", 128, 512, gl, context, m_height);
		            scales[14] = new Sprite("ui/scale_salt.png", 128, 512, gl, context, m_height);
		            
		            // DISPMODE_LOADING then starts the live color loop and shows the menu on the
		            // next frame.
		            setDisplayMode(DISPMODE_LOADING);
	        	}
	        	else {
					// Entries load in the order createTextures queued them; addSpriteToLayer
					// builds each sprite with the current GL handle, so this must run on the GL
					// thread.
					int layer = texturesToLoad.get(textureCountLoaded).getLayer();
					String id = texturesToLoad.get(textureCountLoaded).getId();
					String fileName = texturesToLoad.get(textureCountLoaded).getFileName();
					int width = texturesToLoad.get(textureCountLoaded).getWidth();
					int height = texturesToLoad.get(textureCountLoaded).getHeight();
					int left = texturesToLoad.get(textureCountLoaded).getPosX();
					int top = texturesToLoad.get(textureCountLoaded).getPosY();
					boolean visible = texturesToLoad.get(textureCountLoaded).getVisible();
		    		addSpriteToLayer(layer, id, fileName, width, height, left, top, gl, visible);
		    		textureCountLoaded++;
	        	}
	        	break;
	        // One-frame step: starts the self-rescheduling live color loop, then shows the menu.
	        case DISPMODE_LOADING:
	        	handleRealTimeColors();
	        	setDisplayMode(DISPMODE_MENU);
	        	break;
	        // Re-read from settings every frame, so the row and column labels follow the plus and
	        // minus taps that onTouchEvent writes back to programSettings.
	        case DISPMODE_3D_GROUND_SCAN_PREPARE:
	        	rowsToSet = programSettings.getInitialRowsToSet();
	        	columnsToSet = programSettings.getInitialColumnsToSet();
	        	scanType = programSettings.getScanType();
	        	dataVisible = false;
	            drawScales = false;
	            findLayerById(1).textFactory.setMessage("SDISP_1", "" + rowsToSet);
	            findLayerById(1).textFactory.setMessage("SDISP_2", "" + columnsToSet);
	        	break;
	        // Builds an empty grey mesh sized for the scan before readings arrive; the local
	        // g_colors and g_vertex_buffer_data here hide the fields of the same name, while
	        // g_index_buffer_data is the field.
	        case DISPMODE_3D_GROUND_SCAN_REALTIME_PREPARE: {

	            grdFile = new GRDFileContents(this.rowsToSet, this.columnsToSet);
	            dataVisible = false;
	            drawScales = false;

				// Per vertex: 4 color floats, 3 coordinates, and room for 6 indices; only vertices
				// that start a quad fill their 6, the rest stay zero.
				float[] g_colors = new float[grdFile.getImpactCount() * grdFile.getScanLineOrder() * 4];
	    		float[] g_vertex_buffer_data = new float[grdFile.getImpactCount() * grdFile.getScanLineOrder() * 3];
	    		g_index_buffer_data = new short[grdFile.getImpactCount() * grdFile.getScanLineOrder() * 6];

	    		indexLength = g_index_buffer_data.length;
	    		numReds=0;
	    		numGreens=0;
	    		numBlues=0;
	    		numYellows=0;
	    		numCyans=0;
	    		for (int j=0; j<grdFile.getImpactCount(); j++) {
	    		  for (int i=0; i<grdFile.getScanLineOrder(); i++) {
		    		    float depth = 0.0f;

		    	        // x runs from -1 to 1 across columns and y from 1 down to -1 across rows;
		    	        // with 5 columns the step is 0.5, giving -1, -0.5, 0, 0.5, 1.
		    	        g_vertex_buffer_data[ (grdFile.getScanLineOrder()*j + i)*3 + 0] = -1.0f + i*(2.0f/(grdFile.getScanLineOrder()-1));
		    	        g_vertex_buffer_data[ (grdFile.getScanLineOrder()*j + i)*3 + 1] = 1.0f  - j*(2.0f/(grdFile.getImpactCount()-1));
		    	        g_vertex_buffer_data[ (grdFile.getScanLineOrder()*j + i)*3 + 2] = depth;
		    	        
		    	        // 118/255 grey matches the color calculateColorChange returns for a cell
		    	        // with no reading.
		    	        g_colors[ (grdFile.getScanLineOrder()*j + i)*4 + 0] = 118f/255f;
		    	        g_colors[ (grdFile.getScanLineOrder()*j + i)*4 + 1] = 118f/255f;
		    	        g_colors[ (grdFile.getScanLineOrder()*j + i)*4 + 2] = 118f/255f;
		    	        g_colors[ (grdFile.getScanLineOrder()*j + i)*4 + 3] = 1.0f;
	    		  }
	    		}
	    		    
	    		for (int j=0;j<grdFile.getImpactCount()-1; j++) {
		    	    for (int i=0;i<grdFile.getScanLineOrder()-1; i++) {

						// Quad at row j, column i with n columns: triangles (nj+i, n(j+1)+i,
						// n(j+1)+i+1) and (nj+i, n(j+1)+i+1, nj+i+1); with n = 3 and j = i = 0
						// that is (0,3,4) and (0,4,1). The short cast limits vertex indices to
						// 32767.
						g_index_buffer_data[grdFile.getScanLineOrder()*j*6 + i*6 + 0] = (short) (grdFile.getScanLineOrder()*j + i);
						g_index_buffer_data[grdFile.getScanLineOrder()*j*6 + i*6 + 1] = (short) ((j+1)*grdFile.getScanLineOrder() + i);
						g_index_buffer_data[grdFile.getScanLineOrder()*j*6 + i*6 + 2] = (short) ((j+1)*grdFile.getScanLineOrder() + i + 1);
						g_index_buffer_data[grdFile.getScanLineOrder()*j*6 + i*6 + 3] = (short) (grdFile.getScanLineOrder()*j + i);
						g_index_buffer_data[grdFile.getScanLineOrder()*j*6 + i*6 + 4] = (short) ((j+1)*grdFile.getScanLineOrder() + i + 1);
						g_index_buffer_data[grdFile.getScanLineOrder()*j*6 + i*6 + 5] = (short) (grdFile.getScanLineOrder()*j + i + 1);
		    	    }
	    		}
	    		
	    		ByteBuffer cbb = ByteBuffer.allocateDirect(g_colors.length * 4);
	    		cbb.order(ByteOrder.nativeOrder());
	    		colorBuffer = cbb.asFloatBuffer();
	    		colorBuffer.put(g_colors);
	    		colorBuffer.position(0);
	    		
	    		ByteBuffer vbb = ByteBuffer.allocateDirect(g_vertex_buffer_data.length * 4);
	    		vbb.order(ByteOrder.nativeOrder());
	    		vertexBuffer = vbb.asFloatBuffer();
	    		vertexBuffer.put(g_vertex_buffer_data);
	    		vertexBuffer.position(0);
	    		
				ByteBuffer ibb = ByteBuffer.allocateDirect(g_index_buffer_data.length * 2);
				ibb.order(ByteOrder.nativeOrder());
				indexBuffer = ibb.asShortBuffer();
				indexBuffer.put(g_index_buffer_data);
				indexBuffer.position(0);
				// Entering DISPMODE_3D_GROUND_SCAN_REALTIME makes setDisplayMode start the
				// Bluetooth reader thread.
				setDisplayMode(DISPMODE_3D_GROUND_SCAN_REALTIME);
	    		break;
	        }
	        // Falls through on purpose: during a realtime scan the queued readings are first
	        // written into the mesh, then the frame is drawn exactly like a grid view.
	        case DISPMODE_3D_GROUND_SCAN_REALTIME:
	        	handleGroundColors();
	        // Draws the 2D layers in pixel coordinates, then the mesh and optional grid, cell
	        // values and depth labels under an orthographic 3D projection, then the percentage
	        // labels and overlays, and returns so the shared layer loop does not draw again.
	        case DISPMODE_VIEW_GRD: {
	        	gl.glMatrixMode(GL10.GL_PROJECTION);
                    gl.glLoadIdentity();
                    gl.glOrthof(0, m_width, 0, m_height, -1, 1);
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                    gl.glLoadIdentity();
                    sortLayers();
                    for (int i = 0; i < layers.size(); i++) {
                    	// While drawDialog is set, layer 2 is skipped here and drawn again near
                    	// the end of this case so the dialog appears on top of the mesh.
                    	if ((!drawDialog) || (layers.get(i).id != 2)) {
                    		layers.get(i).spriteFactory.draw();
                    		layers.get(i).tweenFactory.update(1.0f);
                    		layers.get(i).movieClipFactory.update(1.0f);
                    		layers.get(i).textFactory.draw();
                    	}
                    }

                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glLoadIdentity();
                // Top and bottom are swapped, so y grows downward on screen, and the height is
                // divided by m_ratio to keep the aspect ratio; the depth range of ±20 holds the
                // translated mesh and its exaggerated heights.
                gl.glOrthof(-2.25f, 2.25f, 2.25f/m_ratio, -2.25f/m_ratio, -20, 20);
                
		        // Drawing       		
                gl.glMatrixMode(GL10.GL_MODELVIEW);
	                gl.glLoadIdentity();
	                // Under an orthographic projection the z shift of -3 does not change the size;
	                // xtrans and ytrans come from two-finger panning and transf from the preset
	                // angle.
	                gl.glTranslatef(this.xtrans, this.ytrans + this.transf, -3.0f);
	                float f = mScaleListener.getScaleFactor();
	                
	                // A changed scale factor means a pinch is in progress: the rotation is put
	                // back to the value saved before the pinch, so finger movement during the
	                // pinch does not turn the model.
	                if (f != oldScaleFactor) {
	                	isScaling=true;
	                	xrot=oldXRot;
	                	yrot=oldYRot;
	                	zrot=oldZRot;
	                	oldScaleFactor=f;
	                }
	                // Outside a pinch the current rotation is saved each frame as the value to
	                // restore when the next pinch starts.
	                if (!isScaling) {
	                	oldXRot = xrot;
	                	oldYRot = yrot;
	                	oldZRot = zrot;
	                }

	                gl.glScalef(f, f, f);
	                // Each fixed angle also writes its own values into xrot and yrot, and
	                // PERSPECTIVE applies rotate(-xrot, y axis) then rotate(yrot, x axis); for
	                // RIGHT_TOP that is -45 then -145, the same as the preset, so a drag starts
	                // from the current view without a jump.
	                switch (dispAngle) {
	                    case DISPANGLE_TOP:
	                    	gl.glRotatef(-180.0f, 1.0f, 0f, 0f);
	                    	this.xrot = 0.0f; this.yrot = -180.0f; this.zrot = 0.0f; //presets
	                    	this.transf = 0.2f;
		            		break;
	                    case DISPANGLE_RIGHT_TOP:
	                    	gl.glRotatef(-45.0f, 0f, 1.0f, 0f);
	                    	gl.glRotatef(-145.0f, 1.0f, 0f, 0f);
	                    	gl.glRotatef(0f, 0.0f, 0.0f, 1f);
	                    	this.xrot = 45.0f; this.yrot = -145.0f; this.zrot = 0.0f; //presets
	                    	this.transf = 0f;
		            		break;
	                    case DISPANGLE_LEFT_TOP:
	                    	gl.glRotatef(45.0f, 0f, 1.0f, 0f);
	                    	gl.glRotatef(-145.0f, 1.0f, 0f, 0f);
	                    	gl.glRotatef(0f, 0.0f, 0.0f, 1f);
	                    	this.xrot = -45.0f; this.yrot = -145.0f; this.zrot = 0f; //presets
	                    	this.transf = 0f;
		            		break;
	                    case DISPANGLE_SIDE:
	                    	gl.glRotatef(-90.0f, 1.0f, 0f, 0f);
	                    	this.xrot = 0.0f; this.yrot = -90f; this.zrot = 0.0f; //presets
	                    	this.transf = -0.75f;
		            		break;
	                    case DISPANGLE_PERSPECTIVE:
							gl.glRotatef(-this.xrot, 0.0f, 1.0f, 0f);
							gl.glRotatef(this.yrot, 1.0f, 0.0f, 0f);
							gl.glRotatef(this.zrot, 0.0f, 0.0f, 1.0f);
		            		break;
	                }
	        		  
		        	// Binding texture 0 keeps the last sprite texture from being applied to the
		        	// vertex-colored mesh.
		        	gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		        	gl.glEnable(GL10.GL_DEPTH_TEST);
		        	gl.glDepthFunc(GL10.GL_LEQUAL);
		        	gl.glDepthMask(true);
		        	
		        	// The mesh uses source-alpha blending, unlike the premultiplied-alpha blend
		        	// function onSurfaceCreated sets for sprites.
		        	gl.glEnable(GL10.GL_BLEND);
	         	    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	      		  	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	      		  	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
	      		  
	      		  	gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	                gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
	                
	                // Draw the vertices as triangles, based on the Index Buffer information
	                gl.glDrawElements(GL10.GL_TRIANGLES, indexLength, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	                
	                // Disable the client state before leaving
	                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	                gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		        	// Grid lines use the buffers built in DISPMODE_VIEW_GRD_PREPARE; the labels
		        	// number columns along the top and rows down the right side.
		        	if (gridVisible) {
		        		//DRAW GRID
		      		  	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		      		  	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBufferLines);
		      		  
		      		    gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		                gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBufferLines);
		                
		                // Draw the grid lines, based on the Index Buffer information
		                gl.glDrawElements(GL10.GL_LINES, indexLinesLength, GL10.GL_UNSIGNED_SHORT, indexBufferLines);

		                // Disable the client state before leaving
		                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		                gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		                
		            	gl.glColor4f(gridTextColorRed, gridTextColorGreen, gridTextColorBlue, 1.00f);
		            	glTextData.begin( gridTextColorRed, gridTextColorGreen, gridTextColorBlue, 1.00f );         // Begin text rendering
		                // Text shrinks with the smaller grid dimension; with m_ratio 1 and a 10 ×
		                // 20 grid the scale is 0.02/1/10 = 0.002.
		                glTextData.setScale(0.02f / this.m_ratio / Math.min(grdFile.getScanLineOrderIntact(), grdFile.getImpactCountIntact()));		
		            	// Columns are numbered in reverse, so column 1 gets label n; each label
		            	// starts half a cell left of its column line and is then centered in the
		            	// cell, e.g. with 5 columns (cell 0.5) column 1 starts at -1.25 plus (0.5
		            	// - text length)/2.
		            	for (int i=1; i<=grdFile.getScanLineOrderIntact(); i++) {
		            		String s = "" + (grdFile.getScanLineOrderIntact() - i + 1);
			                float f_x = -1.0f + (i-1)*(2.0f/(grdFile.getScanLineOrderIntact()-1)) - 2.0f/(grdFile.getScanLineOrderIntact()-1)/2.0f;
				            f_x += (2.0f/(grdFile.getScanLineOrderIntact()-1) - glTextData.getLength(s)) / 2.0f;
			                // The -1 multiplier puts column labels one cell above the first row,
			                // outside the mesh.
			                float f_y = 1.0f  - -1*(2.0f/(grdFile.getImpactCountIntact()-1)) - 2.0f/(grdFile.getImpactCountIntact()-1)/4.0f;
			                f_y += (2.0f/(grdFile.getImpactCountIntact()-1) - glTextData.getCharHeight()) / 8.0f;
		            		glTextData.draw(s, f_x, f_y );
		            	}
		            	for (int j=1;j<=grdFile.getImpactCountIntact();j++) {
		            		String s = "" + (grdFile.getImpactCountIntact() - j + 1);
			                // Row labels use column index n, one cell right of the last column
			                // line, so they sit just outside the mesh.
			                float f_x = 	-1.0f + (grdFile.getScanLineOrderIntact())*(2.0f/(grdFile.getScanLineOrderIntact()-1)) - 2.0f/(grdFile.getScanLineOrderIntact()-1)/2.0f;
				            f_x += (2.0f/(grdFile.getScanLineOrderIntact()-1) - glTextData.getLength(s)) / 2.0f;
			                float f_y = 	1.0f  	- (j-1)*(2.0f/(grdFile.getImpactCountIntact()-1))  	- 2.0f/(grdFile.getImpactCountIntact()-1)/4.0f;
			                f_y += (2.0f/(grdFile.getImpactCountIntact()-1) - glTextData.getCharHeight()) / 8.0f;
		            		glTextData.draw(s, f_x, f_y );
		            	}
		            	glTextData.end();               
		        	}
	        		// Shows the raw reading of every original cell as an integer, placed with the
	        		// same cell layout as the labels.
	        		if (dataVisible) {
	                	gl.glColor4f(1.00f, 1.00f, 1.00f, 1.00f);
	                    glTextData.begin( 1.00f, 1.00f, 1.00f, 1.00f );         // Begin text rendering
	                    glTextData.setScale(0.02f / this.m_ratio / Math.min(grdFile.getScanLineOrderIntact(), grdFile.getImpactCountIntact()));		
	            		for (int i=0; i<grdFile.getScanLineOrderIntact(); i++) {
	            			for (int j = 0; j< grdFile.getImpactCountIntact(); j++) {
	            				// getZIntactFromSource takes row j first, then column i.
	            				String s = "" + (int)grdFile.getZIntactFromSource(j,i);
				                float f_x = -1.0f + (i)*(2.0f/(grdFile.getScanLineOrderIntact()-1))  		- 2.0f/(grdFile.getScanLineOrderIntact()-1)/2.0f;
					            f_x += (2.0f/(grdFile.getScanLineOrderIntact()-1) - glTextData.getLength(s)) / 2.0f;
				                float f_y = 1.0f - (j)*(2.0f/(grdFile.getImpactCountIntact()-1))  	- 2.0f/(grdFile.getImpactCountIntact()-1)/4.0f;
				                f_y += (2.0f/(grdFile.getImpactCountIntact()-1) - glTextData.getCharHeight()) / 8.0f;
				                
	    	                    glTextData.draw(s, f_x, f_y );
	            			}
	            		}
	                    glTextData.end();               
	        		}
	        		
	        		// Depth values use the larger grid dimension for the text scale, so they come
	        		// out smaller than cell values on non-square grids.
	        		if (drawScales) {
	                	gl.glColor4f(1.00f, 1.00f, 1.00f, 1.00f);
	                    glTextData.begin( 1.00f, 1.00f, 1.00f, 1.00f );         // Begin text rendering
	                    glTextData.setScale(0.02f / this.m_ratio / Math.max(grdFile.getScanLineOrderIntact(), grdFile.getImpactCountIntact()));		
	            		for (int i=0; i<grdFile.getScanLineOrderIntact(); i++) {
	            			for (int j = 0; j < grdFile.getImpactCountIntact(); j++) {
	            				// "##.##" keeps at most two decimals and drops trailing zeros,
	            				// e.g. 3.14159 prints "3.14" and 2.0 prints "2".
	            				String s = new DecimalFormat("##.##").format(grdFile.getDepthValue(j, i));
				                float f_x = -1.0f + (i )*(2.0f/(grdFile.getScanLineOrderIntact()-1))  - 2.0f/(grdFile.getScanLineOrderIntact()-1)/2.0f;
					            f_x += (2.0f/(grdFile.getScanLineOrderIntact()-1) - glTextData.getLength(s)) / 2.0f;
				                float f_y = 1.0f  - (j)*(2.0f/(grdFile.getImpactCountIntact()-1))  	- 2.0f/(grdFile.getImpactCountIntact()-1)/4.0f;
				                f_y += (2.0f/(grdFile.getImpactCountIntact()-1) - glTextData.getCharHeight()) / 8.0f;

	    	                    glTextData.draw(s, f_x, f_y );
	            			}
	            		}
	                    glTextData.end();               
	        		}            		

                    // Back to a bottom-left-origin pixel projection for the percentage labels and
                    // overlays.
                    gl.glMatrixMode(GL10.GL_PROJECTION);
                    gl.glLoadIdentity();
                    gl.glOrthof(0, m_width, 0, m_height, -1, 1);
	            gl.glMatrixMode(GL10.GL_MODELVIEW);
					gl.glLoadIdentity();

            		gl.glColor4f(1.00f, 1.00f, 1.00f, 1.00f);
                    glTextData.setScale(0.75f);
            		glTextData.begin( 1.0f, 1.0f, 1.0f, 1.0f );         // Begin text rendering
	                // Right-aligned 50 design units from the right edge; the y values 60, 185,
	                // 310, 435 and 570 are measured down from the top because m_height minus them
	                // gives the bottom-origin position.
	                glTextData.draw(ratio1, m_width - 50.0f*this.m_ratio - glTextData.getLength(ratio1),  m_height -(int)(60.0f*this.m_ratio));
	                glTextData.draw(ratio2, m_width - 50.0f*this.m_ratio - glTextData.getLength(ratio2),  m_height -(int)(185.0f*this.m_ratio));
		    	    glTextData.draw(ratio3, m_width - 50.0f*this.m_ratio - glTextData.getLength(ratio3),  m_height -(int)(310.0f*this.m_ratio));
        	        glTextData.draw(ratio4, m_width - 50.0f*this.m_ratio - glTextData.getLength(ratio4),  m_height -(int)(435.0f*this.m_ratio));
			        glTextData.draw(ratio5, m_width - 50.0f*this.m_ratio - glTextData.getLength(ratio5),  m_height -(int)(570.0f*this.m_ratio));
                	glTextData.end();               
                	// Scale goes back to 1 so the next text user starts unscaled.
                	glTextData.setScale(1f);
                	if (drawDialog)
	        			findLayerById(2).spriteFactory.draw();
	        		if (errorMode)
	        			findLayerById(30).spriteFactory.draw();
                return;
	        }
	        // Live scan view: forces the non-"_L" background, draws all layers in pixel space,
	        // then the ten bars under an orthographic projection.
	        case DISPMODE_LIVE_SCAN:
            	gl.glMatrixMode(GL10.GL_PROJECTION);
					gl.glLoadIdentity();
					openMode = false;
					// With openMode false the first call hides the "_L" variant and the second
					// shows the plain one; with "DF" that hides GRDBACKGROUND_DF_L and shows
					// GRDBACKGROUND_DF.
					findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((!openMode)?"_L":""), false);
					findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((openMode)?"_L":""), true);
                gl.glOrthof(0, m_width, 0, m_height, -1, 1);
	            gl.glMatrixMode(GL10.GL_MODELVIEW);
					gl.glLoadIdentity();
				sortLayers();
            	for (int i = 0; i < layers.size(); i++) {
            		layers.get(i).spriteFactory.draw();
            		layers.get(i).tweenFactory.update(1.0f);
            		layers.get(i).movieClipFactory.update(1.0f);
            		layers.get(i).textFactory.draw();
            	}
                gl.glMatrixMode(GL10.GL_PROJECTION);
					gl.glLoadIdentity();
                    // Same flipped-y aspect-corrected projection as the grid view, a bit tighter
                    // at ±2 units.
                    gl.glOrthof(-2, 2, 2/m_ratio, -2/m_ratio, -20, 20);
	            
	            gl.glMatrixMode(GL10.GL_MODELVIEW);
	                gl.glLoadIdentity();
	                // The bar mesh has z = 0, so after this shift it sits at -9, inside the near
	                // and far planes of ±20.
	                gl.glTranslatef(0.0f, 0.0f, -9.0f);
	        	    gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	        	    gl.glEnable(GL10.GL_DEPTH_TEST);
	        	    gl.glDepthFunc(GL10.GL_LEQUAL);
	        	    gl.glDepthMask(true);
	        	    gl.glEnable(GL10.GL_BLEND);
	         	    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		      		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		      		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBufferRT);
		      		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		            gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBufferRT);
		            // Draw the vertices as triangles, based on the Index Buffer information
		            gl.glDrawElements(GL10.GL_TRIANGLES, indexLengthRT, GL10.GL_UNSIGNED_SHORT, indexBufferRT);
		            // Disable the client state before leaving
		            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                	// Pixel projection is restored before returning so the next frame's sprite
                	// pass starts from it.
                	gl.glMatrixMode(GL10.GL_PROJECTION);
	        			gl.glLoadIdentity();
                	    gl.glOrthof(0, m_width, 0, m_height, -1, 1);
	            	gl.glMatrixMode(GL10.GL_MODELVIEW);
						gl.glLoadIdentity();
	            return;
	        // prepareGrid loads fileNameToOpen and switches to preparation or back to the menu;
	        // the break lets the shared loop draw the loading dialog this frame.
	        case DISPMODE_VIEW_GRD_OPEN:
	        	openMode = true;
	    		prepareGrid();
	            break;
	        // Incremental build: each frame handles up to 500 grid vertices and grows the progress
	        // bar; when the cursor passes the last row it builds the grid lines, uploads every
	        // buffer and switches to DISPMODE_VIEW_GRD.
	        case DISPMODE_VIEW_GRD_PREPARE: {
	        	g_sco = grdFile.getScanLineOrder();
	    	    g_imc = grdFile.getImpactCount();
	    	    g_avg = grdFile.getTotalValue(false) / (g_imc*g_sco);
	    		for (int speed_up = 0; speed_up < 500; speed_up++) {
		    		// When the column cursor runs past the last column it wraps to column 0 of the
		    		// next row; passing the last row means every vertex is done.
		    		if (prepare_i >= g_sco) {
		    			prepare_i = 0;
		    			prepare_j++;
		    			if (prepare_j >= g_imc) {

		    		    	// Band percentages over all vertices; with 200 vertices and 50 red
		    		    	// hits ratio1 becomes "25%".
		    		    	float coeff = (float)g_sco*(float)g_imc;
		    	    		ratio1 = new DecimalFormat("##.#").format(((float)this.numReds 	 / coeff) * 100f) + "%";
		    	    		ratio2 = new DecimalFormat("##.#").format(((float)this.numYellows / coeff) * 100f) + "%";
		    	    		ratio3 = new DecimalFormat("##.#").format(((float)this.numGreens  / coeff) * 100f) + "%";
		    	    		ratio4 = new DecimalFormat("##.#").format(((float)this.numCyans   / coeff) * 100f) + "%";
		    	    		ratio5 = new DecimalFormat("##.#").format(((float)this.numBlues   / coeff) * 100f) + "%";

		    	    		indexLength = g_index_buffer_data.length;
					    	// Grid-line lattice of (n+1) × (m+1) points over the original cell
					    	// counts, offset by half a cell so lines run between data points; with
					    	// 5 columns the x values are -1.25, -0.75, ..., 1.25.
					    	for (int g_i=0; g_i<=grdFile.getScanLineOrderIntact(); g_i++)
					    		for (int g_j=0; g_j<=grdFile.getImpactCountIntact();g_j++) {
					    			g_idx = (grdFile.getScanLineOrderIntact()+1)*g_j + g_i;
				    	    		g_vertex_buffer_data_grd[ (g_idx*3) + 0] = -1.0f + g_i*(2.0f/(grdFile.getScanLineOrderIntact()-1)) - 2.0f/(grdFile.getScanLineOrderIntact()-1)/2.0f;
				    	    		g_vertex_buffer_data_grd[ (g_idx*3) + 1] = 1.0f	- g_j*(2.0f/(grdFile.getImpactCountIntact()-1)) + 2.0f/(grdFile.getImpactCountIntact()-1)/2.0f;
				    	    		g_vertex_buffer_data_grd[ (g_idx*3) + 2] = 0.0f;

					    	        // A color component of 255 is clamped to 1.0 by GL, so the
					    	        // grid lines come out white.
					    	        g_colors_grd[ (g_idx*4) + 0] = 255f;
					    	        g_colors_grd[ (g_idx*4) + 1] = 255f;
					    	        g_colors_grd[ (g_idx*4) + 2] = 255f;
					    	        g_colors_grd[ (g_idx*4) + 3] = 1.0f;
				    	    		
					    	        // Each cell contributes 8 indices, four line segments: down
					    	        // the left side, across the lower row, up the right side and
					    	        // back along the upper row.
					    	        if ((g_i != grdFile.getScanLineOrderIntact()) && (g_j != grdFile.getImpactCountIntact())) {
										g_idx = (grdFile.getScanLineOrderIntact()+1)*g_j*8 + g_i*8;
										g_index_buffer_data_grd[g_idx + 0] = (short) ((grdFile.getScanLineOrderIntact()+1)*g_j+g_i);
										g_index_buffer_data_grd[g_idx + 1] = (short) (((g_j+1))*(grdFile.getScanLineOrderIntact()+1) + g_i);
										g_index_buffer_data_grd[g_idx + 2] = (short) (((g_j+1))*(grdFile.getScanLineOrderIntact()+1) + g_i);
										g_index_buffer_data_grd[g_idx + 3] = (short) (((g_j+1))*(grdFile.getScanLineOrderIntact()+1) + g_i + 1);
										g_index_buffer_data_grd[g_idx + 4] = (short) (((g_j+1))*(grdFile.getScanLineOrderIntact()+1) + g_i + 1);
										g_index_buffer_data_grd[g_idx + 5] = (short) ((grdFile.getScanLineOrderIntact()+1)*g_j+g_i + 1);
										g_index_buffer_data_grd[g_idx + 6] = (short) ((grdFile.getScanLineOrderIntact()+1)*g_j+g_i + 1);
										g_index_buffer_data_grd[g_idx + 7] = (short) ((grdFile.getScanLineOrderIntact()+1)*g_j+g_i);
					    	        }
					    		}
						    	indexLinesLength = g_index_buffer_data_grd.length;

					    		// The mesh arrays are complete only now, so every buffer is
					    		// uploaded at once instead of once per frame.
					    		ByteBuffer vbb = ByteBuffer.allocateDirect(g_vertex_buffer_data.length * 4);
					    		vbb.order(ByteOrder.nativeOrder());
					    		vertexBuffer = vbb.asFloatBuffer();
					    		vertexBuffer.put(g_vertex_buffer_data);
					    		vertexBuffer.position(0);

					    		ByteBuffer vbbg = ByteBuffer.allocateDirect(g_vertex_buffer_data_grd.length * 4);
					    		vbbg.order(ByteOrder.nativeOrder());
					    		vertexBufferLines = vbbg.asFloatBuffer();
					    		vertexBufferLines.put(g_vertex_buffer_data_grd);
					    		vertexBufferLines.position(0);

					    		// Texture coordinates for the four corners of one quad.
					    		float [] texture = new float[8];
					    		texture[0]=1;texture[1]=0;
					    		texture[2]=0;texture[3]=0;
					    		texture[4]=1;texture[5]=1;
					    		texture[6]=0;texture[7]=1;

								ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texture.length * 4);
								byteBuffer.order(ByteOrder.nativeOrder());
								textureBuffer = byteBuffer.asFloatBuffer();
								textureBuffer.put(texture);
								textureBuffer.position(0);
					    		
					    		vbb = ByteBuffer.allocateDirect(sc_vertex_buffer_data.length * 4);
					    		vbb.order(ByteOrder.nativeOrder());
					    		vertexBufferSC = vbb.asFloatBuffer();
					    		vertexBufferSC.put(sc_vertex_buffer_data);
					    		vertexBufferSC.position(0);
					    		
								ByteBuffer ibb = ByteBuffer.allocateDirect(g_index_buffer_data.length * 2);
								ibb.order(ByteOrder.nativeOrder());
								indexBuffer = ibb.asShortBuffer();
								indexBuffer.put(g_index_buffer_data);
								indexBuffer.position(0);

								ByteBuffer ibbl = ByteBuffer.allocateDirect(g_index_buffer_data_grd.length * 2);
								ibbl.order(ByteOrder.nativeOrder());
								indexBufferLines = ibbl.asShortBuffer();
								indexBufferLines.put(g_index_buffer_data_grd);
								indexBufferLines.position(0);

								ibb = ByteBuffer.allocateDirect(sc_index_buffer_data.length * 2);
								ibb.order(ByteOrder.nativeOrder());
								indexBufferSC = ibb.asShortBuffer();
								indexBufferSC.put(sc_index_buffer_data);
								indexBufferSC.position(0);

								ByteBuffer cbb = ByteBuffer.allocateDirect(g_colors.length * 4);
								cbb.order(ByteOrder.nativeOrder());
								colorBuffer = cbb.asFloatBuffer();
								colorBuffer.put(g_colors);
								colorBuffer.position(0);

								ByteBuffer cbbg = ByteBuffer.allocateDirect(g_colors_grd.length * 4);
								cbbg.order(ByteOrder.nativeOrder());
								colorBufferLines = cbbg.asFloatBuffer();
								colorBufferLines.put(g_colors_grd);
								colorBufferLines.position(0);
                                findLayerById(30).spriteFactory.setVisible("PROGRESS1", false);
					    		findLayerById(2).spriteFactory.setVisible("OPEN_" + languagePrefix, false);
		                        // A newly prepared grid always starts in the top view.
		                        setDisplayAngle(DISPANGLE_TOP);
						    	setDisplayMode(DISPMODE_VIEW_GRD);
		    					return;
					    	} 
		    			}
		
		    	    	// Builds the vertex at the cursor: the stored Z value times 3 sets its
		    	    	// height, and its color comes from the raw reading.
		    	    	g_j = prepare_j;
		    			g_i = prepare_i;
		    		    g_idx = g_j*g_sco + g_i;
		    		    g_depth = grdFile.getZValue(g_j, g_i, true)*3.0f;

		    	        g_vertex_buffer_data[ g_idx*3 + 0] = -1.0f + g_i*(2.0f/(g_sco-1));
		    	        g_vertex_buffer_data[ g_idx*3 + 1] = 1.0f  - g_j*(2.0f/(g_imc-1));
		    	        g_vertex_buffer_data[ g_idx*3 + 2] = g_depth;
		    	        
		    	        g_v = grdFile.getZIntact(g_j, g_i);
		    		    // Colors are set against the file's minimum and maximum and the average
		    		    // computed at the start of this case.
		    		    g_c = calculateColorChange(g_v, colorFactory, grdFile.getMinValue(), grdFile.getMaxValue(), g_avg);
		    		    g_red = Color.red(g_c);
		    		    g_green = Color.green(g_c);
		    		    g_blue = Color.blue(g_c);
		    	        g_colors[ g_idx*4 + 0] = (float) g_red/255f;
		    	        g_colors[ g_idx*4 + 1] = (float) g_green/255f;
		    	        g_colors[ g_idx*4 + 2] = (float) g_blue/255f;
		    	        g_colors[ g_idx*4 + 3] = 1.0f;
		    	        // Only vertices off the last row and last column start a quad, so the
		    	        // index array keeps zeros in the remaining slots.
		    	        if ((g_i != g_sco-1) && (g_j != g_imc-1)) {
			    	    	g_idx = g_j*g_sco*6 + g_i*6;
			    	    	g_index_buffer_data[g_idx + 0] = (short) (g_j*g_sco+g_i);
			    	    	g_index_buffer_data[g_idx + 1] = (short) (((g_j+1))*g_sco + g_i);
			    	    	g_index_buffer_data[g_idx + 2] = (short) (((g_j+1))*g_sco + g_i + 1);
			    	    	g_index_buffer_data[g_idx + 3] = (short) (g_j*g_sco+g_i);
			    			g_index_buffer_data[g_idx + 4] = (short) (((g_j+1))*g_sco + g_i + 1);
			    			g_index_buffer_data[g_idx + 5] = (short) ((g_j)*g_sco + g_i + 1);
			    		}
		    			prepare_i++; 
		    		}
	    			// Progress is the index of the last vertex handled over the total; a 10 × 20
	    			// grid at row 5, column 0 gives 100/200 = 0.5 and a bar 226 × m_ratio pixels
	    			// wide.
	    			float ratio = ((float)(g_j*g_sco + g_i)/(g_sco*g_imc));
	    			findLayerById(30).spriteFactory.setWidth("PROGRESS1", (int)(452.0f * ratio * this.m_ratio));
	        		break;
	        }
	        default:
	        	break;
        }

        // Shared tail for modes that did not return: draws every layer in id order and updates
        // tweens and clips; text is skipped in DISPMODE_VIEW_GRD_EXTRA_PREPARE_NEXT.
        sortLayers();
        for (int i = 0; i < layers.size(); i++) {
            layers.get(i).spriteFactory.draw();
        	layers.get(i).tweenFactory.update(1.0f);
        	layers.get(i).movieClipFactory.update(1.0f);
        	if (displayMode != DISPMODE_VIEW_GRD_EXTRA_PREPARE_NEXT)
        		layers.get(i).textFactory.draw();
        }
    }

	/**
	 * Shows the loading dialog and progress bar over the file-view background, then opens
	 * fileNameToOpen; failure shows a toast and returns to the menu, success starts the
	 * incremental preparation through prepareNext.
	 */
	private void prepareGrid() {
    	dataVisible = false;

        findLayerById(0).spriteFactory.setVisible("MAINMENU_" + languagePrefix, false);
        // With openMode true the first call hides the plain background and the second shows the
        // "_L" variant.
        findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((!openMode)?"_L":""), false);
		findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((openMode)?"_L":""), true);
		
        findLayerById(2).spriteFactory.setVisible("OPEN_" + languagePrefix, true);
        findLayerById(30).spriteFactory.setVisible("PROGRESS1", true);
        // The progress bar restarts at 1 pixel wide; VIEW_GRD_PREPARE then widens it every frame.
        findLayerById(30).spriteFactory.setWidth("PROGRESS1", 1);
        drawDialog = true;
        gridVisible = true;
		grdFile = new GRDFileContents(fileNameToOpen);
    	dataVisible = false;
        drawScales = false;
        if (!grdFile.isOpen()) {
			displayMessage("Dosya a\u00e7\u0131lamad\u0131");
    		findLayerById(0).spriteFactory.setVisible("MAINMENU_" + languagePrefix, true);
    		findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix, false);
    		findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + "_L", false);
    		setDisplayMode(DISPMODE_MENU);
        } else {
        	prepareNext(DISPMODE_VIEW_GRD_PREPARE);
        }
        
	}
	
	/**
	 * Interpolates the grid unless already done, allocates every mesh array for the resulting
	 * size, resets the band counters and the preparation cursor, then enters the given mode; a
	 * failed interpolation shows the error overlay.
	 */
	public void prepareNext(int displayMode) {
		errorMode = false;
		interpolationLevel=2;
		if (!grdFile.isInterpolated()) {
			// Runs up to interpolationLevel passes and stops at the first failure.
			for (int intrp=0; intrp<interpolationLevel; intrp++) {
				if (!grdFile.interpolateResult()) {
					errorMode = true;
					findLayerById(30).spriteFactory.setVisible("ERROR_" + languagePrefix, true);
					// The parameter shadows the field, so this only changes the mode passed to
					// setDisplayMode at the end.
					displayMode = DISPMODE_VIEW_GRD_PREPARE_ERROR;
					break;
				}
			}
		}
		// The mesh uses the current (interpolated) dimensions, while the grid lines and labels use
		// the Intact dimensions with one extra point per axis for the outer edge.
		g_vertex_buffer_data = new float[grdFile.getImpactCount() * grdFile.getScanLineOrder() * 3];
		g_vertex_buffer_data_grd = new float[(grdFile.getImpactCountIntact()+1) * (grdFile.getScanLineOrderIntact()+1) * 3];
		sc_vertex_buffer_data = new float[12];
		g_colors = new float[grdFile.getImpactCount() * grdFile.getScanLineOrder() * 4];
		g_colors_grd = new float[(grdFile.getImpactCountIntact()+1) * (grdFile.getScanLineOrderIntact()+1) * 4];
		
		g_index_buffer_data = new short[grdFile.getImpactCount() * grdFile.getScanLineOrder() * 6];
		g_index_buffer_data_grd = new short[(grdFile.getImpactCountIntact()+1) * (grdFile.getScanLineOrderIntact()+1) * 8];
		sc_index_buffer_data = new short[24];
		
		
		for (int i=0; i<grdFile.getImpactCount()*grdFile.getScanLineOrder()*3; i++)
			g_vertex_buffer_data[i] = 0.0f;
		for (int i=0; i<grdFile.getImpactCount()*grdFile.getScanLineOrder()*6; i++)
			g_index_buffer_data[i] = 0;

			
		for (int i=0; i<(grdFile.getImpactCountIntact()+1) * (grdFile.getScanLineOrderIntact()+1) * 3; i++)
			g_vertex_buffer_data_grd[i] = 0.0f;
		for (int i=0; i<(grdFile.getImpactCountIntact()+1) * (grdFile.getScanLineOrderIntact()+1) * 4; i++)
			g_index_buffer_data_grd[i] = 0;
		
		// Counters restart so the percentages cover only the pass that follows.
		numReds=0;
		numGreens=0;
		numBlues=0;
		numYellows=0;
		numCyans=0;
		
		
		// Corner vertices of a unit square in the z = 0 plane for the SC buffers.
		sc_vertex_buffer_data[0] = 1.0f;sc_vertex_buffer_data[1] = 1.0f;sc_vertex_buffer_data[2] = 0.0f;
		sc_vertex_buffer_data[3] = 0.0f;sc_vertex_buffer_data[4] = 1.0f;sc_vertex_buffer_data[5] = 0.0f;
		sc_vertex_buffer_data[6] = 1.0f;sc_vertex_buffer_data[7] = -0.0f;sc_vertex_buffer_data[8] = 0.0f;
		sc_vertex_buffer_data[9] = 0.0f;sc_vertex_buffer_data[10] = 0.0f;sc_vertex_buffer_data[11] = 0.0f;

		
		sc_index_buffer_data[0] = 0;sc_index_buffer_data[1] = 2;sc_index_buffer_data[2] = 3;
		sc_index_buffer_data[3] = 0;sc_index_buffer_data[4] = 1;sc_index_buffer_data[5] = 3;
		
		
		g_sco = grdFile.getScanLineOrder();
	    g_imc = grdFile.getImpactCount();
	    // The cursor is reset before the mode change so the next VIEW_GRD_PREPARE frame starts at
	    // the first vertex.
	    g_avg = grdFile.getTotalValue(true) / (g_imc*g_sco);
        prepare_i = 0;
		prepare_j = 0;
	    setDisplayMode(displayMode);
	}

	/**
	 * Runs on the GL thread whenever the surface is created; the font and texture queue are built
	 * only the first time, while the GL state below is set again on every creation.
	 */
	@Override
    public void onSurfaceCreated(GL10 gl1, EGLConfig config) {
     
    	gl = gl1;
        
    	//First time texture creation
    	if (!texturesCreated) {
    		glTextData = new GLText( gl, context.getAssets() );
        	// Font size 36 × m_ratio with 2 × m_ratio padding, so text scales with the screen
        	// width.
        	glTextData.load( "fonts/Roboto-Regular.ttf", (int)(36f*m_ratio), (int)(m_ratio*2f), (int)(m_ratio*2f) );       
    	    // The texture queue must exist before the mode change, because
    	    // DISPMODE_LOADTEXTURES_PREPARE shows LOADINGFIRST, which createTextures creates.
    	    createTextures(gl);
			texturesCreated = true;    		
        	setDisplayMode(DISPMODE_LOADTEXTURES_PREPARE);        	
    	}

    	// Set shading model to smooth to interpolate between the colors
    	gl.glShadeModel(GL10.GL_SMOOTH);
        
    	// Set the background color to black ( rgba ).
    	gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    	// Setup the clearing of Z Buffer
    	gl.glClearDepthf(1.0f);
    	// Enabled the z-buffer
    	gl.glEnable(GL10.GL_DEPTH_TEST);
    	gl.glDepthFunc(GL10.GL_LEQUAL);
    	
    	// Fragments with alpha 0 are discarded, which is how empty live-scan bars and transparent
    	// sprite pixels stay invisible.
    	gl.glEnable(GL10.GL_ALPHA_TEST);				// Enable alpha testing
	    gl.glAlphaFunc(GL10.GL_GREATER, 0.0f);			// Only draw non transparent pixels

	    gl.glEnable(GL10.GL_BLEND);						// Enable Blending
	    // ONE with ONE_MINUS_SRC_ALPHA suits premultiplied-alpha sprites; the mesh passes switch
	    // to SRC_ALPHA themselves.
	    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	         	    
    	gl.glHint( GL10.GL_PERSPECTIVE_CORRECTION_HINT,   GL10.GL_NICEST );
    }

    /**
     * Acts only on the first call: resets the mode, angle and pan, sets GL state and the viewport,
     * and draws one frame.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    	// Guards the zero-height case before height is used in the projection below.
    	if (height == 0) {
    		height = 1;
        }

        if (shouldReloadTextures) {
        	setDisplayMode(DISPMODE_LOADTEXTURES_PREPARE);    
            setDisplayAngle(DISPANGLE_TOP);
            this.xtrans = 0.0f; this.ytrans = 0.0f;
            
            // Enabled the z-buffer
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glDepthFunc(GL10.GL_LEQUAL);
            
            gl.glEnable(GL10.GL_ALPHA_TEST);				// Enable alpha testing
    	    gl.glAlphaFunc(GL10.GL_GREATER, 0.0f);			// Only draw non transparent pixels

    	    gl.glEnable(GL10.GL_BLEND);						// Enable Blending
    	    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            
            shouldReloadTextures = false;
            // The viewport uses the size given to the constructor, not the width and height passed
            // to this callback.
            gl.glViewport(0, 0, m_width, m_height);		//Reset The Current Viewport

            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();

            gl.glOrthof(0, width, 0, height, -1, 1);
            
			try {
				drawGraphics(gl);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				e.printStackTrace();
			}
			
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl1) {
    	// Redraw background color
    	gl1.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    	gl1.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

    	gl = gl1;    	
    	
    	// Resets whichever matrix was left current, which the previous frame leaves as modelview.
    	gl.glLoadIdentity();

		try {
			drawGraphics(gl);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns true only for a second back press on the menu within two seconds, which tells the
     * caller to exit; in every other case it rolls the screen back one step and returns false.
     */
    public boolean onBackPressed() {
        Layer uiLayer = findLayerById(1);
    	switch (displayMode) {
    		case DISPMODE_MENU:
    	        if (doubleBackToExitPressedOnce) { 
    	            return true;
    	        }
    	        this.doubleBackToExitPressedOnce = true;
    	        displayMessage(translationFactory.translate("tap_back"));

    	        // new Handler() binds to the calling thread's looper, so this must run on a thread
    	        // that has one.
    	        new Handler().postDelayed(new Runnable() {
    	                @Override
    	                public void run() {
    	                    	doubleBackToExitPressedOnce = false;                       
    	                }
    	        }, 2000);
    	        break;
        	case DISPMODE_VIEW_GRD_EXTRA:
                findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((!openMode)?"_L":""), false);
        		findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((openMode)?"_L":""), true);
        		// Label ids are "LABEL_i_X", "LABEL_X_j" and "CAPTION_j_i", built from the
        		// original grid size.
        		for (int i=0; i<grdFile.getScanLineOrderIntact();i++) {
        			uiLayer.textFactory.setVisible("LABEL_" + i + "_X", false);
        			for (int j=0; j<grdFile.getImpactCountIntact();j++) {
        				uiLayer.textFactory.setVisible("LABEL_X_" + j, false);
        				uiLayer.textFactory.setVisible("CAPTION_" + j + "_" + i, false);
        			}
        		}
        		this.xtrans = 0.0f; this.ytrans = 0.0f;
          		uiLayer.textFactory.setBias(0.0f, 0.0f);

        		setDisplayMode(DISPMODE_VIEW_GRD);
        		break;
        	// Both grid screens go back to the menu and hide both background variants, since
        	// either may be showing.
        	case DISPMODE_3D_GROUND_SCAN_REALTIME:
        	case DISPMODE_VIEW_GRD:
    	    	findLayerById(0).spriteFactory.setVisible("MAINMENU_" + languagePrefix, true);
                findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix, false);
                findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + "_L", false);
        		setDisplayMode(DISPMODE_MENU);
        		break;
        	case DISPMODE_3D_GROUND_SCAN_PREPARE:
                findLayerById(0).spriteFactory.setVisible("MAINMENU_" + languagePrefix, true);
                findLayerById(0).spriteFactory.setVisible("SCN_" + languagePrefix, false);
                findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix, false);
                findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + "_L", false);
                findLayerById(1).spriteFactory.setVisible("CHECK", false);
                findLayerById(1).textFactory.setVisible("SDISP_1", false);
                findLayerById(1).textFactory.setVisible("SDISP_2", false);
        		setDisplayMode(DISPMODE_MENU);
        		break;
        	case DISPMODE_LIVE_SCAN:
                findLayerById(0).spriteFactory.setVisible("MAINMENU_" + languagePrefix, true);
                findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_DF", false);
                findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_RB", false);
                findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_HO", false);
                findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_DF_L", false);
		        findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_RB_L", false);
		        findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_HO_L", false);
        		findLayerById(0).spriteFactory.setVisible("LIVERSCNBACKGROUND", false);
        		findLayerById(0).spriteFactory.setVisible("LIVERSCNBACKGROUNDPLY", false);
    			// History is cleared so the next live session starts with empty bars.
    			lastColors = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        		setDisplayMode(DISPMODE_MENU);
        		break;
    	}
    	return false;
    }
    /**
     * Saves the new language and asks for a restart; a yes closes the activity, since sprite ids
     * and textures were built from the old prefix.
     */
    public void setLanguage(final String languagePrefix) {
    	programSettings.setDefaultLanguage(languagePrefix);
		programSettings.Save();
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            ((MainActivity) context).finish();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(translationFactory.translate("need_restart"))
				.setPositiveButton(translationFactory.translate("yes"), dialogClickListener)
		    	.setNegativeButton(translationFactory.translate("no"), dialogClickListener).show();
	}

	/**
	 * Handles the file picker result and the Bluetooth device list result.
	 */
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_OPENFILE:
			if (resultCode == Activity.RESULT_OK) {
				fileNameToOpen = data.getStringExtra("fileName");
				// The file list returns a "DELETED::" prefix after removing a file; the list is
				// shown again instead of opening anything.
				if (fileNameToOpen.startsWith("DELETED::")) {
					displayMessage(translationFactory.translate("deleted"));
					Intent intent = new Intent(context, ListFilesActivity.class);
					intent.putExtra("lang", languagePrefix);
					((Activity) context).startActivityForResult(intent, REQUEST_CODE_OPENFILE);
				} else {
					// grdFile is cleared until prepareGrid loads the file, which blocks the
					// ground-type toolbar button, whose check needs grdFile to be non-null.
					grdFile = null;
					setDisplayMode(DISPMODE_VIEW_GRD_OPEN);
					this.xtrans = 0.0f;
					this.ytrans = 0.0f;
				}
			}
			break;
		case REQUEST_CONNECT_TO_BLUETOOTH:
			if (resultCode == Activity.RESULT_OK) {
				final String action = data.getStringExtra("action");
				// Switching on a String throws NullPointerException when the action extra is
				// missing.
				switch (action) {
				case "item click":
					String deviceId = data.getStringExtra("deviceId");
					if (this.bluetoothDevices == null) {
						displayMessage(translationFactory.translate("bt_notsuccessful"));
						return;
					}
					BluetoothDevice s = null;
					// Finds the device object from the current scan by address; addresses from the
					// saved list may not appear in it.
					for (BluetoothDevice device : this.bluetoothDevices) {
						if (device.getAddress().equals(deviceId)) {
							s = device;
							break;
						}
					}
					if (s == null) {
						// The device is rebuilt from its address, which lets a device from a saved
						// list connect without a new scan.
						BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceId);
						if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
							progressDialog.setMessage("Ba\u011flant\u0131 talebi g\u00f6nderiliyor...");
							progressDialog.show();
							try {
								device.createBond();
								// createBond returns at once and bonding goes on asynchronously,
								// so this check runs right away; when bonding finishes later, the
								// connection is made in bluetoothDeviceBonded.
								if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
									this.mConnectedDevice = device;
									try {
										mBluetoothSocket = mConnectedDevice.createRfcommSocketToServiceRecord(UUID_OTHER_DEVICE);
										mBluetoothSocket.connect();
										displayMessage(translationFactory.translate("bt_connected") + " " + device.getName() + " (" + device.getAddress() + ")");
									} catch (IOException e) {
										this.mConnectedDevice = null;
										displayMessage("Ba\u011flanamad\u0131: " + device.getName() + " (" + device.getAddress() + ")");
										return;
									}
								}
							} finally {
								progressDialog.dismiss();
							}
						} else {
							this.mConnectedDevice = device;
							try {
								mBluetoothSocket = mConnectedDevice.createRfcommSocketToServiceRecord(UUID_OTHER_DEVICE);
								mBluetoothSocket.connect();
								displayMessage(translationFactory.translate("bt_connected") + " " + device.getName()
										+ " (" + device.getAddress() + ")");
							} catch (IOException e) {
								this.mConnectedDevice = null;
								displayMessage("Ba\u011flanamad\u0131: " + device.getName() + " (" + device.getAddress() + ")");
								return;
							}
						}
					} else {
						// An already bonded device connects at once without a bonding step.
						if (s.getBondState() == BluetoothDevice.BOND_BONDED) {
							this.mConnectedDevice = s;
							try {
								mBluetoothSocket = mConnectedDevice.createRfcommSocketToServiceRecord(UUID_OTHER_DEVICE);
								mBluetoothSocket.connect();
								displayMessage(translationFactory.translate("bt_connected") + " " + s.getName()
										+ " (" + s.getAddress() + ")");
							} catch (IOException e) {
								this.mConnectedDevice = null;
								displayMessage("Ba\u011flanamad\u0131: " + s.getName() + " (" + s.getAddress() + ")");
								return;
							}
						} else {
							try {
								s.createBond();
								if (s.getBondState() == BluetoothDevice.BOND_BONDED) {
									this.mConnectedDevice = s;
									if (mConnectedDevice != null) {
										try {
											mBluetoothSocket = mConnectedDevice.createRfcommSocketToServiceRecord(UUID_OTHER_DEVICE);
											mBluetoothSocket.connect();
										} catch (IOException e) {
											this.mConnectedDevice = null;
											displayMessage("Ba\u011flanamad\u0131: " + s.getName() + " (" + s.getAddress() + ")");
											return;
										}
										displayMessage(translationFactory.translate("bt_connected") + " " + s.getName() + " (" + s.getAddress() + ")");
									}
								}
							} catch (Exception e) {
								displayMessage("Ba\u011flanamad\u0131: " + s.getName() + " (" + s.getAddress() + ")");
							}
						}
					}
					break;
				// The list screen's scan button comes back here and starts discovery.
				case "scan click":
					startSearchingForBluetoothDevices();
					break;
				}
			}
			break;
		}
	}

	/**
	 * Distance between the first two pointers; offsets of 3 and 4 pixels give 5. The event must
	 * hold at least two pointers.
	 */
	protected final float fingerDist( MotionEvent event )
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt( (x*x) + (y*y) );
	}
	
    /**
     * Feeds every event to the scale detector, then handles rotation and panning on move and
     * button hit tests on release, using the current displayMode to choose which areas respond.
     */
    public boolean onTouchEvent(MotionEvent e) throws NoSuchMethodException {
    	float x = e.getX();
        float y = e.getY();      
  		mScaleDetector.onTouchEvent(e);
  		
  		// An action index of 1 means the event belongs to the second pointer, so two-finger mode
  		// starts even before ACTION_POINTER_DOWN is seen.
  		if (e.getActionIndex() == 1) {
  			multi = true;
  			isScaling = true;
  		}

  		switch (e.getAction() & MotionEvent.ACTION_MASK) {
  			case MotionEvent.ACTION_DOWN:
  				canRotate = true;
  		  		oldX = e.getX();
  		  		oldY = e.getY();
  				break;
  			case MotionEvent.ACTION_POINTER_DOWN:
  				isScaling = true;
  				canRotate = false;
            	break;
  			case MotionEvent.ACTION_POINTER_UP:
  				isScaling = false;
  				multi = false;
  			    break;
  			case MotionEvent.ACTION_MOVE:
                switch (displayMode) {
	                case DISPMODE_3D_GROUND_SCAN_REALTIME:
	                case DISPMODE_VIEW_GRD:
		                // Touches left of 105.3 raw pixels, not scaled by m_ratio, never rotate or
		                // pan.
		                if (x >= 105.3) {
		                    // Any drag switches to the free perspective view, which starts from
		                    // the angles the last preset wrote.
		                    setDisplayAngle(DISPANGLE_PERSPECTIVE);
		                	if (!isScaling && canRotate) {
			                    if (oldX == -1f)
			                        oldX = e.getX();
			                    if (oldY == -1f)
			                        oldY = e.getY();

			                    // Three pixels per degree: a 30-pixel drag turns the model 10
			                    // degrees.
			                    this.xrot +=  (oldX - e.getX()) / 3.0f;
			            		this.yrot +=  (oldY - e.getY()) / 3.0f;
		                	} 
		                    if (multi) {
				                // Two-finger drag pans at 250 pixels per unit; oldX and oldY are
				                // updated after each move so deltas never pile up.
				                this.xtrans -=  (oldX - e.getX()) / 250.0f;
				            	this.ytrans -=  (oldY - e.getY()) / 250.0f;	                    	
		                    }
		                    oldX = e.getX();
		                    oldY = e.getY();
		              	}
	            		break;
	                case DISPMODE_VIEW_GRD_EXTRA:
                		if (canUpdateGridMovement) {
		                    if (oldX == -1f)
		                        oldX = e.getX();
		                    if (oldY == -1f)
		                        oldY = e.getY();
		                    // In the extra view the pan moves pixel for pixel, and only once until
		                    // canUpdateGridMovement is raised again.
		                    this.xtrans -=  (oldX - e.getX());
			            	this.ytrans -=  (oldY - e.getY());
		                    oldX = e.getX();
		                    oldY = e.getY();
		                    canUpdateGridMovement = false;
                		}
	                	break;
                }
	    	    break;
  			// Hit boxes are in design units scaled by m_ratio, with y measured down from the top
  			// as MotionEvent reports it.
  			case MotionEvent.ACTION_UP:
  					isScaling = false;
  					switch (displayMode) {
  			  			case DISPMODE_MENU:
  				        	// Menu buttons form two rows (y 122–272 and 310–460) of three columns
  				        	// (x 36–360, 390–715, 744–1069); top right opens a file, bottom right
  				        	// shows info, top left starts a ground scan, top middle a live scan,
  				        	// bottom middle chooses a language and bottom left picks a Bluetooth
  				        	// device.
  				        	if ((x >= 744.0f*this.m_ratio) && (x <= 1069.0f*this.m_ratio) && (y >= 122.0f*this.m_ratio) && (y <= 272f*this.m_ratio)) {
  				                openMode = true;
  				        		findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((!openMode)?"_L":""), false);
  				            	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((openMode)?"_L":""), true);
  				            	gridVisible = true;
		                    	Intent intent = new Intent(context, ListFilesActivity.class);
		                    	intent.putExtra("lang", languagePrefix);
		                        ((Activity)context).startActivityForResult(intent, REQUEST_CODE_OPENFILE);	
  				        	} else if ((x >= 744.0f*this.m_ratio) && (x <= 1069.0f*this.m_ratio) && (y >= 310.0f*this.m_ratio) && (y <= 460f*this.m_ratio)) {
  			   	         	    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
  								alertDialog.setTitle(translationFactory.translate("btn_info"));
  			   	         	    alertDialog.setMessage(	"3D Ground Monitoring\n" + 
  			   	         							translationFactory.translate("label_version") + " 3.0.0\n" + 
  			   	         							translationFactory.translate("label_licenced_name") + " " + deviceId + "\n" +
  			   	         							translationFactory.translate("label_copyright") + "\n"
  			   	         						  );
  			   	         	    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, translationFactory.translate("ok_title"), new DialogInterface.OnClickListener() {
  			   	         	        public void onClick(DialogInterface dialog, int which) {
  			   	         	        dialog.dismiss();                }});
  			   	         	    alertDialog.show();  				        		
  				        	} else if ((x >= 36.0f*this.m_ratio) && (x <= 360f*this.m_ratio) && (y >= 122.0f*this.m_ratio) && (y <= 272f*this.m_ratio)) {
  				        		// Both scan modes need a connected device; without one only the
  				        		// not-connected dialog appears.
  				        		if (mConnectedDevice == null) 
  			            			displayBluetoothMessage();
  				        		else {
  					        		openMode = false;
  				                	gridVisible = false;
  		                    		setDisplayMode(DISPMODE_3D_GROUND_SCAN_PREPARE);
  		                    		findLayerById(0).spriteFactory.setVisible("MAINMENU_" + languagePrefix, false);
  		                    		findLayerById(0).spriteFactory.setVisible("SCN_" + languagePrefix, true);
  		                    		findLayerById(1).spriteFactory.setVisible("CHECK", true);
  		                    		scanType = programSettings.getScanType();
  		                    		// The check mark is placed over the saved scan type's option.
  		                    		if (scanType == SCANTYPE_PARALLEL)
  		                    			findLayerById(1).spriteFactory.setPosition("CHECK", 550.0f * this.m_ratio, 145.0f * this.m_ratio);
  		                    		else
  		                    			findLayerById(1).spriteFactory.setPosition("CHECK", 292.0f *this.m_ratio, 145.0f * this.m_ratio);
  		                    		// The scan cursor restarts at the first cell for the new scan.
  		                    		this.currScanPlaceX = 0;
  		                    		this.currScanPlaceY = 0;
  				        			this.rowsToSet = programSettings.getInitialRowsToSet();
  				        			this.columnsToSet = programSettings.getInitialColumnsToSet();
  		                    		Layer uiLayer = findLayerById(1);
  		                    		uiLayer.textFactory.setVisible("SDISP_1", true);
  		                    		uiLayer.textFactory.setVisible("SDISP_2", true);
  		                    		this.scanType = SCANTYPE_PARALLEL;
  				        		}
  				        	} else if ((x >= 390.0f*this.m_ratio) && (x <= 715.0f*this.m_ratio) && (y >= 122.0f*this.m_ratio) && (y <= 272f*this.m_ratio)) {
  				        		if (mConnectedDevice == null) 
  			            			displayBluetoothMessage();
  				        		else {
	  				            	openMode = false;
	  				            	gridVisible = false;
	  				            	canContinueLiveScan = true;
	  				            	// Resetting the counter makes the next reading seed a fresh
	  				            	// average, and handleRealTimeColors restarts the running sum.
	  				            	numTimesInRealTime = 0;
	  				                handleRealTimeColors();
	  		                    	findLayerById(0).spriteFactory.setVisible("LIVERSCNBACKGROUND", true);
	  		                    	findLayerById(0).spriteFactory.setVisible("LIVERSCNBACKGROUNDPLY", false);
	  		                    	findLayerById(0).spriteFactory.setVisible("MAINMENU_" + languagePrefix, false);
	  		                    	// Entering live scan starts the Bluetooth reader through
	  		                    	// setDisplayMode.
	  		                    	setDisplayMode(DISPMODE_LIVE_SCAN);
  				        		}
  				        	} else if ((x >= 390.0f*this.m_ratio) && (x <= 715.0f*this.m_ratio) && (y >= 310.0f*this.m_ratio) && (y <= 460f*this.m_ratio)) {
  		                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
  		                        builderSingle.setTitle(translationFactory.translate("btn_languages"));
  		                        // Ten entries whose order matches the case numbers in the click
  		                        // handler below.
  		                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
			    	        		arrayAdapter.add("\u0627\u0644\u0639\u0631\u0628\u064a\u0629");
			    	        		arrayAdapter.add("Deutsch");
			    	        		arrayAdapter.add("English");
			    	        		arrayAdapter.add("Espa\u00f1ol");
			    	        		arrayAdapter.add("\u0641\u0627\u0631\u0633\u06cc");
			    	        		arrayAdapter.add("Fran\u00e7ais");
				    	        	arrayAdapter.add("Italiano");
				    	        	arrayAdapter.add("Potugu\u00e9s");
			    	        		arrayAdapter.add("P\u0443\u0441\u0441\u043a\u0438\u0439");
				    	        	arrayAdapter.add("T\u00fcrk\u00e7e");
				    	        
		       	        	    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
		  		                    @Override
		  		                    public void onClick(DialogInterface dialog, int id) {
		  		        		    		switch (id) {
		  		        		    			case 0:
		  				    						setLanguage(LANG_ARABIC);
		  		        		    				break;
		  		        		    			case 1:
		  				    						setLanguage(LANG_GERMAN);
		  		        		    				break;
		  		        		    			case 2:
		  				    						setLanguage(LANG_ENGLISH);
		  		        		    				break;
		  		        		    			case 3:
		  				    						setLanguage(LANG_ESPANOL);
		  		        		    				break;
		  		        		    			case 4:
		  				    						setLanguage(LANG_PERSIAN);
		  		        		    				break;
		  		        		    			case 5:
		  				    						setLanguage(LANG_FRENCH);
		  		        		    				break;
		  		        		    			case 6:
		  				    						setLanguage(LANG_ITALIAN);
		  		        		    				break;
		  		        		    			case 7:
		  				    						setLanguage(LANG_PORTUGUESE);
		  		        		    				break;
		  		        		    			case 8:
		  				    						setLanguage(LANG_RUSSIAN);
		  		        		    				break;
		  		        		    			case 9:
		  				    						setLanguage(LANG_TURKISH);
		  		        		    				break;
		  		        		    		}
		  		                    }
		       	        	    });
		       	        	    builderSingle.show();
  				        	} else if ((x >= 36.0f*this.m_ratio) && (x <= 360f*this.m_ratio) && (y >= 310.0f*this.m_ratio) && (y <= 460f*this.m_ratio)) {
  	    	    		    	// A fresh device list so results of an older discovery do not mix
  	    	    		    	// in.
  	    	    		    	bluetoothDevices = new Vector<BluetoothDevice>();
  	    	    		    	if (!mBluetoothAdapter.isEnabled()) {
  	    	    		    		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
  	    	    		    		((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
  	    	    		    	} else {
  	    	    		    		// With Bluetooth on, the list shows the devices saved from the
  	    	    		    		// last scan without new discovery; the list's scan button
  	    	    		    		// starts one.
  	    	    		    		String[] deviceNames = new String[programSettings.getLastScannedBluetoothDevices().size()];
  		    	    		    		String[] deviceAttrs = new String[programSettings.getLastScannedBluetoothDevices().size()];
  	    	                    for (int i = 0; i < programSettings.getLastScannedBluetoothDevices().size(); i++) { 
  	    	                  	  deviceNames[i] = programSettings.getLastScannedBluetoothDevices().get(i).getDeviceName();
  	    	                  	  deviceAttrs[i] = programSettings.getLastScannedBluetoothDevices().get(i).getDeviceAddress();
  	    	                    }
  		    	                Intent intent = new Intent(context, ListBluetoothDevicesActivity.class);
  		    	                intent.putExtra("DEVICE_NAMES", deviceNames);
  		    	                intent.putExtra("DEVICE_ATTRS", deviceAttrs);
  		    	                intent.putExtra("BTN_CAPTION", translationFactory.translate("bt_scan"));
  		    			    	((Activity)context).startActivityForResult(intent, REQUEST_CONNECT_TO_BLUETOOTH);
  				    		  }
  				        	}
  			        		break;
  			        	// Scan setup: two option buttons choose the scan type, plus and minus
  			        	// buttons change rows and columns, and the wide bottom button starts the
  			        	// scan.
  			        	case DISPMODE_3D_GROUND_SCAN_PREPARE:
  			    	        setDisplayAngle(DISPANGLE_TOP);
  				        	if ((x >= 540.0f*this.m_ratio) && (x <= 605.0f*this.m_ratio) && (y >= 135.0f*this.m_ratio) && (y <= 200f*this.m_ratio)) {
	  			        		programSettings.setScanType(SCANTYPE_PARALLEL);
	  		                    findLayerById(1).spriteFactory.setPosition("CHECK", 550.0f * this.m_ratio, 145.0f * this.m_ratio);
  					    	} else if ((x >= 285.0f*this.m_ratio) && (x <= 350.0f*this.m_ratio) && (y >= 135.0f*this.m_ratio) && (y <= 200f*this.m_ratio)) {
	  				        	programSettings.setScanType(SCANTYPE_ZIGZAG);
	  				        	findLayerById(1).spriteFactory.setPosition("CHECK", 292.0f *this.m_ratio, 145.0f *this.m_ratio);
  					    	} else if ((x >= 410.0f*this.m_ratio) && (x <= 490.0f*this.m_ratio) && (y >= 225.0f*this.m_ratio) && (y <= 305f*this.m_ratio)) {
  	  				        	// Pre-decrement then clamp keeps the count in 1..50; a tap on
  	  				        	// minus at 1 gives 0, then 1 again.
  	  				        	if ((--this.rowsToSet) <= 1) this.rowsToSet = 1;
  	  				        	programSettings.setInitialRowsToSet(this.rowsToSet);
  					    	} else if ((x >= 600.0f*this.m_ratio) && (x <= 680.0f*this.m_ratio) && (y >= 225.0f*this.m_ratio) && (y <= 305f*this.m_ratio)) {
  		  				        if ((++this.rowsToSet) >= 50) this.rowsToSet = 50;
  					        	programSettings.setInitialRowsToSet(this.rowsToSet);
  					    	} else if ((x >= 410.0f*this.m_ratio) && (x <= 490.0f*this.m_ratio) && (y >= 325.0f*this.m_ratio) && (y <= 405f*this.m_ratio)) {
  	  				        	if ((--this.columnsToSet) <= 1) this.columnsToSet = 1;
  	  				        	programSettings.setInitialColumnsToSet(this.columnsToSet);
  				        	} else if ((x >= 600.0f*this.m_ratio) && (x <= 680.0f*this.m_ratio) && (y >= 325.0f*this.m_ratio) && (y <= 405f*this.m_ratio)) {
  					        	if ((++this.columnsToSet)>=50) this.columnsToSet = 50;
  				        		programSettings.setInitialColumnsToSet(this.columnsToSet);
  				        	} else if ((x >= 145.0f*this.m_ratio) && (x <= 935.0f*this.m_ratio) && (y >= 400.0f*this.m_ratio) && (y <= 510f*this.m_ratio)) {
	  				            Layer uiLayer = findLayerById(1);
	            				uiLayer.textFactory.setVisible("SDISP_1", false);
	            				uiLayer.textFactory.setVisible("SDISP_2", false);
	    	        			findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((!openMode)?"_L":""), false);
	    	        			findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((openMode)?"_L":""), true);
	    	        			findLayerById(0).spriteFactory.setVisible("SCN_" + languagePrefix, false);
	    	        			uiLayer.spriteFactory.setVisible("CHECK", false);
	    	        			// The cursor and direction reset before
	    	        			// DISPMODE_3D_GROUND_SCAN_REALTIME_PREPARE builds the empty mesh
	    	        			// for the chosen size.
	    	        			this.zigzagDirection = 1;
	    	        			this.currScanPlaceX = 0;
	    	        			this.currScanPlaceY = 0;
	    	        			setDisplayMode(DISPMODE_3D_GROUND_SCAN_REALTIME_PREPARE);
  				        	}
  			        		break;
  			        	// The left toolbar is 85 design units wide; from the top its segments are
  			        	// view angle, ground type, cell values, palette, grid toggle, and open or
  			        	// save.
  			        	case DISPMODE_VIEW_GRD:
  			        	case DISPMODE_3D_GROUND_SCAN_REALTIME:
  				        	if ((x >= 0.0f*this.m_ratio) && (x <= 85f*this.m_ratio) && (y >= 0.0f*this.m_ratio) && (y < 115f*this.m_ratio)) {
  				        		final AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
	  		                    builderSingle.setTitle(translationFactory.translate("pv_angle"));
	
		    	        		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
		    	        		arrayAdapter.add(translationFactory.translate("pv_top"));
		    	        		arrayAdapter.add(translationFactory.translate("pv_left_top"));
		    	        		arrayAdapter.add(translationFactory.translate("pv_right_top"));
			    	        	arrayAdapter.add(translationFactory.translate("pv_side"));
				        	    
		       	        	    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
		  		                    @Override
		  		                    public void onClick(DialogInterface dialog, int id) {
		  		        		    		// Rotation and pan reset so the chosen preset starts
		  		        		    		// centered.
		  		        		    		GlRenderer.this.xrot = 0.0f; 
		  		        		    		GlRenderer.this.yrot = 0.0f;
		  				        			GlRenderer.this.xtrans = 0.0f;
		  				        			GlRenderer.this.ytrans = 0.0f;
		  		        		    		switch (id) {
		  		        		    			case 0:
		  	  				        				setDisplayAngle(DISPANGLE_TOP);
		  		        		    				break;
		  		        		    			case 1:
		  	  				        				setDisplayAngle(DISPANGLE_LEFT_TOP);
		  		        		    				break;
		  		        		    			case 2:
		  	  				        				setDisplayAngle(DISPANGLE_RIGHT_TOP);
		  		        		    				break;
		  		        		    			case 3:
		  	  				        				setDisplayAngle(DISPANGLE_SIDE);
		  		        		    				break;
		  		        		    		}
  		        		    					drawScales = false;
		  		                    }
		       	        	    });
		       	        	    builderSingle.show();
  				        	} else if (grdFile!=null && (x >= 0.0f*this.m_ratio) && (x <= 85f*this.m_ratio) && (y >= 115f*this.m_ratio) && (y < 215f*this.m_ratio)) {
	  				        	// A second tap while scales are shown hides them instead of asking
	  				        	// again.
	  				        	if(!drawScales) {
			  				        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
				  		                builderSingle.setTitle(translationFactory.translate("st_type"));
					    	        	
			    	        		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
			    	        		arrayAdapter.add(translationFactory.translate("st_notr"));
			    	        		arrayAdapter.add(translationFactory.translate("st_beton"));
			    	        		arrayAdapter.add(translationFactory.translate("st_mil"));
			    	        		arrayAdapter.add(translationFactory.translate("st_kumlu"));
			    	        		arrayAdapter.add(translationFactory.translate("st_killi"));
			    	        		arrayAdapter.add(translationFactory.translate("st_hafif_mineralli"));
			    	        		arrayAdapter.add(translationFactory.translate("st_yuksek_mineralli"));
			    	        		arrayAdapter.add(translationFactory.translate("st_tasli"));
			    	        		arrayAdapter.add(translationFactory.translate("st_tatli_su"));
			    	        		arrayAdapter.add(translationFactory.translate("st_tuzlu_su"));
	    	        				arrayAdapter.add(translationFactory.translate("st_kar"));
	    	        				arrayAdapter.add(translationFactory.translate("st_donmus_toprak"));
	    	        				arrayAdapter.add(translationFactory.translate("st_komur"));
	    	        				arrayAdapter.add(translationFactory.translate("st_granit"));
	    	        				arrayAdapter.add(translationFactory.translate("st_tuz"));

					        	    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					                    @Override
					                    public void onClick(DialogInterface dialog, int id) {
					        		    		switch (id) {
					    	        				case 0:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_NEUTRAL);
					    	        					break;
					    	        				case 1:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_CONCRETE);
					    	        					break;
					    	        				case 2:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_SILT);
					    	        					break;
					    	        				case 3:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_SANDY);
					    	        					break;
					    	        				case 4:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_CLAY);
					    	        					break;
					    	        				case 5:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_LIGHT_MINERAL);
					    	        					break;
					    	        				case 6:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_DENSE_MINERAL);
					    	        					break;
					    	        				case 7:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_ROCKY);
					    	        					break;
					    	        				case 8:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_FRESH_WATER);
					    	        					break;
					    	        				case 9:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_SALT_WATER);
					    	        					break;
					    	        				case 10:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_SNOW);
					    	        					break;
					    	        				case 11:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_FROZEN_SOIL);
					    	        					break;
					    	        				case 12:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_COAL);
					    	        					break;
					    	        				case 13:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_GRANITE);
					    	        					break;
					    	        				case 14:
					    	        					grdFile.setGroundType(GRDFileContents.GROUNDTYPE_SALT);
					    	        					break;
					        		    		}
					        		    		drawScales = true;
					        		    		dataVisible = false;
					        		    		// Depth values are computed for the chosen ground
					        		    		// type before drawScales shows them through
					        		    		// getDepthValue.
					        		    		grdFile.calculateDepthValues();
					        		    		if (!gridVisible)
					        		    			gridVisible = true;
					                    }
					        	    });
					        	    builderSingle.show();
	  				        		} else {
	  				        			drawScales = false;
	  				        		}
				        	} else if ((x >= 0.0f*this.m_ratio) && (x <= 85f*this.m_ratio) && (y >= 215f*this.m_ratio) && (y < 320f*this.m_ratio)) {
			    	        	// Cell values and depth labels never show together: turning values
			    	        	// on hides the scales.
			    	        	if (dataVisible == false) {
				    	        	dataVisible = true;
				    	        	drawScales = false;
				    	        	
				    	        	if (!gridVisible)
	  	              		    			gridVisible = true;
			    	        	} else {
			    	        		dataVisible = false;
			    	        	}
				        	} else if ((x >= 0.0f*this.m_ratio) && (x <= 85f*this.m_ratio) && (y >= 320f*this.m_ratio) && (y < 420f*this.m_ratio)) {
	
		        	            AlertDialog.Builder builderColorDialog = new AlertDialog.Builder(context);
	  		                    builderColorDialog.setTitle(translationFactory.translate("ct_palette"));
		        	        	
		    	        		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
				    	        arrayAdapter.add(translationFactory.translate("ct_default"));
				    	        arrayAdapter.add(translationFactory.translate("ct_hot"));
				    	        arrayAdapter.add(translationFactory.translate("ct_rainbow"));
				    	        arrayAdapter.add(translationFactory.translate("ct_jet"));
				        	    
		       	        	    builderColorDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
		  		                    @Override
		  		                    public void onClick(DialogInterface dialog, int id) {
		  		                    	// All six backgrounds are hidden first, so only the one
		  		                    	// matching the new palette and openMode stays visible.
		  		                    	canAskToReduceInterpolationLevel = false;
		  		                    	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_DF", false);
		  		                    	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_RB", false);
		  		                    	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_HO", false);
		  		                    	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_DF_L", false);
		  		                    	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_RB_L", false);
		  		                    	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_HO_L", false);
		  		        		    	
		  		        		    	switch (id) {
		  		        		    		case 0:
		  	    		                    	GlRenderer.this.colorFactory = new DefaultColorFactory();
		  	    		                    	if (openMode)
		  	    		                    		findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_DF_L", true);
		  	    		                    	else 
		  	    		                    		findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_DF", true);
		  	    		                    	gridModePrefix = "DF";
		  		        		    			break;
  								            case 1:
  	                                            GlRenderer.this.colorFactory = new HotColorFactory();
	  	                                        if (openMode)
	  	                                        	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_HO_L", true);
	  	                                        else 
	  	                                        	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_HO", true);
		  	    		                    	gridModePrefix = "HO";
	                                         	break;
  								            case 2:
  	                                            GlRenderer.this.colorFactory = new RainbowColorFactory();
	  	                                        if (openMode)
	  	                                        	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_RB_L", true);
	  	                                        else 
	  	                                        	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_RB", true);
		  	    		                    	gridModePrefix = "RB";
	                                         	break;
		  				                    // This choice sets the same factory and background as
		  				                    // the first option.
		  				                    case 3:
	  	  	                                    GlRenderer.this.colorFactory = new DefaultColorFactory();
  		  	                                    if (openMode)
  		  	                                    	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_DF_L", true);
  		  	                                    else 
  		  	                                    	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_DF", true);
		  	    		                    	gridModePrefix = "DF";
 			                                 	break;
		  		                    	}
		                            	// VIEW_GRD_OPEN reloads fileNameToOpen through prepareGrid
		                            	// and recolors every vertex with the new factory.
		                            	setDisplayMode(DISPMODE_VIEW_GRD_OPEN);
		  		                    }
		       	        	    });
		       	        	    builderColorDialog.show();
		                    } else if ((x >= 0.0f*this.m_ratio) && (x <= 85f*this.m_ratio) && (y >= 515.0f*this.m_ratio)) {
	    			        	// In file view this button opens another file; after a scan it
	    			        	// saves the grid instead.
	    			        	if (openMode) {
			                    	Intent intent = new Intent(context, ListFilesActivity.class);
			                    	intent.putExtra("lang", languagePrefix);
			                        ((Activity)context).startActivityForResult(intent, REQUEST_CODE_OPENFILE);	
	    			        	} else {
				    		    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
				    		    	builder.setTitle(translationFactory.translate("label_enter_name"));
				
				    		    	// Set up the input
				    		    	final EditText input = new EditText(context);
				    		    	input.setInputType(InputType.TYPE_CLASS_TEXT);
				    		    	builder.setView(input);
				    		    	
				    		    	// Set up the buttons
				    		    	builder.setPositiveButton(translationFactory.translate("ok_title"), new DialogInterface.OnClickListener() { 
				    		    	    @Override
				    		    	    public void onClick(DialogInterface dialog, int which) {
				    			    		// Files go to a "3DGroundMonitoring" folder under
				    			    		// public Downloads; when the folder can neither be
				    			    		// found nor created, only a message is shown.
				    			    		File targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"3DGroundMonitoring");
				    			    		if (!targetDir.exists() && !targetDir.mkdirs()) {
				    			    		    displayMessage(translationFactory.translate("bt_basefolder"));
				    			    		} else {
				    			    			String fileName = targetDir.toString() + "/" + input.getText().toString();
				    			    			// The typed name gets a ".grd" extension and the
				    			    			// grid is prepared again for display.
				    			    			grdFile.saveFile(fileName + ".grd");
				        						prepareNext(DISPMODE_VIEW_GRD_PREPARE);
				    			        		displayMessage(translationFactory.translate("label_success_save"));
				    			    		}
				    		    	    }});
				    		    	builder.setNegativeButton(translationFactory.translate("cancel"), new DialogInterface.OnClickListener() {
				    		    	    @Override
				    		    	    public void onClick(DialogInterface dialog, int which) {
				    		    	        dialog.cancel();
				    		    	    }});
				
				    		    	builder.show();	    	
	    			        	}
				        	} else if ((x >= 0.0f*this.m_ratio) && (x <= 85f*this.m_ratio) && (y >= 420f*this.m_ratio) && (y <= 515f*this.m_ratio)) {
			        	      	// Toggles the grid lines and their labels together.
			        	      	gridVisible = !gridVisible;
				        	}
			        		break;
				        case DISPMODE_LIVE_SCAN:
				        	// The pause button swaps the play and pause backgrounds and flips
				        	// canContinueLiveScan, which makes processBytes drop or accept
				        	// incoming data.
				        	if ((x >= 0.0f*this.m_ratio) && (x <= 115f*this.m_ratio) && (y >= 260.0f*this.m_ratio) && (y <= 380f*this.m_ratio)) {
					        	if (canContinueLiveScan) {
					        		findLayerById(0).spriteFactory.setVisible("LIVERSCNBACKGROUND", false);
					        		findLayerById(0).spriteFactory.setVisible("LIVERSCNBACKGROUNDPLY", true);
					        		canContinueLiveScan = false;
					        	} else {
					        		findLayerById(0).spriteFactory.setVisible("LIVERSCNBACKGROUND", true);
					        		findLayerById(0).spriteFactory.setVisible("LIVERSCNBACKGROUNDPLY", false);
					        		canContinueLiveScan = true;
					        	}
					        }		        
					        handleRealTimeColors();
				        	break;
				        case DISPMODE_VIEW_GRD_PREPARE:
				        	// The cancel button of the progress dialog pauses preparation behind a
				        	// confirmation dialog; the cursor keeps its place.
				        	if ((x >= 470.0f*this.m_ratio) && (x <= 470.0f*this.m_ratio + 163.0f*this.m_ratio) && (y >= 400.0f*this.m_ratio) && (y <= 400.0f*this.m_ratio + 55.0f*this.m_ratio)) {
			        			findLayerById(2).spriteFactory.setVisible("OPEN_" + languagePrefix, false);
			            		findLayerById(30).spriteFactory.setVisible("PROGRESS1", false);
			            		findLayerById(30).spriteFactory.setVisible("CONFIRM_" + languagePrefix, true);
			            		setDisplayMode(DISPMODE_VIEW_GRD_PREPARE_CANCEL);
				        	}
				        	break;
				        case DISPMODE_VIEW_GRD_PREPARE_CANCEL:
				        	// The left confirmation button abandons the grid and returns to the
				        	// menu; the right one resumes preparation where it stopped.
				        	if ((x >= (int)(370.0f*this.m_ratio)) && (x <= ((int)(370.0f*this.m_ratio) + (int)(163.0f*this.m_ratio))) && (y >= (int)(390.0f*this.m_ratio)) && (y <= ((int)(390.0f*this.m_ratio) + (int)(55.0f*this.m_ratio)))) {
			            		findLayerById(30).spriteFactory.setVisible("CONFIRM_" + languagePrefix, false);
				            	findLayerById(0).spriteFactory.setVisible("MAINMENU_" + languagePrefix, true);
				                findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix, false);
				                findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + "_L", false);
				    	        setDisplayMode(DISPMODE_MENU);
				        	} else if ((x >= (int)(570.0f*this.m_ratio)) && (x <= ((int)(570.0f*this.m_ratio) + (int)(163.0f*this.m_ratio))) && (y >= (int)(390.0f*this.m_ratio)) && (y <= ((int)(390.0f*this.m_ratio) + (int)(55.0f*this.m_ratio)))) {
			            		findLayerById(2).spriteFactory.setVisible("OPEN_" + languagePrefix, true);
			            		findLayerById(30).spriteFactory.setVisible("PROGRESS1", true);
			            		findLayerById(30).spriteFactory.setVisible("CONFIRM_" + languagePrefix, false);
				    	        setDisplayMode(DISPMODE_VIEW_GRD_PREPARE);
				        	}
				        	break;
				        // Any tap closes the error overlay and continues preparing with whatever
				        // grdFile holds.
				        case DISPMODE_VIEW_GRD_PREPARE_ERROR:
			            	findLayerById(30).spriteFactory.setVisible("ERROR_" + languagePrefix, false);
			            	errorMode = false;
			    	        setDisplayMode(DISPMODE_VIEW_GRD_PREPARE);
				        	break;
					    case DISPMODE_VIEW_GRD_EXTRA_PREPARE_NEXT:
				        	if ((x >= 470.0f*this.m_ratio) && (x <= 470.0f*this.m_ratio + 163.0f*this.m_ratio) && (y >= 400.0f*this.m_ratio) && (y <= 400.0f*this.m_ratio + 55.0f*this.m_ratio)) {
			        			findLayerById(2).spriteFactory.setVisible("OPEN_" + languagePrefix, false);
			            		findLayerById(30).spriteFactory.setVisible("PROGRESS1", false);
			            		findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((!openMode)?"_L":""), false);
			    	        	findLayerById(0).spriteFactory.setVisible("GRDBACKGROUND_" + gridModePrefix + ((openMode)?"_L":""), true);
			
			    	        	// Replacing layer 1 with a new Layer(1) drops all its sprites and
			    	        	// texts; prepareRatioDisplay then adds back the two numeric
			    	        	// labels.
			    	        	for (int i=0; i<layers.size(); i++) {
			    	        		if (layers.get(i).id == 1) {
			    	        			layers.set(i, new Layer(1)); //reset layer
			    	        			break;
			    	        		}
			    	        	}
			    	        	prepareRatioDisplay();
			    	        	setDisplayMode(DISPMODE_VIEW_GRD);
				        	}
				        	break;
                }
                break;
        }
            
        return true;
    }

    /**
     * Each call makes a new player that releases itself when playback ends, so overlapping beeps
     * do not leak players.
     */
    protected void beep() {
    	MediaPlayer mp = MediaPlayer.create(context, R.raw.beep);
    	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    	    @Override
    	    public void onCompletion(MediaPlayer mp) {
    	        mp.release();
    	    }
    	});
		mp.start();	    
	}

	/**
	 * Shows the scan-finished toast and a save question on the main looper; every answer ends in
	 * prepareNext(DISPMODE_VIEW_GRD_PREPARE) so the finished grid is prepared for viewing.
	 */
	private void displayFinishMessage() {
		if (!finishMessageDisplayed) {
			finishMessageDisplayed = true;
			
	        Handler mHandler = new Handler(context.getMainLooper());
	        mHandler.post(new Runnable(){
	               public void run() {
	           			displayMessage(translationFactory.translate("label_scanning_finished"));
	           			
	           			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                    builder.setMessage(translationFactory.translate("question_save"))
	                           .setPositiveButton(translationFactory.translate("yes"), new DialogInterface.OnClickListener() {
	                        	   @Override
	                               public void onClick(DialogInterface dialog, int which) {
	                                   AlertDialog.Builder buildernew = new AlertDialog.Builder(context);
	                                   buildernew.setTitle(translationFactory.translate("label_enter_name"));

	                                   final EditText input = new EditText(context);
	                                   input.setInputType(InputType.TYPE_CLASS_TEXT);
	                                   buildernew.setView(input).setCancelable(true).setPositiveButton(translationFactory.translate("ok_title"),
	                            		   new DialogInterface.OnClickListener() {
	                                           public void onClick(DialogInterface dialog,int id) {
	                                        	   	// Only this branch clears the flag, so the next
	                                        	   	// finished scan can show the dialog again.
	                                        	   	finishMessageDisplayed = false;
	                           			    		File targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"3DGroundMonitoring");
	                           			    		if (!targetDir.exists() && !targetDir.mkdirs()) {
	                           			    		    displayMessage(translationFactory.translate("bt_basefolder"));
		                           			    		prepareNext( DISPMODE_VIEW_GRD_PREPARE);
	                           			    		} else {
	                           			    			String fileName = targetDir.toString() + "/" + input.getText().toString();
	                           			    			grdFile.saveFile(fileName + ".grd");
	                           			    			// Here the file is saved before interpolation runs.
	                           			    			if (!grdFile.isInterpolated()) {
	                           			    				grdFile.interpolateResult();
	                           			    			}
	                   	                        		displayMessage(translationFactory.translate("label_success_save"));
	                           			    			prepareNext(DISPMODE_VIEW_GRD_PREPARE);
	                           			    		}
	                                           }
	                                       });
                                     	    buildernew.setNegativeButton(translationFactory.translate("cancel"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                            	    dialog.dismiss();
	             		                    		// Declining to name the file skips the save but
	             		                    		// still interpolates before preparing.
	             		                    		if (!grdFile.isInterpolated()) {
	             		                    			grdFile.interpolateResult();
	             		                    		}
	                                            	prepareNext(DISPMODE_VIEW_GRD_PREPARE);
                                                }});
                                     	    buildernew.create().show();
	                               }
	                           })
	                           .setNegativeButton(translationFactory.translate("no"), new DialogInterface.OnClickListener() {
	                               public void onClick(DialogInterface dialog, int id) {
	                            	   prepareNext(DISPMODE_VIEW_GRD_PREPARE);
	                               }
	                           });
	                    builder.create().show();
	               }
	        });        
		}
	}
	
	/**
	 * Toasts are posted to the main looper so the reader thread, the GL thread and dialog
	 * callbacks can all call this.
	 */
	protected void displayMessage(final String message) {
        Handler mHandler = new Handler(context.getMainLooper());
        mHandler.post(new Runnable(){
           @Override
           public void run() {
       			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
           }
        }); 
	}

	/**
	 * Runs every frame of a realtime ground scan: writes queued readings into the grid at the scan
	 * cursor, moves the cursor by scan type, then rebuilds the mesh colors, heights, grid-line
	 * vertices and percentages.
	 */
	private void handleGroundColors() {
        int red, green, blue;
        float depth;

        // One frame after the last cell is filled: drops any extra readings, stops the reader loop
        // and offers to save.
        if (finishAtNext) {
        	finishAtNext = false;
        	dataStack = new Vector<Integer>();
			stopWorker = true;
			displayFinishMessage();
		}
		else if (dataStack.size() != 0) {
			// Held while draining because the reader thread appends to dataStack under the same
			// lock.
			dataLock.lock();
			for (int r = 0; r < dataStack.size(); r++) {
    			int data = dataStack.get(r);
    			// Cells fill from the far corner: with 3 rows and 2 columns the first reading goes
    			// to row 2, column 1, and in parallel mode the second to row 1, column 1.
    			grdFile.setRowItem((rowsToSet - currScanPlaceY - 1), (columnsToSet - currScanPlaceX - 1), data);
    			// Parallel always moves forward; zigzag moves backward in odd columns.
    			zigzagDirection = (scanType == SCANTYPE_PARALLEL) ? 1 : (((currScanPlaceX % 2) == 1) ? -1 : 1);
    		
    			currScanPlaceY += zigzagDirection;
    			// Parallel scan: past the last row the cursor returns to row 0 of the next column,
    			// and past the last column the scan is marked finished.
    			if (currScanPlaceY >= rowsToSet && scanType == SCANTYPE_PARALLEL) {
    				currScanPlaceY = 0;
    				currScanPlaceX++;
    				if (currScanPlaceX >= columnsToSet) {
    					finishAtNext = true;
    				}
    			}
    			if (scanType == SCANTYPE_ZIGZAG) {
    				// Zigzag scan: leaving the rows moves to the next column and puts the cursor
    				// back on the edge it left; with 3 rows column 0 runs 0, 1, 2, the cursor then
    				// sits at row 2 of column 1, runs 2, 1, 0, and the next column starts at row
    				// 0.
    				if (currScanPlaceY >= rowsToSet || currScanPlaceY < 0) {
    					currScanPlaceX++;
						if (currScanPlaceY >= rowsToSet)
							currScanPlaceY--;
						else
							currScanPlaceY=0;
						if (currScanPlaceX >= columnsToSet) {
							finishAtNext = true;
						}
    					zigzagDirection *= -1;
    				}
    			}
			}
            // A new empty queue replaces the drained one while the lock is still held.
            dataStack = new Vector<Integer>();            
            dataLock.unlock();

            float [] r_colors = new float[grdFile.getImpactCount() * grdFile.getScanLineOrder() * 4];
            float [] r_colors_grd = new float[(grdFile.getImpactCountIntact()+1) * (grdFile.getScanLineOrderIntact()+1) * 4];
    		float [] r_vertex_buffer_data = new float[grdFile.getImpactCount() * grdFile.getScanLineOrder() * 3];
    		float [] r_vertex_buffer_data_grd = new float[(grdFile.getImpactCountIntact()+1) * (grdFile.getScanLineOrderIntact()+1) * 3];
            numReds=0;
            numGreens=0;
            numBlues=0;
            numYellows=0;
            numCyans=0;
    		// Grid-line points divide by the cell count rather than count - 1, so n cells span -1
    		// to 1; 4 columns give x = -1, -0.5, 0, 0.5, 1.
    		for (int j=0; j<grdFile.getImpactCountIntact()+1; j++) {
    		  for (int i=0; i<grdFile.getScanLineOrderIntact()+1; i++) {
    	        r_vertex_buffer_data_grd[ ((grdFile.getScanLineOrderIntact()+1)*j + i)*3 + 0] = -1.0f + (i)*(2.0f/(grdFile.getScanLineOrderIntact()));
    	        r_vertex_buffer_data_grd[ ((grdFile.getScanLineOrderIntact()+1)*j + i)*3 + 1] = 1.0f  - (j)*(2.0f/(grdFile.getImpactCountIntact()));
    	        r_vertex_buffer_data_grd[ ((grdFile.getScanLineOrderIntact()+1)*j + i)*3 + 2] = 0.0f;

    	        r_colors_grd[ ((grdFile.getScanLineOrderIntact()+1)*j + i)*4 + 0] = 255f;
    	        r_colors_grd[ ((grdFile.getScanLineOrderIntact()+1)*j + i)*4 + 1] = 255f;
    	        r_colors_grd[ ((grdFile.getScanLineOrderIntact()+1)*j + i)*4 + 2] = 255f;
    	        r_colors_grd[ ((grdFile.getScanLineOrderIntact()+1)*j + i)*4 + 3] = 1.0f;
    		  }
    		}

    		int c = 0;
		    for (int j=0; j<grdFile.getImpactCount(); j++) {
				for (int i=0; i<grdFile.getScanLineOrder(); i++) {
					float v = grdFile.getZIntact(j, i);
					// While the scan runs, colors use statistics of only the readings received so
					// far; on the final pass they use the whole grid's minimum, maximum and
					// average.
					if (finishAtNext)
						c = calculateColorChange(v, this.colorFactory, grdFile.getMinValue(), grdFile.getMaxValue(), grdFile.getTotalValue(false) / (grdFile.getImpactCount()*grdFile.getScanLineOrder()));
					else
						c = calculateColorChange(v, this.colorFactory, grdFile.getRealMinValue(), grdFile.getRealMaxValue(), grdFile.getRealTotalValue() / grdFile.getRealTotalItems());
		            red = Color.red(c);
		            green = Color.green(c);
		            blue = Color.blue(c);

		            // Height is the stored Z value times 3, the same exaggeration as the file
		            // view.
		            depth = grdFile.getZValue(j, i, false) * 3.0f;
		            r_vertex_buffer_data[ (grdFile.getScanLineOrder()*j + i)*3 + 0] = -1.0f + i*(2.0f/(grdFile.getScanLineOrder()-1));
		            r_vertex_buffer_data[ (grdFile.getScanLineOrder()*j + i)*3 + 1] = 1.0f  - j*(2.0f/(grdFile.getImpactCount()-1));
			    	r_vertex_buffer_data[ (grdFile.getScanLineOrder()*j + i)*3 + 2] = depth;
			    	
			        r_colors[ (grdFile.getScanLineOrder()*j + i)*4 + 0] = (float) red/255f;
			        r_colors[ (grdFile.getScanLineOrder()*j + i)*4 + 1] = (float) green/255f;
			        r_colors[ (grdFile.getScanLineOrder()*j + i)*4 + 2] = (float) blue/255f;
			        r_colors[ (grdFile.getScanLineOrder()*j + i)*4 + 3] = 1.0f;
            	}
    		}
    		

    		// The counters were reset before this pass, so the percentages describe the current
    		// grid only.
    		ratio1 = new DecimalFormat("##.#").format(((float)this.numReds 	 / ((float)grdFile.getScanLineOrder()*grdFile.getImpactCount())) * 100f) + "%";
    		ratio2 = new DecimalFormat("##.#").format(((float)this.numYellows / ((float)grdFile.getScanLineOrder()*grdFile.getImpactCount())) * 100f) + "%";
    		ratio3 = new DecimalFormat("##.#").format(((float)this.numGreens  / ((float)grdFile.getScanLineOrder()*grdFile.getImpactCount())) * 100f) + "%";
    		ratio4 = new DecimalFormat("##.#").format(((float)this.numCyans   / ((float)grdFile.getScanLineOrder()*grdFile.getImpactCount())) * 100f) + "%";
    		ratio5 = new DecimalFormat("##.#").format(((float)this.numBlues   / ((float)grdFile.getScanLineOrder()*grdFile.getImpactCount())) * 100f) + "%";

    		// New direct buffers each pass; the draw code reads whichever buffers these fields
    		// hold.
    		ByteBuffer cbb = ByteBuffer.allocateDirect(r_colors.length * 4);
    		cbb.order(ByteOrder.nativeOrder());
    		colorBuffer = cbb.asFloatBuffer();
    		colorBuffer.put(r_colors);
    		colorBuffer.position(0);

    		ByteBuffer vbb = ByteBuffer.allocateDirect(r_vertex_buffer_data.length * 4);
    		vbb.order(ByteOrder.nativeOrder());
    		vertexBuffer = vbb.asFloatBuffer();
    		vertexBuffer.put(r_vertex_buffer_data);
    		vertexBuffer.position(0);

    		vbb = ByteBuffer.allocateDirect(r_vertex_buffer_data_grd.length * 4);
    		vbb.order(ByteOrder.nativeOrder());
    		vertexBufferLines = vbb.asFloatBuffer();
    		vertexBufferLines.put(r_vertex_buffer_data_grd);
    		vertexBufferLines.position(0);
		}
	}   
 
	/**
	 * Hides every sprite and text and stops every clip on all layers; used when the loading screen
	 * comes back.
	 */
	private void invisibleAllTextures() {
		for (int i=0; i<layers.size(); i++) {
			layers.get(i).spriteFactory.invisibleAll();
			layers.get(i).textFactory.invisibleAll();
			layers.get(i).movieClipFactory.stopAll();
		}
	}

	/**
	 * A file name that exists on the filesystem is loaded as given, any other gets the "ui/"
	 * prefix; the sprite is built immediately with the GL handle and registered under id in the
	 * given layer.
	 */
	private void addSpriteToLayer(int layer, String id, String fileName,
			int width, int height, int left, int top, GL10 gl, boolean visible) {
        Sprite sprite = null;

		File fls = new File(fileName);
		if (!fls.exists())
			sprite = new Sprite("ui/" + fileName, width, height, gl, context, m_height);
		else
			sprite = new Sprite(fileName, width, height, gl, context, m_height);
			
		sprite.setPosition(left, top);
		findLayerById(layer).spriteFactory.add(id, sprite);
		findLayerById(layer).spriteFactory.setVisible(id, visible);
	}

	
	/**
     * Initialize the textures.
     */
    private void createTextures(GL10 gl) {
    	//BACKGROUND LAYER
    	addSpriteToLayer(0, "LOADINGFIRST", "ui0_tr.jpg", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, gl, true);		
    	addTextureToLoad(0, "MAINMENU_" + languagePrefix, "main_" + languagePrefix +".png", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);
        addTextureToLoad(0, "GRDBACKGROUND_DF", "grd_df.jpg", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);
    	addTextureToLoad(0, "GRDBACKGROUND_RB", "grd_rb.jpg", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);
    	addTextureToLoad(0, "GRDBACKGROUND_HO", "grd_ho.jpg", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);
    	addTextureToLoad(0, "GRDBACKGROUND_DF_L", "grd_df_l.jpg", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);
    	addTextureToLoad(0, "GRDBACKGROUND_RB_L", "grd_rb_l.jpg", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);
    	addTextureToLoad(0, "GRDBACKGROUND_HO_L", "grd_ho_l.jpg", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);
    	addTextureToLoad(0, "LIVERSCNBACKGROUND", "livescan.jpg", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);
    	addTextureToLoad(0, "LIVERSCNBACKGROUNDPLY", "livescanply.jpg", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);

    	//UI ELEMENTS LAYER
    	addTextureToLoad(1, "CHECK", "check.jpg", (int)(64.0f*this.m_ratio), (int)(64.0f*this.m_ratio), 0, 0, false);
    	addTextureToLoad(0, "SCN_" + languagePrefix, "scn_" + languagePrefix +".jpg", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);
    	addTextureToLoad(2, "OPEN_" + languagePrefix, "dlg_open_" + languagePrefix + ".png", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);
    	addTextureToLoad(30, "CONFIRM_" + languagePrefix, "dlg_confirm_" + languagePrefix + ".png", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);

    	//ASYNC PROGRESS LAYER
    	addTextureToLoad(30, "PROGRESS1", "progress.png", (int)(1.0f*this.m_ratio), (int)(22.0f*this.m_ratio), (int)(322.0f*this.m_ratio), (int)(246*this.m_ratio), false);
    	addTextureToLoad(30, "ERROR_" + languagePrefix, "dialog_error_" + languagePrefix + ".png", (int)(1100.0f*this.m_ratio), (int)(644.0f*this.m_ratio), 0, 0, false);

    	prepareRatioDisplay();
    
    	// The count is fixed here, so textures queued after this call are never loaded.
    	textureCountToLoad = texturesToLoad.size();
    }

	/**
	 * Adds the two numeric row and column labels to layer 1 beside the plus and minus buttons,
	 * hidden until scan setup shows them.
	 */
	private void prepareRatioDisplay() {
    	Layer uiLayer = findLayerById(1);
    	uiLayer.textFactory.add("SDISP_1", new Text("0", gl, context, m_ratio, m_height, "ui_charw_"));
    	uiLayer.textFactory.setPosition("SDISP_1", m_ratio * 535.0f, 250.0f * this.m_ratio);
    	uiLayer.textFactory.setScale("SDISP_1", 0.9f);
    	uiLayer.textFactory.setVisible("SDISP_1", false);
    	
    	uiLayer.textFactory.add("SDISP_2", new Text("0", gl, context, m_ratio, m_height, "ui_charw_"));
    	uiLayer.textFactory.setPosition("SDISP_2", m_ratio * 535.0f, 360.0f * this.m_ratio);
    	uiLayer.textFactory.setScale("SDISP_2", 0.9f);
    	uiLayer.textFactory.setVisible("SDISP_2", false);
	}

	private void addTextureToLoad(int layer, String id, String fileName,
			int width, int height, int posx, int posy, boolean visible) {
		texturesToLoad.add(new TextureToLoad(layer, id, fileName, width, height, posx, posy, visible));
	}

	/**
	 * Linear search over the few layers; returns null for an unknown id, and callers use the
	 * result directly.
	 */
	private Layer findLayerById(int id) {
		for (int i=0; i<layers.size(); i++) {
			if (layers.get(i).id == id)
				return layers.get(i);
		}
		return null;
	}

	/**
	 * Swap sort by ascending id, quadratic but cheap for five layers; runs every frame before
	 * drawing so lower ids always draw first.
	 */
	public void sortLayers() {
		for (int i=0; i<layers.size(); i++) {
			for (int j = i+1; j<layers.size(); j++) {
		        if (layers.get(i).id > layers.get(j).id) {
		        	Layer l = layers.get(i);
		        	layers.set(i, layers.get(j));
		        	layers.set(j, l);
		        }
			}
		}
	}

	public GL10 getGl() {
		return gl;
	}
	
	/**
	 * Layers 0, 1, 2, 30 and 900, the ids used throughout this class.
	 */
	private void zeroLayers() {
		layers = new Vector<Layer>();
        layers.add(new Layer(0));
    	layers.add(new Layer(1));
        layers.add(new Layer(2));    	
    	layers.add(new Layer(30));
    	layers.add(new Layer(900));
	}
  
    /**
     * Modal dialog telling the user no Bluetooth device is connected.
     */
    public void displayBluetoothMessage() {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(translationFactory.translate("error"));
 	    alertDialog.setMessage(translationFactory.translate("bluetooth_notconnected"));
	    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, translationFactory.translate("ok_title"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	    	}
	    });
	    alertDialog.show(); 
    }
   
    /**
     * Maps a reading to a palette color and counts it in one band. Float.MIN_VALUE marks a cell
     * without a reading. A range wider than 6 maps onto 60 steps, the lower half from minD to
     * average and the upper half from average to maxD; a narrower range colors by integer distance
     * from the rounded average. Readings outside the mapped steps get 0, fully transparent, and
     * are not counted.
     */
    public int calculateColorChange(float v, IColorFactory colorFactory, float minD, float maxD, float average) {
        int c;
	    // The smallest positive float marks an empty cell; it gets the neutral grey and no band
	    // count.
	    if (v == Float.MIN_VALUE) {
	    	c = Color.rgb(118, 118, 118);
	    } else {
            // Both halves of the test below reduce to maxD - minD > 6; with minD 100 and maxD 104
            // neither holds, so the narrow branch is used.
            float dangerUp = minD + 6.0f;
    	    float dangerDown = maxD - 6.0f;
    	    if ((maxD > dangerUp) || (minD < dangerDown)) {
    	    	// Wide value range: map the reading onto 60 color steps around the average
		    	float len = 30.0f / (average + 0.001f - minD);
                float val = (v - minD) * len;
                if (v > average) {
                    len = 30.0f / (maxD + 0.001f - average);
                    val = 30.0f + (v - average) * len;
                }
	            // Steps 0–11 count as blue, 12–23 cyan, 24–35 green, 36–47 yellow and 48–59 red,
	            // each band walking through its twelve factory colors.
	            switch ((int)Math.floor(val)) {
	            	case 0:
	            		numBlues++;
	            		return colorFactory.getColor11();
	            	case 1:
	            		numBlues++;
	            		return colorFactory.getColor12();
	            	case 2:
	            		numBlues++;
	            		return colorFactory.getColor13();
	            	case 3:
	            		numBlues++;
	            		return colorFactory.getColor14();
	            	case 4:
	            		numBlues++;
	            		return colorFactory.getColor15();
	            	case 5:
	            		numBlues++;
	            		return colorFactory.getColor16();
	            	case 6:
	            		numBlues++;
	            		return colorFactory.getColor17();
	            	case 7:
	            		numBlues++;
	            		return colorFactory.getColor18();
	            	case 8:
	            		numBlues++;
	            		return colorFactory.getColor19();
	            	case 9:
	            		numBlues++;
	            		return colorFactory.getColor1A();
	            	case 10:
	            		numBlues++;
	            		return colorFactory.getColor1B();
	            	case 11:
	            		numBlues++;
	            		return colorFactory.getColor1C();
	            	case 12:
	            		numCyans++;
	            		return colorFactory.getColor21();
	            	case 13:
	            		numCyans++;
	            		return colorFactory.getColor22();
	            	case 14:
	            		numCyans++;
	            		return colorFactory.getColor23();
	            	case 15:
	            		numCyans++;
	            		return colorFactory.getColor24();
	            	case 16:
	            		numCyans++;
	            		return colorFactory.getColor25();
	            	case 17:
	            		numCyans++;
	            		return colorFactory.getColor26();
	            	case 18:
	            		numCyans++;
	            		return colorFactory.getColor27();
	            	case 19:
	            		numCyans++;
	            		return colorFactory.getColor28();
	            	case 20:
	            		numCyans++;
	            		return colorFactory.getColor29();
	            	case 21:
	            		numCyans++;
	            		return colorFactory.getColor2A();
	            	case 22:
	            		numCyans++;
	            		return colorFactory.getColor2B();
	            	case 23:
	            		numCyans++;
	            		return colorFactory.getColor2C();
	            	case 24:
	            		numGreens++;
	            		return colorFactory.getColor31();
	            	case 25:
	            		numGreens++;
	            		return colorFactory.getColor32();
	            	case 26:
	            		numGreens++;
	            		return colorFactory.getColor33();
	            	case 27:
	            		numGreens++;
	            		return colorFactory.getColor34();
	            	case 28:
	            		numGreens++;
	            		return colorFactory.getColor35();
	            	case 29:
	            		numGreens++;
	            		return colorFactory.getColor36();
	            	case 30:
	            		numGreens++;
	            		return colorFactory.getColor37();
	            	case 31:
	            		numGreens++;
	            		return colorFactory.getColor38();
	            	case 32:
	            		numGreens++;
	            		return colorFactory.getColor39();
	            	case 33:
	            		numGreens++;
	            		return colorFactory.getColor3A();
	            	case 34:
	            		numGreens++;
	            		return colorFactory.getColor3B();
	            	case 35:
	            		numGreens++;
	            		return colorFactory.getColor3C();
	            	case 36:
	            		numYellows++;
	            		return colorFactory.getColor41();
	            	case 37:
	            		numYellows++;
	            		return colorFactory.getColor42();
	            	case 38:
	            		numYellows++;
	            		return colorFactory.getColor43();
	            	case 39:
	            		numYellows++;
	            		return colorFactory.getColor44();
	            	case 40:
	            		numYellows++;
	            		return colorFactory.getColor45();
	            	case 41:
	            		numYellows++;
	            		return colorFactory.getColor46();
	            	case 42:
	            		numYellows++;
	            		return colorFactory.getColor47();
	            	case 43:
	            		numYellows++;
	            		return colorFactory.getColor48();
	            	case 44:
	            		numYellows++;
	            		return colorFactory.getColor49();
	            	case 45:
	            		numYellows++;
	            		return colorFactory.getColor4A();
	            	case 46:
	            		numYellows++;
	            		return colorFactory.getColor4B();
	            	case 47:
	            		numYellows++;
	            		return colorFactory.getColor4C();
	            	case 48:
	            		numReds++;
	            		return colorFactory.getColor51();
	            	case 49:
	            		numReds++;
	            		return colorFactory.getColor52();
	            	case 50:
	            		numReds++;
	            		return colorFactory.getColor53();
	            	case 51:
	            		numReds++;
	            		return colorFactory.getColor54();
	            	case 52:
	            		numReds++;
	            		return colorFactory.getColor55();
	            	case 53:
	            		numReds++;
	            		return colorFactory.getColor56();
	            	case 54:
	            		numReds++;
	            		return colorFactory.getColor57();
	            	case 55:
	            		numReds++;
	            		return colorFactory.getColor58();
	            	case 56:
	            		numReds++;
	            		return colorFactory.getColor59();
	            	case 57:
	            		numReds++;
	            		return colorFactory.getColor5A();
	            	case 58:
	            		numReds++;
	            		return colorFactory.getColor5B();
	            	case 59:
	            		numReds++;
	            		return colorFactory.getColor5C();
	            }
    	    } else {
    	    	// Narrow value range: color by the distance from the rounded average
    	    	float val = v - Math.round(average);
	            // Offsets -9 to -4 count as cyan, -3 to 2 green and 3 to 8 yellow; with average
	            // 102.4 rounded to 102, v = 105 gives 3, the first yellow, while v = 92 gives -10
	            // and no color.
	            switch ((int)Math.floor(val)) {
	                case -9:
	                	numCyans++;
	                	return colorFactory.getColor21();
	                case -8:
	                	numCyans++;
	                	return colorFactory.getColor22();
	                case -7:
	                	numCyans++;
	                	return colorFactory.getColor23();
	                case -6:
	                	numCyans++;
	                	return colorFactory.getColor24();
	                case -5:
	                	numCyans++;
	                	return colorFactory.getColor25();
	                case -4:
	                	numCyans++;
	                	return colorFactory.getColor26();
	                case -3:
	                	numGreens++;
	                	return colorFactory.getColor31();
	                case -2:
	                	numGreens++;
	                	return colorFactory.getColor32();
	                case -1:
	                	numGreens++;
	                	return colorFactory.getColor33();
	                case 0:
	                	numGreens++;
	                	return colorFactory.getColor34();
	                case 1:
	                	numGreens++;
	                	return colorFactory.getColor35();
	                case 2:
	                	numGreens++;
	                	return colorFactory.getColor36();
	                case 3:
	                	numYellows++;
	                	return colorFactory.getColor41();
	                case 4:
	                	numYellows++;
	                	return colorFactory.getColor42();
	                case 5:
	                	numYellows++;
	                	return colorFactory.getColor43();
	                case 6:
	                	numYellows++;
	                	return colorFactory.getColor44();
	                case 7:
	                	numYellows++;
	                	return colorFactory.getColor45();
	                case 8:
	                	numYellows++;
	                	return colorFactory.getColor46();
	            }
	        }
	        // Integer color 0 is fully transparent black, which the alpha test drops.
	        c = 0;
	    }
        return c;
    }

	public void setDisplayAngle(int dispAngle) {
		this.dispAngle = dispAngle;
	}

	/**
	 * Entering DISPMODE_LOADTEXTURES_PREPARE hides everything except the loading screen; entering
	 * either scan mode (re)starts the Bluetooth reader thread.
	 */
	public void setDisplayMode(int mode) {
		this.displayMode = mode;
		switch (displayMode) {
			case DISPMODE_LOADTEXTURES_PREPARE:
				invisibleAllTextures();
				findLayerById(0).spriteFactory.setVisible("LOADINGFIRST", true);
				break;
			case DISPMODE_3D_GROUND_SCAN_REALTIME:
            case DISPMODE_LIVE_SCAN:
            	connectToBluetoothDevice();
				break;
		}
	}

    /**
     * Stops any earlier reader thread, resets the header-skip state and starts a thread that polls
     * the socket stream for available bytes and passes each chunk to processBytes under dataLock;
     * with no device it only shows the not-connected dialog.
     */
    private void connectToBluetoothDevice() {
        try {
	        if (this.mConnectedDevice == null) {
	        	displayBluetoothMessage();
	        } else {
    	    	final InputStream inputStream = mBluetoothSocket.getInputStream();
    	        if (mBluetoothThread != null) {
    	        	// The old loop checks its interrupt flag on every pass and reads only bytes
    	        	// already available, so join returns once that flag is seen.
    	        	mBluetoothThread.interrupt();
    	        	mBluetoothThread.join();
    	        }
    	        numBytesToSkip = NUM_BYTES_TO_SKIP;
    	        stopWorker = false;
    	        wholeReceived = "";
    	        mBluetoothThread = new Thread(new Runnable() {
    	        	public void run() {
    	        	while( !Thread.currentThread().isInterrupted() && !stopWorker && mBluetoothSocket.isConnected()) {
    	        		try {
    	        			int bytesAvailable = inputStream.available();
    	        			if (bytesAvailable > 0) {
    	        				byte[] arrayOfByte = new byte[bytesAvailable];
    	        				inputStream.read(arrayOfByte);
    	        				dataLock.lock();
    	        				try {
    	        					// The target is picked per chunk from the current mode, so the
    	        					// same thread serves ground scans and live scans.
    	        					processBytes(arrayOfByte, (displayMode == DISPMODE_3D_GROUND_SCAN_REALTIME) ? TARGET_GROUND : TARGET_REALTIME);
    	        				} finally {
    	        					dataLock.unlock();
    	        				}
    	        			}
    	        		} catch (Exception ex) {
    	        			 // Any read or parse exception ends the loop and reports the message
    	        			 // in a toast.
    	        			 stopWorker = true;
    	        			 displayMessage("Bluetooth veri transfer hatas\u0131: " + ex.getMessage());
    	        		}
    	        	}
    	        }});
    	        mBluetoothThread.start();
	        }
	    } catch (Exception ex) {
	    	displayMessage("Bluetooth ileti\u015fimi s\u0131ras\u0131nda hata: " + ex.getMessage());
	    }
    }

    /**
     * Shorthand that delivers parsed lines to the live-scan target.
     */
    public void processBytes(byte[] arrayOfByte) {
    	this.processBytes(arrayOfByte, TARGET_REALTIME);
    }
    
    /**
     * Header text received before parsing starts; set to null once the fixed three-line marker is
     * seen, after which every complete line counts as a reading.
     */
    private String wholeReceived;
    /**
     * Skips a header of numBytesToSkip carriage returns, then collects characters into data up to
     * each line feed; while wholeReceived is still non-null a line end only checks for the header
     * marker, afterwards it parses data as an integer and sends it to the target.
     */
    public void processBytes(byte[] arrayOfByte, int target) {
    	if (canContinueLiveScan) {
			for (int i = 0; i < arrayOfByte.length; i++) {
				// Every byte is also appended to whole, parsed or not.
				whole += (char)(arrayOfByte[i] & 0xff);
			}
			
			String current = "";
			for (int i = 0; (i < arrayOfByte.length); i++) {
				// Once the skip count reaches zero the inner loop consumes the rest of the chunk
				// itself, and i = j keeps the outer loop from reading bytes twice.
				if (numBytesToSkip <= 0) {
					for (int j = i; j < arrayOfByte.length; j++) {
						current += (char)arrayOfByte[j];
						if (arrayOfByte[j] == 0x0A) {
				        	if (wholeReceived != null) { 
					        	wholeReceived += "\n";
					        	String s = "67\r\n67\r\n67\r\n";
				        		data = "";
					        	// A match ends header mode; the return drops the rest of this
					        	// chunk.
					        	if (wholeReceived.endsWith(s)) {
					        		wholeReceived = null;
					        		return;
					        	}
				        	}
				        	else {
				        		switch (target) {
					        		case TARGET_REALTIME: {
					    	        	try {
					    	            	// A line that is not a valid integer is skipped, and
					    	            	// the live display keeps its previous value.
					    	            	this.dataToSet = Integer.parseInt(data);	    	                
					    	            	canUpdateData = true;
					    	        	} catch (Exception ex) {
					    	            	ex.getMessage();
					    	        	}
					    	        	try {
					    	        		data = "";
					    	        		continue;
					    	        	} catch (Exception ex) {
					    	        		ex.getMessage();
					    	        	}
					    	        }
				        			break;
				        			case TARGET_GROUND: {
						  		  		try {
						  		  			// data holds the same empty literal it was reset to
						  		  			// until a character is added, so empty lines push
						  		  			// nothing; the beep still sounds for every line end.
						  		  			if (data != "") {
							                	pushToDataStack(Integer.parseInt(data));
							                	data = "";
						  		  			}
						  		  			beep();
						  		  			continue;
						        	  	} catch (Exception ex) {
						            	  ex.getMessage();
						        	  	}
				        			}
				        			break;
				        			default:
				        				break;
				        		}
				        	}
				        } else {
							// Carriage returns, line feeds and NUL characters never enter the
							// reading text.
							if (arrayOfByte[j] != 0x0D && arrayOfByte[j] != 0x0A) {
								char c = (char)(arrayOfByte[j] & 0xFF);
								if (c != '\0')
									data += c;
							}
							if (wholeReceived != null)
								wholeReceived += (char)(arrayOfByte[j] & 0xFF);
				        	i=j;
				        }
					}
			    } else {
			    	// Header bytes are kept in wholeReceived; with a skip count of 19, parsing
			    	// starts after the nineteenth carriage return.
			    	wholeReceived = wholeReceived + ((char)(arrayOfByte[i]));
			    	
			    	if (arrayOfByte[i] == 0x0D) {
			    		numBytesToSkip--;
			    	}
			    }
			}
    	}
	}

    /**
     * Called from processBytes on the reader thread while it holds dataLock.
     */
    private void pushToDataStack(int data) {
    	dataStack.add(data);
    }
}
