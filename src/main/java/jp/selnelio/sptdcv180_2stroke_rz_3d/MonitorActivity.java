/*
 * Shows live engine data from a Bluetooth device on a dial panel and can record it to a CSV file.
 * onCreate connects mHandler to the shared Bluetooth service and starts two timers: the first
 * sizes and places the pointer images and plays an opening sweep, and the second sends the start
 * command. Bytes arriving at mHandler are gathered into packets in mReadBuffer. Each complete
 * packet whose third byte is 0x33 goes to setMeter, which stores the decoded values in the shared
 * Globals, updates the texts and pointer angles, and adds a CSV row while logging is on. onPause
 * sends the finish command and closes any open log, and onResume sends the start command again.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class MonitorActivity extends AppCompatActivity implements View.OnClickListener
{
    private Globals Global;
    private SettingData mSettingData;

    private ImageView mPanel;
    private ImageView mPanelLight;
    private ImageView mRpmPointer;
    private ImageView mIgnitionPointer;
    private ImageView mVoltsPointer;
    private ImageView mYPVSPointer;
    private ImageView mLoadPointer;
    private TextView mIgnition;
    private TextView mRpm;
    private TextView mVolts;
    private TextView mYPVS;
    private TextView mLoad;
    private ToggleButton mButton00;
    private Button mButton99;

    /**
     * Holds one packet while it is assembled, up to READBUFFERSIZE bytes; bytes 0 and 1 carry the
     * packet length and byte 2 the type tested against 0x33.
     */
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    /**
     * Number of bytes stored so far for the current packet; 0 means the next byte starts a new
     * packet.
     */
    private int mReadBufferCounter = 0;
    /**
     * Expected total length of the current packet, header included, taken from its first two
     * bytes.
     */
    private int mReadBufferLen = 0;

    /**
     * Log folder path set by SetupDirectry and used by StartLOG to build file names.
     */
    private String FolderName;

    private BackgroundTimer tmr1;
    private BackgroundTimer tmr2;

    private boolean ActivityInit;
    private int DisplayWidth;
    private int DisplayHeight;
    private float DisplayDensity;
    /**
     * Ratio from the 1184 by 602 design layout to the panel's real size, set once in
     * onWindowFocusChanged; every text and pointer offset and size is multiplied by it.
     */
    private float scale;

    private FileWriter LogFile;
    private BufferedWriter LogFileBuf;
    private String LogFilePath;
    private int LogCnt;
    /**
     * True only between a StartLOG that opened the file and the next StopLOG; setMeter and onPause
     * test it.
     */
    private boolean LogFlg=false;
    /**
     * Set once the second timer has fired; onResume sends the start command only after that.
     */
    private boolean MonitorStart;

    private static final int READBUFFERSIZE = 1280;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mPanel = findViewById(R.id.imageView_Panel);
        mPanelLight = findViewById(R.id.imageView_PanelLight);
        mRpmPointer = findViewById(R.id.imageView_rpmpointer);
        mIgnitionPointer = findViewById(R.id.imageView_ignitionpointer);
        mVoltsPointer = findViewById(R.id.imageView_voltspointer);
        mYPVSPointer = findViewById(R.id.imageView_ypvspointer);
        mLoadPointer = findViewById(R.id.imageView_loadpointer);
        mIgnition = findViewById(R.id.textView_ignition);
        mRpm = findViewById(R.id.textView_rpm);
        mVolts = findViewById(R.id.textView_volts);
        mYPVS = findViewById(R.id.textView_ypvs);
        mLoad = findViewById(R.id.textView_load);
        mButton00=findViewById(R.id.button00);
        mButton99=findViewById(R.id.button99);
        mButton00.setOnClickListener(this);
        mButton99.setOnClickListener(this);

        DisplayWidth=getResources().getDisplayMetrics().widthPixels;
        DisplayHeight=getResources().getDisplayMetrics().heightPixels;
        DisplayDensity=getResources().getDisplayMetrics().density;
        Global=(Globals)this.getApplication();
        mSettingData=Global.getSettingData();
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())==false)
        {
            Toast.makeText(this, "ファイル読込できません。USBを外してください", Toast.LENGTH_SHORT).show();
            this.finish();
        }
        SetupDirectry();
        MonitorStart=false;
        ActivityInit=false;
        
        // Routes the service's messages to mHandler so packets arrive here; with no service, no
        // data comes in and write skips sending.
        if(Global.BluetoothService!=null)
            Global.BluetoothService.setHandler(mHandler);
        // The first timer lays out the pointers and plays the opening animation; the second, given
        // the larger value 1500, sets MonitorStart and sends the start command.
        tmr1=new BackgroundTimer();
        tmr1.setonTimerListener(Timer1Listener());
        tmr1.execute(500);

        tmr2=new BackgroundTimer();
        tmr2.setonTimerListener(Timer2Listener());
        tmr2.execute(1500);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View sizes are known only after layout, so the scaling waits for the window to gain
        // focus.
        if (hasFocus == false)
            return;
        if (ActivityInit == true)
            return;
        float sw, sh;

        // The smaller ratio fits the design inside the panel without distortion: for a 2368 by
        // 1300 panel, sw is 2.0 and sh is about 2.16, so scale is 2.0 and a 36 px design font
        // becomes 72 px.
        sw = mPanel.getWidth() / 1184f;
        sh = mPanel.getHeight() / 602f;
        scale = Math.min(sw, sh);

        mIgnition.setTranslationX(scale * 1054);
        mIgnition.setTranslationY(scale * 234);
        mIgnition.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 36);
        mIgnition.setWidth((int) (scale * 90));
        mRpm.setTranslationX(scale * 440);
        mRpm.setTranslationY(scale * 346);
        mRpm.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 72);
        mRpm.setWidth((int) (scale * 310));
        mVolts.setTranslationX(scale * 898);
        mVolts.setTranslationY(scale * 100);
        mVolts.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 36);
        mVolts.setWidth((int) (scale * 106));
        mYPVS.setTranslationX(scale * 950);
        mYPVS.setTranslationY(scale * 468);
        mYPVS.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 60);
        mYPVS.setWidth((int) (scale * 140));
        mLoad.setTranslationX(scale * 100);
        mLoad.setTranslationY(scale * 468);
        mLoad.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 60);
        mLoad.setWidth((int) (scale * 140));

        mIgnition.setText("0.0 ");
        mRpm.setText("0rpm ");
        mVolts.setText("8.0V ");
        mYPVS.setText("0% ");
        mLoad.setText("0% ");
        // Marks layout as done so later focus gains, such as returning from another window, do not
        // repeat it.
        ActivityInit = true;
    }
    
    private BackgroundTimer.onTimerListener Timer1Listener() {
        return new BackgroundTimer.onTimerListener() {
            @Override
            public void onTimer() {
                    // Depends on scale from onWindowFocusChanged, and while scale is still zero
                    // every size and offset below is zero. Each matrix is reset so earlier scaling
                    // does not compound. The image is then scaled by the design length (244 for
                    // RPM, 75 for ignition and volts, 123 for YPVS and load) times scale, divided
                    // by the view width, and moved to its design position.
                    Matrix m;
                    float sc;
                    m = mRpmPointer.getImageMatrix();
                    sc = scale * 244 / mRpmPointer.getWidth();
                    m.reset();
                    m.postScale(sc, sc);
                    mRpmPointer.setImageMatrix(m);
                    mRpmPointer.setTranslationX(scale * 331);
                    mRpmPointer.setTranslationY(scale * 305);

                    m = mIgnitionPointer.getImageMatrix();
                    sc = scale * 75 / mIgnitionPointer.getWidth();
                    m.reset();
                    m.postScale(sc, sc);
                    mIgnitionPointer.setImageMatrix(m);
                    mIgnitionPointer.setTranslationX(scale * 1016.5f);
                    mIgnitionPointer.setTranslationY(scale * 220);

                    m = mVoltsPointer.getImageMatrix();
                    sc = scale * 75 / mVoltsPointer.getWidth();
                    m.reset();
                    m.postScale(sc, sc);
                    mVoltsPointer.setImageMatrix(m);
                    mVoltsPointer.setTranslationX(scale * 872.5f);
                    mVoltsPointer.setTranslationY(scale * 90);

                    m = mYPVSPointer.getImageMatrix();
                    sc = scale * 123 / mYPVSPointer.getWidth();
                    m.reset();
                    m.postScale(sc, sc);
                    mYPVSPointer.setImageMatrix(m);
                    mYPVSPointer.setTranslationX(scale * 884.5f);
                    mYPVSPointer.setTranslationY(scale * 447);

                    m = mLoadPointer.getImageMatrix();
                    sc = scale * 123 / mLoadPointer.getWidth();
                    m.reset();
                    m.postScale(sc, sc);
                    mLoadPointer.setImageMatrix(m);
                    mLoadPointer.setTranslationX(scale * 27.5f);
                    mLoadPointer.setTranslationY(scale * 447);

                    // Sets full opacity before the sweep starts.
                    mRpmPointer.setAlpha(1.0f);
                    mIgnitionPointer.setAlpha(1.0f);
                    mVoltsPointer.setAlpha(1.0f);
                    mYPVSPointer.setAlpha(1.0f);
                    mLoadPointer.setAlpha(1.0f);

                    // Each pivot sits at x equal to the pointer's scaled design length, so
                    // rotation turns about that end; this must run before the sweeps so they
                    // rotate about these points.
                    setPivot(mRpmPointer, 244.0f * scale, 6.0f * scale);
                    setPivot(mIgnitionPointer, 75.0f * scale, 3.0f * scale);
                    setPivot(mVoltsPointer, 75.0f * scale, 3.0f * scale);
                    setPivot(mYPVSPointer, 123.0f * scale, 4.0f * scale);
                    setPivot(mLoadPointer, 123.0f * scale, 4.0f * scale);
                    // Each sweep runs between the ends of the range that setMeter clamps that dial
                    // to and back, except load, whose sweep starts at 0 while setMeter lets it go
                    // down to -54.
                    OpenningAnimation(mRpmPointer, -44.0f, 180.0f);
                    OpenningAnimation(mIgnitionPointer, 0.0f, 144.0f);
                    OpenningAnimation(mVoltsPointer, 30.0f, 150.0f);
                    OpenningAnimation(mYPVSPointer, 0.0f, 180.0f);
                    OpenningAnimation(mLoadPointer, 0.0f, 180.0f);
                    // Texts and the panel light fade in over the same second that the pointers
                    // take to sweep out and back.
                    OpenningText(mIgnition);
                    OpenningText(mRpm);
                    OpenningText(mVolts);
                    OpenningText(mYPVS);
                    OpenningText(mLoad);
                    OpenningAlpha(mPanelLight);
            }
        };
    }

    private BackgroundTimer.onTimerListener Timer2Listener() {
        return new BackgroundTimer.onTimerListener() {
            @Override
            public void onTimer() {
                // MonitorStart is set even when no service exists, so onResume later calls
                // CommandStart, where write drops the command if the service is still missing.
                MonitorStart=true;
                if(Global.BluetoothService!=null)
                    CommandStart();
            }
        };
    }

    /**
     * Applies the pivot through a zero-length animator, which sets the values at once; invalidate
     * requests a redraw.
     */
    private void setPivot(ImageView iv,float Pivotx,float Pivoty)
    {
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("pivotX", Pivotx);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("pivotY", Pivoty);
        ObjectAnimator a=ObjectAnimator.ofPropertyValuesHolder(iv,pvhX,pvhY);
        a.setDuration(0);
        a.start();
        iv.invalidate();
    }

    /**
     * Rotates iv from st to en over 500 ms, then back to st over another 500 ms, so the pointer
     * ends where it started.
     */
    private void OpenningAnimation(ImageView iv,float st,float en)
    {
        ObjectAnimator anm1=ObjectAnimator.ofFloat(iv,"rotation",st,en);
        anm1.setDuration(500);
        ObjectAnimator anm2=ObjectAnimator.ofFloat(iv,"rotation",en,st);
        anm2.setDuration(500);
        AnimatorSet anmset=new AnimatorSet();
        anmset.playSequentially(anm1,anm2);
        anmset.start();
    }

    /**
     * Same out-and-back pattern as OpenningAnimation, but it grows horizontal scale from 0 to 1
     * and shrinks it back to 0.
     */
    private void OpenningAnimationBar(ImageView iv)
    {
        ObjectAnimator anm1=ObjectAnimator.ofFloat(iv,"scaleX",0.0f,1.0f);
        anm1.setDuration(500);
        ObjectAnimator anm2=ObjectAnimator.ofFloat(iv,"scaleX",1.0f,0.0f);
        anm2.setDuration(500);
        AnimatorSet anmset=new AnimatorSet();
        anmset.playSequentially(anm1,anm2);
        anmset.start();
    }

    /**
     * Fades from fully transparent to opaque over one second; OpenningText does the same for a
     * text view.
     */
    private void OpenningAlpha(ImageView iv)
    {
        ObjectAnimator anm1=ObjectAnimator.ofFloat(iv,"alpha",0.0f,1.0f);
        anm1.setDuration(1000);
        AnimatorSet anmset=new AnimatorSet();
        anmset.playSequentially(anm1);
        anmset.start();
    }

    private void OpenningText(TextView tv)
    {
        ObjectAnimator anm1=ObjectAnimator.ofFloat(tv,"alpha",0.0f,1.0f);
        anm1.setDuration(1000);
        AnimatorSet anmset=new AnimatorSet();
        anmset.playSequentially(anm1);
        anmset.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only resumes streaming after the timed start has run, so a resume during startup does
        // not send the command early. A timed start cancelled by a pause is set up again.
        if(MonitorStart)    CommandStart();
        else if(tmr2!=null && tmr2.isCancelled())
        {
            tmr2=new BackgroundTimer();
            tmr2.setonTimerListener(Timer2Listener());
            tmr2.execute(1500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling tmr2 keeps a pending start from firing while paused; onResume sees
        // isCancelled and schedules it again.
        if(tmr2!=null)
            tmr2.cancel(true);
        // Stops the stream and closes the log so the file is complete even if the activity does
        // not return.
        CommandFinish();
        if(LogFlg==true)    StopLOG();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // The toggle changes its own checked state on click, and StartLOG unchecks it again if
            // the file cannot be opened.
            case R.id.button00:
                if(LogFlg==false)
                    StartLOG();
                else
                    StopLOG();
                return;
            case R.id.button99:
                // finish leads to onPause, which sends the finish command and closes any open log.
                finish();
                break;
        }

    }

    private void setMeter(int RecvLen)
    {
        // Reached only for a complete packet whose byte 2 is 0x33; fields are read at fixed
        // offsets from 3 to 17, after the length and type bytes.
        Global.RPM = Global.BufToShort(mReadBuffer, 3);
        // The shown ignition is (400 - raw) / 10: raw 250 gives 150 here and 15.0 after the
        // division below.
        Global.IgnitionAngle = 400 - Global.BufToShort(mReadBuffer, 5);
        Global.LoadFactorValue = Global.BufToSignedShort(mReadBuffer, 7);
        Global.VoltageValue = Global.BufToShort(mReadBuffer, 9);

        Global.LoadValue = Global.BufToSignedShort(mReadBuffer, 11);
        Global.PressureHighValue = Global.BufToSignedShort(mReadBuffer, 13);
        Global.PressureLowValue = Global.BufToSignedShort(mReadBuffer, 15);
        Global.ExDeviceAngle = Global.BufToChar(mReadBuffer, 17);

        // Dividing after all the reads leaves the Globals in display units; a voltage raw value of
        // 732 becomes 732 / 61 = 12.0.
        Global.IgnitionAngle /= 10.0f;
        Global.VoltageValue /= 61.0f;
        // Texts show the values before clamping; only the pointer angles below are limited.
        mRpm.setText(String.valueOf(Global.RPM) + "rpm ");
        mIgnition.setText(String.format("%.1f",Global.IgnitionAngle) + " ");
        mVolts.setText(String.format("%.1f",Global.VoltageValue) + "V ");
        mYPVS.setText(String.valueOf(Global.ExDeviceAngle) + "% ");
        mLoad.setText(String.valueOf(Global.LoadFactorValue) + "% ");

        // RPM from 0 to 14000 maps linearly onto -44 to 180 degrees; 7000 rpm gives 7000 / 14000 *
        // 224 - 44 = 68.
        float deg=Global.RPM/14000.0f*224.0f -44.0f;
        if(deg < -44.0f)    deg = -44.0f;
        if(deg > 180.0f)    deg = 180.0f;
        PointerAnimation(mRpmPointer, deg);

        // Ignition from 0 to 40 maps onto 0 to 144 degrees; 15.0 gives 15 / 40 * 144 = 54.
        deg = Global.IgnitionAngle / 40.0f * 144.0f;
        if (deg < 0.0f) deg = 0.0f;
        if (deg > 144.0f) deg = 144.0f;
        PointerAnimation(mIgnitionPointer, deg);

        // Voltage from 8 to 16 maps onto 30 to 150 degrees; 12.0 gives 4 / 8 * 120 + 30 = 90.
        deg=(Global.VoltageValue-8.0f)/8.0f*120.0f+30.0f;
        if(deg < 30.0f)    deg = 30.0f;
        if(deg > 150.0f)    deg = 150.0f;
        PointerAnimation(mVoltsPointer, deg);

        // 0 to 100 percent maps onto 0 to 180 degrees; 50 gives 90.
        deg = Global.ExDeviceAngle / 100.0f * 180.0f;
        if (deg < 0.0f) deg = 0.0f;
        if (deg > 180.0f) deg = 180;
        PointerAnimation(mYPVSPointer, deg);

        // Load may be negative: the lower stop of -54 degrees is reached at -30 percent, and 100
        // percent gives 180.
        deg = Global.LoadFactorValue / 100.0f * 180.0f;
        if (deg < -54.0f) deg = -54.0f;
        if (deg > 180.0f) deg = 180.0f;
        PointerAnimation(mLoadPointer, deg);
        // One CSV row per decoded packet, written after the Globals already hold the scaled
        // values.
        if(LogFlg==true)    WriteLOG();
    }

    /**
     * Sets the rotation at once with a zero-length animator, so the pointer jumps to each packet's
     * angle instead of easing toward it.
     */
    private void PointerAnimation(ImageView iv,float deg)
    {
        ObjectAnimator anm1=ObjectAnimator.ofFloat(iv,"rotation",deg);
        anm1.setDuration(0);
        anm1.start();
        iv.invalidate();
    }

    /**
     * Animates horizontal scale to per over 50 ms, starting from the current value.
     */
    private void BarAnimation(ImageView iv,float per)
    {
        ObjectAnimator anm1=ObjectAnimator.ofFloat(iv, "scaleX",per);
        anm1.setDuration(50);
        anm1.start();
        iv.invalidate();
    }

    private void write(byte[] out)
    {
        // Nothing is sent when no device address is stored or when the service is gone, for
        // example after a message with what 1 and arg1 6 cleared it.
        if(Global.DeviceAddress.equals(""))   return;

        if(Global.BluetoothService==null)   return;
        Global.BluetoothService.write(out);
    }

    private void CommandStart()
    {
        // Three-byte command whose last byte, 51, equals the 0x33 type byte the handler accepts in
        // replies.
        byte[] SendBuf={3,0,51};
        write(SendBuf);
    }

    private void CommandFinish()
    {
        // Same form as CommandStart, with last byte 52.
        byte[] SendBuf={3,0,52};
        write(SendBuf);
    }

    /**
     * Built while the activity is constructed on the main thread, so the no-argument Handler binds
     * to the main looper and setMeter may touch views directly.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                // Status messages: arg1 2 shows a connection failure, and arg1 6 drops the service
                // reference so write and the second timer stop using it.
                case 1:
                    switch(msg.arg1)
                    {
                        case 2:
                            Toast.makeText(MonitorActivity.this,"Failed to connect to the device.",Toast.LENGTH_SHORT).show();
                            break;

                        case 6:
                            Global.BluetoothService=null;
                            break;
                    }
                    break;

                // Data messages carry a chunk in obj and its length in arg1; a packet can span
                // chunks and one chunk can hold several packets, because the counter and the
                // expected length persist in fields across calls.
                case 2:
                    byte[] ReadBuf=(byte[])msg.obj;
                    int ReadLen=msg.arg1;
                    for(int i=0;i<ReadLen;i++)
                    {
                        // A packet that reaches 1280 bytes without ending is dropped, and the rest
                        // of this chunk is discarded, so the next chunk starts a new packet.
                        if(mReadBufferCounter>=READBUFFERSIZE)
                        {
                            mReadBufferCounter=0;
                            break;
                        }
                        // Placeholder length so the end check cannot match at counter 1 against
                        // the previous packet's length; the real length replaces it at counter 2.
                        if(mReadBufferCounter==0)
                            mReadBufferLen=2;
                        mReadBuffer[mReadBufferCounter]=ReadBuf[i];
                        mReadBufferCounter++;
                        // the first two bytes of a packet hold its total length
                        if(mReadBufferCounter==2)
                        {
                            mReadBufferLen=Global.BufToShort(mReadBuffer,0);
                        }
                        // For a length field of 20, the packet ends once 20 bytes, header
                        // included, are stored; packets of another type are skipped but still
                        // reset the counter.
                        if(mReadBufferCounter==mReadBufferLen)
                        {
                            if(mReadBuffer[2]==0x33)
                            {
                                setMeter(ReadLen);
                            }
                            mReadBufferCounter=0;
                        }
                    }
                        break;
            }
        }
    };

    private void SetupDirectry()
    {
        // Log folder SP_TDCLOG at the root of external storage, created when it does not exist.
        File f=new File(Environment.getExternalStorageDirectory(),"SP_TDCLOG");
        if(!f.exists())
            f.mkdir();
        FolderName=f.getPath();
    }

    private void StartLOG()
    {
        LogFlg=true;
        String buf="";
        buf+=FolderName;
        buf+="/LOG";
        // The file name is LOG followed by the date and hour-minute, for example
        // LOG202401011530.csv. A second log started in the same minute is added to the end of
        // the same file.
        buf+=DateFormat.format("yyyyMMdd", Calendar.getInstance()).toString();
        buf+=DateFormat.format("kkmm", Calendar.getInstance()).toString();
        buf+=".csv";
        LogFilePath=buf;
        try {
            LogFile=new FileWriter(buf,true);
        } catch (IOException e) {
            e.printStackTrace();
            // Without a file there is nothing to log into, so logging stays off.
            LogFlg=false;
            mButton00.setChecked(false);
            Toast.makeText(this, "ログファイルを作成できません.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Buffered text reaches the file only when the buffer fills or when StopLOG flushes and
        // closes it.
        LogFileBuf=new BufferedWriter(LogFile);

        // Header columns follow the same order in which WriteLOG writes its values; because the
        // file is opened for append, a second log in the same minute repeats this header partway
        // through the file.
        buf="";
        buf+="RPM";
        buf+=",";
        buf+="VC%";
        buf+=",";
        buf+="BTDC";
        buf+=",";
        buf+="VOLTS";
        buf+=",";
        buf+="VC";
        buf+=",";
        buf+="VCMAX";
        buf+=",";
        buf+="VCMIN";
        buf+=",";
        buf+="YPVS";

        // A failed header write is printed, and logging continues.
        try {
            LogFileBuf.write(buf);
            LogFileBuf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void WriteLOG()
    {
        // The VC% column holds LoadFactorValue, BTDC holds the ignition angle and VOLTS the
        // voltage, both already divided in setMeter; VC, VCMAX and VCMIN hold LoadValue and the
        // two pressure values.
        String buf="";
        buf+=String.valueOf(Global.RPM);
        buf+=",";
        buf+=String.valueOf(Global.LoadFactorValue);
        buf+=",";
        buf+=String.valueOf(Global.IgnitionAngle);
        buf+=",";
        buf+=String.valueOf(Global.VoltageValue);
        buf+=",";
        buf+=String.valueOf(Global.LoadValue);
        buf+=",";
        buf+=String.valueOf(Global.PressureHighValue);
        buf+=",";
        buf+=String.valueOf(Global.PressureLowValue);
        buf+=",";
        buf+=String.valueOf(Global.ExDeviceAngle);
        // A failed write is printed, that row is lost, and logging goes on with the next packet.
        try {
            LogFileBuf.write(buf);
            LogFileBuf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void StopLOG()
    {
        // Clearing the flag first stops setMeter from writing to a closed writer; this point is
        // reached only after StartLOG opened the file, since a failed open leaves LogFlg false.
        LogFlg=false;
        try {
            LogFileBuf.flush();
            LogFileBuf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Registers the finished file with the media scanner so it appears in the media store.
        String[] path={LogFilePath};
        MediaScannerConnection.scanFile(getApplicationContext(),path, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // The scanner calls back on a thread of its own, and a toast needs the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MonitorActivity.this, "スキャン完了", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
    }
}
