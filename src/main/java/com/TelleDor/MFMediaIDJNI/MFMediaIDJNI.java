/*
 * Wraps a native media-identification library behind public Java methods. Each one passes its
 * arguments unchanged to a private native method and returns the native result. Native code
 * reports back asynchronously through the static CallBack, ErrorCallBack and StatusCallBack
 * methods. Each of these packs its values into a Bundle and posts a Message to the one static
 * Handler shared by every instance. The Handler-taking constructor sets that Handler, overwriting
 * any earlier one, and callbacks are delivered to whichever Handler was set last. startListening
 * and stopListening also keep a per-instance count of listening media IDs.
 */
package com.TelleDor.MFMediaIDJNI;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MFMediaIDJNI extends Exception
{
	static { System.loadLibrary("MFMediaIDJNI"); }


	public MFMediaIDJNI(){}

	/**
	 * Because the handler field is static, the last Handler passed here receives callbacks for
	 * every instance; the no-argument constructor leaves the current Handler in place.
	 */
	public MFMediaIDJNI(Handler handler)
	{
		MFMediaIDJNI.handler = handler;
	}
//Enumerations
	public int MF_16BIT_SIGNED_LINEAR_PCM = 0;


	public int MF_MEDIAID_RESPONSE_UNKNOWN = 0;
	public int MF_MEDIAID_RESPONSE_NOT_FOUND = 1;
	public int MF_MEDIAID_RESPONSE_FOUND = 2;


    public int MF_MEDIAID_STATUS_UNKNOWN = 0;
	public int MF_MEDIAID_NOW_INITIALIZED = 1;  // Initialized
	public int MF_MEDIAID_DB_NOW_LOADED = 2;  // Local database loaded
	public int MF_MEDIAID_NOW_LISTENING = 3; // Listening
	public int MF_MEDIAID_NOW_STOPPED_LISTENING = 4; // Stopped listening
	public int MF_MEDIAID_IDENTIFIED_NOW = 5; // Identified now
	public int MF_MEDIAID_IS_DESTROYED = 6; // MediaID destroyed


	/**
	 * These keys match the literals the callbacks write. Every message carries MediaID plus
	 * exactly one of Response, ErrorNumber or StatusCode, so a receiver can tell the kind of
	 * callback by which key is present.
	 */
	public String MFJNI_RESPONSE_KEY = "Response";
	public String MFJNI_MEDIAID_KEY = "MediaID";
	public String MFJNI_ERRORNUMBER_KEY = "ErrorNumber";
	public String MFJNI_STATUSCODE_KEY = "StatusCode";

	static Handler handler;

	// Called from native code; posts the result to the registered handler.
	public static void CallBack(final long lMediaID,final long lResponsePtr)
	{
		// The response arrives as a native pointer held in a long; it is the value the
		// responseGetIDStatus, responseGetAsString and responseDestroy wrappers take.
		Bundle bundle = new Bundle();
        bundle.putLong("Response", lResponsePtr);
        bundle.putLong("MediaID", lMediaID);
        // Message.obtain takes a message from Android's pool, and sendToTarget queues it on the
        // handler's looper. The handler therefore runs on its own thread rather than on the native
        // thread that made the call.
        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.setTarget(handler);
        msg.sendToTarget();


	}

	/**
	 * The argument order here is error number first, then media ID, the reverse of CallBack. The
	 * error number can be passed to getDescription for text.
	 */
	public static void ErrorCallBack(final long lErrorNumber,final long lMediaID)
	{
		Bundle bundle = new Bundle();
		bundle.putLong("ErrorNumber", lErrorNumber);
        bundle.putLong("MediaID", lMediaID);
        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.setTarget(handler);
        msg.sendToTarget();


	}

	/**
	 * The status code is passed through unchanged alongside the media ID, using the same message
	 * pattern as the other two callbacks.
	 */
	public static void StatusCallBack(final long lStatusCode,final long ulMediaID)
	{
		Bundle bundle = new Bundle();
		bundle.putLong("StatusCode", lStatusCode);
        bundle.putLong("MediaID", ulMediaID);
        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.setTarget(handler);
        msg.sendToTarget();


	}

//SDK Support methods
	public native long mfTestCallback(final long ulMediaID,final long ResponsePtr);

	public String Version(){return mfVersion();}
	public int InterfaceVersion(){return mfInterfaceVersion();}
	public long mediaIDSetPrivateDataFolder(final String strPrivateDataFolder){return mfMediaIDSetPrivateDataFolder(strPrivateDataFolder);}
	public long mediaIDCreate(final String strConfigPathname){return mfMediaIDCreate(strConfigPathname);}
	public long mediaIDCreateUsingXMLString(final String strXML){return mfMediaIDCreateUsingXMLString(strXML);}
	public long mediaIDCreateUsingLicenseKey(final String strLicenseKey){return mfMediaIDCreateUsingLicenseKey(strLicenseKey);}
	public int mediaIDDestroy(final long ulMediaID){return mfMediaIDDestroy(ulMediaID);}
	/**
	 * For 16-bit linear PCM (MF_16BIT_SIGNED_LINEAR_PCM), one frame holds 2 bytes per channel. For
	 * example, 1024 stereo frames occupy 1024 × 2 × 2 = 4096 bytes of pcmSamples.
	 */
	public long generateAndPostRequestFromSamples(final long ulMediaID, final byte pcmSamples[],final int NumFrames,final float SampleRate, final int Channels, final int SampleFormat,final String strRequestParameters){return mfGenerateAndPostRequestFromSamples(ulMediaID,pcmSamples,NumFrames,SampleRate,Channels,SampleFormat,strRequestParameters);}
	public long generateRequestFromSamples(final long ulMediaID,final byte pcmSamples[],final int NumFrames,final float SampleRate, final int Channels, final int SampleFormat,final String strRequestParameters){return mfGenerateRequestFromSamples(ulMediaID,pcmSamples,NumFrames,SampleRate,Channels,SampleFormat,strRequestParameters);}
	public int requestDestroy(final long lRequestPtr){return mfRequestDestroy(lRequestPtr);}
	public long generateAndPostRequest(final long ulMediaID, final String strMediaFile,String strRequestParameters){return mfGenerateAndPostRequest(ulMediaID,strMediaFile,strRequestParameters);}
	public long generateRequest(final long ulMediaID, final String strMediaFile,String strRequestParameters){return mfGenerateRequest(ulMediaID,strMediaFile,strRequestParameters);}
	public long postRequest(final long ulMediaID, final long RequestPtr){return mfPostRequest(ulMediaID,RequestPtr);}
	public int responseGetIDStatus(final long ResponsePtr){return mfResponseGetIDStatus(ResponsePtr);}
	public String responseGetAsString(final long ResponsePtr){return mfResponseGetAsString(ResponsePtr);}
	public int responseDestroy(final long ResponsePtr){return mfResponseDestroy(ResponsePtr);}
	public double getAnalysisTime(final long ulMediaID){return mfGetAnalysisTime(ulMediaID);}
	public double getRequestAndResponseTime(final long ulMediaID){return mfGetRequestAndResponseTime(ulMediaID);}
	public long registerIDResponseCallback(final long ulMediaID){return mfRegisterIDResponseCallback(ulMediaID);}
	public long registerErrorCallback(){return mfRegisterErrorCallback();}
	public long registerStatusCallback(final long ulMediaID){return mfRegisterStatusCallback(ulMediaID);}
	public long addFileToLocalDatabase(final long ulMediaID,final String strMediaFile){return mfAddFileToLocalDatabase(ulMediaID,strMediaFile);}
	

	/**
	 * Unlike the request methods, the listen methods take no media ID; only the sample buffer and
	 * its format go to native code.
	 */
	public long listenToSamples(final byte pcm[],final int iNumFrames,final float fSampleRate,final int iNumChannels,final int iSampleFormat){return mfListenToSamples(pcm,iNumFrames,fSampleRate,iNumChannels,iSampleFormat);}
	public long listenToSamplesInternal(final byte pcm[],final int iNumFrames,final float fSampleRate,final int iNumChannels,final int iSampleFormat){return mfListenToSamplesInternal(pcm,iNumFrames,fSampleRate,iNumChannels,iSampleFormat);}
	public String getDescription(final long lErrorNum){return mfGetDescription(lErrorNum);}

	/**
	 * The count is raised before the native call. Any nonzero native result throws instead of
	 * returning, so a normal return always yields 0.
	 */
	public long startListening(final long ulMediaID) throws Exception
	{  long lResult = 0;
		AddMediaID(ulMediaID);

			lResult = mfStartListening(ulMediaID);
  			if (lResult != 0) throw new Exception("Could not initialize Audio Recorder.");
 		return lResult;
	}

	/**
	 * If the native call throws, the exception is swallowed, 0 is returned and the count stays
	 * unchanged. Otherwise the count is lowered whatever the native result was, and that result is
	 * returned.
	 */
	public long stopListening(final long ulMediaID)
	{  long lResult = 0;
		try{
			lResult = mfStopListening(ulMediaID);
		}catch(Exception e){return lResult;}

		RemoveMediaID(ulMediaID);

		return lResult;
	}

	//Private Methods

	private native String mfVersion();
	private native int  mfInterfaceVersion();
	private native long mfMediaIDSetPrivateDataFolder(final String strPrivateDataFolder);
	private native long mfMediaIDCreate(final String strConfigPathname);
	private native long mfMediaIDCreateUsingXMLString(final String strXML);
	private native long mfMediaIDCreateUsingLicenseKey(final String strLicenseKey);
	private native int mfMediaIDDestroy(final long ulMediaID);
	private native long mfGenerateAndPostRequestFromSamples(final long ulMediaID, final byte pcmSamples[],final int NumFrames,final float SampleRate, final int Channels, final int SampleFormat,final String strRequestParameters);
	private native long mfGenerateRequestFromSamples(final long ulMediaID,final byte pcmSamples[],final int NumFrames,final float SampleRate, final int Channels, final int SampleFormat,final String strRequestParameters);
	private native int mfRequestDestroy(final long lRequestPtr);
	private native long mfGenerateAndPostRequest(final long ulMediaID, final String strMediaFile,String strRequestParameters);
	private native long mfGenerateRequest(final long ulMediaID, final String strMediaFile,String strRequestParameters);
	private native long mfPostRequest(final long ulMediaID, final long RequestPtr);
	private native int mfResponseGetIDStatus(final long ResponsePtr);
	private native String mfResponseGetAsString(final long ResponsePtr);
	private native int mfResponseDestroy(final long ResponsePtr);
	private native double mfGetAnalysisTime(final long ulMediaID);
	private native double mfGetRequestAndResponseTime(final long ulMediaID);
	private native long mfRegisterIDResponseCallback(final long ulMediaID);
	private native long mfRegisterErrorCallback();
	private native long mfRegisterStatusCallback(final long ulMediaID);
	private native long mfAddFileToLocalDatabase(final long ulMediaID,final String strMediaFile);
	private native long mfStartListening(final long ulMediaID);
	private native long mfStopListening(final long ulMediaID);
	private native long mfIdentifyNow(final long ulMediaID);
	private native long mfListenToSamples(final byte pcm[],final int iNumFrames,final float fSampleRate,final int iNumChannels,final int iSampleFormat);
	private native long mfListenToSamplesInternal(final byte pcm[],final int iNumFrames,final float fSampleRate,final int iNumChannels,final int iSampleFormat);
	private native String mfGetDescription(final long lErrorNum);

	//JNI/Android Variables

	private long firstMediaID = 0;
	/**
	 * Counts calls to startListening minus completed stopListening calls for this instance;
	 * firstMediaID remembers the ID that took the count from zero.
	 */
	private long mediaIDCount = 0;
	



	private static boolean mBoolAbort = false;

	//JNI/Android Methods
	
	private void AddMediaID(final long lMediaID)
	{
		// Only the ID that takes the count from zero is stored. For example, adding 7 then 9 gives
		// firstMediaID 7 and count 2.
		if (mediaIDCount == 0)
		{
			firstMediaID = lMediaID;
    		mediaIDCount =1;
		}
 		else
			mediaIDCount++;


	}

	/**
	 * The argument is not consulted; removal only lowers the count. Continuing the example,
	 * removing either 7 or 9 leaves count 1 with firstMediaID still 7, and a second removal brings
	 * the count to 0 and resets firstMediaID to 0.
	 */
	private void RemoveMediaID(final long lMediaID)
	{
		mediaIDCount--;
 			if (mediaIDCount == 0) firstMediaID = 0;

	}

};
