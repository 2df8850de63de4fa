/*
 * Wraps one camera session on top of the EasyCamApi SDK. connect logs in with uid and password and
 * registers a login callback; its result moves connectionStatus to connected or back to
 * disconnected and notifies listeners and any queued on-connect tasks. Once connected, each
 * feature method builds a JSON command string with a cmdId and sends it through sendCommand under
 * a rising sequence number. A callback registered for that command drops answers for another
 * session or cmdId, then reports the outcome to every RallariaDeviceListener. disconnect sets
 * mDisconnecting, optionally waits, logs out, notifies and drops the listeners, and upgrade starts
 * a polling thread that logs in again and again to read the new version.
 */
package pro.surveillance.i.comfortlifecompanion.rallaria;

import android.content.Context;
import android.webkit.URLUtil;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.wificonfig.LinkWiFiConfigApi;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.surveillance.i.comfortlifecompanion.utils.Logger;

public class RallariaDevice
{
	protected static final String TAG = "RallariaDevice";
	
	// Connections status
	public static final  int CONNECTION_STATUS_DISCONNECTED = 0;
	/**
	 * Values held in connectionStatus. CONNECTING is set before the login result arrives, so a
	 * second connect made in that window is refused rather than starting another login.
	 */
	public static final  int CONNECTION_STATUS_CONNECTING = 1;
	public static final  int CONNECTION_STATUS_CONNECTED = 2;
	
	// Playing status
	public static final  int PLAYING_NO_STREAM = 0;
	/**
	 * Values held in playingStatus. playLiveStream, playRecord and stopRecordThen set them, and a
	 * failed login resets it to PLAYING_NO_STREAM.
	 */
	public static final  int PLAYING_LIVE_STREAM = 1;
	public static final  int PLAYING_RECORD_STREAM = 2;

	// Disconnect delay
	public static final  int DISCONNECT_DELAY_MS = 0;
	/**
	 * With DISCONNECT_DELAY_MS at 0, a default disconnect finishes on the caller's thread, because
	 * finalizeDisconnect only starts a thread when the delay is above 0. The retry delay is how
	 * long a connect made during a disconnect waits before trying again.
	 */
	public static final  int CONNECT_WHILE_DISCONNECTING_RETRY_DELAY_MS = 1000;
	
	// Connect timeout
	public static final  int DEFAULT_TIMEOUT = 30;
	
	// Device update polling
	protected static final int DEVICE_VERSION_POLLING_INITIAL_DELAY_MS = 20000;
	/**
	 * Upgrade polling waits 20000 ms before its first try. It then makes up to 10 tries, each
	 * followed by a 10000 ms sleep, so it gives up after about 20 + 10 × 10 = 120 seconds.
	 */
	protected static final int DEVICE_VERSION_POLLING_RETRY_DELAY_MS = 10000;
	protected static final int DEVICE_VERSION_POLLING_RETRY_COUNT = 10;
	
	// Members
	protected Context context = null;
	/**
	 * Passed to logIn on each connect. connect refuses to start while either is null.
	 */
	protected String uid = null;
	protected String password = null;
	
	/**
	 * Tags both the login callback registration and the logIn call of one attempt. It is
	 * incremented after each attempt, so the first connect uses 0 and the next uses 1.
	 */
	private int mLoginSeq = 0;
	/**
	 * Handle returned by logIn, -1 until the first connect and overwritten on each connect.
	 * Command callbacks compare against it, and logOut is given it.
	 */
	private int mSessionHandle = -1;
	/**
	 * One number pairs a command's result callback with the command itself, because both
	 * addCommandResultCallback and sendCommand receive it. It is incremented after every send
	 * attempt.
	 */
	private int mCmdSeqNo = 0;

	protected int connectionStatus = CONNECTION_STATUS_DISCONNECTED;
	protected int playingStatus = PLAYING_NO_STREAM;
	/**
	 * Set true only when an open-talk answer counts as success, and false only when a close-talk
	 * answer arrives with cmdId 257.
	 */
	protected boolean talking = false;
	
	/**
	 * True from disconnect until finalizeDisconnect completes. While it is set, isConnected
	 * reports false, connect defers itself and a login result is ignored.
	 */
	protected boolean mDisconnecting = false;
	
	/**
	 * Tasks waiting for the next successful login. They run once and are then cleared; a failed
	 * login or a disconnect drops them without running them.
	 */
	protected ArrayList< RallariaDeviceOnConnectTask > onConnectTaskArray = new ArrayList<>();
    /**
     * Every operation outcome is reported to each entry. addListener rejects duplicates by equals,
     * and finalizeDisconnect empties the list, so callers must add their listeners again after a
     * disconnect.
     */
    protected ArrayList< RallariaDeviceListener > listeners = new ArrayList<>();
    /**
     * The single login callback this device keeps registered with the SDK. Each connect replaces
     * it, and logout removes it.
     */
    private EasyCamApi.LoginResultCallback loginResultCallback;


	
	public RallariaDevice(Context context, String uid, String password)
	{
		Logger.i( TAG, "new RallariaDevice: " + uid );
		
		this.context = context;
		this.uid = uid;
		this.password = password;
	}
	
	
	public Context getContext()
	{
		return context;
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	
	public String getUid()
	{
		return uid;
	}
	
	public void setUid(String uid)
	{
		this.uid = uid;
	}
	
	
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	
	
	/**
	 * Needs both CONNECTED and no pending disconnect. During a disconnect, tasks added through
	 * addOnConnectTask are therefore queued instead of run.
	 */
	public boolean isConnected()
	{
		return connectionStatus == CONNECTION_STATUS_CONNECTED && !mDisconnecting;
	}

	public int getConnectionStatus()
	{
		return connectionStatus;
	}
	
	
	public int getSessionHandle()
	{
		return mSessionHandle;
	}
	
	
	/**
	 * If the device is connected, the task runs at once on the caller's thread. Otherwise it waits
	 * for the next successful login, and a null task is only logged.
	 */
	public void addOnConnectTask(RallariaDeviceOnConnectTask connectTask)
	{
		if( connectTask == null )
		{
			Logger.e( TAG, "addOnConnectTask -- task is null" );
			return;
		}
		
		if( isConnected() )
		{
			Logger.i( TAG, "addOnConnectTask -- already connected : performing the task immediately" );
			connectTask.onConnectSuccess( this );
		}
		else
		{
			onConnectTaskArray.add( connectTask );
		}
	}
	
	
	/**
	 * Duplicates are found by equals on each existing entry. A duplicate is logged and not added a
	 * second time.
	 */
	public void addListener(RallariaDeviceListener listener)
	{
		Logger.i( TAG, "addListener: " + listener );
		
		for( RallariaDeviceListener existingListener : listeners )
		{
			if( existingListener.equals( listener ) )
			{
				Logger.w( TAG, "addListener: this listener is already set: " + listener );
				return;
			}
		}
		
		listeners.add( listener );
	}
	
	public void removeListener(RallariaDeviceListener listener)
	{
		Logger.i( TAG, "removeListener: " + listener );
		
		listeners.remove( listener );
	}
	
	public void clearListeners()
	{
		listeners.clear();
	}
	
	
	/**
	 * The shorter overloads ask for both video and audio and use DEFAULT_TIMEOUT of 30 seconds.
	 */
	public void connect()
	{
		connect( true, true );
	}
	
	public void connect(final boolean needVideo, final boolean needAudio)
	{
		connect( needVideo, needAudio, DEFAULT_TIMEOUT );
	}

	/**
	 * Starts an asynchronous login and returns before its result. A call made while connected or
	 * connecting, or with a null uid or password, only logs; no listener hears of it.
	 */
	public void connect(final boolean needVideo, final boolean needAudio, final int timeoutInSeconds)
	{
		Logger.i( TAG, "connect: " + this );
		
		// While a disconnect is in progress, the connect returns, and a thread of its own waits
		// CONNECT_WHILE_DISCONNECTING_RETRY_DELAY_MS and then calls connect again with the same
		// arguments.
		if( mDisconnecting )
		{
			Logger.w( TAG, "connect pending : being destroyed first" );
			Thread thread = new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep( CONNECT_WHILE_DISCONNECTING_RETRY_DELAY_MS );
					} 
					catch( InterruptedException e )
					{
						e.printStackTrace();
					}
			        
					connect( needVideo, needAudio, timeoutInSeconds );
				}
			});
			thread.start();
			return;
		}
		
		if( connectionStatus == CONNECTION_STATUS_CONNECTED )
		{
			Logger.w( TAG, "connect aborted : already connected" );
			return;
		}
		else if( connectionStatus == CONNECTION_STATUS_CONNECTING )
		{
			Logger.w( TAG, "connect aborted : already connecting" );
			return;
		}
		
		if( uid == null )
		{
			Logger.e( TAG, "connect Fail : missing device uid" );
			return;
		}
		
		if( password == null )
		{
			Logger.e( TAG, "connect Fail : missing device password" );
			return;
		}
		
		Logger.i( TAG, "connect: " + uid );
		// Marked before the callback is registered, so any connect made before the result arrives
		// is refused as already connecting.
		connectionStatus = CONNECTION_STATUS_CONNECTING;
		
        // Drops the previous attempt's callback, so only the newest login callback of this device
        // stays registered.
        EasyCamApi.getInstance().removeLogInResultCallback(loginResultCallback);
		loginResultCallback = new EasyCamApi.LoginResultCallback()
		{
            public void onLoginResult(int handle, int errorCode, int notificationToken, int isCharging, int batPercent) 
            {
            	// A result that arrives during a disconnect changes nothing; connectionStatus is
            	// left for finalizeDisconnect to set.
            	if( mDisconnecting )
            	{
            		Logger.i( TAG, "connect success but DESTROYING" );
            		return;
            	}
            	
                switch( errorCode ) 
                {
                // On success, listeners are told before the queued tasks run, and the queue is
                // emptied only after every task has run. Upgrade polling reads the version through
                // a task queued here.
                case 0:
                {
                	Logger.i( TAG, "connect success !" );
					connectionStatus = CONNECTION_STATUS_CONNECTED;
					for( RallariaDeviceListener listener : listeners )
					{
						listener.onConnectSuccess( RallariaDevice.this );
					}
					
					for( RallariaDeviceOnConnectTask connectTask : onConnectTaskArray )
					{
						connectTask.onConnectSuccess( RallariaDevice.this );
					}
					onConnectTaskArray.clear();
					
                	return;
                }
                // Any nonzero code resets both statuses and drops queued tasks without running
                // them. The code is then mapped to a message; for example -6 gives "Connection
                // timeout", while -5 and any unlisted code give "Fail unknown".
                default:
                {
                	connectionStatus = CONNECTION_STATUS_DISCONNECTED;
					playingStatus = PLAYING_NO_STREAM;
                	
                	onConnectTaskArray.clear();
                	
					String errorMsg;
				    switch( errorCode ) 
				    {
				    case -1:
				    {
				        errorMsg  = "Connect fail";
				        break;
				    }
				    case -2:
				    {
				        errorMsg = "Auth fail";
				        break;
				    }
				    case -3:
				    {
				        errorMsg = "Exceed max connection";
				        break;
				    }
				    case -4:
				    {
				        errorMsg = "Result format error";
				        break;
				    }
				    case -5:
				    {
				        errorMsg = "Fail unknown";
				        break;
				    }
				    case -6:
				    {
				        errorMsg = "Connection timeout";
				        break;
				    }
				    default:
				    {
				        errorMsg = "Fail unknown";
				        break;
				    }
				    }
				    
				    Logger.e( TAG, "connect Fail with msg : " + errorMsg );
				    for( RallariaDeviceListener listener : listeners )
					{
						listener.onConnectFail( RallariaDevice.this, errorMsg );
					}
                }
                }
            }
        };
        
        // The callback is registered under the same mLoginSeq that logIn receives, and the counter
        // is incremented only afterwards.
        EasyCamApi.getInstance().addLogInResultCallback( loginResultCallback, mLoginSeq );
        // needVideo and needAudio are passed as 1 or 0, and the returned handle is stored before
        // any result arrives. The other literal arguments are passed as they stand.
        mSessionHandle = EasyCamApi.getInstance().logIn( uid, password, "192.168.1.255", mLoginSeq, ( needVideo ? 1 : 0 ), ( needAudio ? 1 : 0 ), 7, timeoutInSeconds );
        mLoginSeq++;
	}
	
	public void disconnect()
	{
		disconnect( false );
	}
	
	public void disconnect(boolean force)
	{
		disconnect( force, DISCONNECT_DELAY_MS );
	}
	
	/**
	 * An unforced call is ignored while version polling runs, so the polling loop's own logins are
	 * not torn down. A call made during another disconnect is also ignored. Otherwise queued
	 * connect tasks are dropped before finalizing.
	 */
	public void disconnect(boolean force, int disconnectDelayMs)
	{
		if( !force && isPollingDeviceVersion() )
		{
			return;
		}
		
		if( mDisconnecting )
		{
			return;
		}
		
		Logger.i( TAG, "disconnect: " + this );
		
		mDisconnecting = true;
		onConnectTaskArray.clear();
		finalizeDisconnect( disconnectDelayMs );
	}
	
	
	public void disconnectThen(RallariaDevice.DisconnectListener disconnectListener)
	{
		disconnectThen( false, disconnectListener );
	}
	
	/**
	 * The listener is stored before disconnect runs. If that disconnect is skipped, the listener
	 * stays stored and fires at the next finalizeDisconnect that reaches its end.
	 */
	public void disconnectThen(boolean force, RallariaDevice.DisconnectListener disconnectListener)
	{
		mDisconnectListener = disconnectListener;
		disconnect( force );
	}
	
	private void finalizeDisconnect()
	{
		finalizeDisconnect( 0 );
	}
	
	/**
	 * With a positive delay, a new thread sleeps and then re-enters with 0, and the caller returns
	 * at once. The work below runs only on the delay-0 path.
	 */
	private void finalizeDisconnect(final int delay)
	{
		if( delay > 0 )
		{
			Thread thread = new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep( delay );
						Logger.i( TAG, "disconnect: logging out after stopping record" );
						
						finalizeDisconnect( 0 );
					}
					catch( InterruptedException e )
					{
						e.printStackTrace();
					}
			        
				}
			});
			thread.start();
			
			return;
		}
		// Only proceeds while a disconnect is pending, so a call made without disconnect setting
		// the flag does nothing.
		if( !mDisconnecting )
		{
			return;
		}
		
		// Clearing isPollingDevice and interrupting the poll thread first stops the polling loop
		// from logging in again after this logout.
		stopDeviceVersionPolling();
				
		Logger.i( TAG, "finalizeDisconnect" );
		// Logs out only when a login was started or succeeded. The callback is removed first, so a
		// result that arrives late no longer reaches this device.
		if( connectionStatus != CONNECTION_STATUS_DISCONNECTED )
		{
			EasyCamApi.getInstance().removeLogInResultCallback(loginResultCallback);
			EasyCamApi.getInstance().logOut( mSessionHandle );
		}
		
		for( RallariaDeviceListener listener : listeners )
		{
			listener.onDisconnect( RallariaDevice.this );
		}
		// Listeners hear onDisconnect and are then removed.
		clearListeners();
        
		// State is reset before the one-shot listener runs, so that listener sees the device as
		// disconnected and may call connect right away.
		connectionStatus = CONNECTION_STATUS_DISCONNECTED;
		mDisconnecting = false;
		if( mDisconnectListener != null )
		{
			mDisconnectListener.onDisconnect();
			mDisconnectListener = null;
		}
	}
	/**
	 * One-shot listener set by disconnectThen and cleared after it has been called.
	 */
	private DisconnectListener mDisconnectListener;
	
	
	/**
	 * Sends no command; it only records the live state and tells listeners.
	 */
	public void playLiveStream()
	{
		Logger.i( TAG, "playLiveStream" );
		
		playingStatus = PLAYING_LIVE_STREAM;
		for( RallariaDeviceListener listener : listeners )
		{
			listener.onPlayLiveStream( RallariaDevice.this );
		}
	}
	
	
	/**
	 * An answer counts as success when openTalkResult is 1 or absent, and as occupied for any
	 * other value. A nonzero errCode or unparsable data counts as failure.
	 */
	public void openTalk()
	{
		Logger.i( TAG, "openTalk" );
		
		String cmdString = "{\"cmdId\":256}";
		
		EasyCamApi.CommandResultCallback commandResultCallback = new EasyCamApi.CommandResultCallback()
		{
			@Override
			public void onCommandResult(int handle, int errCode, String data, int seq)
			{
				// Results carrying another session's handle are ignored, so after a reconnect a
				// late answer to an older command triggers no listener call. Each command callback
				// below does the same.
				if( handle != mSessionHandle )
				{
					return;
				}
				
				if( errCode == 0 )
				{
					try
					{
						JSONObject jsonObject = new JSONObject( data );
						
						// An answer with a different cmdId returns silently, with neither a
						// success nor a failure notice.
						if( jsonObject.getInt( "cmdId" ) != 256 )
						{
							return;
						}
						
						if( jsonObject.has( "openTalkResult" ) )
						{
							int openTalkResult = jsonObject.getInt( "openTalkResult" );
							if( openTalkResult == 1 )
							{
								Logger.i( TAG, "open talk success !" );
								talking = true;
								for( RallariaDeviceListener listener : listeners )
								{
									listener.onOpenTalkSuccess( RallariaDevice.this );
								}
							}
							else
							{
								Logger.e( TAG, "open talk Fail : occupied" );
								for( RallariaDeviceListener listener : listeners )
								{
									listener.onOpenTalkOccupied( RallariaDevice.this );
								}
							}
						}
						else
						{
							Logger.i( TAG, "open talk success !" );
							talking = true;
							for( RallariaDeviceListener listener : listeners )
							{
								listener.onOpenTalkSuccess( RallariaDevice.this );
							}
						}
						
						// Both success branches end here; a JSONException instead falls through to
						// the failure notice below.
						return;
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}
				}
				
				Logger.e( TAG, "open talk Fail" );
				for( RallariaDeviceListener listener : listeners )
				{
					listener.onOpenTalkFail( RallariaDevice.this );
				}
			}
		};
		
		// When the device is not connected, sendCommand returns false without registering the
		// callback, and since the result is not checked here, no listener is told.
		sendCommand( cmdString, commandResultCallback );
	}
	
	
	public void closeTalk()
	{
		closeTalkThen( null );
	}
	
	
	/**
	 * On success, talking is cleared, listeners are notified, and then the optional one-shot
	 * listener runs; a null listener, as closeTalk passes, is skipped. Failure reaches both in the
	 * same order.
	 */
	public void closeTalkThen(final CloseTalkListener closeTalkListener)
	{
		Logger.i( TAG, "closeTalkThen" );
		
		String closeTalkCmdString = "{\"cmdId\":257}";
		
		sendCommand( closeTalkCmdString, new EasyCamApi.CommandResultCallback()
		{
			@Override
			public void onCommandResult(int handle, int errCode, String data, int seq)
			{
				if( handle != mSessionHandle )
				{
					return;
				}
				
				if( errCode == 0 )
				{
					try
					{
						JSONObject jsonObject = new JSONObject( data );
						
						if( jsonObject.getInt( "cmdId" ) != 257 )
						{
							return;
						}
						Logger.i( TAG, "closeTalkThen -- closeTalk result: " + jsonObject );
						talking = false;
						for( RallariaDeviceListener listener : listeners )
						{
							listener.onCloseTalkSuccess( RallariaDevice.this );
						}
						
						if( closeTalkListener != null )
						{
							closeTalkListener.onCloseTalkSuccess();
						}
						
						return;
					}
					catch( JSONException e )
					{
						Logger.e( TAG, "closeTalkThen -- closeTalk error: " + e.getMessage() );
						e.printStackTrace();
					}
				}
				else
				{
					Logger.e( TAG, "closeTalkThen -- closeTalk error: " + errCode );
				}
				
				for( RallariaDeviceListener listener : listeners )
				{
					listener.onCloseTalkFail( RallariaDevice.this );
				}
				
				if( closeTalkListener != null )
				{
					closeTalkListener.onCloseTalkFail();
				}
			}
		});
	}
	
	
	/**
	 * Always asks for page 1. On a nonzero errCode or a parse error, listeners still get
	 * onDailyRecordList with an empty JSONArray, so an empty list can mean an error as well as no
	 * records.
	 */
	public void getDailyRecordList(final int year, final int month, final int day)
	{
		Logger.i( TAG, "getDailyRecordList: " + year + "/" + month + "/" + day );
		
		String cmdString = "{\"cmdId\":769," +
				"\"year\":" + year +
				",\"month\":" + month +
				",\"day\":" + day +
				",\"page\":1" +
				"}";
		
		EasyCamApi.CommandResultCallback commandResultCallback = new EasyCamApi.CommandResultCallback()
		{
			@Override
			public void onCommandResult(int handle, int errCode, String data, int seq)
			{
				if( handle != mSessionHandle )
				{
					return;
				}
				
				JSONArray recordList = new JSONArray();
				
				if( errCode == 0 )
				{
					try
					{
						JSONObject jsonObject = new JSONObject( data );
						
						if( jsonObject.getInt( "cmdId" ) != 769 )
						{
							return;
						}
						
						Logger.i( TAG, "getDailyRecordList record list: " + jsonObject );
						recordList = jsonObject.getJSONArray( "recordList" );
						if( recordList == null )
						{
							Logger.w( TAG, "getDailyRecordList empty record list !" );
							return;
						}
					}
					catch( JSONException e )
					{
						Logger.e( TAG, "getDailyRecordList error: " + e.getMessage() );
						e.printStackTrace();
					}
				}
				else
				{
					Logger.e( TAG, "getDailyRecordList error: " + errCode );
				}
				
				for( RallariaDeviceListener listener : listeners )
				{
					listener.onDailyRecordList( RallariaDevice.this, year, month, day, recordList );
				}
			}
		};
		
		sendCommand( cmdString, commandResultCallback );
	}
	
	
	/**
	 * A null name returns before any state changes. Otherwise the status becomes record playback
	 * before the answer arrives and stays so if the command fails. The name is placed between
	 * quotes as given.
	 */
	public void playRecord(String recordName)
	{
		Logger.i( TAG, "playRecord: " + recordName );
		
		if( recordName == null )
		{
			return;
		}
		
		playingStatus = PLAYING_RECORD_STREAM;
		
		String playRecordCmdString = "{\"cmdId\":771," +
				"\"pbFileName\":\"" + recordName + "\"" +
				"}";
		
		sendCommand( playRecordCmdString, new EasyCamApi.CommandResultCallback()
		{
			@Override
			public void onCommandResult(int handle, int errCode, String data, int seq)
			{
				if( handle != mSessionHandle )
				{
					return;
				}
				
				if( errCode == 0 )
				{
					try
					{
						JSONObject jsonObject = new JSONObject( data );
						
						if( jsonObject.getInt( "cmdId" ) != 771 )
						{
							return;
						}
						Logger.i( TAG, "playRecord result: " + jsonObject );
						
						for( RallariaDeviceListener listener : listeners )
						{
							listener.onPlayRecordSuccess( RallariaDevice.this );
						}
						
						return;
					}
					catch( JSONException e )
					{
						Logger.e( TAG, "playRecord error: " + e.getMessage() );
						e.printStackTrace();
					}
				}
				else
				{
					Logger.e( TAG, "playRecord error: " + errCode );
				}
				
				for( RallariaDeviceListener listener : listeners )
				{
					listener.onPlayRecordFail( RallariaDevice.this );
				}
			}
		});
	}
	
	
	public void stopRecord()
	{
		stopRecordThen( null );
	}
	
	/**
	 * The status is cleared at once, whether or not the command is sent or succeeds.
	 */
	public void stopRecordThen(final StopRecordListener stopRecordListener)
	{
		Logger.i( TAG, "stopRecord" );
		
		playingStatus = PLAYING_NO_STREAM;
		
		String stopRecordCmdString = "{\"cmdId\":772}";
		
		sendCommand( stopRecordCmdString, new EasyCamApi.CommandResultCallback()
		{
			@Override
			public void onCommandResult(int handle, int errCode, String data, int seq)
			{
				if( handle != mSessionHandle )
				{
					return;
				}
				
				if( errCode == 0 )
				{
					try
					{
						JSONObject jsonObject = new JSONObject( data );
						
						if( jsonObject.getInt( "cmdId" ) != 772 )
						{
							return;
						}
						Logger.i( TAG, "stopRecord result: " + jsonObject );
						
						for( RallariaDeviceListener listener : listeners )
						{
							listener.onStopRecordSuccess( RallariaDevice.this );
						}
						
						if( stopRecordListener != null )
						{
							stopRecordListener.onStopRecordSuccess();
						}
						
						return;
					}
					catch( JSONException e )
					{
						Logger.e( TAG, "stopRecord error: " + e.getMessage() );
						e.printStackTrace();
					}
				}
				else
				{
					Logger.e( TAG, "stopRecord error: " + errCode );
				}
				
				for( RallariaDeviceListener listener : listeners )
				{
					listener.onStopRecordFail( RallariaDevice.this );
				}
				
				if( stopRecordListener != null )
				{
					stopRecordListener.onStopRecordFail();
				}
			}
		});
	}
	
	
	/**
	 * An enable value of 1 is reported as "enable", and any other integer as "disable". A missing
	 * or non-integer key throws and is reported as failure.
	 */
	public void getDetection()
	{
		Logger.i( TAG, "getDetection" );
		
		String getDetectionCmdString = "{\"cmdId\":517}";
		
		sendCommand( getDetectionCmdString, new EasyCamApi.CommandResultCallback()
		{
			@Override
			public void onCommandResult(int handle, int errCode, String data, int seq)
			{
				if( handle != mSessionHandle )
				{
					return;
				}
				
				if( errCode == 0 )
				{
					try
					{
						JSONObject jsonObject = new JSONObject( data );
						
						if( jsonObject.getInt( "cmdId" ) != 517 )
						{
							return;
						}
						
						Logger.i( TAG, "getDetection result: " + jsonObject );
						
						String disabled_enabled = "enable";
						
						int detection = jsonObject.getInt( "enable" );
						if (detection != 1) {
							disabled_enabled = "disable";
						}
						
						for( RallariaDeviceListener listener : listeners )
						{
							listener.onGetDetectionSuccess( RallariaDevice.this, disabled_enabled );
						}
						
						return;
					}
					catch( JSONException e )
					{
						Logger.e( TAG, "getDetection error: " + e.getMessage() );
						e.printStackTrace();
					}
				}
				else
				{
					Logger.e( TAG, "getDetection error: " + errCode );
				}
				
				for( RallariaDeviceListener listener : listeners )
				{
					listener.onGetDetectionFail( RallariaDevice.this );
				}
			}
		});
	}

	public void getDeviceInfos()
	{
		getDeviceInfos( null );
	}
	
	
	/**
	 * When present, versionName is stored in mDeviceVersion, which upgrade snapshots as the
	 * current version. Listeners hear success before the optional callback runs, and failure never
	 * reaches the callback.
	 */
	public void getDeviceInfos(final OnGetDeviceInfosCallback callback)
	{
		Logger.i( TAG, "getDeviceInfos" );
		
		String getDeviceInfosCmdString = "{\"cmdId\":512}";
		
		sendCommand( getDeviceInfosCmdString, new EasyCamApi.CommandResultCallback()
		{
			@Override
			public void onCommandResult(int handle, int errCode, String data, int seq)
			{
				if( handle != mSessionHandle )
				{
					return;
				}

				if( errCode == 0 )
				{
					try
					{
						JSONObject jsonObject = new JSONObject( data );
						
						if( jsonObject.getInt( "cmdId" ) != 512 )
						{
							return;
						}
						Logger.i( TAG, "getDeviceInfos result: " + jsonObject );

						if( jsonObject.has( "versionName" ) )
						{
							mDeviceVersion = jsonObject.getString( "versionName" );
						}

						for( RallariaDeviceListener listener : listeners )
						{
							listener.onGetDeviceInfosSuccess( RallariaDevice.this, jsonObject );
						}
						
						if( callback != null )
						{
							callback.onDeviceInfos( jsonObject );
						}
						
						return;
					}
					catch( JSONException e )
					{
						Logger.e( TAG, "getDeviceInfos error: " + e.getMessage() );
						e.printStackTrace();
					}
				}
				else
				{
					Logger.e( TAG, "getDeviceInfos error: " + errCode );
				}
				
				for( RallariaDeviceListener listener : listeners )
				{
					listener.onGetDeviceInfosFail( RallariaDevice.this );
				}
			}
		});
	}
	
	
	/**
	 * deviceInfos must not be null, since keys() is called on it directly. Only the cmdId is
	 * checked in the answer, so success means the device replied to command 513.
	 */
	public void setDeviceInfos(JSONObject deviceInfos)
	{
		Logger.i( TAG, "setDeviceInfos: " + deviceInfos );
		
		// Each readable key is appended as ,"key":value, with the key and string values as escaped
		// JSON strings and others as their toString. Example: {"name":"a","n":2} gives
		// {"cmdId":513,"name":"a","n":2}. A key whose value cannot be read is skipped.
		String setDeviceInfosCmdString = "{\"cmdId\":513";
		
		Iterator<String> keysIterator = deviceInfos.keys();
		while( keysIterator.hasNext() )
		{
			String key = keysIterator.next();
			String keyAndValueToAddToCmd = JSONObject.quote( key ) + ":";
			try
			{
				Object value = deviceInfos.get( key );
				if( value instanceof String )
				{
					keyAndValueToAddToCmd += JSONObject.quote( (String) value );
				}
				else
				{
					// Non-string values are appended with their toString, so numbers and booleans
					// stay literals and nested JSON objects or arrays appear as their JSON text.
					keyAndValueToAddToCmd += value;
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace();
				continue;
			}
			setDeviceInfosCmdString += ("," + keyAndValueToAddToCmd);
		}
		
		setDeviceInfosCmdString += "}";
		Logger.i( TAG, "setDeviceInfos -- command payload: " + setDeviceInfosCmdString);
		
		sendCommand( setDeviceInfosCmdString, new EasyCamApi.CommandResultCallback()
		{
			@Override
			public void onCommandResult(int handle, int errCode, String data, int seq)
			{
				if( handle != mSessionHandle )
				{
					return;
				}
				
				if( errCode == 0 )
				{
					try
					{
						JSONObject jsonObject = new JSONObject( data );
						
						if( jsonObject.getInt( "cmdId" ) != 513 )
						{
							return;
						}
						Logger.i( TAG, "setDeviceInfos result: " + jsonObject );
						
						for( RallariaDeviceListener listener : listeners )
						{
							listener.onSetDeviceInfosSuccess( RallariaDevice.this );
						}
						
						return;
					}
					catch( JSONException e )
					{
						Logger.e( TAG, "setDeviceInfos error: " + e.getMessage() );
						e.printStackTrace();
					}
				}
				else
				{
					Logger.e( TAG, "setDeviceInfos error: " + errCode );
				}
				
				for( RallariaDeviceListener listener : listeners )
				{
					listener.onSetDeviceInfosFail( RallariaDevice.this );
				}
			}
		});
	}



	/**
	 * Only "enable" and "disable" are accepted; anything else, or null, only logs and returns
	 * without a listener call. "enable" is sent as 1 and "disable" as 0.
	 */
	public void setDetection(final String disabled_enabled)
	{
		Logger.i( TAG, "setDetection: " + disabled_enabled );
		
		if( disabled_enabled == null )
		{
			Logger.e( TAG, "setDetection -- detectionStatus is null" );
			return;
		}
		else if( !"enable".equals( disabled_enabled ) && !"disable".equals( disabled_enabled ) )
		{
			Logger.e( TAG, "setDetection -- detectionStatus is wrong : " + disabled_enabled );
			return;
		}
		
		int detectionStatus = ( "enable".equals( disabled_enabled ) ? 1 : 0 );
		
		String setDetectionCmdString = "{\"cmdId\":518," +
				"\"enable\":" + detectionStatus +
				"}";
		
		sendCommand( setDetectionCmdString, new EasyCamApi.CommandResultCallback()
		{
			@Override
			public void onCommandResult(int handle, int errCode, String data, int seq)
			{
				if( handle != mSessionHandle )
				{
					return;
				}
				
				if( errCode == 0 )
				{
					try
					{
						JSONObject jsonObject = new JSONObject( data );
						
						if( jsonObject.getInt( "cmdId" ) != 518 )
						{
							return;
						}
						
						Logger.i( TAG, "setDetection result: " + jsonObject );
						
						for( RallariaDeviceListener listener : listeners )
						{
							listener.onSetDetectionSuccess( RallariaDevice.this );
						}
						
						return;
					}
					catch( JSONException e )
					{
						Logger.e( TAG, "setDetection error: " + e.getMessage() );
						e.printStackTrace();
					}
				}
				else
				{
					Logger.e( TAG, "setDetection error: " + errCode );
				}
				
				for( RallariaDeviceListener listener : listeners )
				{
					listener.onSetDetectionFail( RallariaDevice.this );
				}
			}
		});
	}
	
	

	/**
	 * The command carries no parameters. The outcome goes to listeners only.
	 */
	public void openGate()
	{
		Logger.i( TAG, "openGate" );

		String openGateCmdString = "{\"cmdId\":524}";
		
		sendCommand( openGateCmdString, new EasyCamApi.CommandResultCallback()
		{
			@Override
			public void onCommandResult(int handle, int errCode, String data, int seq)
			{
				if( handle != mSessionHandle )
				{
					return;
				}
				
				if( errCode == 0 )
				{
					try
					{
						JSONObject jsonObject = new JSONObject( data );
						
						if( jsonObject.getInt( "cmdId" ) != 524 )
						{
							return;
						}
						Logger.i( TAG, "openGate result: " + jsonObject );
						
						for( RallariaDeviceListener listener : listeners )
						{
							listener.onOpenGateSuccess( RallariaDevice.this );
						}
						
						return;
					}
					catch( JSONException e )
					{
						Logger.e( TAG, "openGate error: " + e.getMessage() );
						e.printStackTrace();
					}
				}
				else
				{
					Logger.e( TAG, "openGate error: " + errCode );
				}
				
				for( RallariaDeviceListener listener : listeners )
				{
					listener.onOpenGateFail( RallariaDevice.this );
				}
			}
		});
	}


	/**
	 * An invalid URL or a command that cannot be sent reports onUpgradeFail at once. Otherwise
	 * listeners get onUpgradeStarted, and a new thread runs the polling, because
	 * startDeviceVersionPolling sleeps on its caller's thread.
	 */
	public void upgrade( final String url )
	{
		Logger.i( TAG, "upgrade: " + url );
		
		if( !URLUtil.isValidUrl( url ) )
		{
			Logger.e( TAG, "upgrade -- url is not valid: " + url );
			for( RallariaDeviceListener listener : listeners )
			{
				listener.onUpgradeFail( RallariaDevice.this );
			}
			return;
		}
		
		String upgradeCmdString = "{\"cmdId\":1024," +
				"\"url\":\"" + url + "\"" +
				"}";

		// Snapshot of the version stored by the last getDeviceInfos, taken before the command is
		// sent. If it is null, any polled version counts as a successful upgrade.
		final String versionBeforeUpgrade = mDeviceVersion;

		if( !sendCommand( upgradeCmdString ) )
		{
			Logger.e( TAG, "upgrade -- failed to send command" );
			for( RallariaDeviceListener listener : listeners )
			{
				listener.onUpgradeFail( RallariaDevice.this );
			}
			return;
		}
		
		for( RallariaDeviceListener listener : listeners )
		{
			listener.onUpgradeStarted( RallariaDevice.this );
		}
		
		// Try polling to see when upgrade is finished
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				startDeviceVersionPolling( new RallariaDevice.OnGetDeviceVersionCallback()
				{
					@Override
					public void onDeviceVersionPollingSuccess(String version)
					{
						// Success means the polled version differs from the snapshot; an equal
						// version is reported as a failed upgrade.
						if( versionBeforeUpgrade != null && versionBeforeUpgrade.equals( version ) )
						{
							Logger.e( TAG, "upgrade -- onDeviceVersion -- previous and new version are equal" );
							for( RallariaDeviceListener listener : listeners )
							{
								listener.onUpgradeFail( RallariaDevice.this );
							}
						}
						else
						{
							for( RallariaDeviceListener listener : listeners )
							{
								listener.onUpgradeSuccess( RallariaDevice.this, version );
							}
						}

						// By this point stopDeviceVersionPolling has run. A 3000 ms delay puts the
						// logout on its own thread, 3 seconds later.
						disconnect( true, 3000 );
					}

					@Override
					public void onDeviceVersionPollingFail()
					{
						for( RallariaDeviceListener listener : listeners )
						{
							listener.onUpgradeFail( RallariaDevice.this );
						}
						// force is needed here because stopDeviceVersionPolling runs only after
						// this callback returns, so isPollingDevice is still set and an unforced
						// disconnect would be ignored.
						disconnect( true, 3000 );
					}
				});
			}
		}).start();
	}


	protected String mDeviceVersion = null;

	/**
	 * Result channel of the version polling, used only by upgrade.
	 */
	private interface OnGetDeviceVersionCallback
	{
		void onDeviceVersionPollingSuccess(String version);
		void onDeviceVersionPollingFail();
	}

	protected Thread mDeviceVersionPollingThread = null;
	protected int mVersionPollingCurrentRetryCount = 0;

	/**
	 * Sets isPollingDevice before the 20 s initial sleep, so unforced disconnects are refused
	 * during the wait. A null callback returns before any state changes.
	 */
	private void startDeviceVersionPolling( final OnGetDeviceVersionCallback callback )
	{
		if( callback == null )
		{
			Logger.e( TAG, "startDeviceVersionPolling -- callback is null" );
			return;
		}
		isPollingDevice = true;

		try
		{
			Thread.sleep( DEVICE_VERSION_POLLING_INITIAL_DELAY_MS );
		}
		catch( InterruptedException e )
		{
			Logger.e( TAG, "startDeviceVersionPolling -- fail to wait initial delay : " + DEVICE_VERSION_POLLING_INITIAL_DELAY_MS );
			e.printStackTrace();
			return;
		}

		mVersionPollingCurrentRetryCount = 0;

		// Interrupts and forgets any earlier poll thread, so the retry count is reset before the
		// new loop starts.
		if( mDeviceVersionPollingThread != null )
		{
			mDeviceVersionPollingThread.interrupt();
			mDeviceVersionPollingThread = null;
		}

		// Runs after each successful login during polling. It asks for device infos, and the first
		// readable versionName ends polling and is reported.
		final RallariaDeviceOnConnectTask onConnectTask = new RallariaDeviceOnConnectTask()
		{
			@Override
			public void onConnectSuccess(RallariaDevice rallariaDevice)
			{
				if( !isPollingDeviceVersion() )
				{
					Logger.e( TAG, "startDeviceVersionPolling -- onConnectSuccess but no longer polling for device version" );
					return;
				}

				Logger.i( TAG, "startDeviceVersionPolling -- onConnectSuccess" );

				getDeviceInfos( new OnGetDeviceInfosCallback()
				{
					@Override
					public void onDeviceInfos(JSONObject deviceInfos)
					{
						// A missing or unreadable versionName returns quietly, leaving the loop to
						// try again on its next round.
						if( !deviceInfos.has( "versionName" ) )
						{
							return;
						}

						String deviceVersion = null;

						try
						{
							deviceVersion = deviceInfos.getString( "versionName" );
						}
						catch( JSONException e )
						{
							e.printStackTrace();
						}

						if( deviceVersion == null )
						{
							return;
						}

						// Polling stops before the callback runs, which keeps the loop from
						// reporting failure afterwards and lets the loop's thread exit.
						stopDeviceVersionPolling();

						callback.onDeviceVersionPollingSuccess( deviceVersion );
					}
				});
			}
		};

		mDeviceVersionPollingThread = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				// Up to DEVICE_VERSION_POLLING_RETRY_COUNT rounds of 10 each. It ends early once
				// stopDeviceVersionPolling clears the flag.
				while( mVersionPollingCurrentRetryCount < DEVICE_VERSION_POLLING_RETRY_COUNT && isPollingDeviceVersion() )
				{
					Logger.i( TAG, "startDeviceVersionPolling -- mDeviceVersionPollingThread try " + ( mVersionPollingCurrentRetryCount + 1 ) );

					// Drop the current session so that each try logs in again
					if( connectionStatus != CONNECTION_STATUS_DISCONNECTED && !mDisconnecting )
					{
						mDisconnecting = true;
						onConnectTaskArray.clear();

						EasyCamApi.getInstance().removeLogInResultCallback( loginResultCallback );
						EasyCamApi.getInstance().logOut( mSessionHandle );
						connectionStatus = CONNECTION_STATUS_DISCONNECTED;

						mDisconnecting = false;
					}

					addOnConnectTask( onConnectTask );
					// The login timeout passed here is 30 × 300 = 9000 seconds.
					connect( true, true, DEFAULT_TIMEOUT * 300 );

					try
					{
						Thread.sleep( DEVICE_VERSION_POLLING_RETRY_DELAY_MS );
					}
					catch( InterruptedException e )
					{
						e.printStackTrace();
					}
					mVersionPollingCurrentRetryCount++;
				}

				// Failure is reported only when this thread is still the registered, uninterrupted
				// one. A success, or a disconnect that stops polling, nulls the field first, so in
				// those cases no failure is sent.
				if( mDeviceVersionPollingThread != null && !mDeviceVersionPollingThread.isInterrupted() )
				{
					callback.onDeviceVersionPollingFail();
					stopDeviceVersionPolling();
				}
			}
		});

		Logger.i( TAG, "startDeviceVersionPolling" );
		mDeviceVersionPollingThread.start();
	}

	/**
	 * Resets the count and the flag, then interrupts the poll thread if there is one; with no
	 * thread it does nothing more.
	 */
	private void stopDeviceVersionPolling()
	{
		mVersionPollingCurrentRetryCount = 0;

		isPollingDevice = false;
		if( mDeviceVersionPollingThread == null )
		{
			return;
		}

		mDeviceVersionPollingThread.interrupt();
		mDeviceVersionPollingThread = null;
	}

	/**
	 * Read through isPollingDeviceVersion by disconnect, the on-connect task and the polling loop.
	 */
	protected boolean isPollingDevice = false;

	private boolean isPollingDeviceVersion()
	{
		return isPollingDevice;
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	////////////////////////////// Smart Config //////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	public static void startSmartConfig(Context context, final String wifiSsid, final String wifiPassword, final String devicePassword)
	{
		// Only the SSID is logged; the Wi-Fi and device passwords are handed to LinkWiFiConfigApi
		// without logging.
		Logger.i( TAG, "startSmartConfig -- wifiSsid: " + wifiSsid );
		LinkWiFiConfigApi.getInstance().startSmartConfig( context, "", wifiSsid, wifiPassword, devicePassword, false );
	}
	
	
	public static void stopSmartConfig()
	{
		Logger.i( TAG, "stopSmartConfig" );
		LinkWiFiConfigApi.getInstance().stopSmartConfig();
	}


	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////// Command /////////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	protected boolean sendCommand(String cmdString)
	{
		return sendCommand( cmdString, null );
	}

	
	/**
	 * Refuses unless connected, returning false without registering the callback. Otherwise the
	 * callback is registered under mCmdSeqNo before the send. The length passed is the string
	 * length plus one, so the 13-character "{\"cmdId\":256}" is sent with length 14. Returns true
	 * only when the SDK returns 0.
	 */
	protected boolean sendCommand(String cmdString, EasyCamApi.CommandResultCallback callback)
	{
		if( connectionStatus != CONNECTION_STATUS_CONNECTED )
		{
			Logger.e( TAG, "sendCommand -- not connected" );
			return false;
		}
		
		Logger.i( TAG, "sendCommand -- cmd: " + cmdString );

        if( callback != null )
        {
            EasyCamApi.getInstance().addCommandResultCallback( callback, mCmdSeqNo );
        }

        int result = EasyCamApi.getInstance().sendCommand( mSessionHandle, cmdString, cmdString.length() + 1, mCmdSeqNo );
        mCmdSeqNo++;

		return result == 0;
	}
	
	/**
	 * Outcomes of every device operation. Commands that cannot be sent because the device is not
	 * connected are not reported here, except by upgrade.
	 */
	public static interface RallariaDeviceListener
	{
		void onConnectSuccess(RallariaDevice device);
		void onConnectFail(RallariaDevice device, String message);
		void onDisconnect(RallariaDevice device);
		
		void onPlayLiveStream(RallariaDevice device);
		
		void onOpenTalkSuccess(RallariaDevice device);
		void onOpenTalkFail(RallariaDevice device);
		void onOpenTalkOccupied(RallariaDevice device);
		void onCloseTalkSuccess(RallariaDevice device);
		void onCloseTalkFail(RallariaDevice device);
		
		void onDailyRecordList(RallariaDevice device, int year, int month, int day, JSONArray recordList);
		
		void onPlayRecordSuccess(RallariaDevice device);
		void onPlayRecordFail(RallariaDevice device);
		
		void onStopRecordSuccess(RallariaDevice device);
		void onStopRecordFail(RallariaDevice device);
		
		void onSetDeviceInfosSuccess(RallariaDevice device);
		void onSetDeviceInfosFail(RallariaDevice device);
		
		void onGetDeviceInfosSuccess(RallariaDevice device, JSONObject deviceInfos);
		void onGetDeviceInfosFail(RallariaDevice device);
		
		void onSetDetectionSuccess(RallariaDevice device);
		void onSetDetectionFail(RallariaDevice device);
		
		void onGetDetectionSuccess(RallariaDevice device, String detectionStatus);
		void onGetDetectionFail(RallariaDevice device);
		
		void onOpenGateSuccess(RallariaDevice device);
		void onOpenGateFail(RallariaDevice device);

		void onUpgradeStarted(RallariaDevice device);
		void onUpgradeSuccess(RallariaDevice device, String newVersion);
		void onUpgradeFail(RallariaDevice device);
	}
	
	
	/**
	 * One-shot task run after the next successful login, or at once if the device is already
	 * connected.
	 */
	public static interface RallariaDeviceOnConnectTask
	{
		void onConnectSuccess(RallariaDevice device);
	}

	/**
	 * Success-only callback; getDeviceInfos never calls it on failure.
	 */
	private interface OnGetDeviceInfosCallback
	{
		void onDeviceInfos(JSONObject deviceInfos);
	}

	/**
	 * One-shot listener passed to closeTalkThen, called after the general listeners.
	 */
	public static interface CloseTalkListener
	{
		void onCloseTalkSuccess();
		void onCloseTalkFail();
	}
	
	/**
	 * Called once, after finalizeDisconnect has reset state and emptied the listener list.
	 */
	public static interface DisconnectListener
	{
		void onDisconnect();
	}
	
	/**
	 * One-shot listener passed to stopRecordThen, called after the general listeners.
	 */
	public static interface StopRecordListener
	{
		void onStopRecordSuccess();
		void onStopRecordFail();
	}
}
