/*
 * Robolectric tests drive MFMediaIDJNI end to end. Each test builds media IDs from a minimal XML
 * config and fills a local database with a random 4096-byte file. It then checks identification
 * from files, from PCM samples and from live listening. Results arrive as messages to a Handler on
 * the main looper, and their Bundles are copied into the shared list. delivered() idles that
 * looper before reading it, so assertions must follow the calls that produce them.
 */
package com.TelleDor.MFMediaIDJNI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MFMediaIDJNITest
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	final List<Bundle> messages = new ArrayList<>();
	/**
	 * The data is copied because the Message is recycled after handleMessage returns, and dispatch
	 * happens only when the looper is idled.
	 */
	final MFMediaIDJNI jni = new MFMediaIDJNI(new Handler(Looper.getMainLooper())
	{
		@Override public void handleMessage(Message msg) { messages.add(new Bundle(msg.getData())); }
	});
	/**
	 * The sample slice is 1024 bytes taken from inside the database file, which is 256 × 2
	 * channels × 2 bytes. Tests pass 256 with it, and 257 is expected to fail.
	 */
	final byte[] known = bytes(), pcm = Arrays.copyOfRange(known, 1000, 2024);
	final int PCM = jni.MF_16BIT_SIGNED_LINEAR_PCM;
	static final String MISSING = "/missing/file";

	/**
	 * Each call gives fresh random content, used for a file the database should not match.
	 */
	static byte[] bytes() { byte[] b = new byte[4096]; new Random().nextBytes(b); return b; }

	/**
	 * Each call creates a new file under the rule's folder, which is removed after the test.
	 */
	String write(byte[] bytes) throws IOException { File f = folder.newFile(); Files.write(f.toPath(), bytes); return f.getPath(); }

	String path;

	long mediaID() { return jni.mediaIDCreateUsingXMLString("<config/>"); }

	/**
	 * The file is added and the response callback registered before the method returns, so later
	 * requests report into messages.
	 */
	long withDatabase() throws IOException
	{
		long id = mediaID();
		jni.addFileToLocalDatabase(id, path = write(known));
		jni.registerIDResponseCallback(id);
		return id;
	}

	List<Long> delivered(String key)
	{
		// Without idling, messages would still be empty. Values keep arrival order and Bundles
		// lacking the key are skipped, so one list can serve several keys.
		shadowOf(Looper.getMainLooper()).idle();
		List<Long> values = new ArrayList<>();
		for (Bundle b : messages) if (b.containsKey(key)) values.add(b.getLong(key));
		return values;
	}

	List<String> identified()
	{
		List<String> paths = new ArrayList<>();
		for (long response : delivered("Response"))
		{
			// A FOUND response maps to its string, expected to be the matched path; any other
			// status maps to null. Each handle is destroyed after reading, so responses are read
			// once.
			paths.add(jni.responseGetIDStatus(response) == jni.MF_MEDIAID_RESPONSE_FOUND ? jni.responseGetAsString(response) : null);
			jni.responseDestroy(response);
		}
		return paths;
	}

	@Test public void versions()
	{
		assertFalse(jni.Version().isEmpty());
		assertTrue(jni.InterfaceVersion() > 0);
	}

	@Test public void privateDataFolder() { assertEquals(0, jni.mediaIDSetPrivateDataFolder(folder.getRoot().getPath())); }

	@Test public void mediaIDLife() throws IOException
	{
		// One call creates from a config file path and the other from the XML text itself. Both
		// must give distinct nonzero handles.
		long fromConfig = jni.mediaIDCreate(write("<config/>".getBytes())), fromXML = mediaID();
		assertTrue(fromConfig != 0 && fromXML != 0 && fromConfig != fromXML);
		assertEquals(0, jni.mediaIDDestroy(fromConfig));
		assertEquals(0, jni.mediaIDDestroy(fromXML));
	}

	@Test public void setupErrors()
	{
		// A missing folder gives 2, bad creation input gives a zero handle, and a second destroy
		// of the same ID gives 1.
		assertEquals(2, jni.mediaIDSetPrivateDataFolder(MISSING));
		assertEquals(0, jni.mediaIDCreate(MISSING));
		assertEquals(0, jni.mediaIDCreateUsingXMLString(""));
		assertEquals(0, jni.mediaIDCreateUsingLicenseKey("any key"));
		long id = mediaID();
		jni.mediaIDDestroy(id);
		assertEquals(1, jni.mediaIDDestroy(id));
	}

	@Test public void errorDescriptions()
	{
		Set<String> texts = new HashSet<>();
		// Codes 1 through 7 must each have a distinct description.
		for (long n = 1; n <= 7; n++) texts.add(jni.getDescription(n));
		assertEquals(7, texts.size());
	}

	@Test public void localDatabase() throws IOException
	{
		long id = mediaID();
		jni.registerIDResponseCallback(id);
		// This request is posted before the file is added, so the expected result is null followed
		// by path.
		jni.generateAndPostRequest(id, path = write(known), "");
		assertEquals(0, jni.addFileToLocalDatabase(id, path));
		jni.generateAndPostRequest(id, path, "");
		assertEquals(Arrays.asList(null, path), identified());
	}

	@Test public void identifyMediaFile() throws IOException
	{
		long id = withDatabase(), request = jni.generateRequest(id, path, "");
		assertEquals(0, jni.postRequest(id, request));
		jni.requestDestroy(request);
		assertEquals(0, jni.generateAndPostRequest(id, write(bytes()), ""));
		assertEquals(Arrays.asList(path, null), identified());
	}

	@Test public void identifySamples() throws IOException
	{
		long id = withDatabase(), request = jni.generateRequestFromSamples(id, pcm, 256, 44100, 2, PCM, "");
		assertEquals(0, jni.postRequest(id, request));
		jni.requestDestroy(request);
		assertEquals(0, jni.generateAndPostRequestFromSamples(id, pcm, 256, 44100, 2, PCM, ""));
		assertEquals(Arrays.asList(path, path), identified());
	}

	@Test public void responses() throws IOException
	{
		long id = withDatabase(), request = jni.generateRequest(id, write(bytes()), "");
		jni.postRequest(id, request);
		assertEquals(0, jni.requestDestroy(request));
		// The handle is read directly rather than through identified(), so it is destroyed here. A
		// not-found response yields an empty string.
		long response = delivered("Response").get(0);
		assertEquals(jni.MF_MEDIAID_RESPONSE_NOT_FOUND, jni.responseGetIDStatus(response));
		assertEquals("", jni.responseGetAsString(response));
		assertEquals(0, jni.responseDestroy(response));
	}

	@Test public void timings() throws IOException
	{
		long id = withDatabase();
		// Both timings sum to zero before any request.
		assertEquals(0, jni.getAnalysisTime(id) + jni.getRequestAndResponseTime(id), 0);
		jni.generateAndPostRequest(id, path, "");
		assertTrue(jni.getAnalysisTime(id) > 0 && jni.getRequestAndResponseTime(id) > 0);
	}

	@Test public void requestErrors()
	{
		long id = mediaID();
		assertEquals(2, jni.addFileToLocalDatabase(id, MISSING));
		assertEquals(0, jni.generateRequest(id, MISSING, ""));
		assertEquals(2, jni.generateAndPostRequest(id, MISSING, ""));
		// Both the format one past PCM and a count of 257 with the same 1024-byte buffer return 3.
		assertEquals(3, jni.generateAndPostRequestFromSamples(id, pcm, 256, 44100, 2, PCM + 1, ""));
		assertEquals(3, jni.generateAndPostRequestFromSamples(id, pcm, 257, 44100, 2, PCM, ""));
	}

	@Test public void callbacks() throws IOException
	{
		long id = mediaID();
		jni.registerErrorCallback();
		jni.registerStatusCallback(id);
		// The 42 arrives under Response, the missing file's 2 under ErrorNumber and the
		// destruction under StatusCode. Each of those three messages also carries id under
		// MediaID.
		jni.mfTestCallback(id, 42);
		jni.addFileToLocalDatabase(id, MISSING);
		jni.mediaIDDestroy(id);
		assertEquals(Arrays.asList(42L), delivered("Response"));
		assertEquals(Arrays.asList(2L), delivered("ErrorNumber"));
		assertEquals(Arrays.asList((long) jni.MF_MEDIAID_IS_DESTROYED), delivered("StatusCode"));
		assertEquals(Collections.nCopies(3, id), delivered("MediaID"));
	}

	@Test public void listening() throws Exception
	{
		long id = withDatabase();
		jni.registerStatusCallback(id);
		assertEquals(0, jni.startListening(id));
		assertEquals(0, jni.listenToSamples(pcm, 256, 44100, 2, PCM));
		assertEquals(0, jni.listenToSamplesInternal(pcm, 256, 44100, 2, PCM));
		assertEquals(0, jni.stopListening(id));
		assertEquals(Arrays.asList(3L, 5L, 5L, 4L), delivered("StatusCode"));
		assertEquals(Arrays.asList(path, path), identified());
	}

	@Test public void listeningErrors() throws Exception
	{
		long id = mediaID();
		// This instance has no Handler. After start then stop, feeding samples returns 5.
		MFMediaIDJNI stopped = new MFMediaIDJNI();
		stopped.startListening(id);
		stopped.stopListening(id);
		assertEquals(5, stopped.listenToSamples(pcm, 256, 44100, 2, PCM));
		try { jni.startListening(-1); fail(); }
		catch (Exception e) { assertEquals("Could not initialize Audio Recorder.", e.getMessage()); }
		// The failed start stays counted, so the unknown ID still receives the samples.
		jni.startListening(id);
		assertEquals(5, jni.listenToSamples(pcm, 256, 44100, 2, PCM));
	}
}
